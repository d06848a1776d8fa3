/*
 * Robolectric tests of the profile form UserData1Activity, its value editor UserDataEdit and the
 * risk page UserData2Activity, checked against the server through api(). Each form row starts
 * UserDataEdit for a result; edit() builds that activity from the started intent, types, confirms
 * and hands the result back with receiveResult. The same hand-back is used for the sex choice, the
 * gallery pick and the crop. After saving, tests read the stored user with usrInfoLifeAdd to see
 * what reached the server. The server base URL comes from the life.server system property, and
 * fetch reads raw bytes from it.
 */
package com.example.meirongyangyan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.entity.User;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7: the profile screen, its checks, edit mode, and the risk page. */
public class ProfileTest extends AppTestBase {

    @Test
    public void firstProfileWithAvatarIsSavedThenRiskPageOpens() throws Exception {
        signUp();
        UserData1Activity a = Robolectric.buildActivity(UserData1Activity.class).setup().get();
        idle();
        edit(a, R.id.rl_data1_nickname, "小林");
        a.findViewById(R.id.rl_data1_sex).performClick();
        Intent sexIntent = shadowOf(a).getNextStartedActivity();
        // The sex row starts UserDataEdit like the text rows, but here the female option is chosen
        // instead of typing text.
        UserDataEdit sex = Robolectric.buildActivity(UserDataEdit.class, sexIntent).setup().get();
        sex.findViewById(R.id.ll_data1_female).performClick();
        sex.findViewById(R.id.btn_data_edit_ok).performClick();
        // The editor's result code and intent are handed back to the form, as the platform would
        // after the editor finishes.
        shadowOf(a).receiveResult(sexIntent, shadowOf(sex).getResultCode(), shadowOf(sex).getResultIntent());
        edit(a, R.id.rl_data1_work_year, "6");
        edit(a, R.id.rl_data1_seat_long, "8");

        // 头像：相册选图 -> 裁剪（裁剪把图片写进请求里的文件，如系统所为）
        a.findViewById(R.id.iv_data1_header).performClick();
        PopupWindow photoPop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The gallery row of the photo popup starts an ACTION_PICK request.
        photoPop.getContentView().findViewById(R.id.tv_getphoto_photos).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Returning a picked content URI makes the form start a crop request for that same URI.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Life++");
        // head.png under Downloads/Life++ is filled with a PNG fetched from the server before the
        // crop result comes back, so the form finds image data there to upload.
        Files.write(new File(dir, "head.png").toPath(), fetch(System.getProperty("life.server") + "files/seed/p1_1.png"));
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The popup is closed by the time the crop result has been handled.
        assertTrue(!photoPop.isShowing());

        a.findViewById(R.id.btn_userdata1_next).performClick();
        // Upload and save run off the main thread, so the test polls until the next screen has
        // been started.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(UserData2Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        User u = api().usrInfoLifeAdd().toBlocking().first().getData();
        assertEquals("小林", u.getNickname());
        // Choosing female is stored as gender 2.
        assertEquals(2, u.getGender());
        assertEquals(6, u.getWork_year());
        assertEquals(8, u.getSit_long());
        // The stored head image is a URL under the server's files/ path, so the upload reached the
        // server.
        assertTrue(u.getHead_image(), u.getHead_image().startsWith(System.getProperty("life.server") + "files/"));
        byte[] stored = fetch(u.getHead_image());
        // Bytes 1 to 3 of every PNG file are the ASCII letters PNG, so this confirms the stored
        // file is a PNG.
        assertEquals("PNG", new String(stored, 1, 3, "ISO-8859-1"));
    }

