/*
 * Base activity with a helper that makes a layout Toolbar the action bar, hides its built-in
 * title, and closes the screen from the navigation icon; a back(View) method closes it the same
 * way.
 */
package com.example.meirongyangyan;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * 所有页面的基类：工具栏与返回
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * 把布局里的Toolbar设为ActionBar；标题由布局自己的TextView显示，返回箭头关闭页面
     */
    public void setTollBar(int viewId, boolean showBack) {
        Toolbar toolbar = (Toolbar) findViewById(viewId);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(showBack);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The signature matches what android:onClick in a layout XML needs, and the passed view is
     * ignored.
     */
    public void back(View v) {
        finish();
    }
}
