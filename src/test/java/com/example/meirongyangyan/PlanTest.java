/*
 * Tests the all-plans list, the video detail screen with its download, collect and edit popup, and
 * the part preview with its download progress. The @Before step grants storage, fakes media
 * durations, records each created ShadowMediaPlayer in players and swaps in a DownloadManager
 * whose cursor serves sizes through getInt. Downloads are driven either by serveDownloads, which
 * serves every unfinished queued request, or by changing a shadow request and calling
 * downloadsChanged so the screen sees progress. detail and brief build the screens, and
 * surfaceCreated stands in for the system creating the video surface so playback can begin.
 */
package com.example.meirongyangyan;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.meirongyangyan.entity.VedioDown;
import com.example.meirongyangyan.entity.VedioPart;
import com.example.meirongyangyan.rxjava.RxBus;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.example.meirongyangyan.vedio.VedioBriefActivity;
import com.example.meirongyangyan.vedio.VedioDetailActivity;
import com.example.meirongyangyan.vedio.VedioShowActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

import static com.example.meirongyangyan.PlayerTest.metadata;
import static com.example.meirongyangyan.PlayerTest.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14-16: all plans, video detail and its downloads, part preview. */
public class PlanTest extends AppTestBase {
    /**
     * Filled by the create listener with a shadow for every MediaPlayer the app makes, so playing
     * can find the one bound to a file.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void device() {
        // Set before each test and cleared after, so only this class has bindService reach real
        // service implementations.
        System.setProperty("robolectric.bindRealServices", "true");
        app().grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Every data source reports a 500 ms duration, so prepare and start succeed without real
        // media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        // Each query cursor is wrapped: the status column is read by getInt as usual, any other
        // column is read through getLong and narrowed to int, which holds only for values inside
        // int range.
        app().setSystemService(Context.DOWNLOAD_SERVICE, new DownloadManager(ctx) {
            // 系统的游标也用 getInt 读大小；Robolectric 的只在 getLong 里给
            @Override
            public Cursor query(Query query) {
                return new CursorWrapper(super.query(query)) {
                    @Override
                    public int getInt(int i) {
                        return i == getColumnIndex(COLUMN_STATUS) ? super.getInt(i) : (int) getLong(i);
                    }
                };
            }
        });
    }

    @After
    public void clear() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void allPlansPageAndOpenDetail() {
        signUp();
        AllPlanActivity a = Robolectric.buildActivity(AllPlanActivity.class).setup().get();
        idle();
        PullToRefreshListView plv = a.findViewById(R.id.plv_plan_list);
        ListView lv = plv.getRefreshableView();
        // rows counts data rows only; the first page has 4 plans, a pull-down replaces them and an
        // empty second page appends nothing, so the count stays 4.
        assertEquals(4, rows(lv));
        assertTrue(texts(lv).contains("颈肩放松") && texts(lv).contains("眼部休息"));
        pull(plv, 600);   // 下拉：第1页替换
        assertEquals(4, rows(lv));
        pull(plv, -600);  // 先滑到底
        pull(plv, -600);  // 上拉：第2页（空）追加
        assertEquals(4, rows(lv));
        // 网络不通：下拉、上拉都收起，上拉的页码退回
        serverDown();
        pull(plv, 600);   // 先滑到顶
        pull(plv, 600);
        assertFalse(plv.isRefreshing());
        pull(plv, -600);
        pull(plv, -600);
        assertFalse(plv.isRefreshing());
        // page is private, so it is read by reflection; after the failed pull-up it is back at 1.
        assertEquals(1, (int) ReflectionHelpers.getField(a, "page"));
        // The row at position 2 must open the detail screen with VEDIO_ID 2.
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(VedioDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("VEDIO_ID", -1));
    }

    @Test
    public void goDownloadsCollectsStartsAndPlays() throws Exception {
        signUp();
        VedioDetailActivity a = detail(4);
        assertTrue(texts(a.getWindow().getDecorView()).contains("眼部休息"));
        AbsListView grid = a.findViewById(R.id.mgv_vedio_detail);
        assertEquals(1, grid.getAdapter().getCount());
        View part = grid.getAdapter().getView(0, null, grid);
        assertTrue(texts(part).contains("眼球转动"));
        part.performClick();
        Intent brief = app().getNextStartedActivity();
        assertEquals(VedioBriefActivity.class.getName(), brief.getComponent().getClassName());
        deniedForGood(a);

        // Tapping go queues the downloads; idle() lets the collect call finish first.
        a.findViewById(R.id.ll_vedio_detail_go).performClick();
        idle();
        assertEquals(3, serveDownloads());  // 背景音乐、片段视频、一条语音
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent show = shadowOf(a).getNextStartedActivity();
        assertEquals(VedioShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(4, show.getIntExtra("vedioId", -1));
        assertEquals(1, ((List<?>) show.getSerializableExtra("vedioparts")).size());
        VedioDown down = api().getVedioParts(4).toBlocking().first().getData();
        for (String url : new String[]{down.getBackground_music(), down.getParts().get(0).getVedio_url(),
                down.getParts().get(0).getVoices().get(0).getVoice_url()}) {
            // Each file name is "v4v", the URL's String.hashCode and the URL's extension from its
            // last dot, so a URL ending ".mp4" gives ".mp4"; the directory listing is the failure
            // message.
            assertTrue(java.util.Arrays.toString(lifeDir().list()), new File(lifeDir(), "v4v" + url.hashCode() + url.substring(url.lastIndexOf('.'))).exists());
        }
        assertTrue(String.valueOf(SharePrefrenceUtil.getParam(ctx, VedioDetailActivity.ISLOADEDVEDIOID, "")).contains("4"));
        // 服务器：已加入并排在我的活动第一位
        assertEquals(4, api().firstPageInfo(1, 20).toBlocking().first().getData().getElist().get(0).getVideo_id());
        a.findViewById(R.id.iv_vedio_detail_top).performClick();   // 再走一遍：片段不重复
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(1, ((List<?>) shadowOf(a).getNextStartedActivity().getSerializableExtra("vedioparts")).size());
        // A new detail screen for the collected plan offers delete; with the server down the
        // delete must close its dialog and show a network error toast.
        VedioDetailActivity b = detail(4);   // 已加入：删除，但连不上服务器
        serverDown();
        b.findViewById(R.id.ib_detail_edit).performClick();
        app().getLatestPopupWindow().getContentView().findViewById(R.id.tv_do_del).performClick();
        idle();
        assertTrue(!org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals("网络出现异常", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editPopupSharesAndRemovesTheSeries() {
        signUp();
        api().collectActivity(2).toBlocking().first();
        final List<Integer> bus = new ArrayList<>();
        // Records bus posts so the delete's -6 can be checked.
        RxBus.getInstance().tObservable(Integer.class).subscribe((Action1<Integer>) bus::add);
        VedioDetailActivity a = detail(2);
        a.findViewById(R.id.ib_detail_edit).performClick();
        View pop = app().getLatestPopupWindow().getContentView();
        // The popup offers removal because plan 2 was collected before the screen opened.
        assertEquals("取消动作系列", texts(pop.findViewById(R.id.tv_do_del)).trim());
        pop.findViewById(R.id.tv_do_share).performClick();
        String shared = ShadowLog.getLogsForTag("ShareAction").get(0).msg;
        // Sharing writes to the log; the message must hold the series name and a link with this
        // video and a user id.
        assertTrue(shared, shared.contains("腰背舒展") && shared.contains("vedioid=2&userid="));
        pop.findViewById(R.id.tv_do_del).performClick();
        idle();
        assertTrue(bus.contains(-6));
        assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // After the delete the server's activity list is empty.
        assertEquals(0, api().firstPageInfo(1, 20).toBlocking().first().getData().getElist().size());
    }

    @Test
    public void briefDownloadsWithProgressThenPlays() throws Exception {
        signUp();
        // Part 0 of video 1; its expected file is "v1v", the URL hash and ".mp4" under Life++.
        VedioPart part = api().getVedioDetail(1).toBlocking().first().getData().getVedioPart().get(0);
        String url = part.getVedio_url();
        File file = new File(lifeDir(), "v1v" + url.hashCode() + ".mp4");
        metadata(file);
        VedioBriefActivity a = brief(part);
        // The first queued request must fetch only the video into that file; Shadow.extract
        // reaches the request's shadow so its sizes can be set.
        ShadowDownloadManager.ShadowRequest sr = Shadow.extract(shadowOf(dm()).getRequest(0));
        assertEquals(Uri.parse(url), sr.getUri());
        assertEquals(file.getAbsolutePath(), sr.getDestination().getPath());   // 只下视频，语音已清掉
        // A total of -1 is unknown and shows 0%; then 50 of 200 bytes shows 50 * 100 / 200 = 25%.
        sr.setTotalSize(-1);
        downloadsChanged();
        assertEquals("0%", text(a, R.id.tv_brief_progress));               // 总大小未知
        sr.setTotalSize(200);
        sr.setBytesSoFar(50);
        downloadsChanged();
        assertEquals("25%", text(a, R.id.tv_brief_progress));
        sr.setBytesSoFar(100);   // 下载进度的通知来自别的线程
        // The change notification is sent from a worker thread and the test blocks on get();
        // idle() then runs the screen's update, showing 100 of 200 = 50%.
        java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> ctx.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null)).get();
        idle();
        assertEquals("50%", text(a, R.id.tv_brief_progress));
        // Serving the one download finishes it: the file exists, progress is hidden, playback has
        // started and the download observer is unregistered.
        assertEquals(1, serveDownloads());
        assertTrue(file.exists());
        assertEquals(View.GONE, a.findViewById(R.id.tv_brief_progress).getVisibility());
        assertTrue(playing(file));
        assertTrue(shadowOf(ctx.getContentResolver()).getContentObservers(Uri.parse("content://downloads/")).isEmpty());
        // A second surfaceCreated models leaving and coming back; playback must start again on the
        // same file.
        surfaceCreated(a.findViewById(R.id.sv_brife_viedio));   // 离开再回来
        assertTrue(playing(file));
        deniedForGood(a);
        // 再次打开：文件已在，直接播放，不再下载
        players.clear();
        brief(part);
        // With the file present the request count stays 1 and playback starts directly.
        assertEquals(1, shadowOf(dm()).getRequestCount());
        assertTrue(playing(file));
        file.delete();
        brief(part);
        // After the file is deleted the third screen queues request 1; removing that task and then
        // reporting a change must not break the screen.
        dm().remove(1);   // 任务被删掉后又有下载变化
        downloadsChanged();
    }

    private VedioDetailActivity detail(int id) {
        VedioDetailActivity a = Robolectric.buildActivity(VedioDetailActivity.class,
                new Intent(ctx, VedioDetailActivity.class).putExtra("VEDIO_ID", id)).setup().get();
        idle();
        return a;
    }

    private VedioBriefActivity brief(VedioPart part) {
        VedioBriefActivity a = Robolectric.buildActivity(VedioBriefActivity.class,
                new Intent(ctx, VedioBriefActivity.class).putExtra("vedio_part", part)).setup().get();
        // Creates the surface right after setup so the screen can go on to play.
        surfaceCreated(a.findViewById(R.id.sv_brife_viedio));
        return a;
    }

    /** The system creates the SurfaceView's surface (Robolectric's holder only keeps the callbacks). */
    static void surfaceCreated(View sv) {
        // Iterates over a copy of the fake holder's callbacks so one that registers or removes
        // itself during surfaceCreated doesn't disturb the loop; idle() runs what they post.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(sv)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
            c.surfaceCreated(holder);
        }
        idle();
    }

    private boolean playing(File file) {
        // PlayerTest.player picks the recorded player for this path, and only STARTED counts as
        // playing.
        return player(players, file.getAbsolutePath()).getState() == ShadowMediaPlayer.State.STARTED;
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private DownloadManager dm() {
        return (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Walks ids from 0 upward until one has no request, serves each request not yet successful and
     * returns how many were served; a request queued after a gap in the ids is not reached.
     */
    private int serveDownloads() throws Exception {
        int served = 0;
        for (long id = 0; shadowOf(dm()).getRequest(id) != null; id++) {
            if (shadowOf(shadowOf(dm()).getRequest(id)).getStatus() != DownloadManager.STATUS_SUCCESSFUL) {
                serveDownload(id);
                served++;
            }
        }
        return served;
    }

    private static int rows(ListView lv) {
        // The list carries header views, so its adapter is a HeaderViewListAdapter; counting the
        // wrapped adapter leaves headers and footers out.
        return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
    }

    /**
     * Package-visible so other tests in the package can read a TextView's text the same way.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
