/*
 * Bound service that downloads an upgrade package through the system DownloadManager, reports
 * progress and outcome to one callback, and opens the package installer on success. A client
 * binds, then calls MyBinder.startDownLoad. That call registers a content observer and a
 * completion receiver once, enqueues the request and remembers its id. Observer changes trigger
 * query() for progress while the download runs. The completion broadcast for the remembered id
 * goes through checkDownloadStatus, which reports success or failure. onDestroy undoes the
 * registrations.
 */
package com.example.meirongyangyan.utils;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;

/**
 * 绑定服务：用 DownloadManager 把升级包下载到 Downloads/Life++，报告进度和结果，下载完交给系统安装。
 * 回调的 state 是 DownloadManager 的状态，progress 是百分比，o 是下载好的文件。
 */
public class ApkDownLoadUtil extends Service {
    private MyBinder myBinder = new MyBinder();
    private DownloadManager downloadManager;
    private onFileIsLoaded onFileIsLoaded;
    /**
     * Id of the most recent enqueued download; -1 means none yet, which makes query() return null.
     * A second startDownLoad overwrites it, so completions of the earlier download are then
     * ignored.
     */
    private long mTaskId = -1;
    private File apkFile;
    /**
     * Prevents registering the receiver and observer twice when startDownLoad is called
     * repeatedly, and tells onDestroy whether there is anything to unregister.
     */
    private boolean registered;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id check keeps completions of any other download, including an earlier one from
            // this service, from being handled.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())
                    && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == mTaskId) {
                checkDownloadStatus();
            }
        }
    };

    /**
     * new Handler() binds to the looper of the thread creating the service, the main thread, so
     * onChange runs there.
     */
    private ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            int[] st = query();
            // Pending and paused states send nothing here. Final states are reported through the
            // broadcast path instead.
            if (st != null && st[0] == DownloadManager.STATUS_RUNNING && onFileIsLoaded != null) {
                onFileIsLoaded.onPartFileIsLoaded(st[0], st[1], null);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public void onDestroy() {
        if (registered) {
            unregisterReceiver(receiver);
            getContentResolver().unregisterContentObserver(observer);
        }
        super.onDestroy();
    }

    public class MyBinder extends Binder {
        public void startDownLoad(String url, ApkDownLoadUtil.onFileIsLoaded onFileIsLoaded) {
            ApkDownLoadUtil.this.onFileIsLoaded = onFileIsLoaded;
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (!registered) {
                registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                getContentResolver().registerContentObserver(Uri.parse("content://downloads/"), true, observer);
                registered = true;
            }
            String fileName = Uri.parse(url).getLastPathSegment();
            apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "Life++" + File.separator + fileName);
            // 旧的同名包先删掉，否则 DownloadManager 会另起文件名
            if (apkFile.exists()) {
                apkFile.delete();
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Life++".concat(File.separator).concat(fileName));
            // enqueue returns at once; progress and completion arrive later through the observer
            // and the receiver.
            mTaskId = downloadManager.enqueue(request);
            LogUtil.e("下载升级包", url);
        }
    }

    /** 返回 {状态, 进度百分比}，查不到时为 null */
    private int[] query() {
        if (downloadManager == null || mTaskId == -1) {
            return null;
        }
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(mTaskId));
        int[] st = null;
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            long done = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            //总大小未知时不计算进度
            st = new int[]{status, total > 0 ? (int) (done * 100 / total) : 0};
        }
        cursor.close();
        return st;
    }

    /**
     * Called only from the completion broadcast. Statuses other than successful and failed produce
     * no callback.
     */
    private void checkDownloadStatus() {
        int[] st = query();
        if (st == null) {
            return;
        }
        switch (st[0]) {
            case DownloadManager.STATUS_SUCCESSFUL:
                if (onFileIsLoaded != null) {
                    // Progress is fixed at 100 rather than st[1], which is 0 when the total size
                    // was unknown.
                    onFileIsLoaded.onFileIsLoaded(st[0], 100, apkFile);
                }
                installAPK();
                break;
            case DownloadManager.STATUS_FAILED:
                if (onFileIsLoaded != null) {
                    onFileIsLoaded.onFileIsLoaded(st[0], st[1], null);
                }
                break;
        }
    }

    /** 调用系统安装APK：用下载管理给的 content 地址，7.0 以上不能直接给 file 地址 */
    private void installAPK() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(downloadManager.getUriForDownloadedFile(mTaskId), "application/vnd.android.package-archive");
        // NEW_TASK is required because the activity is started from a Service context. The read
        // grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Both methods receive a DownloadManager status constant as state. o is the downloaded File on
     * success and null otherwise.
     */
    public interface onFileIsLoaded {
        void onFileIsLoaded(int state, int progress, Object o);

        void onPartFileIsLoaded(int state, int progress, Object o);
    }
}
