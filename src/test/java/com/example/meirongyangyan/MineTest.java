/*
 * Runs the mine tab, settings, feedback and photo viewer screens under Robolectric against the
 * test server. Tests sign up, seed the server with blocking api() calls, build the activity and
 * call idle() before checking views, started intents, toasts, preferences and server state. An
 * RxBus subscription and a java.util.logging handler record what the app posts on the bus and what
 * the server logs.
 */
package com.example.meirongyangyan;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.entity.User;
import com.example.meirongyangyan.rxjava.PostBiz;
import com.example.meirongyangyan.rxjava.RxBus;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import rx.Subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 23 to 26: the mine tab, settings, feedback and the photo viewer. */
public class MineTest extends AppTestBase {

    /**
     * Idles after building and again after the third tab click, so the mine fragment has loaded
     * its data before any view is read.
     */
    private MainActivity openMineTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.btn_homepage_3).performClick();
        idle();
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void mineTabShowsMyProfileAndPostsAndOpensThem() {
        User me = signUp();
        api().saveUserInfo("", "小周", 1, "", 31, 20, 2, 4, "坚持").toBlocking().first();
        api().amicSend("", "我的第一条", "", 0).toBlocking().first();
        // The id of the post just created, read back from the user page, is the one the detail
        // intent must carry.
        int amicId = api().userPage(me.getUserid()).toBlocking().first().getData().getamics().get(0).getId();
        MainActivity main = openMineTab();
        assertEquals("个人中心", text(main, R.id.tv_main_title));
        assertEquals("小周", text(main, R.id.tv_mine_nickname));
        assertEquals("上海 卢湾区", text(main, R.id.tv_mine_addr));
        assertEquals("签名:坚持", text(main, R.id.tv_mine_sign));
        GridView grid = (GridView) main.findViewById(R.id.mgv_mine_list);
        assertEquals(1, grid.getAdapter().getCount());

        // The item view comes from the adapter because the grid is not laid out; position 0 is the
        // only post.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DynamicDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(amicId, detail.getIntExtra("AMIC_ID", -1));
        main.findViewById(R.id.ll_mine_head).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(UserData1Activity.class.getName(), edit.getComponent().getClassName());
        assertEquals(0, edit.getIntExtra("comfrom", -1));

        // 资料保存后（RxBus -5）重新加载
        api().saveUserInfo("", "小周周", 1, "", 31, 20, 2, 4, "坚持").toBlocking().first();
        new PostBiz().postMessage(-5);
        idle();
        assertEquals("小周周", text(main, R.id.tv_mine_nickname));
    }

    @Test
    public void logoutEndsTheSessionClearsPrefsAndClosesMain() {
        User me = signUp();
        MainActivity main = openMineTab();
        // The top-right button on the mine tab opens ConfigActivity; its intent is reused to build
        // the settings screen and later to deliver the result back to main.
        main.findViewById(R.id.ib_main_right).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), request.getComponent().getClassName());
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, request).setup().get();
        config.findViewById(R.id.tv_config_quit).performClick();
        idle();
        assertTrue(config.isFinishing());
        assertEquals(1, shadowOf(config).getResultCode());
        // The defaults passed differ from the expected values, so a key that was simply missing
        // would fail here.
        assertEquals("", SharePrefrenceUtil.getParam(ctx, "token", "x"));
        assertEquals(-1, SharePrefrenceUtil.getParam(ctx, "userid", 0));
        // Restoring the old token locally and calling the server shows the session ended on the
        // server, not only in preferences.
        SharePrefrenceUtil.setParam(ctx, "token", me.getToken());
        CommonData<User> old = api().usrInfoLifeAdd().toBlocking().first();
        assertEquals("请先登录", old.getMsg());
        // Result code 1 from settings makes main finish.
        shadowOf(main).receiveResult(request, 1, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsOpenAboutAndFeedbackAndClearTheCache() throws Exception {
        signUp();
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        config.findViewById(R.id.tv_config_us).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
        config.findViewById(R.id.tv_config_response).performClick();
        assertEquals(SugestionsActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());

        // A fake downloaded part and a loaded-video marker give the cache clear something to
        // remove.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Life++");
        dir.mkdirs();
        File part = new File(dir, "p1_1.mp4");
        assertTrue(part.createNewFile());
        SharePrefrenceUtil.setParam(ctx, "isloadedvedioid", "1");
        final List<Integer> bus = new ArrayList<>();
        // Collects every Integer posted on RxBus while clearing; unsubscribed afterwards so later
        // posts don't reach this list.
        Subscription s = RxBus.getInstance().tObservable(Integer.class).subscribe(bus::add);
        config.findViewById(R.id.tv_config_clear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The clear finishes asynchronously, so the test waits for its success toast.
        waitFor(() -> "清除成功".equals(ShadowToast.getTextOfLatestToast()));
        s.unsubscribe();
        assertFalse(part.exists());
        assertEquals("", SharePrefrenceUtil.getParam(ctx, "isloadedvedioid", "x"));
        assertTrue(bus.contains(-2));
    }

    @Test
    public void feedbackIsSentAndEmptyTextIsRefusedWithTheServersMessage() {
        User me = signUp();
        final List<String> log = new ArrayList<>();
        // Captures messages the test server logs under "LifeServer", so the feedback text it
        // received can be checked.
        Logger.getLogger("LifeServer").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        SugestionsActivity s = Robolectric.buildActivity(SugestionsActivity.class).setup().get();
        ((EditText) s.findViewById(R.id.et_suggest_detail)).setText(" 希望多些眼部练习 ");
        s.findViewById(R.id.btn_suggest_submit).performClick();
        idle();
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
        assertTrue(log.toString(), log.contains("意见反馈 userid=" + me.getUserid() + " 希望多些眼部练习"));

        // A fresh screen with the field left empty must be refused with a toast.
        SugestionsActivity empty = Robolectric.buildActivity(SugestionsActivity.class).setup().get();
        empty.findViewById(R.id.btn_suggest_submit).performClick();
        idle();
        assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoViewerShowsTheImageOrTheLogoWithAToast() throws Exception {
        Intent intent = new Intent(ctx, PhotoViewActivity.class)
                .putExtra("view_img", System.getProperty("life.server") + "files/seed/p1_1.png");
        PhotoViewActivity p = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        final ImageView view = (ImageView) p.findViewById(R.id.pv_photo_view);
        // The image loads asynchronously, so the test waits until the view holds a bitmap; no
        // toast may have appeared.
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // Without the extra a toast appears and the view still gets a bitmap drawable.
        PhotoViewActivity none = Robolectric.buildActivity(PhotoViewActivity.class).setup().get();
        assertEquals("暂无大图...", ShadowToast.getTextOfLatestToast());
        assertTrue(((ImageView) none.findViewById(R.id.pv_photo_view)).getDrawable() instanceof BitmapDrawable);
    }
}
