/*
 * Robolectric tests of reminder setup and delivery. They drive ClockSetActivity and MainActivity
 * against the server reached through api(), then check the prefs string under REMONDTIME_KEY,
 * which holds one "id|type|time|text" record per enabled time, joined by "^". The delivery tests
 * start the keep-alive services, fire LocalService's repeating alarm or call
 * PushReceiver.pushNotify directly, and read back the ids of posted notifications. The current
 * weekday and time are faked by swapping the default TimeZone, and each swap is undone in a
 * finally block.
 */
package com.example.meirongyangyan;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import com.example.meirongyangyan.entity.AlarmInfo;
import com.example.meirongyangyan.entity.TimeSet;
import com.example.meirongyangyan.keepalive.JobHandlerService;
import com.example.meirongyangyan.keepalive.LocalService;
import com.example.meirongyangyan.keepalive.PushReceiver;
import com.example.meirongyangyan.keepalive.RemoteSerivice;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12-13: reminder times and reminder notifications. */
public class ReminderTest extends AppTestBase {
    /**
     * Every expected record ends with this text, and the alarm test compares it with the body of
     * the posted notification.
     */
    private static final String TEXT = "久坐危害健康，起来活动一下吧";

    @Test
    public void clockScreenInitsListsSwitchesAndAddsTimes() throws Exception {
        signUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.ib_main_left).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ClockSetActivity clock = Robolectric.buildActivity(ClockSetActivity.class, next).setup().get();
        final ListAdapter list = adapter(clock);
        // Five rows are the two switch rows at positions 0 and 1 plus the three default times, so
        // times().get(i) appears at list position i + 2.
        waitFor(rows(list, 5));
        List<TimeSet> times = times();
        assertEquals(3, times.size());
        assertEquals(stored(times, "1", "1", "1"), remind());

        // the 14:30 row's switch turns it off on the server, and the list and string reload
        ListView lv = ((PullToRefreshListView) clock.findViewById(R.id.plv_time_list)).getRefreshableView();
        list.getView(3, null, lv).findViewById(R.id.sw_clock_time).performClick();
        waitFor(prefIs(stored(times, "1", "", "1")));
        // Position 3 is times index 1, which the server now reports with status "0", so its record
        // leaves the string.
        assertEquals("0", times().get(1).getStatus());

