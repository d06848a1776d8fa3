/*
 * Keeps a bound link with RemoteSerivice and drives the periodic reminder broadcast. onCreate
 * creates the binder and connection, registers PushReceiver at runtime for the push action, boot
 * and unlock, and sets a repeating alarm that sends the push action every 59 seconds. Each
 * onStartCommand binds to RemoteSerivice, and if that link drops the connection restarts and
 * rebinds it. onDestroy unregisters the receiver and unbinds.
 */
package com.example.meirongyangyan.keepalive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.example.meirongyangyan.utils.LogUtil;
import com.life.meirongyangyan.meirongyangyan;

/**
 * 本地保活服务，与RemoteSerivice互相绑定，并定时发送提醒广播
 */
public class LocalService extends Service {
    /**
     * Returned to any client that binds here. Its AIDL method does nothing, so a bind only holds
     * the link open.
     */
    private LocalBinder binder;
    private MyServiceConnection conn;
    private PushReceiver pushReceiver;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.e("Local连Remote","oncreate()");
        if (binder==null){
            binder=new LocalBinder();
        }
        if (conn==null){
            conn=new MyServiceConnection();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(PushReceiver.PushAction);
        filter.addAction("android.intent.action.BOOT_COMPLETED");
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // The priority affects only ordered broadcasts.
        filter.setPriority(1000);
        pushReceiver = new PushReceiver();
        registerReceiver(pushReceiver, filter);

        Intent intent1 = new Intent(LocalService.this, PushReceiver.class);
        intent1.setAction(PushReceiver.PushAction);
        // Request code 100 with FLAG_CANCEL_CURRENT cancels any earlier pending intent of the same
        // shape, so a re-created service leaves one live alarm rather than two.
        PendingIntent sender = PendingIntent.getBroadcast(LocalService.this, 100, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // An RTC alarm does not wake the device. It fires once at once and then every 59,000 ms;
        // being under a minute gives pushNotify a chance at each clock minute. On API 19 and later
        // setRepeating is inexact and may be delayed.
        alarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 59 * 1000, sender);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command with the same connection object, so repeated calls do not
        // open extra connections.
        bindService(new Intent(LocalService.this,RemoteSerivice.class),conn, Context.BIND_IMPORTANT);
        // After a kill the system recreates the service and calls onStartCommand again, which
        // binds again.
        return START_STICKY;
    }

    /*
    这是实现AIDL里面语言
     */
    class LocalBinder extends meirongyangyan.Stub{
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {

        }
    }

    /**
     * 用来实现这两个进程的连接
     * 当远程进程退出注销的时候，我们会监听到
     */
    class MyServiceConnection implements ServiceConnection{

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.e("Local连Remote","连接成功");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.e("Local连Remote","断开连接");
            /*
            被干掉重启remote，和重连
             */

            startService(new Intent(LocalService.this,RemoteSerivice.class));
            // Starting before binding keeps RemoteSerivice running on its own rather than only
            // while this binding holds it.
            bindService(new Intent(LocalService.this,RemoteSerivice.class),conn,
                    Context.BIND_IMPORTANT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(pushReceiver);
        unbindService(conn);
        LogUtil.e("Local连Remote","localservice销毁");
    }
}
