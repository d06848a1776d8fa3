/*
 * Shows this app's version name on the About screen, below a toolbar whose back arrow closes the
 * page.
 */
package com.example.meirongyangyan;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 关于：应用名称与版本
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTollBar(R.id.toolbar_about, true);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the label shows the prefix with no version
            // after it.
            version = "";
        }
        ((TextView) findViewById(R.id.tv_about_version)).setText("版本 " + version);
    }
}
