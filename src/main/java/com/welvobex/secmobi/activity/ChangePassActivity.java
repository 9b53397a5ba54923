package com.welvobex.secmobi.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevel.common.base.log;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.model.UpdatePassword;
import com.welvobex.sslvpn.development.thread.UpdatePasswordThread;
import com.welvobex.sslvpn.development.tool.UserData;
import com.welvobex.sslvpn.development.tool.XmlOperate;
import com.mobile.emm.base.util.IntentExtraUtils;

/**
 * 修改密码. Extras: "userData" (UserData); from the login screen also "name" (why the password
 * must change), "userName", "subUsername", "subId", "ticket". Result RESULT_OK after a change.
 */
public class ChangePassActivity extends FragmentActivity {
    private static final int MSG_UPDATE_DONE = 208;
    private static final int MSG_UPDATE_FAIL = 209;

    private UserData userData;
    private EditText oldPass;
    private EditText newPass;
    private EditText confirmPass;
    private View submit;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_DONE:
                    updateResult((UpdatePassword) msg.obj);
                    break;
                case MSG_UPDATE_FAIL:
                    updateResult(null);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Language.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_change_pass);

        userData = IntentExtraUtils.getSerializableExtra(getIntent(), "userData");
        TextView tip = (TextView) findViewById(R.id.change_pass_tip);
        String reason = getIntent().getStringExtra("name");
        if (!TextUtils.isEmpty(reason)) {
            tip.setText(reason);
            tip.setVisibility(View.VISIBLE);
        }
        oldPass = (EditText) findViewById(R.id.change_pass_old);
        newPass = (EditText) findViewById(R.id.change_pass_new);
        confirmPass = (EditText) findViewById(R.id.change_pass_confirm);
        submit = findViewById(R.id.change_pass_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
        findViewById(R.id.change_pass_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void changePassword() {
        String oldPwd = oldPass.getText().toString();
        String newPwd = newPass.getText().toString();
        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
            Toast.makeText(this, R.string.change_pass_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!newPwd.equals(confirmPass.getText().toString())) {
            Toast.makeText(this, R.string.change_pass_not_same, Toast.LENGTH_SHORT).show();
            return;
        }
        if (userData == null) {
            log.e("ChangePassActivity: no userData");
            updateResult(null);
            return;
        }

        String ticket = getIntent().getStringExtra("ticket");
        if (TextUtils.isEmpty(ticket) && userData.getLoginResponse() != null) {
            ticket = userData.getLoginResponse().getStringTicket();
        }
        String userName = getIntent().getStringExtra("userName");
        if (TextUtils.isEmpty(userName)) {
            userName = userData.getMainUser();
        }
        UpdatePassword upInfo = new UpdatePassword();
        upInfo.setTicket(new byte[32]);
        upInfo.setStringTicket(ticket);
        upInfo.setUserName(userName);
        upInfo.setUserType(2);
        upInfo.setAuthser_id(getIntent().getIntExtra("subId", 0));
        upInfo.setPassword_old(oldPwd);
        upInfo.setPassword_new(newPwd);

        submit.setEnabled(false);
        log.i("ChangePassActivity: change password of " + userName);
        new UpdatePasswordThread(handler, MSG_UPDATE_DONE, MSG_UPDATE_FAIL,
                userData.getIp(), userData.getPort(), upInfo).start();
    }

    private void updateResult(UpdatePassword response) {
        submit.setEnabled(true);
        if (response != null && response.getResult() == 0) {
            Toast.makeText(this, R.string.change_pass_success, Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
            return;
        }
        CharSequence msg = response == null ? getText(R.string.change_pass_fail)
                : XmlOperate.getXmlData(this, response.getResult());
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
