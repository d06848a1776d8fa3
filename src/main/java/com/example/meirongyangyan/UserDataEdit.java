/*
 * Edits a single profile field, chosen by the int extra dowhat: 3 nickname, 4 sex, 5 signature, 6
 * years of work, 7 daily sitting hours. For 4 it shows a male/female choice; for the others it
 * shows a text box, which is numeric for 6 and 7. Pressing OK returns result code 3 to the caller
 * with either the boolean isMan or the trimmed text as content, then closes the screen.
 */
package com.example.meirongyangyan;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class UserDataEdit extends BaseActivity implements View.OnClickListener{

    private TextView tv_data_edit_title;
    private EditText et_data_edit_content;
    private ImageView iv_data1_man;
    private ImageView iv_data1_female;
    private boolean isMan;
    private int dowhat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_data_edit);
        // Any exception from init is printed and swallowed, so the screen still opens, with setup
        // stopped at the step that threw.
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        RelativeLayout rl_data_edit_back = (RelativeLayout) findViewById(R.id.rl_data_edit_back);
        LinearLayout ll_data_edit_sex = (LinearLayout) findViewById(R.id.ll_data_edit_sex);
        tv_data_edit_title = (TextView) findViewById(R.id.tv_data_edit_title);
        et_data_edit_content = (EditText) findViewById(R.id.et_data_edit_content);
        iv_data1_man = (ImageView) findViewById(R.id.iv_data1_man);
        LinearLayout ll_data1_female = (LinearLayout) findViewById(R.id.ll_data1_female);
        ll_data1_female.setOnClickListener(this);
        // Male is marked selected by default. For dowhat 4, changeSexState below sets both images
        // from the isMan extra.
        iv_data1_man.setSelected(true);
        iv_data1_female = (ImageView) findViewById(R.id.iv_data1_female);
        LinearLayout ll_data1_man = (LinearLayout) findViewById(R.id.ll_data1_man);
        ll_data1_man.setOnClickListener(this);
        Button btn_data_edit_ok = (Button) findViewById(R.id.btn_data_edit_ok);
        btn_data_edit_ok.setOnClickListener(this);
        // The value is -1 when the extra is absent, which matches no case: the sex row is hidden,
        // text input is used, and the title keeps its layout text.
        dowhat = getIntent().getIntExtra("dowhat", -1);
        if(dowhat==4){
            ll_data_edit_sex.setVisibility(View.VISIBLE);
            rl_data_edit_back.setVisibility(View.GONE);
        }else {
            ll_data_edit_sex.setVisibility(View.GONE);
            rl_data_edit_back.setVisibility(View.VISIBLE);
        }
        if(dowhat==6||dowhat==7){
            et_data_edit_content.setInputType(InputType.TYPE_CLASS_NUMBER);
        }else {
            et_data_edit_content.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        switch (dowhat) {
            case 3:
                tv_data_edit_title.setText("昵称:");
                break;
            case 4:
                // If the caller passes no isMan extra, the choice defaults to male.
                isMan = getIntent().getBooleanExtra("isMan",true);
                changeSexState();
                break;
            case 5:
                tv_data_edit_title.setText("签名:");
                break;
            case 6:
                tv_data_edit_title.setText("工作年限(年):");
                break;
            case 7:
                tv_data_edit_title.setText("日坐时长(时):");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_data1_man:
                isMan = true;
                changeSexState();
                break;
            case R.id.ll_data1_female:
                isMan = false;
                changeSexState();
                break;
            case R.id.btn_data_edit_ok:
              if(dowhat==4){
                  // setResult only hands this Intent to the caller as result data, so
                  // UserData1Activity is not started. The caller reads isMan for sex edits and
                  // content for every other dowhat.
                  setResult(3, new Intent(this, UserData1Activity.class).putExtra("isMan", isMan));
              }else {
                  setResult(3, new Intent(this, UserData1Activity.class).putExtra("content", et_data_edit_content.getText().toString().trim()));
              }
                finish();
                break;
        }

    }


    private void changeSexState() {
        // Exactly one of the two images stays selected, which marks the current choice.
        if (isMan) {
            iv_data1_man.setSelected(true);
            iv_data1_female.setSelected(false);
        } else {
            iv_data1_man.setSelected(false);
            iv_data1_female.setSelected(true);
        }
    }
}
