/*
 * Keeps a binding to LocalService: each start command binds to it, and when that connection is
 * lost the service starts LocalService again and rebinds. START_STICKY asks the system to recreate
 * this service after it is killed. onBind hands out a binder whose interface method does nothing.
 */
package com.example.meirongyangyan.keepalive;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.example.meirongyangyan.utils.LogUtil;
import com.life.meirongyangyan.meirongyangyan;

/**
 * 远程保活服务（独立进程），与LocalService互相绑定，对方被杀时将其重启
 */
public class RemoteSerivice extends Service {
    private RemoteBinder binder;
    private MyServiceConnection conn;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.e("Remote连Local", "oncreate()");
        if (binder == null) {
            binder = new RemoteBinder();
        }
        if (conn == null) {
            conn = new MyServiceConnection();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // BIND_IMPORTANT without BIND_AUTO_CREATE does not create LocalService, so this binding
        // connects only once LocalService is running.
        bindService(new Intent(RemoteSerivice.this, LocalService.class), conn, Context.BIND_IMPORTANT);
        return START_STICKY;
    }

    class RemoteBinder extends meirongyangyan.Stub {
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {

        }
    }

    class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.e("Remote连Local", "连接成功");
        }

        /**
         * LocalService所在进程被杀：重启并重新绑定
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.e("Remote连Local", "断开连接");
            // Started explicitly first, because the following bind lacks BIND_AUTO_CREATE and
            // would not bring LocalService back by itself.
            startService(new Intent(RemoteSerivice.this, LocalService.class));
            bindService(new Intent(RemoteSerivice.this, LocalService.class), conn,
                    Context.BIND_IMPORTANT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the binding made through conn, which onCreate always sets before this can run.
        unbindService(conn);
    }
}
