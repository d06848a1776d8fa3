/*
 * Robolectric tests that drive the exercise player (VedioShowActivity), the plan detail screen it
 * returns to, and the exercise record screen, checking results against the server through api().
 * Each player test calls show(), which fetches a plan's parts, registers metadata for every part's
 * video at the path path() computes, opens the player with the plan's extras and creates its
 * surface. The create listener collects every ShadowMediaPlayer into players, so player() can find
 * the one for a file. loadSounds hands SoundPool load completions to the screen by hand and uses
 * loaded so each sample is reported once. controller is kept so stopPlayer can tear the player
 * down after every test.
 */
package com.example.meirongyangyan;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.os.Environment;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.TextView;

import com.example.meirongyangyan.entity.VedioDown;
import com.example.meirongyangyan.entity.VedioPart;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.example.meirongyangyan.vedio.VedioDetailActivity;
import com.example.meirongyangyan.vedio.VedioShowActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.example.meirongyangyan.PlanTest.surfaceCreated;
import static com.example.meirongyangyan.PlanTest.text;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17-18: the exercise player (cues, counting, end dialog, next/previous, pause and quit dialogs); the record. */
public class PlayerTest extends AppTestBase {
    /**
     * Filled by the create listener set in media(), in creation order; player() scans it from the
     * start, so a later player for the same file replaces an earlier match.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Sample ids already passed to onLoadComplete in this test; Set.add returning false is what
     * stops a second report.
     */
    private final Set<Integer> loaded = new HashSet<>();
    /**
     * Absolute path of the plan's background music file as show() computes it, used to look up the
     * music player.
     */
    private String music;
    private List<VedioPart> parts;
    /**
     * Set only by show(), so it stays null in tests that never open the player, such as the record
     * test.
     */
    private ActivityController<VedioShowActivity> controller;

    @Before
    public void media() {
        // Every data source reports a 500 ms duration and prepares with no delay, so each tip clip
        // ends after half a second of the simulated clock.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // The listener gets the MediaPlayer and its shadow; only the shadow is kept, since state,
        // volume and data source are read from it.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
    }

