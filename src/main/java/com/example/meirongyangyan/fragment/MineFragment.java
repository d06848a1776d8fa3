/*
 * Shows the signed-in user's profile header and a grid of that user's posts, both taken from one
 * userPage request. getUserInfo reads the stored userid, fetches on an IO thread, and hands the
 * result to handlerData on the main thread. handlerData fills the header and refills the creams
 * list that the grid adapter shares. The load runs on view creation, pull-to-refresh, RxBus codes
 * -3, -4 and -5, and a matching detail result; the bus subscription lives until onDestroy.
 */
package com.example.meirongyangyan.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.meirongyangyan.DynamicDetailActivity;
import com.example.meirongyangyan.R;
import com.example.meirongyangyan.UserData1Activity;
import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.commonadapter.CommUseAdapter;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.customview.MyGridView;
import com.example.meirongyangyan.customview.RoundImageView;
import com.example.meirongyangyan.entity.Cream;
import com.example.meirongyangyan.entity.Mine;
import com.example.meirongyangyan.entity.User;
import com.example.meirongyangyan.rxjava.RxBus;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.LogUtil;
import com.example.meirongyangyan.utils.RoundImageViewUtil;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * “我的”页：我的资料和我的动态（userPage，同 OtherUserActivity）。点资料编辑，点动态看详情；
 * RxBus 的 -3（点赞）、-4（发布）、-5（资料保存）都会重新加载。
 */
public class MineFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private PullToRefreshScrollView psv_mine;
    private MyGridView mgv_mine_list;
    private RoundImageView riv_mine_head;
    private TextView tv_mine_nickname;
    private TextView tv_mine_addr;
    private TextView tv_mine_sign;
    private List<Cream> creams;
    private CommUseAdapter<Cream> cadapter;
    private Subscription mSubscription;

    public static MineFragment newInstance(String param1, String param2) {
        MineFragment fragment = new MineFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout parameters on fragment_mine's root are dropped.
        View view = inflater.inflate(R.layout.fragment_mine, null);
        // Order matters: init finds the widgets that initData attaches the adapter to and that the
        // getUserInfo callbacks update.
        init(view);
        initData();
        getUserInfo();
        return view;
    }

    private void init(View view) {
        psv_mine = (PullToRefreshScrollView) view.findViewById(R.id.psv_mine);
        psv_mine.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                getUserInfo();
            }
        });
        View ll_mine_head = view.findViewById(R.id.ll_mine_head);
        ll_mine_head.requestFocus();
        // 资料头部打开编辑模式的资料页
        ll_mine_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), UserData1Activity.class)
                        .putExtra("isFirstRegister", false).putExtra("comfrom", 0));
            }
        });
        riv_mine_head = (RoundImageView) view.findViewById(R.id.riv_mine_head);
        tv_mine_nickname = (TextView) view.findViewById(R.id.tv_mine_nickname);
        tv_mine_addr = (TextView) view.findViewById(R.id.tv_mine_addr);
        tv_mine_sign = (TextView) view.findViewById(R.id.tv_mine_sign);
        mgv_mine_list = (MyGridView) view.findViewById(R.id.mgv_mine_list);
    }

    /**
     * creams is the single list the adapter reads, so handlerData changes it in place instead of
     * replacing it. The bus listener is kept in mSubscription so onDestroy can end it.
     */
    private void initData() {
        creams = new ArrayList<>();
        cadapter = new CommUseAdapter<Cream>(LifeApplication.mInstance.getApplicationContext(), creams, 1);
        mgv_mine_list.setAdapter(cadapter);
        mgv_mine_list.setOnItemClickListener(this);
        // No observeOn is applied, so this callback runs on the thread that delivers the post;
        // getUserInfo then moves its request to an IO thread itself. Integer codes other than
        // these three are ignored.
        mSubscription = RxBus.getInstance().tObservable(Integer.class).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer s) {
                if (s == -3 || s == -4 || s == -5) {
                    LogUtil.e("我的页面刷新", s);
                    getUserInfo();
                }
            }
        });
    }

    private void getUserInfo() {
        // Falls back to -1 when no userid is stored, and that -1 is still sent to userPage.
        int user_id = (Integer) SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(), "userid", -1);
        // The request runs on an IO thread and every callback arrives on the main thread, which
        // the widget updates require.
        ServiceFactory.getInstance().createService(RxGankService.class).userPage(user_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<Mine>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("我的页面", "完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("我的页面", "错误" + e.getMessage());
                        // Ends the pull-to-refresh spinner on failure too; onCompleted does not
                        // touch it.
                        psv_mine.onRefreshComplete();
                    }

                    @Override
                    public void onNext(CommonData<Mine> mineCommonData) {
                        LogUtil.e("我的页面", String.valueOf(mineCommonData.getData()));
                        handlerData(mineCommonData);
                        psv_mine.onRefreshComplete();
                    }
                });
    }

    private void handlerData(CommonData<Mine> mineCommonData) {
        // Stops when the server code is not 1, the data is missing, or the fragment has no
        // activity. getResources below would throw IllegalStateException on a detached fragment.
        if (mineCommonData.getCode() != 1 || mineCommonData.getData() == null || getActivity() == null) {
            return;
        }
        Mine mine = mineCommonData.getData();
        User u = mine.getUinfo();
        if (u != null) {
            tv_mine_nickname.setText(u.getNickname());
            // A gender of 1 picks the man icon; 0, 2 or any other value picks the female icon.
            Drawable startDra = getResources().getDrawable(u.getGender() == 1 ? R.mipmap.icon_persnal_man : R.mipmap.icon_persnal_female);
            // setCompoundDrawables draws nothing for a drawable without bounds, so the intrinsic
            // size is set first.
            startDra.setBounds(0, 0, startDra.getMinimumWidth(), startDra.getMinimumHeight());
            tv_mine_nickname.setCompoundDrawables(null, null, startDra, null);
            tv_mine_addr.setText(u.getCityname());
            // A null sign shows just 签名: rather than the text null.
            tv_mine_sign.setText("签名:".concat(u.getSign() == null ? "" : u.getSign()));
            RoundImageViewUtil.loadImageViewTarget(u.getHead_image(), riv_mine_head);
        }
        List<Cream> temp = mine.getamics();
        // A null list keeps the posts already shown, while an empty list clears the grid.
        if (temp != null) {
            creams.clear();
            creams.addAll(temp);
            cadapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes creams directly, matching the adapter's order; request code 0 is the
        // one onActivityResult checks.
        startActivityForResult(new Intent(getActivity(), DynamicDetailActivity.class).putExtra("AMIC_ID", creams.get(position).getId()), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 详情页返回 1（删除等）时重新加载
        if (requestCode == 0 && resultCode == DynamicDetailActivity.AMICDETAILACTIVITY) {
            getUserInfo();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the view was never created, since only initData assigns it.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
