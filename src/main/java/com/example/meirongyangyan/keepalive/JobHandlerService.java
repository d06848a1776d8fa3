/*
 * Schedules a periodic job that checks whether LocalService and RemoteSerivice are running and
 * starts both if either is missing. Starting this class as a plain service schedules the job. Each
 * job run performs the check, and a stopped job schedules itself again. getJobInfo builds every
 * schedule with the same id, persisted across reboots, with a 10-second period.
 */
package com.example.meirongyangyan.keepalive;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.example.meirongyangyan.utils.LogUtil;

import java.util.List;

/**
 * 当进程被KILL掉一段时间后，系统会启动jobservice
 * job会在指定的周期内再次启动
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobHandlerService extends JobService {
    /**
     * Every JobInfo built takes this one id, so a later schedule call replaces the earlier job.
     */
    private int kJobId = 0;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        scheduleJob(getJobInfo());
        // The system will not recreate this service after a kill; the persisted periodic job keeps
        // running on its own.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        LogUtil.e("jobservice","job start");
        boolean isLocalServiceWork = isServiceWork(this, LocalService.class.getName());
        boolean isRemoteServiceWork = isServiceWork(this, RemoteSerivice.class.getName());
        // Both are started even if only one is missing. Starting a service that is already running
        // only delivers another onStartCommand to it.
        if (!isLocalServiceWork || !isRemoteServiceWork) {
            startService(new Intent(this, LocalService.class));
            startService(new Intent(this, RemoteSerivice.class));
        }
        // The work above is done at once, so the job holds nothing after it returns.
        return false;
    }

    private boolean isServiceWork(Context mcontext, String servicename) {
        boolean isWork = false;
        if (!TextUtils.isEmpty(servicename)) {
            ActivityManager myAM = (ActivityManager) mcontext.getSystemService(Context.ACTIVITY_SERVICE);
            // Looks at up to 100 running services and matches by fully qualified class name, which
            // is why the callers pass getName().
            List<ActivityManager.RunningServiceInfo> liveServiceInfo = myAM.getRunningServices(100);

            if (liveServiceInfo.size() <= 0) {
                return isWork;
            }

            for (int i = 0; i < liveServiceInfo.size(); i++) {
                String sname = liveServiceInfo.get(i).service.getClassName();
                if (servicename.equals(sname)) {
                    isWork = true;
                    break;
                }
            }

        }
        return isWork;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        scheduleJob(getJobInfo());
        // Returning false asks for no retry. The job is instead scheduled again by hand, and
        // reusing the same id replaces the pending job.
        return false;
    }

    private void scheduleJob(JobInfo jobInfo) {

        JobScheduler tm = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        tm.schedule(jobInfo);

    }

    public JobInfo getJobInfo() {
        JobInfo.Builder builder = new JobInfo.Builder(kJobId,
                new ComponentName(this, JobHandlerService.class));

        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setPersisted(true);
        builder.setRequiresCharging(false);
        builder.setRequiresDeviceIdle(false);

        // Asks for a 10,000 ms period. The platform enforces a minimum period (15 minutes on
        // Android 7.0 and later), so runs may come much further apart.
        builder.setPeriodic(1000 * 10);

        return builder.build();
    }
}
