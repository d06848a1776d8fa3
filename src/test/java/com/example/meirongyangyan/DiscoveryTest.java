/*
 * Exercises the discovery tab, a post's detail screen, another user's page and the same-city
 * screen against the server that AppTestBase starts. Data is seeded through the API while the
 * poster is the stored user, and a later signUp switches the stored user, so the screens are seen
 * by a viewer, except in the delete test, where the author watches. rows and texts flatten lists
 * into newline-separated texts with "|" after each row, and regexes match those strings. pull
 * comes from the base class: it drags, then idles one second so the reply lands.
 */
package com.example.meirongyangyan;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.example.meirongyangyan.entity.Cream;
import com.example.meirongyangyan.entity.DynamicDetail;
import com.example.meirongyangyan.entity.User;
import com.example.meirongyangyan.fragment.DiscoveryFragment;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19, 20, 21 and 27: the discovery tab, a post's detail, another user's page, same city. */
public class DiscoveryTest extends AppTestBase {

    private static String img() {
        // The URL is built from the current life.server, so it follows whichever server address is
        // set.
        return System.getProperty("life.server") + "files/seed/plan1.png";
    }

    /** Signs up a user with a profile (上海卢湾区, male); his token stays stored until the next signUp. */
    private User poster(String nickname) {
        User u = signUp();
        api().saveUserInfo("", nickname, 1, "1990-01-01", 31, 20, 4, 8, "多走动").toBlocking().first();
        return u;
    }

    /** Posts as the stored user; returns the new (newest) post's id. */
    private static int post(String title) {
        api().amicSend(title, title + "的内容", img(), -1).toBlocking().first();
        // The id is read as item 0 of the recommended list right after posting, so each post's id
        // must be taken before the next post is made.
        return api().getDiscovey().toBlocking().first().getData().getTuijian().get(0).getId();
    }

    private static DynamicDetail detail(int id) {
        return api().getamicDetail(id).toBlocking().first().getData();
    }

