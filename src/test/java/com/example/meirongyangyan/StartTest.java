/*
 * Robolectric tests of GuideActivity. Logged out, it shows the register, login and WeChat buttons
 * and stays open. After signUp with a stored nickname, it starts MainActivity and finishes. Both
 * tests advance 2500 ms before asserting, so the screen's delayed step has run.
 */
package com.example.meirongyangyan;

import android.content.Intent;
import android.view.View;

import com.example.meirongyangyan.utils.SharePrefrenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher screen, logged out and logged in. */
public class StartTest extends AppTestBase {

    @Test
    public void loggedOutShowsTheEntryButtons() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Even after the delay, a logged-out launcher must keep its buttons visible and must not
        // finish.
        idleFor(2500);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.btn_guide_register).getVisibility());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.btn_guide_login).getVisibility());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.ib_guide_weixin).getVisibility());
        assertTrue(!guide.isFinishing());
    }

    @Test
    public void loggedInWithNicknameOpensMainAfterTheFade() {
        signUp();
        SharePrefrenceUtil.setParam(ctx, "nickname", "小明");
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        idleFor(2500);
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