    @Test
    public void riskPageShowsTheServersMinutesAndOpensMain() {
        signUp();
        // The profile is saved through the API directly, so the risk page has data to load without
        // going through the form.
        api().saveUserInfo("", "小林", 1, "", 0, 0, 6, 8, "").toBlocking().first();
        UserData2Activity r = Robolectric.buildActivity(UserData2Activity.class).setup().get();
        idle();
        // The page shows the number returned by the server as it is; the test doesn't compute it.
        assertEquals("43", ((TextView) r.findViewById(R.id.tv_data2_risk)).getText().toString());
        r.findViewById(R.id.btn_data2_main).performClick();
        // The main button opens MainActivity and closes the risk page.
        assertEquals(MainActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        assertTrue(r.isFinishing());
    }

    @Test
    public void profileChecksRefuseEmptyNicknameAndNonNumericYearsOrHours() {
        signUp();
        UserData1Activity a = Robolectric.buildActivity(UserData1Activity.class).setup().get();
        idle();
        View next = a.findViewById(R.id.btn_userdata1_next);
        // Checks run in order and stop at the first failure: an empty nickname is refused before
        // the numeric fields are looked at.
        next.performClick();
        assertEquals("请填写昵称", ShadowToast.getTextOfLatestToast());
        edit(a, R.id.rl_data1_nickname, "小林");
        ((TextView) a.findViewById(R.id.tv_data1_work_year)).setText("三年");
        next.performClick();
        assertEquals("工作年份是一个数字", ShadowToast.getTextOfLatestToast());
        edit(a, R.id.rl_data1_work_year, "3");
        ((TextView) a.findViewById(R.id.tv_data1_seat_long)).setText("8h");
        next.performClick();
        assertEquals("日座时长是一个数字", ShadowToast.getTextOfLatestToast());
        // After the looper is idle the form is still open and the nickname on the server is still
        // empty, so nothing was saved.
        idle();
        assertTrue(!a.isFinishing());
        assertEquals("", api().usrInfoLifeAdd().toBlocking().first().getData().getNickname());
    }

    @Test
    public void editModeSavesBirthdayCityAndSignThenJustCloses() throws Exception {
        signUp();
        api().saveUserInfo("", "老王", 1, "", 31, 20, 2, 4, "").toBlocking().first();
        SharePrefrenceUtil.setParam(ctx, "nickname", "老王");
        // isFirstRegister false puts the form in edit mode: the button reads differently and the
        // city row is shown.
        Intent intent = new Intent(ctx, UserData1Activity.class).putExtra("isFirstRegister", false).putExtra("comfrom", 0);
        UserData1Activity a = Robolectric.buildActivity(UserData1Activity.class, intent).setup().get();
        idle();
        assertEquals("提交保存", ((TextView) a.findViewById(R.id.btn_userdata1_next)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_data1_city).getVisibility());

        a.findViewById(R.id.rl_data1_birthday).performClick();
        AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(date).getView()).updateDate(1990, 4, 6);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        a.findViewById(R.id.rl_data1_city).performClick();
        PopupWindow cityPop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup picker = (ViewGroup) cityPop.getContentView().findViewById(R.id.citypicker);
        // setValueInternal is private; calling it with notify true fires the picker's change
        // listener as a user scroll would.
        Method turn = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        turn.setAccessible(true);
        turn.invoke(picker.getChildAt(0), 0, true); // 北京
        turn.invoke(picker.getChildAt(1), 2, true); // 朝阳区
        cityPop.getContentView().findViewById(R.id.Select_City_Ok).performClick();
        assertEquals("北京  朝阳区", ((TextView) a.findViewById(R.id.tv_data1_city)).getText().toString());
        a.findViewById(R.id.rl_data1_city).performClick();
        // A changed choice followed by cancel leaves the city text as it was.
        turn.invoke(picker.getChildAt(1), 1, true); // 西城区, then cancelled
        cityPop.getContentView().findViewById(R.id.Select_City_Cancel).performClick();
        assertEquals("北京  朝阳区", ((TextView) a.findViewById(R.id.tv_data1_city)).getText().toString());

        edit(a, R.id.rl_data1_sign, "每天走一走");
        a.findViewById(R.id.btn_userdata1_next).performClick();
        idle();
        assertTrue(a.isFinishing());
        // In edit mode, saving only closes the form and starts no next screen.
        assertNull(shadowOf(a).getNextStartedActivity());
        User u = api().usrInfoLifeAdd().toBlocking().first().getData();
        assertEquals("1990-05-06", u.getBirthday());
        assertEquals(11, u.getStateid());
        assertEquals(3, u.getCityid());
        assertEquals("每天走一走", u.getSign());
        assertEquals("老王", u.getNickname());
    }

    @Test
    public void failedAvatarUploadStillSavesTheProfile() throws Exception {
        signUp();
        String live = System.getProperty("life.server");
        serverDown();
        // The upload manager is created while life.server points at the down host.
        LifeApplication.mInstance.getUploadManager(); // its upload host is now unreachable
        // Restoring the property afterwards lets the profile save reach the server while uploads
        // still go to the unreachable host.
        System.setProperty("life.server", live);
        UserData1Activity a = Robolectric.buildActivity(UserData1Activity.class).setup().get();
        idle();
        edit(a, R.id.rl_data1_nickname, "小林");
        // head.png exists, so the form does try to upload an avatar before saving.
        Files.write(new File(lifeDir(), "head.png").toPath(), fetch(live + "files/seed/p1_1.png"));
        a.findViewById(R.id.btn_userdata1_next).performClick();
        waitFor(() -> a.isFinishing());
        User u = api().usrInfoLifeAdd().toBlocking().first().getData();
        assertEquals("小林", u.getNickname());
        // The failed upload leaves the head image empty, and the rest of the profile is still
        // saved.
        assertEquals("", u.getHead_image());
    }

    @Test
    public void storageDeniedForGoodIsNotAskedAgain() {
        signUp();
        // Robolectric shows no rationale, as after "don't ask again".
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        UserData1Activity a = Robolectric.buildActivity(UserData1Activity.class).setup().get();
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Denies the storage request made when the form was created, which used request code 1.
        a.onRequestPermissionsResult(1, asked.requestedPermissions, denied);
        // The same request object means no new permission request followed the denial.
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
        a.findViewById(R.id.iv_data1_header).performClick();
        asked = shadowOf(a).getLastRequestedPermission();
        // Tapping the avatar asks again with request code 0.
        assertEquals(0, asked.requestCode);
        a.onRequestPermissionsResult(0, asked.requestedPermissions, denied);
        // After the second denial no further request is made.
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
    }

    /** Opens UserDataEdit from the row, types the text, confirms and hands the result back. */
    private static void edit(UserData1Activity a, int row, String text) {
        a.findViewById(row).performClick();
        Intent request = shadowOf(a).getNextStartedActivity();
        UserDataEdit e = Robolectric.buildActivity(UserDataEdit.class, request).setup().get();
        ((EditText) e.findViewById(R.id.et_data_edit_content)).setText(text);
        e.findViewById(R.id.btn_data_edit_ok).performClick();
        ShadowActivity se = shadowOf(e);
        // The editor must have finished before its result is read, or the result intent might not
        // be set.
        assertTrue(e.isFinishing());
        shadowOf(a).receiveResult(request, se.getResultCode(), se.getResultIntent());
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // InputStream.read returns -1 at end of stream, which ends the loop; each pass copies
            // up to 8192 bytes.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