    /** The texts of every row the adapter makes. */
    private static String rows(AdapterView<?> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the convert view makes a fresh row every time, so texts reads only
            // that row; a list with rows "a","b" and "c" gives "a\nb\n|c\n|".
            sb.append(texts(list.getAdapter().getView(i, null, list))).append("|");
        }
        return sb.toString();
    }

    private static MainActivity openDiscovery() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The second home button switches to the discovery tab.
        main.findViewById(R.id.btn_homepage_2).performClick();
        idle();
        // Clearing the recorded starts means getNextStartedActivity later sees only what the
        // test's own taps start.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static View tab(MainActivity main) {
        // The fragment is found by its simple class name, used as its tag.
        return main.getSupportFragmentManager().findFragmentByTag(DiscoveryFragment.class.getSimpleName()).getView();
    }

    private static DynamicDetailActivity open(Intent intent) {
        DynamicDetailActivity d = Robolectric.buildActivity(DynamicDetailActivity.class, intent).setup().get();
        idle();
        return d;
    }

    private static void noDialog() {
        // Idling first lets any dismiss that the reply posted run before the latest dialog is
        // checked.
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void noErrorLogged(String tag) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // The log message doubles as the failure text, so a failing run shows which error line
            // was logged.
            assertFalse(item.msg, item.msg.startsWith("错误"));
        }
    }

    private DynamicDetailActivity open(int id) {
        return open(new Intent(ctx, DynamicDetailActivity.class).putExtra("AMIC_ID", id));
    }

    @Test
    public void discoveryTabListsFeaturesRefreshesAndOpensPosts() throws Exception {
        poster("阿红");
        int first = post("早操打卡");
        // The first post gets one praise, so its row reads 1 and the second reads 0.
        api().praise(first).toBlocking().first();
        int second = post("午间拉伸");
        // A fresh user becomes the stored one, so the tab is seen by someone other than the
        // poster.
        signUp();
        MainActivity main = openDiscovery();
        AdapterView<?> list = (AdapterView<?>) tab(main).findViewById(R.id.mlv_discovery_recommend);
        AdapterView<?> grid = (AdapterView<?>) tab(main).findViewById(R.id.mgv_discovery_cream);
        // Newest first: the second post is above the first; [^|]* skips texts inside a row but
        // cannot cross into the next row.
        assertTrue(rows(list), rows(list).matches("(?s)阿红\n[^|]*午间拉伸\n0人点赞\n\\|阿红\n[^|]*早操打卡\n1人点赞\n\\|.*"));
        assertTrue(rows(grid).contains("早操打卡"));
        assertFalse(rows(grid).contains("午间拉伸"));

        // pull down: a new post appears on top
        post("傍晚散步");
        PullToRefreshScrollView prsv = (PullToRefreshScrollView) tab(main).findViewById(R.id.prsv_discovery);
        // A 400-pixel drag down from near the top triggers a refresh, and the post made just
        // before must come out on top.
        pull(prsv, 400);
        assertTrue(rows(list), rows(list).matches("(?s)[^|]*傍晚散步\n0人点赞\n\\|阿红\n[^|]*午间拉伸\n.*"));
        assertFalse(prsv.isRefreshing());

        // Threads alive before the taps; later, any new thread named pool- must have ended.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        list.performItemClick(null, 1, 1);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(second, next.getIntExtra("AMIC_ID", 0));
        assertEquals("午间拉伸", ((TextView) open(next).findViewById(R.id.tv_amic_detail_title)).getText().toString());
        Thread.sleep(700);
        int at = 0;
        // The grid's order is not fixed, so the first post's index is searched for before tapping
        // it.
        while (((Cream) grid.getAdapter().getItem(at)).getId() != first) {
            at++;
        }
        grid.performItemClick(null, at, at);
        assertEquals(first, shadowOf(main).getNextStartedActivity().getIntExtra("AMIC_ID", 0));
        // the taps' timer threads end; a refused or failed reply ends a pull too
        Thread.sleep(700);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertTrue(t.getName(), threads.contains(t) || !t.getName().startsWith("pool-"));
        }
        // An empty token draws a refused reply, and a missing server a failed one; each must still
        // end the refresh, without logging an error.
        SharePrefrenceUtil.setParam(ctx, "token", "");
        pull(prsv, 400);
        assertFalse(prsv.isRefreshing());
        noErrorLogged("发现页");
        serverDown();
        pull(prsv, 400);
        assertFalse(prsv.isRefreshing());
    }

    @Test
    public void postDetailPraisesFollowsAndComments() {
        poster("老周");
        int id = post("颈椎操");
        User me = signUp();
        DynamicDetailActivity d = open(id);
        assertTrue(texts(d.getWindow().getDecorView()).matches("(?s).*老周\n.*颈椎操\n颈椎操的内容\n.*"));
        // The more button is hidden on someone else's post; the delete test shows it visible on
        // the viewer's own post.
        assertEquals(View.GONE, d.findViewById(R.id.ib_amic_share).getVisibility());

        // Praise toggles: the first tap adds the viewer to the server's praise users and to the
        // praise grid, and the second removes them from both.
        d.findViewById(R.id.iv_amic_detail_priase).performClick();
        idle();
        assertEquals(me.getUserid(), detail(id).getPraise_user().get(0).getUserid());
        assertEquals(1, ((AdapterView<?>) d.findViewById(R.id.mgv_amic_detail)).getAdapter().getCount());
        d.findViewById(R.id.iv_amic_detail_priase).performClick();
        idle();
        assertTrue(detail(id).getPraise_user().isEmpty());
        assertEquals(0, ((AdapterView<?>) d.findViewById(R.id.mgv_amic_detail)).getAdapter().getCount());

        // follow toggles on the server and in the label
        TextView focus = (TextView) d.findViewById(R.id.tv_amic_focus);
        assertEquals("关注", focus.getText().toString());
        focus.performClick();
        idle();
        assertEquals("取消关注", focus.getText().toString());
        assertEquals(1, detail(id).getIs_follow());
        focus.performClick();
        idle();
        assertEquals("关注", focus.getText().toString());
        assertEquals(0, detail(id).getIs_follow());

        TextView content = (TextView) d.findViewById(R.id.et_amic_pub_content);
        // A comment of only spaces counts as empty.
        content.setText("  ");
        d.findViewById(R.id.tv_amic_publish).performClick();
        idle();
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        content.setText("动作很标准");
        d.findViewById(R.id.tv_amic_publish).performClick();
        idle();
        // The newest comment is first on page 1 of the server's list, and the screen's list shows
        // it too.
        assertEquals("动作很标准", api().getDiscussList(1, 20, id).toBlocking().first().getData().getDiscusslist().get(0).getContent());
        assertTrue(rows((AdapterView<?>) d.findViewById(R.id.mlv_amic_detail)).contains("动作很标准"));

        d.findViewById(R.id.iv_amic_detail_img).performClick();
        Intent photo = shadowOf(d).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        // Tapping the image opens the photo viewer with the post's own image URL.
        assertEquals(img(), photo.getStringExtra("view_img"));
        serverDown();
        content.setText("断网");
        d.findViewById(R.id.tv_amic_publish).performClick();
        noDialog();
        // A failed send must dismiss its dialog and show the network-failure toast.
        assertEquals("联网失败,请检查你的网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentsComeTwentyAPageAndPullingDownStartsOver() {
        poster("小吴");
        int id = post("拉伸");
        // 25 comments fill page 1 with 20 and leave 5 for page 2.
        for (int i = 1; i <= 25; i++) {
            api().sendDiscuss(id, "评论" + i).toBlocking().first();
        }
        DynamicDetailActivity d = open(id);
        AdapterView<?> comments = (AdapterView<?>) d.findViewById(R.id.mlv_amic_detail);
        assertEquals(20, comments.getAdapter().getCount());
        PullToRefreshScrollView psv = (PullToRefreshScrollView) d.findViewById(R.id.psv_amic);
        idleFor(100);
        // Scrolling to the bottom lets the upward drag load the next page: 20 + 5 = 25.
        psv.getRefreshableView().scrollTo(0, 100000);
        pull(psv, -400);
        assertEquals(25, comments.getAdapter().getCount());
        // The first row holds comment 25 and the last holds comment 1, so the order is newest
        // first across both pages.
        assertTrue(rows(comments).matches("(?s)[^|]*评论25\n.*\\|[^|]*评论1\n\\|"));
        idleFor(100);
        psv.getRefreshableView().scrollTo(0, 0);
        // Pulling down at the top starts over at page 1, which is 20 rows.
        pull(psv, 400);
        assertEquals(20, comments.getAdapter().getCount());
        // a comment sent after a pull up reloads page 1, the new comment first
        idleFor(100);
        psv.getRefreshableView().scrollTo(0, 100000);
        pull(psv, -400);
        ((TextView) d.findViewById(R.id.et_amic_pub_content)).setText("新评论");
        d.findViewById(R.id.tv_amic_publish).performClick();
        idle();
        // The send reloads page 1, which was on 25 rows after the pull up, so the list drops back
        // to 20 with the new comment first.
        assertEquals(20, comments.getAdapter().getCount());
        assertTrue(rows(comments).matches("(?s)[^|]*新评论\n\\|.*"));
        // a missing post says so; a failed pull up ends and keeps its page
        open(id + 1000);
        assertEquals("获取数据失败", ShadowToast.getTextOfLatestToast());
        noErrorLogged("动态评论列表");
        String up = System.getProperty("life.server");
        serverDown();
        idleFor(100);
        psv.getRefreshableView().scrollTo(0, 100000);
        pull(psv, -400);
        // A failed pull up ends the refresh and keeps page 1; now 26 comments exist, so the retry
        // adds page 2's 6 rows: 20 + 6 = 26.
        assertFalse(psv.isRefreshing());
        System.setProperty("life.server", up);
        pull(psv, -400);
        assertEquals(26, comments.getAdapter().getCount());
    }

    @Test
    public void myOwnPostIsDeletedFromItsDetailAndLeavesTheList() {
        signUp();
        int id = post("我的第一条");
        MainActivity main = openDiscovery();
        AdapterView<?> list = (AdapterView<?>) tab(main).findViewById(R.id.mlv_discovery_recommend);
        assertTrue(rows(list).contains("我的第一条"));
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        DynamicDetailActivity d = open(next);

        View more = d.findViewById(R.id.ib_amic_share);
        // The viewer is this post's author, so the more button shows, and its popup holds the
        // delete entry.
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        View del = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_do_del);
        String up = System.getProperty("life.server");
        serverDown();
        del.performClick();
        noDialog();
        // A delete that fails to connect leaves the screen open; only the retry with the server
        // back finishes it.
        assertFalse(d.isFinishing());
        System.setProperty("life.server", up);
        del.performClick();
        idle();
        assertTrue(d.isFinishing());
        assertEquals(DynamicDetailActivity.AMICDETAILACTIVITY, shadowOf(d).getResultCode());
        // After deletion the server refuses the post's detail with code 0.
        assertEquals(0, api().getamicDetail(id).toBlocking().first().getCode());

        // Handing the detail's result code back to main makes the discovery list reload without
        // the deleted post.
        shadowOf(main).receiveResult(next, shadowOf(d).getResultCode(), null);
        idle();
        assertFalse(rows(list).contains("我的第一条"));
    }

    @Test
    public void otherUsersPageShowsProfileAndPostsThatOpenTheirDetail() {
        User him = poster("跑步的阿杰");
        int morning = post("晨跑");
        int evening = post("夜跑");
        signUp();
        DynamicDetailActivity d = open(morning);
        d.findViewById(R.id.riv_amic_head).performClick();
        Intent page = shadowOf(d).getNextStartedActivity();
        // Tapping the author's head opens his page, with his userid in the user_id extra.
        assertEquals(him.getUserid(), page.getIntExtra("user_id", 0));

        OtherUserActivity other = Robolectric.buildActivity(OtherUserActivity.class, page).setup().get();
        idle();
        String shown = texts(other.getWindow().getDecorView());
        // The nickname appears twice, followed by the city and signature from the profile saved in
        // poster.
        assertTrue(shown, shown.contains("跑步的阿杰\n跑步的阿杰\n上海 卢湾区\n签名:多走动"));
        AdapterView<?> grid = (AdapterView<?>) other.findViewById(R.id.mgv_other_user_list);
        // The grid lists his posts newest first, so item 0 is the evening post.
        assertTrue(rows(grid).matches("夜跑\n0\n\\|晨跑\n0\n\\|"));
        grid.performItemClick(null, 0, 0);
        assertEquals(evening, shadowOf(other).getNextStartedActivity().getIntExtra("AMIC_ID", 0));
    }

    @Test
    public void sameCityAsksForTheCityListAndLogsIt() {
        signUp();
        api().saveUserInfo("", "同城小赵", 0, "", 60, 1, 1, 1, "").toBlocking().first();
        Robolectric.buildActivity(CommonCityActivity.class).setup();
        idle();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("同城页")) {
            // The screen's only check is its log: some line under this tag must contain the
            // nickname saved above.
            logged |= item.msg.contains("同城小赵");
        }
        assertTrue(logged);
    }
}
