/*
 * Lets the user lock or unlock a server-configuration page behind a password kept in VPN
 * preferences as an MD5 hash. The stored "page closed" flag chooses the layout at creation. When
 * the page is closed, the user types the existing password to reopen it. When it is open, the user
 * either sets a new password (none stored yet) or re-enters the stored one. The checkbox enables
 * save only when its state differs from the stored flag. On a successful save, handlePassword
 * returns true, the activity returns result code 300, finishes, and the checkbox state becomes the
 * new flag.
 */
package com.welvobex.sslvpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvobex.sslvpn.development.services.LoginInfoDB;
import com.garvira.PLog;
import com.garvira.comm.utils.SPPrefUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ServerConnectConfigActivity extends Activity {
    private static final String TAG = "ServerConnectActivity";

    /**
     * Holds the MD5 of the page password; handlePassword treats an empty value as "no password
     * set", and a successful reopen resets it to empty.
     */
    private static final String SP_SERVER_CONNECT_PASSWORD_KEY = "server_connect_password";

    //配置页面的关闭状态
    public static final String SP_SERVER_CONFIG_PAGE_CLOSE_KEY = "server_config_page_close";

    /**
     * Password fields read by handlePassword, which picks the fields by the isClosePage flag
     * captured at creation.
     */
    private EditText etNewPassword;
    private EditText etPassword;
    private EditText etConfirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_connect_config);
        initView();
    }

    private void initView(){
        final CheckBox cbConfig = (CheckBox) findViewById(R.id.cbConfig);
        final TextView tvAlert = (TextView) findViewById(R.id.tvAlert);
        final TextView tvAlertPassword = (TextView) findViewById(R.id.tvAlertPassword);
        final TextView tvPasswordFormat = (TextView) findViewById(R.id.tvPasswordFormat);
        final ViewGroup layoutNewPassword = (ViewGroup) findViewById(R.id.layoutNewPassword);
        final ViewGroup layoutPassword = (ViewGroup) findViewById(R.id.layoutPassword);
        final ImageView iv_save =(ImageView) findViewById(R.id.iv_save);
        // Save starts disabled because the checkbox starts at the stored flag, so there is nothing
        // to save until the user toggles it.
        iv_save.setEnabled(false);
        etNewPassword = (EditText) findViewById(R.id.etNewPassword);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);

        // Defaults to false, so with no stored value the page counts as open and the new-password
        // layout is shown.
        final boolean isClosePage = SPPrefUtil.getVpnPrefBoolean(this, SP_SERVER_CONFIG_PAGE_CLOSE_KEY, false);
        // Logs only whether a password hash exists, never the hash itself.
        PLog.i(TAG + "======get sp status========" + isClosePage + "  old password set: " + !TextUtils.isEmpty(SPPrefUtil.getVpnPrefString(this, SP_SERVER_CONNECT_PASSWORD_KEY, "")));
        cbConfig.setChecked(isClosePage);

        if(isClosePage) {
            tvAlert.setText(R.string.maipu_alert_open_server_config);
            tvAlertPassword.setText(R.string.maipu_input_open_server_config_page_password);
            tvPasswordFormat.setVisibility(View.GONE);
            layoutPassword.setVisibility(View.VISIBLE);
            layoutNewPassword.setVisibility(View.GONE);
        }else {
            tvAlert.setText(R.string.maipu_alert_close_server_config);
            tvPasswordFormat.setVisibility(View.VISIBLE);
            tvAlertPassword.setText(R.string.maipu_input_close_server_config_page_password);
            layoutPassword.setVisibility(View.GONE);
            layoutNewPassword.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        iv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the flag read at creation, not the current checkbox, so the password branch
                // matches the layout chosen in initView.
                if (handlePassword(isClosePage)) {
                    setResult(300);
                    finish();
                    // Runs after finish() because finish only schedules teardown; since save is
                    // enabled only when the checkbox differs from the stored flag, this write
                    // flips the flag.
                    SPPrefUtil.setVpnPrefBoolean(getApplicationContext(), SP_SERVER_CONFIG_PAGE_CLOSE_KEY, cbConfig.isChecked());
                }
            }
        });

        cbConfig.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Example: stored flag false, user checks the box, so true != false and save is
                // enabled; unchecking again disables it.
                iv_save.setEnabled(isChecked != isClosePage);
                // Closing the page needs at least one saved server record. Otherwise a popup
                // appears, and its positive button unchecks the box, which re-enters this listener
                // with false.
                if(isChecked && !checkExistServerInfo()) {
                    SPPopupMsgBox.popup(ServerConnectConfigActivity.this, getResources().getText(R.string.point_title),
                            getString(R.string.maipu_alert_close_server_config_page_failed), new SPPopupClosedListener() {
                        @Override
                        public void onDismissPositive(DialogInterface dialog) {
                            cbConfig.setChecked(false);
                        }
                    }, "确定");
                }
            }
        });
    }

    /**
     * 检查是否存在服务器信息
     */
    private boolean checkExistServerInfo() {
        // Lists hosts via findHost(1) and counts those that also have a findByHost record; true if
        // at least one does, false for a null or empty host list.
        LoginInfoDB loginInfoDB = LoginInfoDB.getInstance(ServerConnectConfigActivity.this);
        ArrayList<String> serverIps = loginInfoDB.findHost(1);
        if(serverIps == null || serverIps.isEmpty()){
            return false;
        }

        int ipSize = serverIps.size();
        // The array only mirrors the list entries; the count is what decides the result.
        String[] records = new String[ipSize];
        int existRecordCount = 0;
        for(int i = 0; i < ipSize; i++){
            records[i] = serverIps.get(i);
            if(loginInfoDB.findByHost(records[i]) != null){
                ++existRecordCount;
            }
        }

        return existRecordCount > 0;
    }

    /**
     * Returns true when the caller may persist the new flag; every failure shows a dialog and
     * returns false.
     */
    private boolean handlePassword(boolean isClosePage) {
        String oldPassword = SPPrefUtil.getVpnPrefString(this, SP_SERVER_CONNECT_PASSWORD_KEY, "");
        if(isClosePage) {
            //开启
            String inputPassword = etPassword.getText().toString().trim();
            if(TextUtils.isEmpty(inputPassword)) {
                showAlertDialog(getResources().getText(R.string.update_password_msg_null));
                return false;
            }

            // Compares hashes, not plain text. A match clears the stored hash, so closing the page
            // again asks for a fresh password.
            if(SPStringUtil.md5(inputPassword).equals(oldPassword)){
                Toast.makeText(this, getString(R.string.maipu_server_connect_config_title)+"界面开启成功", Toast.LENGTH_SHORT).show();
                SPPrefUtil.setVpnPrefString(this, SP_SERVER_CONNECT_PASSWORD_KEY, "");
                return true;
            }

            showAlertDialog(getResources().getText(R.string.maipu_alert_error_password));
            return false;
        }else {
            //关闭
            if(TextUtils.isEmpty(oldPassword)) {
                String newPassword = etNewPassword.getText().toString().trim();
                String confirmPassword = etConfirmPassword.getText().toString().trim();

                if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
                    // Set please enter a new password
                    showAlertDialog(getResources().getText(R.string.update_password_msg_null));
                    return false;
                }

                // Format is checked before equality, so a badly formed pair reports the format
                // rule rather than a mismatch.
                if(!validatePassword(newPassword) || !validatePassword(confirmPassword)){
                    showAlertDialog(getResources().getText(R.string.maipu_password_format_requirements));
                    return false;
                }

                if(!newPassword.equals(confirmPassword)) {
                    // Set confirm the password entered twice.
                    showAlertDialog(getResources().getText(R.string.update_password_msg_not_same));
                    return false;
                }

                // Saves only the hash, then falls through to the final return true.
                SPPrefUtil.setVpnPrefString(this, SP_SERVER_CONNECT_PASSWORD_KEY, SPStringUtil.md5(newPassword));
            }else {
                // A password already exists, so closing just re-checks it and leaves the stored
                // hash unchanged.
                String inputPassword = etPassword.getText().toString().trim();
                if(TextUtils.isEmpty(inputPassword)) {
                    showAlertDialog(getResources().getText(R.string.update_password_msg_null));
                    return false;
                }

                if(SPStringUtil.md5(inputPassword).equals(oldPassword)){
                    Toast.makeText(this, getString(R.string.maipu_server_connect_config_title)+"界面关闭成功", Toast.LENGTH_SHORT).show();
                    return true;
                }

                showAlertDialog(getResources().getText(R.string.maipu_alert_error_password));
                return false;
            }
        }

        // Reached only after a new password has been stored.
        return true;
    }

    /**
     * 验证密码是否符合要求
     */
    private boolean validatePassword(String password){
        // Lookaheads require at least two digits and two ASCII letters anywhere, with at least six
        // characters overall. Example: "ab12cd" matches, while "abc1def" fails because it has one
        // digit.
        String regex = "^(?=.*[0-9].*[0-9])(?=.*[a-zA-Z].*[a-zA-Z]).{6,}$";

        Pattern pattern = Pattern.compile(regex);
        return pattern.matcher(password).matches();
    }

    private void showAlertDialog(CharSequence message) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getResources().getText(R.string.point_title));
        dialog.setMessage(message);
        // A null listener makes the confirm button simply dismiss the dialog.
        dialog.setButton(getResources().getText(R.string.button_confirm), (DialogInterface.OnClickListener) null);
        dialog.show();
    }
}