        // a new time through the time picker
        clock.findViewById(R.id.ib_clock_add).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker tp = (TimePicker) shadowOf(picker).getView();
        tp.setHour(8);
        tp.setMinute(5);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(rows(list, 6));
        times = times();
        // The new time is appended after the defaults, at times index 3 and list position 5.
        assertEquals("08:05", times.get(3).getAlarm_time());
        // Index 1 stays off, so the string still skips it and gains the 08:05 record at the end.
        waitFor(prefIs(stored(times, "1", "", "1", "1")));
    }

    @Test
    public void switchesAndFirstStartBuildTheReminderStringFromEnabledTimesOnly() throws Exception {
        signUp();
        api().initAlarm().toBlocking().first();
        // times is read before setAlarm changes the first entry; only entries 1 and 2 feed the
        // expected strings below, so that stale entry does not matter.
        List<TimeSet> times = times();
        api().setAlarm(1, 0, "10:00", 0).toBlocking().first();
        // MainActivity's first start: the first time is off, so the string starts at the second
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(prefIs(stored(times, "", "1", "1")));
        // a later start keeps what is stored
        SharePrefrenceUtil.setParam(ctx, ClockSetActivity.REMONDTIME_KEY, "kept");
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals("kept", remind());

        ClockSetActivity clock = Robolectric.buildActivity(ClockSetActivity.class).setup().get();
        ListAdapter list = adapter(clock);
        waitFor(rows(list, 5));
        // Loading the clock screen replaces "kept" with a string rebuilt from the server's enabled
        // times, still without the first one.
        assertEquals(stored(times, "", "1", "1"), remind());
        ListView lv = ((PullToRefreshListView) clock.findViewById(R.id.plv_time_list)).getRefreshableView();
        // weekend switch on: weekend_close 2 on the server and in the prefs
        list.getView(1, null, lv).findViewById(R.id.sw_clock_switch).performClick();
        final ListAdapter reloaded = list;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((AlarmInfo) reloaded.getItem(0)).getWeekend_close() == 2;
            }
        });
        // The default 1 makes a missing WEEKCLOSE key fail this assertion rather than pass it.
        assertEquals(2, SharePrefrenceUtil.getParam(ctx, ClockSetActivity.WEEKCLOSE, 1));
        assertEquals(2, api().getAlarm().toBlocking().first().getData().getAlarmInfo().getWeekend_close());
        // master switch off: no reminder times at all
        list.getView(0, null, lv).findViewById(R.id.sw_clock_switch).performClick();
        // With the master switch off no time qualifies, so the stored string becomes empty, and
        // the server records the state as is_close 1.
        waitFor(prefIs(""));
        assertEquals(1, api().getAlarm().toBlocking().first().getData().getAlarmInfo().getIs_close());
    }

    @Test
    public void applicationStartsKeepAliveWhoseAlarmPostsTheReminder() throws Exception {
        // The application started these services when Robolectric created it; the loop drains the
        // queue of started-service intents, and the set ignores repeats.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Set<String> started = new HashSet<>();
        for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.contains(LocalService.class.getName()));
        assertTrue(started.contains(RemoteSerivice.class.getName()));
        assertTrue(started.contains(JobHandlerService.class.getName()));
        // Two start commands still leave one pending job, so a repeated start must not add a
        // second schedule.
        JobHandlerService job = Robolectric.buildService(JobHandlerService.class).create().startCommand(0, 1).startCommand(0, 2).get();
        assertEquals(1, ((JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
        assertTrue(((JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0).isPeriodic());
        assertFalse(job.onStartJob(null));   // 已做完，不占着任务

        Robolectric.buildService(LocalService.class).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // A 59 s interval is shorter than a minute, so every clock minute contains at least one
        // firing and no reminder minute is skipped.
        assertEquals(59 * 1000, alarm.getIntervalMs());
        // Record id 41, type 0 (daily), at 10:00; the notification is expected under id 41, the
        // record's id.
        SharePrefrenceUtil.setParam(ctx, ClockSetActivity.REMONDTIME_KEY, "41|0|10:00|" + TEXT);
        TimeZone zone = atLocalTime(Calendar.WEDNESDAY, 10, 0);
        try {
            alarm.operation.send();
            idle();
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(1, notified().size());
        assertTrue(notified().contains(41));
        assertEquals(TEXT, shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(41).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void clockScreenClosesItsDialogWhenLoadingFailsAndAddsNoTimeWithoutSettings() {
        // 未登录：初始化得到 code 0
        ClockSetActivity clock = Robolectric.buildActivity(ClockSetActivity.class).setup().get();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // 网络不通：下拉刷新读取失败
        SharePrefrenceUtil.setParam(ctx, ClockSetActivity.FIRST_TIME_SET, 1);
        serverDown();
        PullToRefreshListView plv = clock.findViewById(R.id.plv_time_list);
        // Pulling while the server is down makes the refresh fail; both the dialog and the refresh
        // indicator must still end.
        pull(plv, 600);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(plv.isRefreshing());
        clock.findViewById(R.id.ib_clock_add).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("提醒设置尚未加载，请下拉刷新", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushReceiverMatchesTheMinuteAndTheWeekday() throws Exception {
        // At Wednesday 08:05, record 1 matches as a daily time and record 2 is a minute off.
        // Record 3's "8:05" lacks the leading zero and does not match. Record 4's weekday prefix 3
        // is Wednesday when Monday counts as 1, and record 5's 4 is Thursday.
        String day = "1|0|08:05|a^2|0|08:06|b^3|0|8:05|c^4|1|3:08:05|d^5|1|4:08:05|e";
        assertEquals(set(1, 4), fire(Calendar.WEDNESDAY, 8, 5, day, 2));
        String weekend = "1|0|10:00|a^2|1|7:10:00|b^3|1|1:10:00|c^4|1|6:10:00|d";
        // Sunday with weekclose 2: only record 2 fires (weekday 7, Sunday); daily record 1 is held
        // back, and records 3 and 4 name Monday and Saturday.
        assertEquals(set(2), fire(Calendar.SUNDAY, 10, 0, weekend, 2));
        // With weekclose 1 the daily record fires on Sunday as well.
        assertEquals(set(1, 2), fire(Calendar.SUNDAY, 10, 0, weekend, 1));
        assertEquals(set(4), fire(Calendar.SATURDAY, 10, 0, weekend, 2));
        assertEquals(set(), fire(Calendar.SATURDAY, 10, 0, "", 1));
    }

    /** Reminders that PushReceiver posts at the given local weekday and time. */
    private Set<Integer> fire(int weekday, int hour, int minute, String reminders, int weekclose) {
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        SharePrefrenceUtil.setParam(ctx, ClockSetActivity.REMONDTIME_KEY, reminders);
        SharePrefrenceUtil.setParam(ctx, ClockSetActivity.WEEKCLOSE, weekclose);
        TimeZone zone = atLocalTime(weekday, hour, minute);
        try {
            PushReceiver.pushNotify(ctx);
        } finally {
            TimeZone.setDefault(zone);
        }
        return notified();
    }

    /** Makes "now" read as the given weekday and time (plus 30 s) through the default time zone; returns the old zone. */
    private static TimeZone atLocalTime(int weekday, int hour, int minute) {
        TimeZone old = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // The method works in UTC. Moving now's fields to the target within the same week gives an
        // instant whose UTC reading is the target. The gap between that instant and now becomes
        // the offset of a custom zone, so the local time reads as the target.
        Calendar t = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        t.setTimeInMillis(now);
        t.set(Calendar.DAY_OF_WEEK, weekday);
        t.set(Calendar.HOUR_OF_DAY, hour);
        t.set(Calendar.MINUTE, minute);
        // Second 30 keeps the faked time 30 s from either edge of the minute, which leaves room
        // for the test's own run time.
        t.set(Calendar.SECOND, 30);
        // Example: if now is Monday 12:00:00 UTC and the target is Wednesday 10:00:30, the offset
        // is +46 h 0 min 30 s. A target earlier in the week gives a negative offset. The offset is
        // under a week in milliseconds, so it fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (t.getTimeInMillis() - now), "test"));
        return old;
    }

    private Set<Integer> notified() {
        Set<Integer> ids = new HashSet<>();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
            ids.add(n.getId());
        }
        return ids;
    }

    private static Set<Integer> set(Integer... ids) {
        return new HashSet<>(java.util.Arrays.asList(ids));
    }

    private static List<TimeSet> times() {
        return api().getAlarm().toBlocking().first().getData().getAlarm_times();
    }

    /** "id|type|time|content" of the times whose flag is "1", joined by "^". */
    private static String stored(List<TimeSet> times, String... on) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < on.length; i++) {
            if ("1".equals(on[i])) {
                TimeSet t = times.get(i);
                parts.add(t.getId() + "|" + t.getType() + "|" + t.getAlarm_time() + "|" + TEXT);
            }
        }
        return android.text.TextUtils.join("^", parts);
    }

    private String remind() {
        return String.valueOf(SharePrefrenceUtil.getParam(ctx, ClockSetActivity.REMONDTIME_KEY, ""));
    }

    private Callable<Boolean> prefIs(final String value) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return value.equals(remind());
            }
        };
    }

    private static Callable<Boolean> rows(final ListAdapter list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == count;
            }
        };
    }

    /**
     * Unwraps the adapter when the list wraps it in a HeaderViewListAdapter, so positions count
     * from the first row of the wrapped adapter and skip header views.
     */
    private static ListAdapter adapter(ClockSetActivity clock) {
        ListAdapter a = ((PullToRefreshListView) clock.findViewById(R.id.plv_time_list)).getRefreshableView().getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }
}
