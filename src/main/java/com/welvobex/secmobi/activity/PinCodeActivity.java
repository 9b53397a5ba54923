/*
 * PIN entry screen that confirms a PIN and returns it to the caller as a pin extra with RESULT_OK,
 * or returns RESULT_CANCELED from the back button. verifyPin rejects an empty entry, then compares
 * it with the PIN cached on the GlobalApp instance. Only when no PIN is cached does tryVerifyPin
 * test it by reading certificate info on a worker thread. A certificate whose notAfter is positive
 * counts as success, which caches the PIN in both GlobalApp.stored_pin and GlobalApp.PIN_CODE. For
 * the GSLC build, onCreate first calls an init method loaded by reflection and only logs when that
 * fails.
 */
package com.welvobex.secmobi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevel.common.base.log;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.R;
import com.garvira.PLog;
import com.garvira.comm.entry.SPX509Info;
import com.garvira.sportal.sdk.SPVPNTool;

import java.lang.reflect.Method;

/**
 * 确认PIN码界面
 */
public class PinCodeActivity extends Activity {

    private ImageView img_back = null;
    private EditText et_pin = null;
    private TextView tv_ret = null;
    private Button btn_next = null;

    /**
     * Certificate info from the last tryVerifyPin call; written on the worker thread and read on
     * the UI thread.
     */
    SPX509Info xinfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since requesting a window feature after the content is
        // set throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_pin_code);

        if (GlobalApp.isOemGSLC()) {
            try {
                // Reflection lets this build run when the class is not packaged; any exception,
                // such as a missing class or method, is only logged.
                Class mClass = Class.forName("com.aisino.skf.GMSkfJNI");
                Method method = mClass.getMethod("initGMSKF");
                Object obj = mClass.newInstance();
                int rtn = (int) method.invoke(obj);
                log.i("GSLC GMSkfJNI initGMSKF result: " + rtn);
            } catch (Exception e) {
                log.i("GSLC GMSkfJNI initGMSKF failed: " + e.toString());
            }
        }

        img_back = (ImageView) findViewById(R.id.auth_cert_return_button);
        et_pin = (EditText) findViewById(R.id.et_pin);
        tv_ret = (TextView) findViewById(R.id.tv_result);
        btn_next = (Button) findViewById(R.id.btn_next);

        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                PinCodeActivity.this.setResult(RESULT_CANCELED);
                PinCodeActivity.this.finish();
            }
        });

        btn_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Surrounding whitespace is trimmed, so a PIN made only of spaces is treated as
                // empty.
                String pin = et_pin.getText().toString().trim();
                verifyPin(pin);
            }
        });

    }

    /**
     * 验证PIN码
     */
    private void verifyPin(String pin) {
        String stored_pin = ((GlobalApp) this.getApplication()).stored_pin;
        if (TextUtils.isEmpty(pin)) {
            tv_ret.setText(R.string.pin_err);
            return;
        }

        // A cached PIN short-circuits the certificate check: a match returns it at once, and a
        // mismatch shows the verify error without trying the certificate.
        if (!TextUtils.isEmpty(stored_pin)) {
            if (stored_pin.equals(pin)) {
                Intent intent = new Intent();
                intent.putExtra("pin", stored_pin);
                setResult(RESULT_OK, intent);
                this.finish();
            } else {
                tv_ret.setText(R.string.pin_verify_err);
            }
        } else {
            tryVerifyPin(pin);
        }
    }

    /**
     * 尝试验证PIN码
     */
    private void tryVerifyPin(final String pin) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                PLog.d("cert getTFCertInfo");
                // Called on the worker thread with the entered PIN and two empty strings; the
                // result is handed to the UI thread below.
                xinfo = SPVPNTool.getTFCertInfo(pin, "", "");
                PinCodeActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // A notAfter above zero is taken as proof the PIN opened the certificate;
                        // zero or less shows the verify error.
                        if (xinfo.notAfter > 0) {
                            PinCodeActivity.this.runOnUiThread(new Runnable() {

                                public void run() {
                                    ((GlobalApp) PinCodeActivity.this.getApplication()).stored_pin = pin;
                                    // Caching the PIN here lets later verifyPin calls skip the
                                    // certificate read.
                                    GlobalApp.PIN_CODE = pin;
                                    Intent intent = new Intent();
                                    intent.putExtra("pin", pin);
                                    setResult(RESULT_OK, intent);
                                    PinCodeActivity.this.finish();
                                }
                            });
                        } else {
                            PinCodeActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    tv_ret.setText(R.string.pin_verify_err);
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

}
