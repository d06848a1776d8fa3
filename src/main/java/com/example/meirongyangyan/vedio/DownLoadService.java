/*
 * Downloads the files of a list of video parts one at a time through the system DownloadManager
 * and reports progress to a bound client. The client binds, then calls startDownLoad on MyBinder;
 * each part's file list goes into innnerlist, and each file is enqueued only after the previous
 * one succeeds. A completion broadcast drives checkDownloadStatus, whose success case calls
 * downNext to queue the next file or part, while a content observer reports the current file's
 * percentage. mTaskId, downing and cursor are shared between these steps, and onDestroy cancels a
 * running task and unregisters both listeners.
 */
package com.example.meirongyangyan.vedio;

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
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.example.meirongyangyan.download.IdownLoadFile;
import com.example.meirongyangyan.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownLoadService extends Service {
    private onFileIsLoaded onFileIsLoaded;
    /**
     * Cursor of the last status query in checkDownloadStatus; it stays open until the next query
     * replaces it or onDestroy closes it.
     */
    private Cursor cursor;
    private MyBinder myBinder=new MyBinder();
    /**
     * True while a file is enqueued and not yet finished; downNext clears it, and removeDownLoad
     * asks DownloadManager to remove a task only when it is set.
     */
    private boolean downing;
    private long vedioId;
    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("DownLoadService","oncreate");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e("DownLoadService","onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e("DownLoadService","onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.e("DownLoadService","onDestroy");
        myBinder.removeDownLoad();
        if(cursor!=null){cursor.close();}
        super.onDestroy();

    }

   public class MyBinder extends Binder{
       /**
        * Id returned by enqueue for the file now downloading; both the status query and the
        * progress query filter on it, so only the latest file is tracked.
        */
       private   long mTaskId;

       private DownloadManager downloadManager;
       private String mimeType;
       /**下载文件的路径**/
       private String downloadPath;
       private List<IdownLoadFile> fileUrls;
       /**下载完成的广播接收**/
       private  BroadcastReceiver receiver=new BroadcastReceiver() {
           @Override
           public void onReceive(Context context, Intent intent) {
               String action = intent.getAction();
               if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                   // Registered without a handler, so this runs on the main thread; the query
                   // inside filters by mTaskId to find this service's task.
                   checkDownloadStatus();
               }}};

       public  void UNRegisterDownLoadReceiver(){
           if(receiver!=null){unregisterReceiver(receiver); }
       }
       /**退出时停止下载**/
       public  void removeDownLoad(){
           if(downing){
               downloadManager.remove(mTaskId);
           }
           UNRegisterDownLoadReceiver();
           if(mDownloadObserver!=null){getContentResolver().unregisterContentObserver(mDownloadObserver);}

       }
       /**
        * outSize is the number of parts passed to startDownLoad; isCompleted is the number of
        * parts taken so far, used for the percentage in downNext.
        */
       private int outSize;
       private int isCompleted;
       private List<IdownLoadFile> innnerlist;
       private DownloadObserver mDownloadObserver;

       /**
        * This works on a copy of the caller's list, so the caller's list stays whole: the head entry
        * is removed and its files are copied into innnerlist. Later entries are taken one by one in
        * downNext. outSize keeps the original count for the percentage. On an empty list the
        * receiver and observer are still registered, but nothing is enqueued.
        */
       public void startDownLoad(List<IdownLoadFile> fileUrls, long vedioId, DownLoadService.onFileIsLoaded onFileIsLoaded){
           DownLoadService.this.vedioId=vedioId;
           this.fileUrls=new ArrayList<>(fileUrls);
           registerReceiver(receiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
           DownLoadService.this.onFileIsLoaded=onFileIsLoaded;
           downloadManager=(DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
           // The main-thread handler makes onChange run on the main thread, where the callback
           // updates views. The Uri is watched with descendants, so any download change calls it.
           // It is unregistered in removeDownLoad.
           mDownloadObserver = new DownloadObserver(new Handler(Looper.getMainLooper()));
           getContentResolver().registerContentObserver(
                   Uri.parse("content://downloads/"), true, mDownloadObserver);

           outSize=fileUrls.size();
           if(outSize>0){
               if(innnerlist==null){
                   innnerlist=new ArrayList<>();
               }else{innnerlist.clear();}
               innnerlist.addAll(this.fileUrls.remove(0).getFileList());
               if(innnerlist!=null&&innnerlist.size()>0){
                   isCompleted=0;
                   goToDownLoad(innnerlist);
               }
           }
       }
       /**开始进行下载**/
       private void goToDownLoad(List<IdownLoadFile> innnerlist) {
           if(innnerlist!=null&&innnerlist.size()>0){
               // Removes the file it starts, so innnerlist holds only files still to be queued.
               String fileUrl=innnerlist.remove(0).getFileUrl();
               // The name is "v", the video id, "v", the URL's hashCode and the extension from the
               // last dot on; for id 7 and a URL ending in /a.mp4 this gives v7v followed by the
               // hash and .mp4. A URL with no dot makes substring(-1) throw.
               String fileName=String.valueOf(fileUrl.hashCode());
               fileName="v".concat(String.valueOf(vedioId)).concat("v").concat(fileName);
               String fileType=fileUrl.substring(fileUrl.lastIndexOf("."));
               downloadFile(fileUrl,fileName.concat(fileType));
           }
       }

       /**
        *广播监听下载的各个状态
        */
       private void checkDownloadStatus() {

           DownloadManager.Query query = new DownloadManager.Query();
           query.setFilterById(mTaskId);//筛选下载任务，传入任务ID，可变参数
           if (cursor != null) { cursor.close(); }
           cursor = downloadManager.query(query);
           // An empty cursor, as after the task is removed, leaves the chain where it is.
           if (cursor.moveToFirst()) {
               int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
               // Paused, pending and running fall through to the same break; only success moves
               // on, and a failed file ends the chain with nothing more enqueued.
               switch (status) {
                   case DownloadManager.STATUS_PAUSED:

                   case DownloadManager.STATUS_PENDING:

                   case DownloadManager.STATUS_RUNNING:

                       break;
                   case DownloadManager.STATUS_SUCCESSFUL:

                       downNext();

                       break;
                   case DownloadManager.STATUS_FAILED:

                       break;
               }}}

       private void downNext() {
           // Cleared first because the task has just finished or was skipped, so removeDownLoad
           // will not try to remove it.
           DownLoadService.this.downing =false;
           if(innnerlist.size()>0){
               goToDownLoad(innnerlist);
           }else{
               innnerlist.clear();
               // fileUrls holds the parts not yet started. With one part, outSize is 1 and
               // fileUrls is empty here, giving isCompleted 1 and progress 1*100/1 = 100; with
               // four parts, after the first this gives 1*100/4 = 25.
               isCompleted=outSize-fileUrls.size();
               if(DownLoadService.this.onFileIsLoaded!=null){
                   DownLoadService.this.onFileIsLoaded.onFileIsLoaded(isCompleted*100/outSize,isCompleted,null);
               }
               if(fileUrls.size()>0){
                   List<IdownLoadFile> templist= fileUrls.remove(0).getFileList();
                   // A next part with a null or empty file list ends the chain here, and the parts
                   // after it are not tried.
                   if(templist!=null&&templist.size()>0){
                       innnerlist.addAll(templist);
                       goToDownLoad(innnerlist);
                   }
               }
           }
       }


       /**调用系统安装APK**/
       private void installAPK(File file) {
           if (file.exists()) {
               Intent intent = new Intent(Intent.ACTION_VIEW);
               Uri uri = Uri.parse("file://" + file.toString());
               intent.setDataAndType(uri, "application/vnd.android.package-archive");
               intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               startActivity(intent);
           }}

       private void downloadFile(String fileUrl,String fileName) {
           // Same path that setDestinationInExternalPublicDir gives below, Downloads/Life++/name,
           // so the exists check finds files saved on earlier runs.
           downloadPath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+File.separator+"Life++"+File.separator+fileName;
           LogUtil.e("到哪下载",fileUrl);
           LogUtil.e("下载到",downloadPath);
           File file=new File(downloadPath);
           if(file.exists()){
               // A file already on disk is skipped by calling downNext directly, which may start
               // the next file within this same call.
               downNext();
           }else {
               DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));
               request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
               request.setAllowedOverRoaming(false);
               MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
               mimeType = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileUrl));
               request.setMimeType(mimeType);
               // With no notification shown, the observer's callback is the only progress report.
               request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

               request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Life++".concat(File.separator).concat(fileName));
               // enqueue returns at once; completion arrives later through the receiver.
               mTaskId = downloadManager.enqueue(request);
               downing=true;
           }
       }

       class DownloadObserver extends ContentObserver {
/** 系统自带的下载的管理类**/
           private DownloadManager mdownLoadManager;

           public DownloadObserver(Handler handler) {
               super(handler);
           }

           /**
            * 当所监听的Uri发生改变时，就会回调此方法
            *
            * @param selfChange 此值意义不大, 一般情况下该回调值false
            */
           @Override
           public void onChange(boolean selfChange) {
               super.onChange(selfChange);
               DownloadManager.Query query = new DownloadManager.Query().setFilterById(mTaskId);
               // Uses the binder's downloadManager, which startDownLoad sets before it registers
               // this observer.
               Cursor cursor = downloadManager.query(query);

               // The COLUMN_TOTAL_SIZE_BYTES value is -1 until the size is known. The task has no
               // row before it is enqueued or after it is removed.
               if (cursor.moveToFirst()) {
                   // Byte counts are read as int, but the percentage below uses a long product, so
                   // 30,000,000 of 60,000,000 bytes gives 3,000,000,000/60,000,000 = 50 without
                   // int overflow.
                   int bytes_downloaded = cursor.getInt(cursor.
                           getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                   int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                   //总大小未知时不计算进度
                   int progress=bytes_total>0?(int)(bytes_downloaded*100L/bytes_total):0;
                   LogUtil.e("下载进度",progress);
                   if(DownLoadService.this.onFileIsLoaded!=null){
                       // isCompleted is always 0 here; only onFileIsLoaded reports finished parts.
                       DownLoadService.this.onFileIsLoaded.onPartFileIsLoaded(progress,0,null);
                   }
               }

               cursor.close();
           }
       }}

    /**
     * onFileIsLoaded gives the part-level percentage and the count of parts taken,
     * onPartFileIsLoaded the current file's percentage; in this code both are called on the main
     * thread with data null.
     */
    public interface onFileIsLoaded{
        public void onFileIsLoaded(int progress, int isCompleted, Object data);
        public void onPartFileIsLoaded(int progress, int isCompleted, Object data);
    }
}
