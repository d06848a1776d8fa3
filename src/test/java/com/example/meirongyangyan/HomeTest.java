/*
 * Drives MainActivity under Robolectric against the test server reached through api(), checking
 * the home tab's figures, the play control's download-and-open flow, the version and upgrade
 * prompts, the share action and tab switching. Each test signs up, seeds server state with
 * blocking api() calls, builds the activity and calls idle() so queued work lands before any
 * assertion. Downloads are simulated by serveDownloadsUntil, which hands queued DownloadManager
 * requests to serveDownload one at a time while a stop condition is polled. Bound services are
 * real service instances whose binders are handed out through bindTo. Badge counts are read back
 * from broadcasts that fakeLauncher gives a receiver for.
 */
package com.example.meirongyangyan;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.meirongyangyan.entity.User;
import com.example.meirongyangyan.rxjava.PostBiz;
import com.example.meirongyangyan.utils.ApkDownLoadUtil;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.example.meirongyangyan.vedio.DownLoadService;
import com.example.meirongyangyan.vedio.VedioShowActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8-11: the home tab, app info and upgrade, invite, tabs. */
public class HomeTest extends AppTestBase {

    @Test
    public void homeTabShowsTodayOpensPlansAndReloadsOnRxBus() {
        // Signs up first so every api() call and the activity run as a logged-in user.
        signUp();
        // need 2*5 = 10 minutes a day; plan 4 takes 2 minutes and adds 3
        api().saveUserInfo("", "小明", 1, "1990-01-01", 31, 20, 0, 2, "").toBlocking().first();
        // Collecting plan 4 puts it in the home list, and completing it once sets the starting
        // figures asserted below: need 10 - 2 = 8, life 3, count 1.
        api().collectActivity(4).toBlocking().first();
        api().activityCompleted(4).toBlocking().first();
        // Registered before the activity starts so the badge broadcast already has a receiver when
        // the home figures load.
        fakeLauncher();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertHome(main, "3", "8", "1", View.GONE, R.mipmap.p2);
        // The latest badge broadcast carries the same 8 as the remaining-minutes figure; it later
        // follows that figure down to 0.
        assertEquals(8, badge());
        assertTrue(texts(main.findViewById(R.id.mlv_activity_plan)).contains("眼部休息"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_activity_red).getVisibility());

        // Opening the full plan list hides the red marker and stores 4 under "vedionum"; each
        // click below is checked through started(), which also consumes the started intent so the
        // next check sees only the next start.
        main.findViewById(R.id.tv_activity_moreplan).performClick();
        assertEquals(AllPlanActivity.class.getName(), started(main));
        assertEquals(View.GONE, main.findViewById(R.id.iv_activity_red).getVisibility());
        assertEquals(4, SharePrefrenceUtil.getParam(ctx, "vedionum", 0));
        main.findViewById(R.id.tv_activity_add).performClick();
        assertEquals(AllPlanActivity.class.getName(), started(main));
        main.findViewById(R.id.ll_activity_addcount).performClick();
        assertEquals(ExceriseRecordActivity.class.getName(), started(main));

        // A second completion of plan 4 changes nothing on screen until -2 is posted on the bus;
        // then the figures reload to life 3 + 3 = 6, need 8 - 2 = 6, count 2.
        api().activityCompleted(4).toBlocking().first();
        new PostBiz().postMessage(-2);
        idle();
        assertHome(main, "6", "6", "2", View.GONE, R.mipmap.p4);
        assertEquals(View.GONE, main.findViewById(R.id.iv_activity_red).getVisibility());
        // 6 more minutes: today's need is met
        api().activityCompleted(3).toBlocking().first();
        new PostBiz().postMessage(-6);
        idle();
        // Life jumps from 6 to 16 and need reaches 0, so the complete marker shows, the progress
        // image switches to its last resource and the badge drops to 0.
        assertHome(main, "16", "0", "3", View.VISIBLE, R.mipmap.p10);
        assertEquals(0, badge());
    }

