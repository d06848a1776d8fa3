/*
 * Robolectric tests of PublishActivity that check posts, uploads and refusals against the server.
 * png() writes a 120 by 90 green PNG into any stream and closes it. pickPhoto taps the photo
 * button and a popup row, then returns the intent that row started. galleryPhoto answers the pick
 * with a PNG file from the cache directory. type fills the title and detail. Tests then submit and
 * check toasts, RxBus events and what the server stored.
 */
package com.example.meirongyangyan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import com.example.meirongyangyan.entity.Cream;
import com.example.meirongyangyan.entity.Recommend;
import com.example.meirongyangyan.entity.User;
import com.example.meirongyangyan.rxjava.RxBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Subscription;
import rx.functions.Action1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: publishing a post with a photo, and its refusals, on fresh storage. */
public class PublishTest extends AppTestBase {

    private static void png(OutputStream out) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.GREEN);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The stream is closed here, so callers pass a new stream and must not write to it
        // afterwards.
        out.close();
    }

    /** Taps the photo button and then a row of the photo popup; returns the intent it started. */
    private static Intent pickPhoto(PublishActivity pub, int row) {
        pub.findViewById(R.id.ib_publish_photo).performClick();
        // The popup is found as the application's latest PopupWindow, so it must be the last popup
        // shown.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(row).performClick();
        return shadowOf(pub).getNextStartedActivity();
    }

    private void galleryPhoto(PublishActivity pub) throws Exception {
        Intent gallery = pickPhoto(pub, R.id.tv_getphoto_photos);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = new File(ctx.getCacheDir(), "picked.png");
        png(new FileOutputStream(picked));
        // The picked file is returned as a file URI in the result data, as a gallery pick returns
        // its choice.
        shadowOf(pub).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    private static void type(PublishActivity pub, String title, String detail) {
        ((EditText) pub.findViewById(R.id.et_publish_title)).setText(title);
        ((EditText) pub.findViewById(R.id.et_publish_detail)).setText(detail);
    }

    @Test
    public void cameraPhotoIsUploadedAndPostedFromTheDiscoveryTab() throws Exception {
        User me = signUp();
        final List<Integer> bus = new ArrayList<>();
        // Every Integer posted on RxBus while the post is made is collected, so the test can check
        // that -4 was sent.
        Subscription sub = RxBus.getInstance().tObservable(Integer.class).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer what) {
                bus.add(what);
            }
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.btn_homepage_2).performClick();
        // Earlier starts are cleared so the next started activity is the one the right-hand button
        // opens.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.ib_main_right).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), next.getComponent().getClassName());
        final PublishActivity pub = Robolectric.buildActivity(PublishActivity.class, next).setup().get();

        Intent camera = pickPhoto(pub, R.id.tv_getphoto_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes the shot into the file the FileProvider uri names
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The EXTRA_OUTPUT path begins with /external; removing that prefix and resolving the rest
        // under external storage gives the file, so /external/x.png becomes x.png in that
        // directory.
        png(new FileOutputStream(new File(Environment.getExternalStorageDirectory(), out.getPath().replaceFirst("^/external", ""))));
        // A camera result carries no data intent; the photo is already in the output file.
        shadowOf(pub).receiveResult(camera, Activity.RESULT_OK, null);
        type(pub, "午休拉伸", "肩颈轻松多了");
        pub.findViewById(R.id.btn_publish_submit).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pub.isFinishing();
            }
        });
        // Unsubscribing before the asserts keeps this listener from collecting events in later
        // tests.
        sub.unsubscribe();
        assertEquals("动态发布成功", ShadowToast.getTextOfLatestToast());
        assertTrue(bus.contains(-4));
        // The photo file in the Life++ directory is deleted once the post is published.
        assertFalse(new File(lifeDir(), "pub.png").exists());

        Cream mine = api().userPage(me.getUserid()).toBlocking().first().getData().getamics().get(0);
        Recommend post = api().getamicDetail(mine.getId()).toBlocking().first().getData().getDynamic();
        assertEquals("午休拉伸", post.getTitle());
        assertEquals("肩颈轻松多了", post.getDetail());
        String domain = api().getQiNiuToken().toBlocking().first().getData().getDomain();
        // Dots in the domain are escaped so they match only dots; the file name must be -1
        // followed by digits and .png.
        assertTrue(post.getImage(), post.getImage().matches(domain.replace(".", "\\.") + "/-1\\d+\\.png"));
        InputStream in = new URL(post.getImage()).openStream();
        Bitmap served = BitmapFactory.decodeStream(in);
        in.close();
        // A non-null decode shows the served file is a readable image.
        assertNotNull(served);
    }

    @Test
    public void noPhotoOrNoTextIsRefused() throws Exception {
        User me = signUp();
        // With title and detail filled but no photo, submitting is refused with a toast.
        PublishActivity empty = Robolectric.buildActivity(PublishActivity.class).setup().get();
        type(empty, "标题", "内容");
        empty.findViewById(R.id.btn_publish_submit).performClick();
        idle();
        assertEquals("请上传图片", ShadowToast.getTextOfLatestToast());

        final PublishActivity pub = Robolectric.buildActivity(PublishActivity.class).setup().get();
        galleryPhoto(pub);
        type(pub, "只有标题", "");
        pub.findViewById(R.id.btn_publish_submit).performClick();
        // The detail check comes after the photo step, so the test waits for the toast.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "请填写发布内容".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(pub.isFinishing());
        // The progress dialog is not left showing after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(api().userPage(me.getUserid()).toBlocking().first().getData().getamics().isEmpty());
    }

    @Test
    public void failedUploadPostsNothingAndStorageDeniedForGoodIsNotAskedAgain() throws Exception {
        User me = signUp();
        PublishActivity pub = Robolectric.buildActivity(PublishActivity.class).setup().get();
        galleryPhoto(pub);
        type(pub, "标题", "内容");
        pub.findViewById(R.id.btn_publish_submit).performClick();
        // the upload token came; the upload host is down
        String up = System.getProperty("life.server");
        // The server is taken down after submit, once the upload token has arrived, so only the
        // upload fails.
        serverDown();
        waitFor(() -> "动态发布失败".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the progress dialog closes and the screen stays open so the post can be
        // retried.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(pub.isFinishing());
        System.setProperty("life.server", up);
        // With the property restored, the server shows that no post was stored.
        assertTrue(api().userPage(me.getUserid()).toBlocking().first().getData().getamics().isEmpty());

        deniedForGood(pub);
    }
}