    /** Its timers post to the main looper, which the next test reuses. */
    @After
    public void stopPlayer() {
        if (controller != null) {
            // Moves the activity through pause, stop and destroy in lifecycle order so its
            // teardown callbacks run before the next test starts.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void cuesCountEndAndTipDialog() throws Exception {
        signUp();
        // The detail screen for plan 4 is created first so it sits below the player, as in the
        // app; later it receives the end intent through newIntent.
        ActivityController<VedioDetailActivity> below = Robolectric.buildActivity(VedioDetailActivity.class,
                new Intent(ctx, VedioDetailActivity.class).putExtra("VEDIO_ID", 4)).setup();
        idle();
        below.recreate();   // 重建后仍是这个计划
        idle();
        assertEquals("眼部休息", text(below.get(), R.id.tv_detail_title));
        VedioShowActivity a = show(4);
        // Ends when the player finishes itself or after 300000 ms of real time, whichever comes
        // first; the 20 ms real sleep gives wall-clock timers time to fire between looper steps.
        for (long end = System.currentTimeMillis() + 300000; !a.isFinishing() && System.currentTimeMillis() < end; ) {
            idleFor(100);   // 提示语音按模拟时钟播完，口令和计数按真实时间
            loadSounds(a);
            Thread.sleep(20);
        }
        assertTrue(a.isFinishing());
        // The check is >= rather than == because other samples, such as the gong checked below,
        // land in the same set.
        assertTrue(loaded.size() >= 7 + 6);   // 七个口令，六个报数
        // The counter shows 6 of 6 when the player finishes, so every count of the plan was
        // reached.
        assertEquals("6", text(a, R.id.btn_show_ccount));
        assertEquals("/6", text(a, R.id.btn_show_tcount));
        assertEquals("训练结束", ShadowToast.getTextOfLatestToast());
        // 没存过音量：提示音全音量
        assertEquals(1f, shadowOf((SoundPool) ReflectionHelpers.getField(a, "sndPool")).getResourcePlaybacks(R.raw.gong).get(0).leftVolume, 0f);
        // A finished session leaves one record on the server; the quit test below checks that
        // quitting leaves zero.
        assertEquals(1, api().exceriseRecords(1, 20).toBlocking().first().getData().getEx_num());
        // The player's last start is the detail screen with is_end set, which is what makes that
        // screen show its end dialog.
        Intent end = shadowOf(a).getNextStartedActivity();
        assertEquals(VedioDetailActivity.class.getName(), end.getComponent().getClassName());
        assertTrue(end.getBooleanExtra("is_end", false));
        // 详情页在下面（singleTask）：onNewIntent 弹出对话框，显示本计划的生命值
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, ctx.getPackageManager().getActivityInfo(end.getComponent(), 0).launchMode);
        // Delivers the end intent to the existing detail screen, as a singleTask launch would, so
        // its onNewIntent shows the dialog.
        below.newIntent(end);
        assertEquals("3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_pub_share_add)).getText().toString());
        // 从首页开始：新的详情页，数据到达后对话框的生命值更新
        VedioDetailActivity d = Robolectric.buildActivity(VedioDetailActivity.class, end).setup().get();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("3", ((TextView) dialog.findViewById(R.id.tv_pub_share_add)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.tv_pub_share_tip)).getText().length() > 5);
        // The publish button opens PublishActivity for the same plan, carrying vedio_id 4.
        dialog.findViewById(R.id.tv_pub_pub).performClick();
        Intent pub = shadowOf(d).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), pub.getComponent().getClassName());
        assertEquals(4, pub.getIntExtra("vedio_id", -1));
        // The share button closes the dialog and logs under the ShareAction tag a message that
        // holds the plan title.
        dialog.findViewById(R.id.tv_pub_share).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(ShadowLog.getLogsForTag("ShareAction").get(0).msg.contains("眼部休息"));
    }

    @Test
    public void nextAndPreviousMoveThroughTheParts() {
        signUp();
        // Plan 2 has three parts of 8, 12 and 20, so the total is 40.
        VedioShowActivity a = show(2);
        assertEquals("体侧伸展", text(a, R.id.tv_current_vedio));
        assertEquals("下一个:站姿转体", text(a, R.id.tv_next_vedio));
        assertEquals("一组8次", text(a, R.id.btn_show_repeat));
        a.findViewById(R.id.ib_show_next).performClick();
        assertEquals("站姿转体", text(a, R.id.tv_current_vedio));
        assertEquals("下一个:猫式伸展", text(a, R.id.tv_next_vedio));
        assertEquals("一组12次", text(a, R.id.btn_show_repeat));
        // Progress counts the parts already passed: 8 of 40 is 20 percent; after the second part
        // it is (8 + 12) of 40, or 50 percent.
        assertEquals(20, ((ProgressBar) a.findViewById(R.id.pb_vedio_show_pg)).getProgress());  // 8 / 40
        a.findViewById(R.id.ib_show_next).performClick();
        assertEquals("猫式伸展", text(a, R.id.tv_current_vedio));
        assertEquals("一组20秒", text(a, R.id.btn_show_repeat));
        // On the last part there is no next part, so the next label is hidden instead of being
        // emptied.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tv_next_vedio).getVisibility());
        assertEquals(50, ((ProgressBar) a.findViewById(R.id.pb_vedio_show_pg)).getProgress());  // 20 / 40
        // Next on the last part only shows a toast and does not change the current part.
        a.findViewById(R.id.ib_show_next).performClick();
        assertEquals("已经是最后一个了", ShadowToast.getTextOfLatestToast());
        assertEquals("猫式伸展", text(a, R.id.tv_current_vedio));
        a.findViewById(R.id.ib_show_last).performClick();
        assertEquals("站姿转体", text(a, R.id.tv_current_vedio));
        assertEquals("一组12次", text(a, R.id.btn_show_repeat));
        assertEquals(20, ((ProgressBar) a.findViewById(R.id.pb_vedio_show_pg)).getProgress());
        // The second part's video player is started again after stepping back.
        assertEquals(ShadowMediaPlayer.State.STARTED, player(players, path(2, parts.get(1).getVedio_url(), ".mp4")).getState());
        controller.recreate();   // 进程恢复：同一片段、音乐和总数
        a = controller.get();
        // The recreated activity has a new SurfaceView, so its surface must be created again
        // before playback.
        surfaceCreated(a.findViewById(R.id.sv_show_viedio));
        assertEquals("一组12次", text(a, R.id.btn_show_repeat));
        // Background music is played again after recreate, because the music path was restored
        // with the rest of the state.
        assertEquals(ShadowMediaPlayer.State.STARTED, player(players, music).getState());
        a.findViewById(R.id.ib_show_next).performClick();
        // Reaching 50 again after recreate shows the total of 40 and the part position survived.
        assertEquals(50, ((ProgressBar) a.findViewById(R.id.pb_vedio_show_pg)).getProgress());
    }

    @Test
    public void pauseDialogSavesVolumesAndQuitDialogEnds() {
        signUp();
        // With no volume stored, the music player starts at full volume.
        VedioShowActivity a = show(4);
        assertEquals(1f, player(players, music).getLeftVolume(), 0f);   // 没存过音量：全音量
        // Tapping the video surface pauses playback and opens the pause dialog.
        a.findViewById(R.id.sv_show_viedio).performClick();
        Dialog pause = ShadowDialog.getLatestDialog();
        // The slider shows 100 because the volume is 1.0 and the slider position is volume times
        // 100.
        assertEquals(100, ((SeekBar) pause.findViewById(R.id.seekbar_backmusic)).getProgress());
        ((SeekBar) pause.findViewById(R.id.seekbar_backmusic)).setProgress(40);
        ((SeekBar) pause.findViewById(R.id.seekbar_backtip)).setProgress(70);
        // Moving a slider saves its value at once: 40 is stored as 0.4 for the music and 70 as 0.7
        // for the tips, before any button is tapped.
        assertEquals(0.4f, (Float) SharePrefrenceUtil.getParam(ctx, "backMusicRightVolume", 0f), 0.001f);
        assertEquals(0.7f, (Float) SharePrefrenceUtil.getParam(ctx, "backTipLeftVolume", 0f), 0.001f);
        // Play closes the dialog and resumes the music at the new volume, 0.4.
        pause.findViewById(R.id.ib_pause_play).performClick();
        assertFalse(pause.isShowing());
        ShadowMediaPlayer m = player(players, music);
        assertEquals(ShadowMediaPlayer.State.STARTED, m.getState());
        assertEquals(0.4f, m.getLeftVolume(), 0.001f);
        // 再次暂停：滑块显示保存的音量
        a.findViewById(R.id.sv_show_viedio).performClick();
        pause = ShadowDialog.getLatestDialog();
        // The reopened dialog reads the stored volumes back: 0.4 shows as 40 and 0.7 as 70.
        assertEquals(40, ((SeekBar) pause.findViewById(R.id.seekbar_backmusic)).getProgress());
        assertEquals(70, ((SeekBar) pause.findViewById(R.id.seekbar_backtip)).getProgress());
        // Quit closes the pause dialog and opens the quit dialog in its place.
        pause.findViewById(R.id.ib_show_quit).performClick();
        Dialog quit = ShadowDialog.getLatestDialog();
        assertFalse(pause.isShowing());
        // Continue only closes the quit dialog; the player stays open.
        quit.findViewById(R.id.tv_show_continue).performClick();
        assertFalse(quit.isShowing());
        assertFalse(a.isFinishing());
        // Back opens the same quit dialog, and its end button finishes the player.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_show_end).performClick();
        assertTrue(a.isFinishing());
        // Ending early stores no exercise record, unlike the full session in the first test.
        assertEquals(0, api().exceriseRecords(1, 20).toBlocking().first().getData().getEx_num());
    }

    @Test
    public void recordShowsCountDaysAndList() {
        signUp();
        // Two completed activities are stored for plans 1 and 4 before the screen opens, so it
        // loads both in one request.
        api().activityCompleted(1).toBlocking().first();
        api().activityCompleted(4).toBlocking().first();
        ExceriseRecordActivity a = Robolectric.buildActivity(ExceriseRecordActivity.class).setup().get();
        idle();
        assertEquals("2", text(a, R.id.tv_record_time));
        // Both activities fall on the same day, so the streak is one day.
        assertEquals("您已经连续活动1天", text(a, R.id.tv_record_longday));
        ListView list = a.findViewById(R.id.mlv_activity_record);
        assertEquals(2, list.getAdapter().getCount());
        String row = texts(list.getAdapter().getView(0, null, list));
        // The first row holds plan 4's title along with its minutes and life value.
        assertTrue(row, row.contains("眼部休息") && row.contains("2分钟  寿命+3"));
    }

    /** Opens the player as VedioDetailActivity does once the plan's files are downloaded, and creates its surface. */
    private VedioShowActivity show(int id) {
        // toBlocking().first() waits for the server's answer, so the parts are known before the
        // activity is built.
        VedioDown down = api().getVedioParts(id).toBlocking().first().getData();
        parts = down.getParts();
        for (VedioPart p : parts) {
            // Metadata is registered under the same download path the player opens, otherwise the
            // shadow retriever would have nothing for the file.
            metadata(new File(path(id, p.getVedio_url(), ".mp4")));
        }
        music = path(id, down.getBackground_music(), ".mp3");
        // Wrapping the parts in an ArrayList makes putExtra take its Serializable form whatever
        // list type getParts returns.
        controller = Robolectric.buildActivity(VedioShowActivity.class, new Intent(ctx, VedioShowActivity.class)
                .putExtra("vedioparts", new ArrayList<>(down.getParts())).putExtra("vedioId", id)
                .putExtra("loop_num", down.getLoop_num()).putExtra("backmusic", down.getBackground_music())).setup();
        VedioShowActivity a = controller.get();
        // Creates the surface so the player can attach its video output and start playing.
        surfaceCreated(a.findViewById(R.id.sv_show_viedio));
        return a;
    }

    /** Downloads/Life++/v{id}v{hash}{ext}, where DownLoadService puts the file of a URL. */
    private static String path(int id, String url, String ext) {
        // For plan 4 and a URL whose hashCode is -123, this gives Downloads/Life++/v4v-123.mp4;
        // hashCode can be negative, so a minus sign may appear.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Life++/v" + id + "v" + url.hashCode() + ext).getAbsolutePath();
    }

    /** The size the player screens read through MediaMetadataRetriever. */
    static void metadata(File file) {
        // The shadow retriever keys metadata by the absolute path, so the string must match the
        // path the screen passes in exactly.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "20");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
    }

    /** The latest player created for the file. */
    static ShadowMediaPlayer player(List<ShadowMediaPlayer> players, String path) {
        // Stays null when no player was created for the path, so callers get null back.
        ShadowMediaPlayer found = null;
        for (ShadowMediaPlayer p : players) {
            // Data sources are compared through DataSource.toDataSource, the form
            // ShadowMediaPlayer keeps, not as raw strings.
            found = DataSource.toDataSource(path).equals(p.getDataSource()) ? p : found;
        }
        return found;
    }

    /** Plays the SoundPool's part: each sample the screen loads reports loaded once. */
    private void loadSounds(VedioShowActivity a) {
        // The SoundPool is read from the screen's private field sndPool, so renaming that field
        // breaks this helper.
        SoundPool pool = ReflectionHelpers.getField(a, "sndPool");
        try {
            // The shadow's idToRes map holds one entry per sample id the screen has loaded so far.
            SparseIntArray ids = ReflectionHelpers.getField(Shadow.extract(pool), "idToRes");
            for (int i = 0; i < ids.size(); i++) {
                if (loaded.add(ids.keyAt(i))) {
                    // Calls the screen's load listener directly with status 0, which SoundPool
                    // uses for success.
                    a.onLoadComplete(pool, ids.keyAt(i), 0);
                }
            }
        } catch (RuntimeException e) {
            // 另一个线程正在 load，下一轮再读
        }
    }
}