    @Test
    public void playControlDownloadsCollectsStartsAndOpensThePlayer() throws Exception {
        // mainWithPlayTapped binds the download service and taps play; the queued downloads are
        // then served until the player activity is started.
        MainActivity main = mainWithPlayTapped();
        serveDownloadsUntilAnActivityStarts();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VedioShowActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(4, play.getIntExtra("vedioId", 0));
        String music = play.getStringExtra("backmusic");
        assertTrue(music.endsWith("/files/seed/music2.mp3"));
        assertEquals(1, ((List<?>) play.getSerializableExtra("vedioparts")).size());
        // The stored music copy is named from the "v4v" prefix, the music path's String.hashCode
        // and ".mp3", inside Downloads/Life++.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Life++/v4v" + music.hashCode() + ".mp3").exists());
    }

    @Test
    public void playClosesItsDialogWhenCollectFailsOrStorageIsDenied() throws Exception {
        MainActivity main = mainWithPlayTapped();
        // Captured before any download is served so the wait below watches this exact dialog
        // rather than whichever dialog is latest.
        final Dialog loading = ShadowDialog.getLatestDialog();
        api().loginOut().toBlocking().first();  // 收藏得到 code 0
        // Downloads are served until that dialog closes; the failed collect must leave a network
        // toast and start no activity.
        serveDownloadsUntil(() -> !loading.isShowing());
        assertEquals("网络出现异常", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // 存储权限：被中断（空结果）或拒绝且不再询问时不再反复请求
        deniedForGood(main);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        tapPlay(main);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Answering both permissions as denied must leave the last recorded request as the same
        // object, showing no new request was made, and the loading dialog must be closed.
        main.onRequestPermissionsResult(asked.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A signed-up user with plan 4 collected opens the main screen and taps the plan's play control. */
    private MainActivity mainWithPlayTapped() {
        signUp();
        api().collectActivity(4).toBlocking().first();
        // Creates a real DownLoadService and hands its binder to the app's bindService call;
        // without it nothing would be bound and the play path could not queue its downloads.
        bindTo(DownLoadService.class, Robolectric.buildService(DownLoadService.class).create().get().onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        tapPlay(main);
        return main;
    }

    /**
     * Builds row 0 through the adapter instead of reading a laid-out child, then clicks that row's
     * play control.
     */
    private static void tapPlay(MainActivity main) {
        ListView list = main.findViewById(R.id.mlv_activity_plan);
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_exercise_play).performClick();
    }

    /**
     * Both storage permissions, in the same order as the two denied results passed back in the
     * play test.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    public void appInfoSetsTitleAndUpgradeDownloadsThroughTheBoundService() throws Exception {
        signUp();
        // Binds the APK download service the same way as the video service, so the upgrade button
        // can queue its download.
        bindTo(ApkDownLoadUtil.class, Robolectric.buildService(ApkDownLoadUtil.class).create().get().onBind(null));
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("Life加加", ((TextView) first.findViewById(R.id.tv_main_title)).getText().toString());
        // used fewer than use_count (5) times: only the version check asks
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        dialog("版本更新[1.1]");

        // Setting 6 and launching again raises the count to 7, past the threshold of 5, so the
        // upgrade prompt appears.
        SharePrefrenceUtil.setParam(ctx, "usecount", 6);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(7, SharePrefrenceUtil.getParam(ctx, "usecount", 0));
        AlertDialog upgrade = dialog("升级到Life加加");
        assertEquals("新版本增加了更多动作系列，是否升级？", shadowOf(upgrade).getMessage().toString());
        // Confirming queues request 0; serving it runs until the install activity is started.
        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        serveDownloadsUntilAnActivityStarts();
        DownloadManager.Request request = dm().getRequest(0);
        // The request fetches the 1.1 APK from the server into Life++, and the install intent
        // views that file with the Android package MIME type.
        assertTrue(shadowOf(request).getUri().toString().endsWith("/files/seed/life-1.1.apk"));
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Life++/life-1.1.apk"));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void shareButtonInvitesWithTheServersShareText() {
        User me = signUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The share action writes one line under the ShareAction tag; that line carries the invite
        // link with this user's id.
        main.findViewById(R.id.ib_main_right).performClick();
        List<ShadowLog.LogItem> shared = ShadowLog.getLogsForTag("ShareAction");
        assertEquals(1, shared.size());
        assertEquals("share to WEIXIN_CIRCLE title=一起用Life加加，别总坐着 link=http://invite.example/h5/invitation?userid="
                + me.getUserid() + "&app_source=baduanjin description=坐一个小时，用Life加加活动5分钟", shared.get(0).msg);
    }

    @Test
    public void tabsSwitchFragmentsAndTopBar() {
        signUp();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        TextView title = main.findViewById(R.id.tv_main_title);
        ImageView left = main.findViewById(R.id.ib_main_left), right = main.findViewById(R.id.ib_main_right);

        // Each tab click is followed by idle() so fragment transactions commit before assertShown
        // reads the fragment manager.
        main.findViewById(R.id.btn_homepage_2).performClick();
        idle();
        assertShown(main, "DiscoveryFragment");
        assertEquals("发现", title.getText().toString());
        assertEquals(R.mipmap.icon_camera, shadowOf(right.getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.btn_homepage_3).performClick();
        idle();
        assertShown(main, "MineFragment");
        assertEquals("个人中心", title.getText().toString());
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals(R.mipmap.icon_fiting, shadowOf(right.getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.btn_homepage_1).performClick();
        idle();
        assertShown(main, "ActivityFragment");
        assertEquals("Life加加", title.getText().toString());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());

        // Switching back to discovery, without idle, must leave the right button visible straight
        // away.
        main.findViewById(R.id.btn_homepage_2).performClick();
        assertEquals(View.VISIBLE, right.getVisibility());
        // 旋转重建：只留一个首页，不叠上恢复的页面
        main = controller.recreate().get();
        idle();
        assertShown(main, "ActivityFragment");
        // After recreation only the home fragment exists, so no restored fragment sits under a new
        // one.
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
    }

    /**
     * Compares the three home figures as displayed text, the completion marker's visibility and
     * the resource id the progress image was created from.
     */
    private static void assertHome(MainActivity main, String life, String need, String count, int done, int pic) {
        assertEquals(life, ((TextView) main.findViewById(R.id.tv_activity_addday)).getText().toString());
        assertEquals(need, ((TextView) main.findViewById(R.id.tv_activity_addmin)).getText().toString());
        assertEquals(count, ((TextView) main.findViewById(R.id.tv_activity_addcount)).getText().toString());
        assertEquals(done, main.findViewById(R.id.tv_activity_complete).getVisibility());
        assertEquals(pic, shadowOf(((ImageView) main.findViewById(R.id.iv_activity_pb)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Reads and removes the next started activity, so successive calls check successive starts.
     */
    private static String started(MainActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * For each of the three tags, the fragment must be attached and not hidden exactly when its
     * tag is the expected one; the tag is the failure message, so a mismatch names the wrong
     * fragment.
     */
    private static void assertShown(MainActivity main, String tag) {
        for (String t : new String[]{"ActivityFragment", "DiscoveryFragment", "MineFragment"}) {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(t);
            assertEquals(t, t.equals(tag), f != null && !f.isHidden());
        }
    }

    /** A launcher that takes the default badge broadcast, so ShortcutBadger sends the count. */
    private void fakeLauncher() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "launcher.test";
        info.activityInfo.name = "launcher.test.BadgeReceiver";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), info);
    }

    /**
     * Scans broadcasts from newest to oldest and returns the first badge_count found, so the
     * result is the latest badge; -1 means none was sent.
     */
    private static int badge() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).hasExtra("badge_count")) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    /**
     * Returns the first shown AlertDialog whose title text matches and otherwise fails with the
     * title; String.valueOf lets an untitled dialog compare as "null" instead of throwing.
     */
    private static AlertDialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Robolectric creates no bound services: the app's bindService gets this binder. */
    private void bindTo(Class<?> service, IBinder binder) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(ctx, service), binder);
    }

    private ShadowDownloadManager dm() {
        return shadowOf((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Plays DownloadManager: each queued file is fetched from the server into its destination and reported done. */
    private void serveDownloadsUntilAnActivityStarts() throws Exception {
        serveDownloadsUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    /**
     * Polls through waitFor; on each call at most one request is served, by ascending id from 0,
     * and then the stop condition is checked. The counter lives in a one-element array because the
     * anonymous class can capture only effectively final locals.
     */
    private void serveDownloadsUntil(final Callable<Boolean> done) throws Exception {
        final ShadowDownloadManager dm = dm();
        final long[] next = {0};
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Until the app queues the next id there is nothing to serve, and the call only
                // checks done.
                if (dm.getRequest(next[0]) != null) {
                    serveDownload(next[0]++);
                }
                return done.call();
            }
        });
    }
}
