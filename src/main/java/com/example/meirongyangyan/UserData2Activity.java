/*
 * Shows a result screen. It sizes a header bar to suit the status bar and loads a result image
 * scaled to the screen width. It also fetches a needed-minutes value from the server and shows it
 * in a text view. The button opens MainActivity and closes this screen. The one request is held in
 * riskSubscription so onDestroy can stop it.
 */
package com.example.meirongyangyan;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.entity.Tip;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.DensityUtil;
import com.example.meirongyangyan.utils.LogUtil;
import com.example.meirongyangyan.utils.ScreenUtil;
import com.example.meirongyangyan.utils.ToastUtil;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UserData2Activity extends BaseActivity implements View.OnClickListener{


    private TextView tv_data2_risk;
    private RelativeLayout toolbar_tip;
    private Subscription riskSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_data2);
        init();
        // On KitKat and later the bar is 63 dp tall, and on older versions 53 dp. The extra 10 dp
        // goes with the translucent status flag set below, which lets content draw under the
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow();
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtil.dip2px(this, 63f));
            toolbar_tip.setLayoutParams(linearParams);
        } else {
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtil.dip2px(this, 53f));
            toolbar_tip.setLayoutParams(linearParams);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getRisk();
    }

    private void getRisk() {
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        riskSubscription = myservice.needMinites().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<CommonData<Tip>>() {
            @Override
            public void onCompleted() {
                LogUtil.e("获取风险信息", "完毕");
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.e("获取风险信息", "错误" + e.getMessage());
                ToastUtil.toast(getApplicationContext(), "获取风险信息失败");
            }

            @Override
            public void onNext(CommonData<Tip> commonData) {
                // A null reply, a code other than 1, or an error all show the same failure toast
                // and leave the text as laid out. Only code 1 sets the text, from getNeed_minites
                // turned into a string.
                if (commonData == null) {
                    ToastUtil.toast(getApplicationContext(), "获取风险信息失败");
                    return;
                } else {
                    if (commonData.getCode() == 1) {
                        tv_data2_risk.setText(String.valueOf(commonData.getData().getNeed_minites()));
                    } else {
                        ToastUtil.toast(getApplicationContext(), "获取风险信息失败");
                    }

                }

            }
        });
    }

    private void init() {
        toolbar_tip = (RelativeLayout) findViewById(R.id.toolbar_tip);
        ImageView iv_data2_back = (ImageView) findViewById(R.id.iv_data2_back);
        // The image width is the screen width minus 16 dp on each side, and its height follows a
        // 737:872 width-to-height ratio. For example, a 1080 px screen at 3x density gives a width
        // of 984 and a height of 984 * 872 / 737 = 1164 with integer division.
        int iv_width = ScreenUtil.getScreenWidth(this) - DensityUtil.dip2px(this, 16f) * 2;
        int iv_height = iv_width * 872 / 737;
        // Glide decodes the image at that width and 25 dp less than that height (1164 - 75 = 1089
        // in the example), then crops it centered to fill.
        Glide.with(this).load(R.mipmap.badresult).override(iv_width, iv_height - DensityUtil.dip2px(this, 25f)).centerCrop().into(iv_data2_back);
        tv_data2_risk = (TextView) findViewById(R.id.tv_data2_risk);
        TextView btn_data2_main = (TextView) findViewById(R.id.btn_data2_main);
        btn_data2_main.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_data2_main:
                // finish removes this screen, so Back from MainActivity does not return to it.
                startActivity(new Intent(this,MainActivity.class));
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a risk request still under way, so it does not update this screen after it closes.
        if (riskSubscription != null && !riskSubscription.isUnsubscribed()) {
            riskSubscription.unsubscribe();
        }
    }
}
