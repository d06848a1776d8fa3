/*
 * A bound service that gives clients a binder which runs a callback repeatedly on a background
 * timer. A client binds, calls startCount on the returned CounterBinder with a delay, period and
 * listener, and the binder schedules the listener on its own single-thread executor; onDestroy
 * shuts that executor down, so the ticks stop with the service.
 */
package com.example.meirongyangyan.vedio;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.example.meirongyangyan.utils.LogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CountService extends Service {
    private CounterBinder countBinder=new CounterBinder();
    private OnCountLisitener onCountLisitener;
    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public IBinder onBind(Intent intent) {

        return countBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
       LogUtil.e("vedioshow","CountService onDestroy");
        countBinder.releaseCountService();
    }
    interface OnCountLisitener{
        public void onCount();
    }
    class CounterBinder extends Binder{
       private  ScheduledExecutorService countService;
        public void startCount(long initDelay, long period, TimeUnit timeUnit, final OnCountLisitener onCountLisitener){
            CountService.this.onCountLisitener=onCountLisitener;
            // Each call makes a new executor and overwrites this reference, so releaseCountService
            // stops only the one from the latest call.
            countService= Executors.newSingleThreadScheduledExecutor();
            countService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    if(onCountLisitener!=null){
                        // Runs on the executor thread, not the main thread, so a listener that
                        // touches views must post back to the main thread.
                        onCountLisitener.onCount();
                    }
                }
            }, initDelay,period,timeUnit);
        }
        public  void releaseCountService(){
            try{
                if(countService!=null){
                    countService.shutdownNow();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}
