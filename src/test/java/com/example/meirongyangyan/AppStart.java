package com.example.meirongyangyan;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (not part of the suite): Robolectric creates LifeApplication and the launcher
 * activity from the manifest, against the server at -Dlife.server, and the opened screen's texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.meirongyangyan");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity guide = Robolectric.buildActivity(launcher, launch).setup().get();
        AppTestBase.idleFor(2500);
        System.out.println("== " + guide.getClass().getSimpleName() + " ==");
        System.out.print(AppTestBase.texts(guide.getWindow().getDecorView()));
    }
}
