package com.example.meirongyangyan;

import android.app.Dialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Environment;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;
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
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the exercise player, from the cues to the end dialog; next/previous; pause and quit dialogs. */
public class PlayerTest extends AppTestBase {
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final Set<Integer> loaded = new HashSet<>();
    private String music;
    private List<VedioPart> parts;
    private ActivityController<VedioShowActivity> controller;

    @Before
    public void media() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
    }

    /** Its timers post to the main looper, which the next test reuses. */
    @After
    public void stopPlayer() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void cuesCountEndAndTipDialog() throws Exception {
        signUp();
        VedioShowActivity a = show(4);
        for (int i = 0; i < 1500 && !a.isFinishing(); i++) {
            idleFor(100);   // 提示语音按模拟时钟播完，口令和计数按真实时间
            loadSounds(a);
            Thread.sleep(20);
        }
        assertTrue(a.isFinishing());
        ShadowSoundPool pool = Shadow.extract(ReflectionHelpers.getField(a, "sndPool"));
        assertTrue(pool.wasResourcePlayed(R.raw.gong) && pool.wasResourcePlayed(R.raw.ci) && pool.wasResourcePlayed(R.raw.go));
        assertEquals("6", text(a, R.id.btn_show_ccount));
        assertEquals("/6", text(a, R.id.btn_show_tcount));
        assertEquals("训练结束", ShadowToast.getTextOfLatestToast());
        assertEquals(1, api().exceriseRecords(1, 20).toBlocking().first().getData().getEx_num());
        Intent end = shadowOf(a).getNextStartedActivity();
        assertEquals(VedioDetailActivity.class.getName(), end.getComponent().getClassName());
        assertTrue(end.getBooleanExtra("is_end", false));

        VedioDetailActivity d = Robolectric.buildActivity(VedioDetailActivity.class, end).setup().get();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, R.id.tv_pub_share_tip).length() > 5);
        dialog.findViewById(R.id.tv_pub_pub).performClick();
        Intent pub = shadowOf(d).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), pub.getComponent().getClassName());
        assertEquals(4, pub.getIntExtra("vedio_id", -1));
        dialog.findViewById(R.id.tv_pub_share).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(ShadowLog.getLogsForTag("ShareAction").get(0).msg.contains("眼部休息"));
    }

    @Test
    public void nextAndPreviousMoveThroughTheParts() {
        signUp();
        VedioShowActivity a = show(2);
        assertEquals("体侧伸展", text(a, R.id.tv_current_vedio));
        assertEquals("下一个:站姿转体", text(a, R.id.tv_next_vedio));
        assertEquals("一组8次", text(a, R.id.btn_show_repeat));
        a.findViewById(R.id.ib_show_next).performClick();
        assertEquals("站姿转体", text(a, R.id.tv_current_vedio));
        assertEquals("下一个:猫式伸展", text(a, R.id.tv_next_vedio));
        assertEquals("一组12次", text(a, R.id.btn_show_repeat));
        assertEquals(20, ((ProgressBar) a.findViewById(R.id.pb_vedio_show_pg)).getProgress());  // 8 / 40
        a.findViewById(R.id.ib_show_next).performClick();
        assertEquals("猫式伸展", text(a, R.id.tv_current_vedio));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tv_next_vedio).getVisibility());
        assertEquals(50, ((ProgressBar) a.findViewById(R.id.pb_vedio_show_pg)).getProgress());  // 20 / 40
        a.findViewById(R.id.ib_show_next).performClick();
        assertEquals("已经是最后一个了", ShadowToast.getTextOfLatestToast());
        assertEquals("猫式伸展", text(a, R.id.tv_current_vedio));
        a.findViewById(R.id.ib_show_last).performClick();
        assertEquals("站姿转体", text(a, R.id.tv_current_vedio));
        assertEquals(20, ((ProgressBar) a.findViewById(R.id.pb_vedio_show_pg)).getProgress());
        assertTrue(playing(path(2, parts.get(1).getVedio_url(), ".mp4")));
    }

    @Test
    public void pauseDialogSavesVolumesAndQuitDialogEnds() {
        signUp();
        VedioShowActivity a = show(4);
        a.findViewById(R.id.sv_show_viedio).performClick();
        Dialog pause = ShadowDialog.getLatestDialog();
        ((SeekBar) pause.findViewById(R.id.seekbar_backmusic)).setProgress(40);
        ((SeekBar) pause.findViewById(R.id.seekbar_backtip)).setProgress(70);
        assertEquals(0.4f, (Float) SharePrefrenceUtil.getParam(ctx, "backMusicRightVolume", 0f), 0.001f);
        assertEquals(0.7f, (Float) SharePrefrenceUtil.getParam(ctx, "backTipLeftVolume", 0f), 0.001f);
        pause.findViewById(R.id.ib_pause_play).performClick();
        assertFalse(pause.isShowing());
        ShadowMediaPlayer m = player(music);
        assertEquals(ShadowMediaPlayer.State.STARTED, m.getState());
        assertEquals(0.4f, m.getLeftVolume(), 0.001f);
        // 再次暂停：滑块显示保存的音量
        a.findViewById(R.id.sv_show_viedio).performClick();
        pause = ShadowDialog.getLatestDialog();
        assertEquals(40, ((SeekBar) pause.findViewById(R.id.seekbar_backmusic)).getProgress());
        assertEquals(70, ((SeekBar) pause.findViewById(R.id.seekbar_backtip)).getProgress());
        pause.findViewById(R.id.ib_show_quit).performClick();
        Dialog quit = ShadowDialog.getLatestDialog();
        assertFalse(pause.isShowing());
        quit.findViewById(R.id.tv_show_continue).performClick();
        assertFalse(quit.isShowing());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_show_end).performClick();
        assertTrue(a.isFinishing());
        assertEquals(0, api().exceriseRecords(1, 20).toBlocking().first().getData().getEx_num());
    }

    /** Opens the player as VedioDetailActivity does once the plan's files are downloaded, and creates its surface. */
    private VedioShowActivity show(int id) {
        VedioDown down = api().getVedioParts(id).toBlocking().first().getData();
        parts = down.getParts();
        for (VedioPart p : parts) {
            PlanTest.metadata(new File(path(id, p.getVedio_url(), ".mp4")));
        }
        music = path(id, down.getBackground_music(), ".mp3");
        controller = Robolectric.buildActivity(VedioShowActivity.class, new Intent(ctx, VedioShowActivity.class)
                .putExtra("vedioparts", new ArrayList<>(down.getParts())).putExtra("vedioId", id)
                .putExtra("loop_num", down.getLoop_num()).putExtra("backmusic", down.getBackground_music())).setup();
        VedioShowActivity a = controller.get();
        SurfaceView sv = a.findViewById(R.id.sv_show_viedio);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(sv)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
            c.surfaceCreated(holder);
        }
        idle();
        return a;
    }

    /** Downloads/Life++/v{id}v{hash}{ext}, where DownLoadService puts the file of a URL. */
    private static String path(int id, String url, String ext) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Life++/v" + id + "v" + url.hashCode() + ext).getAbsolutePath();
    }

    /** Plays the SoundPool's part: each sample the screen loads reports loaded once. */
    private void loadSounds(VedioShowActivity a) {
        SoundPool pool = ReflectionHelpers.getField(a, "sndPool");
        try {
            SparseIntArray ids = ReflectionHelpers.getField(Shadow.extract(pool), "idToRes");
            for (int i = 0; i < ids.size(); i++) {
                if (loaded.add(ids.keyAt(i))) {
                    a.onLoadComplete(pool, ids.keyAt(i), 0);
                }
            }
        } catch (RuntimeException e) {
            // 另一个线程正在 load，下一轮再读
        }
    }

    private ShadowMediaPlayer player(String path) {
        ShadowMediaPlayer found = null;
        for (ShadowMediaPlayer p : players) {
            if (DataSource.toDataSource(path).equals(p.getDataSource())) {
                found = p;
            }
        }
        return found;
    }

    private boolean playing(String path) {
        return player(path) != null && player(path).getState() == ShadowMediaPlayer.State.STARTED;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
