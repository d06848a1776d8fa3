/*
 * Sends the user's feedback text to the server when the submit button is pressed. onCreate finds
 * the two views and registers the activity as the button's click listener. The click reads and
 * trims the text and posts it, and the reply decides whether the screen closes.
 */
package com.example.meirongyangyan;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.LogUtil;
import com.example.meirongyangyan.utils.ToastUtil;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SugestionsActivity extends BaseActivity implements View.OnClickListener {



    private Button btn_suggest_submit;
    private EditText et_suggest_detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sugestions);
        init();
        setLisitener();
    }

    private void setLisitener() {
        btn_suggest_submit.setOnClickListener(this);
    }

    private void init(){
        et_suggest_detail = (EditText) findViewById(R.id.et_suggest_detail);
        btn_suggest_submit = (Button) findViewById(R.id.btn_suggest_submit);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The submit button is the only view given this listener, so it is the one case
            // handled.
            case R.id.btn_suggest_submit:
                suggest();
                break;
        }
    }

    private void suggest() {
        // The text is trimmed but not checked, so an empty string is posted as is.
        String content = et_suggest_detail.getText().toString().trim();
        feedBack(content);

    }

    private void feedBack(String content) {
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        // The request runs on the io scheduler and the callbacks run on the main thread, where the
        // toasts and finish are called.
        myservice.feedBack(content).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<CommonData<String>>() {
            @Override
            public void onCompleted() {
                LogUtil.e("上传反馈意见","完成");
            }

            @Override
            public void onError(Throwable e) {
                // On a network error the failure toast appears and the screen stays open, so the
                // text can be sent again.
                LogUtil.e("上传反馈意见","错误"+e.getMessage());
                ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(),"提交失败");
            }

            @Override
            public void onNext(CommonData<String> stringCommonData) {
                // A null reply keeps the screen open. Any non-null reply closes it, after a
                // success toast for code 1 or the server's msg otherwise.
                if(stringCommonData==null){
                    ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(),"提交失败");
                }else{
                    if(stringCommonData.getCode()==1){
                        ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(),"提交成功");
                    }else{
                        ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(),stringCommonData.getMsg());
                    }
                    finish();
                }
            }
        });
    }

}
