package com.example.meirongyangyan;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.entity.User;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.MD5Util;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.StandardCopyOption;
import java.nio.file.Files;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lifeserver.LifeServer;
import rx.functions.Func1;
import rx.plugins.RxJavaHooks;
import rx.Scheduler;
import rx.schedulers.Schedulers;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the server stand-in, started once in this JVM on a free port.
 * Network work runs at once on the calling thread; its results reach the main looper, which idle() runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static LifeServer server;
    private static File sdcard;
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000000));
    private static final Pattern CODE = Pattern.compile("phone=(\\d+) code=(\\w+)");
    protected static final Map<String, String> codes = new ConcurrentHashMap<>();

    protected Context ctx;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = LifeServer.start(0);
            sdcard = Files.createTempDirectory("sdcard").toFile();
        }
        // One storage root for every test, as on a device (FileProvider keeps the root it saw first),
        // emptied before each test.
        clear(sdcard);
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        System.setProperty("life.server", "http://127.0.0.1:" + server.getPort() + "/");
        Logger log = Logger.getLogger("LifeServer");
        for (Handler h : log.getHandlers()) {
            log.removeHandler(h);
        }
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                Matcher m = CODE.matcher(String.valueOf(record.getMessage()));
                if (m.find()) {
                    codes.put(m.group(1), m.group(2));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        RxJavaHooks.setOnIOScheduler(new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler scheduler) {
                return Schedulers.immediate();
            }
        });
        ctx = LifeApplication.mInstance.getApplicationContext();
    }

    private static void clear(File dir) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                clear(f);
            }
            f.delete();
        }
    }

    protected static String newPhone() {
        return String.valueOf(13000000000L + PHONES.incrementAndGet());
    }

    protected static RxGankService api() {
        return ServiceFactory.getInstance().createService(RxGankService.class);
    }

    /** Registers a new account through the server API and stores its token and userid as the app does. */
    protected User signUp(String phone, String pwd) {
        String token = api().getAppToken(phone).toBlocking().first().getData().getToken();
        api().getValicode(phone, MD5Util.Md5_32(token.concat("YOUR_SIGN_SALT")).toLowerCase(), 1).toBlocking().first();
        User user = api().registerLifeAdd(phone, pwd, codes.get(phone), 1).toBlocking().first().getData();
        SharePrefrenceUtil.setParam(ctx, "token", user.getToken());
        SharePrefrenceUtil.setParam(ctx, "userid", user.getUserid());
        return user;
    }

    protected User signUp() {
        return signUp(newPhone(), "pwd123");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Points the app at a port where no server listens, so every call fails to connect. */
    protected static void serverDown() {
        System.setProperty("life.server", "http://127.0.0.1:1/");
    }

    /** Downloads/Life++, where the app keeps what it downloads and its photos. */
    protected static File lifeDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Life++");
    }

    /** Does the system download manager's part for one queued download: fetches it from the server into its destination and reports it done. */
    protected void serveDownload(long id) throws Exception {
        ShadowDownloadManager.ShadowRequest r = Shadow.extract(
                shadowOf((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
        File dest = new File(r.getDestination().getPath());
        dest.getParentFile().mkdirs();
        try (InputStream in = new URL(r.getUri().toString()).openStream()) {
            r.setTotalSize(Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING));
        }
        r.setBytesSoFar(r.getTotalSize());
        r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        downloadsChanged();
        ctx.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    /** The download provider's change notice, which the app's download observers follow. */
    protected void downloadsChanged() {
        ctx.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
        idle();
    }

    /** The answers to a storage request denied with "don't ask again", then to a cancelled one: no new request, no crash. */
    static void deniedForGood(Activity a) {
        String[] both = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(both);
        a.onRequestPermissionsResult(0, both, new int[]{-1, -1});
        a.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertNull(shadowOf(a).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(both);
    }

    /** A finger drag down (dy > 0) or up across a pull-to-refresh view, then the reply. */
    protected static void pull(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        float y = dy > 0 ? 50 : v.getHeight() - 50;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 30; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y + dy * i / 30, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, y + dy, 0));
        idleFor(1000);
    }

    /** The texts of every visible TextView (and Button) below the view. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
