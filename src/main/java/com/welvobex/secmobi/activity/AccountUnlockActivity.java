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
import android.widget.Toast;

import com.pribevel.common.base.log;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.thread.UnlockAuzThread;
import com.welvobex.sslvpn.development.tool.UserData;
import com.mobile.emm.base.util.IntentExtraUtils;

/**
 * 帐号解锁: the login answered "account locked"; the user has the gateway send a code to the bound
 * phone, enters it, and the gateway checks it and unlocks the account. Extras "userData", "userName".
 */
public class AccountUnlockActivity extends FragmentActivity {
    private static final int MSG_UNLOCK_OK = 1;
    private static final int MSG_UNLOCK_FAIL = 2;
    private static final int MSG_SEND_OK = 3;
    private static final int MSG_SEND_FAIL = 4;
    /** send the code to the user's phone */
    private static final int UNLOCK_TYPE_SEND = 1;
    /** unlock by code */
    private static final int UNLOCK_TYPE_CODE = 2;

    private UserData userData;
    private EditText userNameEdit;
    private EditText codeEdit;
    private View submit;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            submit.setEnabled(true);
            if (msg.what == MSG_UNLOCK_OK) {
                Toast.makeText(AccountUnlockActivity.this, R.string.unlock_success, Toast.LENGTH_LONG).show();
                finish();
            } else if (msg.what == MSG_SEND_OK) {
                Toast.makeText(AccountUnlockActivity.this, R.string.unlock_sent, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(AccountUnlockActivity.this, R.string.unlock_fail, Toast.LENGTH_LONG).show();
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
        setContentView(R.layout.activity_account_unlock);

        userData = IntentExtraUtils.getSerializableExtra(getIntent(), "userData");
        userNameEdit = (EditText) findViewById(R.id.unlock_user_name);
        String userName = IntentExtraUtils.getSerializableExtra(getIntent(), "userName");
        if (userName != null) {
            userNameEdit.setText(userName);
        }
        codeEdit = (EditText) findViewById(R.id.unlock_code);
        submit = findViewById(R.id.unlock_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlock();
            }
        });
        findViewById(R.id.unlock_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });
        findViewById(R.id.unlock_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void sendCode() {
        String user = userNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(user) || userData == null) {
            Toast.makeText(this, R.string.unlock_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        log.i("AccountUnlockActivity: send unlock code to " + user);
        new UnlockAuzThread(handler, MSG_SEND_OK, MSG_SEND_FAIL, userData.getIp(), userData.getPort(),
                ticket(), user, UNLOCK_TYPE_SEND, "").start();
    }

    private String ticket() {
        return userData.getLoginResponse() != null ? userData.getLoginResponse().getStringTicket() : "";
    }

    private void unlock() {
        String user = userNameEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(code)) {
            Toast.makeText(this, R.string.unlock_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (userData == null) {
            log.e("AccountUnlockActivity: no userData");
            return;
        }
        submit.setEnabled(false);
        log.i("AccountUnlockActivity: unlock " + user);
        new UnlockAuzThread(handler, MSG_UNLOCK_OK, MSG_UNLOCK_FAIL, userData.getIp(), userData.getPort(),
                ticket(), user, UNLOCK_TYPE_CODE, code).start();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
