/*
 * Shows another user's profile page. onCreate binds the views and reads the user id from the
 * launching intent, sets up an empty grid adapter, then requests the user's page through the Rx
 * service. The reply is fetched on an IO thread and delivered on the main thread, where
 * handlerData fills in the nickname, title, gender icon, city, signature and round avatar, and
 * refills the grid's list of Cream items in place. Tapping a grid item opens DynamicDetailActivity
 * for that item's id, and a return with that activity's own result code requests the page again.
 */
package com.example.meirongyangyan;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.commonadapter.CommUseAdapter;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.customview.MyGridView;
import com.example.meirongyangyan.customview.RoundImageView;
import com.example.meirongyangyan.entity.Cream;
import com.example.meirongyangyan.entity.Mine;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.LogUtil;
import com.example.meirongyangyan.utils.RoundImageViewUtil;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OtherUserActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private TextView tv_other_user_title;
    private PullToRefreshScrollView psv_other_user;
    private MyGridView mgv_other_user_list;
    /**
     * Backing list shared with cadapter; it is cleared and refilled rather than replaced, so the
     * adapter keeps working on the same instance.
     */
    private List<Cream> creams;
    private CommUseAdapter<Cream> cadapter;
    private TextView tv_other_user_nickname;
    private TextView tv_other_user_addr;
    private TextView tv_other_user_sign;
    private RoundImageView riv_other_user_head;
    /**
     * Taken from the "user_id" intent extra, or -1 when the extra is absent; it is sent to
     * userPage either way.
     */
    private int user_id;
    /**
     * Holds the most recent userPage request; each call to getUserInfo overwrites it, and
     * onDestroy unsubscribes it.
     */
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_user);
        // init must run first, because initData needs mgv_other_user_list and getUserInfo needs
        // user_id, and both are set in init.
        init();
        initData();
        getUserInfo();
    }

    private void initData() {
        creams = new ArrayList<>();
        // The adapter is handed the creams list itself, so changes to that list appear once
        // notifyDataSetChanged is called.
        cadapter = new CommUseAdapter<Cream>(LifeApplication.mInstance.getApplicationContext(), creams, 1);
        mgv_other_user_list.setAdapter(cadapter);
        mgv_other_user_list.setOnItemClickListener(this);
    }

    private void getUserInfo() {
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        // subscribeOn runs the request on an IO thread, and observeOn moves the callbacks to the
        // main thread, where handlerData needs to be because it updates views.
        subscription = myservice.userPage(user_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<Mine>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("用户信息页面", "完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only logged, and the page keeps whatever it was already
                        // showing.
                        LogUtil.e("用户信息页面", "错误" + e.getMessage());
                    }

                    @Override
                    public void onNext(CommonData<Mine> mineCommonData) {
                        LogUtil.e("用户信息页面", String.valueOf(mineCommonData.getData()));
                        handlerData(mineCommonData);
                    }
                });
    }

    /**
     * Applies a reply only when the reply is non-null, its code is 1 and its data is non-null; any
     * other reply leaves the page unchanged.
     */
    private void handlerData(CommonData<Mine> mineCommonData) {
        if (mineCommonData != null) {
            if (mineCommonData.getCode() == 1) {
                Mine mine = mineCommonData.getData();
                if (mine != null) {
                    tv_other_user_nickname.setText(mine.getUinfo().getNickname());
                    tv_other_user_title.setText(mine.getUinfo().getNickname());
                    // Gender 1 puts the man icon to the right of the nickname. Every other value,
                    // including 0 or any unexpected number, gets the female icon.
                    if (mine.getUinfo().getGender() == 1) {
                        Drawable startDra = getResources().getDrawable(R.mipmap.icon_persnal_man);
                        // setCompoundDrawables draws a drawable at its current bounds, so the
                        // bounds are set to the drawable's minimum size first or it would not
                        // show.
                        startDra.setBounds(0, 0, startDra.getMinimumWidth(), startDra.getMinimumHeight());
                        tv_other_user_nickname.setCompoundDrawables(null, null, startDra, null);
                    } else {
                        Drawable startDra = getResources().getDrawable(R.mipmap.icon_persnal_female);
                        startDra.setBounds(0, 0, startDra.getMinimumWidth(), startDra.getMinimumHeight());
                        tv_other_user_nickname.setCompoundDrawables(null, null, startDra, null);
                    }
                    tv_other_user_addr.setText(mine.getUinfo().getCityname());
                    tv_other_user_sign.setText("签名:".concat(mine.getUinfo().getSign()));
                    RoundImageViewUtil.loadImageViewTarget(mine.getUinfo().getHead_image(), riv_other_user_head);
                    // A null list leaves the previous grid items in place, while an empty list
                    // clears the grid.
                    List<Cream> temp =mine.getamics();
                    if (temp!=null){
                        creams.clear();
                        creams.addAll(temp);
                        cadapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void init() {
        user_id = getIntent().getIntExtra("user_id", -1);
        setTollBar(R.id.toolbar_other_user, true);
        tv_other_user_title = (TextView) findViewById(R.id.tv_other_user_title);
        psv_other_user = (PullToRefreshScrollView) findViewById(R.id.psv_other_user);
        LinearLayout ll_other_user_head = (LinearLayout) findViewById(R.id.ll_other_user_head);
        ll_other_user_head.requestFocus();
        mgv_other_user_list = (MyGridView) findViewById(R.id.mgv_other_user_list);
        tv_other_user_nickname = (TextView) findViewById(R.id.tv_other_user_nickname);
        tv_other_user_addr = (TextView) findViewById(R.id.tv_other_user_addr);
        tv_other_user_sign = (TextView) findViewById(R.id.tv_other_user_sign);
        riv_other_user_head = (RoundImageView) findViewById(R.id.riv_other_user_head);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id comes from the item at the clicked position in creams. Request code 0 is the
        // value onActivityResult checks for.
        startActivityForResult(new Intent(LifeApplication.mInstance.getApplicationContext(), DynamicDetailActivity.class).putExtra("AMIC_ID", creams.get(position).getId()), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a return from the detail page with DynamicDetailActivity.AMICDETAILACTIVITY reloads
        // the profile and its grid; every other result is ignored here.
        if (requestCode == 0 && resultCode == DynamicDetailActivity.AMICDETAILACTIVITY) {
            getUserInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A reply that arrives after the page is gone no longer reaches its views.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }
}
