/*
 * Drives the register, login, password-reset and WeChat screens under Robolectric against the
 * server that AppTestBase starts, and checks the screens started, the stored preferences and the
 * server's own answers afterwards. A verification code has to be requested before it can be typed,
 * because the code is read from the codes map that the base class fills from the server's log. The
 * open, click and type helpers carry one UI step each, and click always idles the main looper so
 * posted results land before the asserts. Tests that point life.server elsewhere do not restore
 * it, because the base class's @Before resets it for the next test.
 */
package com.example.meirongyangyan;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.entity.User;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-5: register, log in, reset password, WeChat login, and their refusals. */
public class AccountTest extends AppTestBase {

    @Test
    public void registerWithSmsCodeOpensProfile() throws Exception {
        // Starting from the guide screen proves that its register button really leads to
        // RegisterActivity; open builds that activity from the intent the click recorded.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ActivityController<?> c = open(guide, R.id.btn_guide_register);
        RegisterActivity reg = (RegisterActivity) c.get();
        String phone = newPhone();
        type(reg, R.id.et_reg_phone, phone);
        // The code request runs on the immediate IO scheduler, so the toast is already posted when
        // click returns; the server logs the code, and the log handler stores it in codes under
        // this phone.
        click(reg, R.id.btn_reg_get_code);
        assertEquals("验证码发送成功，等待接收", ShadowToast.getTextOfLatestToast());
        final TextView btn = (TextView) reg.findViewById(R.id.btn_reg_get_code);
        // Here the computation scheduler is not replaced, so the countdown ticks on a real timer
        // thread; waitFor keeps idling the looper until the label reads 30, which is the first
        // tick's text.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "30".equals(btn.getText().toString());
            }
        });
        type(reg, R.id.et_reg_code, codes.get(phone));
        type(reg, R.id.et_reg_pwd, "abc123");
        click(reg, R.id.btn_reg_submit);
        // Success starts the first profile screen and leaves result code 1 on the register
        // activity.
        assertEquals(UserData1Activity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, shadowOf(reg).getResultCode());
        // Logging in through the API with the same password proves the account exists, and its
        // userid must match the one the app stored.
        User u = api().loginLifeAdd(phone, "abc123").toBlocking().first().getData();
        assertEquals(u.getUserid(), SharePrefrenceUtil.getParam(ctx, "userid", 0));
        // This call takes no phone or password, so a matching userid shows that the session the
        // app kept belongs to the new user.
        assertEquals(u.getUserid(), api().usrInfoLifeAdd().toBlocking().first().getData().getUserid());
        c.pause().stop().destroy(); // stops the countdown
    }

    @Test
    public void registerRefusals() throws Exception {
        String taken = newPhone();
        // Registering this phone first makes the later code request for it hit the
        // already-registered refusal.
        signUp(taken, "pwd123");
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // No phone has been typed yet, so the phone-format refusal comes before any network call.
        click(reg, R.id.btn_reg_get_code);
        assertEquals("请正确填写手机号", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.et_reg_phone, newPhone());
        // isOnNet is a static flag that every test shares, so the finally resets it even if the
        // click throws; left false, every later test would get the offline toast.
        LifeApplication.isOnNet = false;
        try {
            click(reg, R.id.btn_reg_get_code);
        } finally {
            LifeApplication.isOnNet = true;
        }
        assertEquals("当前网络已断开", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.et_reg_phone, taken);
        click(reg, R.id.btn_reg_get_code);
        assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
        // A refused code request leaves the button on its idle label rather than starting the
        // countdown.
        assertEquals("获取验证码", ((TextView) reg.findViewById(R.id.btn_reg_get_code)).getText().toString());

        // The submit checks run in the order phone, code, password, so each step fills one more
        // field to reach the next refusal; no code was ever requested for the phone typed below,
        // so the server rejects 000000.
        type(reg, R.id.et_reg_phone, "");
        submitExpecting(reg, R.id.btn_reg_submit, "手机号不能为空");
        type(reg, R.id.et_reg_phone, newPhone());
        submitExpecting(reg, R.id.btn_reg_submit, "验证码不能为空");
        type(reg, R.id.et_reg_code, "000000");
        submitExpecting(reg, R.id.btn_reg_submit, "密码不能为空");
        type(reg, R.id.et_reg_pwd, "abc123");
        submitExpecting(reg, R.id.btn_reg_submit, "验证码错误或已过期");
        assertNull(shadowOf(reg).getNextStartedActivity());
        // The default "x" separates a missing key from an empty one, so this passes only if the
        // token key exists and is empty.
        assertEquals("", SharePrefrenceUtil.getParam(ctx, "token", "x"));
    }

    @Test
    public void loginOpensMain() {
        String phone = newPhone();
        User u = signUp(phone, "pwd123");
        // Clearing the token that signUp stored makes the app start out logged off, so the session
        // checked below comes from this login.
        SharePrefrenceUtil.setParam(ctx, "token", "");
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        LoginActivity login = (LoginActivity) open(guide, R.id.btn_guide_login).get();
        type(login, R.id.et_login_phone, phone);
        type(login, R.id.et_login_pwd, "pwd123");
        click(login, R.id.btn_login_submit);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(u.getUserid(), SharePrefrenceUtil.getParam(ctx, "userid", 0));
        assertEquals(u.getUserid(), api().usrInfoLifeAdd().toBlocking().first().getData().getUserid());
        // result 2 closes the guide too
        shadowOf(guide).receiveResult(new Intent(guide, LoginActivity.class), shadowOf(login).getResultCode(), null);
        // Feeding the login result back to the guide must finish the guide as well.
        assertTrue(guide.isFinishing());
    }

    @Test
    public void loginRefusals() throws Exception {
        String phone = newPhone();
        signUp(phone, "pwd123");
        SharePrefrenceUtil.setParam(ctx, "token", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // submitExpecting sleeps 350 ms before each click, so every one of these refusals reaches
        // the button rather than being dropped as a repeat.
        submitExpecting(login, R.id.btn_login_submit, "手机号不能为空");
        type(login, R.id.et_login_phone, phone);
        submitExpecting(login, R.id.btn_login_submit, "密码不能为空");
        type(login, R.id.et_login_pwd, "wrong1");
        submitExpecting(login, R.id.btn_login_submit, "手机号或密码错误");
        assertNull(shadowOf(login).getNextStartedActivity());
        // The token was cleared above, and a failed login must not set a new one.
        assertEquals("", SharePrefrenceUtil.getParam(ctx, "token", ""));
    }

    @Test
    public void resetPasswordThenOnlyTheNewOneLogsIn() throws Exception {
        String phone = newPhone();
        signUp(phone, "old123");
        // This drops the sign-up code, so the code typed below can only be the one logged for the
        // reset request.
        codes.remove(phone);
        SharePrefrenceUtil.setParam(ctx, "token", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ActivityController<?> c = open(login, R.id.tv_login_pwd_fgt);
        ForgetPwdActivity fgt = (ForgetPwdActivity) c.get();
        type(fgt, R.id.et_pwd_fgt_phone, phone);
        click(fgt, R.id.btn_pwd_fgt_get_code);
        assertEquals("验证码发送成功，等待接收", ShadowToast.getTextOfLatestToast());
        type(fgt, R.id.et_pwd_fgt_code, codes.get(phone));
        type(fgt, R.id.et_pwd_fgt_pwd, "new456");
        click(fgt, R.id.btn_pwd_fgt_submit);
        // A successful reset also logs the user in: MainActivity starts and a non-empty token is
        // stored.
        assertEquals(MainActivity.class.getName(), shadowOf(fgt).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SharePrefrenceUtil.getParam(ctx, "token", "").toString().length() > 0);
        // In these API answers, getCode 1 means accepted and 0 means refused; only the new
        // password is accepted.
        assertEquals(1, api().loginLifeAdd(phone, "new456").toBlocking().first().getCode());
        assertEquals(0, api().loginLifeAdd(phone, "old123").toBlocking().first().getCode());
        // Returning the reset screen's result to login makes login set result 2 and finish, the
        // same result that closes the guide in loginOpensMain.
        shadowOf(login).receiveResult(new Intent(login, ForgetPwdActivity.class), shadowOf(fgt).getResultCode(), null);
        assertEquals(2, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
        // Destroying the reset screen ends its countdown, as in the register test.
        c.pause().stop().destroy();
    }

    @Test
    public void resetRefusals() throws Exception {
        String phone = newPhone();
        signUp(phone, "old123");
        ForgetPwdActivity fgt = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        click(fgt, R.id.btn_pwd_fgt_get_code);
        assertEquals("请正确填写手机号", ShadowToast.getTextOfLatestToast());
        type(fgt, R.id.et_pwd_fgt_phone, newPhone());
        click(fgt, R.id.btn_pwd_fgt_get_code);
        // An unregistered phone is refused before any countdown, so the label stays on its idle
        // text below.
        assertEquals("该手机号未注册,可能手机号未注册", ShadowToast.getTextOfLatestToast());
        assertEquals("获取验证码", ((TextView) fgt.findViewById(R.id.btn_pwd_fgt_get_code)).getText().toString());

        type(fgt, R.id.et_pwd_fgt_phone, "");
        submitExpecting(fgt, R.id.btn_pwd_fgt_submit, "手机号不能为空");
        type(fgt, R.id.et_pwd_fgt_phone, phone);
        submitExpecting(fgt, R.id.btn_pwd_fgt_submit, "验证码不能为空");
        type(fgt, R.id.et_pwd_fgt_code, "000000");
        submitExpecting(fgt, R.id.btn_pwd_fgt_submit, "密码不能为空");
        type(fgt, R.id.et_pwd_fgt_pwd, "new456");
        submitExpecting(fgt, R.id.btn_pwd_fgt_submit, "验证码错误或已过期");
        assertNull(shadowOf(fgt).getNextStartedActivity());
        assertEquals("", SharePrefrenceUtil.getParam(ctx, "token", "x"));
        // None of the refused resets may change the password, so the old one still logs in.
        assertEquals(1, api().loginLifeAdd(phone, "old123").toBlocking().first().getCode());
    }

    @Test
    public void wechatLoginCreatesThenFindsTheAccount() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // The first WeChat login creates an account and goes to the first profile screen, with
        // isFirstRegister set.
        guide.findViewById(R.id.ib_guide_weixin).performClick();
        idle();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(UserData1Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isFirstRegister", false));
        assertEquals("微信小林", SharePrefrenceUtil.getParam(ctx, "nickname", ""));
        User me = api().usrInfoLifeAdd().toBlocking().first().getData();
        assertEquals("微信小林", me.getNickname());
        // The nickname is checked both in local preferences and on the server, together with
        // gender 1.
        assertEquals(1, me.getGender());

        // With the token cleared and a fresh guide, the same WeChat login must find the existing
        // account: MainActivity opens and the stored userid equals the first one.
        SharePrefrenceUtil.setParam(ctx, "token", "");
        guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.ib_guide_weixin).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertEquals(me.getUserid(), SharePrefrenceUtil.getParam(ctx, "userid", 0));
    }

    @Test
    public void refusedTokenAndEmptyRegisterReplyAreShown() throws Exception {
        // This server answers every path with a code-0 refusal; register shows its msg as it is,
        // while reset appends a suffix to it.
        HttpServer s = answering("{\"code\":0,\"msg\":\"请稍后再试\",\"data\":null}");
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ForgetPwdActivity fgt = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        try {
            type(reg, R.id.et_reg_phone, newPhone());
            click(reg, R.id.btn_reg_get_code);
            assertEquals("请稍后再试", ShadowToast.getTextOfLatestToast());
            assertEquals("获取验证码", ((TextView) reg.findViewById(R.id.btn_reg_get_code)).getText().toString());
            type(fgt, R.id.et_pwd_fgt_phone, newPhone());
            click(fgt, R.id.btn_pwd_fgt_get_code);
            assertEquals("请稍后再试,可能手机号未注册", ShadowToast.getTextOfLatestToast());
            assertEquals("获取验证码", ((TextView) fgt.findViewById(R.id.btn_pwd_fgt_get_code)).getText().toString());
        } finally {
            // stop(0) closes at once, and the finally frees the port even when an assertion fails.
            s.stop(0);
        }
        // A literal null body leaves the register reply empty, which the app reports as a failed
        // registration; the typed code matters to nothing here.
        s = answering("null");
        try {
            type(reg, R.id.et_reg_code, "123456");
            type(reg, R.id.et_reg_pwd, "abc123");
            submitExpecting(reg, R.id.btn_reg_submit, "注册失败,请重试");
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void secondCodeRestartsTheCountdown() throws Exception {
        String phone = newPhone();
        signUp(phone, "old123");
        // The TestScheduler replaces the computation scheduler, so the countdown moves only when
        // the test advances it; the finally removes the hook so later tests get real timers.
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(sch -> clock);
        try {
            ForgetPwdActivity fgt = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
            TextView btn = (TextView) fgt.findViewById(R.id.btn_pwd_fgt_get_code);
            type(fgt, R.id.et_pwd_fgt_phone, phone);
            click(fgt, R.id.btn_pwd_fgt_get_code);
            // Each one-second step is followed by idle, so each tick reaches the label: the tick
            // at 1 s shows 30 and the tick at 30 s shows 1.
            for (int i = 0; i < 30; i++) {
                clock.advanceTimeBy(1, TimeUnit.SECONDS);
                idle();
            }
            assertEquals("1", btn.getText().toString());
            click(fgt, R.id.btn_pwd_fgt_get_code); // the 30 s click lock has ended
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            idle();
            // The second request restarts the count, so one second later the label reads 30 again
            // rather than going on from 1.
            assertEquals("30", btn.getText().toString());
        } finally {
            RxJavaHooks.setOnComputationScheduler(null);
        }
    }

    @Test
    public void wechatLoginWithoutServerClosesTheDialog() throws Exception {
        // Port 1 has no listener, so the WeChat login call fails to connect.
        serverDown();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.ib_guide_weixin).performClick();
        idle();
        // A failed login must dismiss its progress dialog, show the failure toast and start no
        // screen.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(guide).getNextStartedActivity());
    }

    /** Points the app at a server that answers every call with this body. */
    private static HttpServer answering(String body) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            byte[] b = body.getBytes("UTF-8");
            // The Content-Length is the UTF-8 byte count, which for Chinese text is larger than
            // the number of characters.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        System.setProperty("life.server", "http://127.0.0.1:" + s.getAddress().getPort() + "/");
        return s;
    }

    /** Clicks a view and builds the activity it starts. */
    private static ActivityController<?> open(Activity from, int id) {
        click(from, id);
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            // The class named in the recorded intent is built with that same intent, so its extras
            // reach the new activity; ClassNotFoundException becomes an AssertionError, so the
            // helper declares nothing.
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling after the click runs the replies and toasts that the click posted before the
        // caller asserts.
        idle();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Submit buttons drop clicks within 300 ms of the last one. */
    private static void submitExpecting(Activity a, int id, String toast) throws InterruptedException {
        // 350 ms clears the 300 ms repeat window with some margin.
        Thread.sleep(350);
        click(a, id);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
