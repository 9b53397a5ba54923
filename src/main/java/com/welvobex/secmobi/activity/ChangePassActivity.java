package com.welvobex.secmobi.activity;

import android.app.AlertDialog;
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
import com.welvobex.sslvpn.development.model.PasswdPolicyClass;
import com.welvobex.sslvpn.development.model.UpdatePassword;
import com.welvobex.sslvpn.development.thread.UpdatePasswordThread;
import com.welvobex.sslvpn.development.tool.MsgSacTag;
import com.welvobex.sslvpn.development.tool.UserData;
import com.welvobex.sslvpn.development.tool.XmlOperate;
import com.mobile.emm.base.util.IntentExtraUtils;

/**
 * 修改密码. Extras: "userData" (UserData, with the portal's password policy); from the login screen
 * also "userName", "subUsername", "subId", "ticket". A new password that breaks the policy is refused
 * here with the policy text. Without a login ticket (initial or expiring password) the change goes
 * with the empty ticket and the gateway checks the old password. Result RESULT_OK after a change.
 */
public class ChangePassActivity extends FragmentActivity {
    private static final int MSG_UPDATE_DONE = 208;
    private static final int MSG_UPDATE_FAIL = 209;

    private UserData userData;
    private PasswdPolicyClass policy;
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
        policy = userData != null ? userData.getPasswdPolicy() : null;
        if (policy != null) {
            TextView tip = (TextView) findViewById(R.id.change_pass_tip);
            tip.setText(policyText());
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
        if (policy != null && !fitsPolicy(oldPwd, newPwd)) {
            new AlertDialog.Builder(this).setTitle(R.string.change_pass_policy_title).setMessage(policyText())
                    .setPositiveButton(R.string.change_pass_submit, null).show();
            return;
        }

        String ticket = getIntent().getStringExtra("ticket");
        if (TextUtils.isEmpty(ticket) && userData.getLoginResponse() != null) {
            ticket = userData.getLoginResponse().getStringTicket();
        }
        if (TextUtils.isEmpty(ticket)) {
            ticket = MsgSacTag.NULL_TICKET;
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

    /** 密码策略：长度、新旧密码是否可相同、数字/大写/小写/特殊字符的最少个数 */
    private boolean fitsPolicy(String oldPwd, String newPwd) {
        int digits = 0, upper = 0, lower = 0, special = 0;
        for (char c : newPwd.toCharArray()) {
            if (Character.isDigit(c)) digits++;
            else if (Character.isUpperCase(c)) upper++;
            else if (Character.isLowerCase(c)) lower++;
            else special++;
        }
        return newPwd.length() >= policy.getPassMin()
                && (policy.getPassMax() <= 0 || newPwd.length() <= policy.getPassMax())
                && (policy.getSamePass() != 0 || !newPwd.equals(oldPwd))
                && (policy.getNumber() != 1 || digits >= policy.getNumberSize())
                && (policy.getUpLetter() != 1 || upper >= policy.getUpLetterSize())
                && (policy.getLowLetter() != 1 || lower >= policy.getLowSize())
                && (policy.getSpeLetter() != 1 || special >= policy.getSpeSize());
    }

    /** 密码策略提示内容 */
    private String policyText() {
        StringBuilder need = new StringBuilder();
        if (policy.getNumber() == 1) need.append("，").append(policy.getNumberSize()).append("个数字");
        if (policy.getUpLetter() == 1) need.append("，").append(policy.getUpLetterSize()).append("个大写字母");
        if (policy.getLowLetter() == 1) need.append("，").append(policy.getLowSize()).append("个小写字母");
        if (policy.getSpeLetter() == 1) need.append("，").append(policy.getSpeSize()).append("个特殊字符");
        return "密码长度范围[" + policy.getPassMin() + "-" + policy.getPassMax() + "]\n"
                + "新旧密码是否允许相同[" + (policy.getSamePass() == 0 ? "不允许" : "允许") + "]"
                + (need.length() > 0 ? "\n必须至少包含" + need.substring(1) : "");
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
