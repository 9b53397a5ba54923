/*
 * Builds the "more" settings tab of the main page. The base class inflates info_page and calls
 * onInflateView, which fills in the certificate text, the version label and the diagnosis rows;
 * for the standard OEM build it also builds a consent sentence with two tappable spans that open
 * HTML statement dialogs. onCreateView then runs InitUI only when PublicData.userData is set;
 * InitUI wires the auto-login, fingerprint, password, download, RDP, gesture, version, QR-code and
 * logout rows and hides rows according to GlobalApp OEM checks. State is kept in several
 * SharedPreferences files and in the LoginInfoDB record for the current host and port. onAttach
 * runs before any view exists and rewrites the stored resolution, and onResume relabels the
 * gesture row.
 */
package com.welvobex.secmobi.frag;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribevel.common.base.log;
import com.pribevel.common.utils.BiometricUtil;
import com.pribevel.common.utils.FileUtil;
import com.pribevel.common.utils.OnQuickClickListener;
import com.pribevel.common.view.FingerDialogFragment;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.activity.ChangePassActivity;
import com.welvobex.secmobi.activity.DiagnosisToolsActivity;
import com.welvobex.secmobi.activity.MainPageActivity;
import com.welvobex.secmobi.activity.TwoDimensionCodeActivity;
import com.welvobex.secmobi.download.UserDownListActivity;
import com.welvobex.secmobi.html.HtmlFileName;
import com.welvobex.secmobi.html.HtmlUiHelper;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.ServerConnectConfigActivity;
import com.welvobex.sslvpn.development.activity.RDPLocalSetting;
import com.welvobex.sslvpn.development.activity.VersionActivity;
import com.welvobex.sslvpn.development.model.LoginInfo;
import com.welvobex.sslvpn.development.services.LoginInfoDB;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.welvobex.sslvpn.development.tool.UserData;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.sdk.gesture.SPGestureControl;

/**
 * 更多页面
 *
 */
public class AboutPageFragment extends AbsFragment {
    // userData
    private UserData userData = null;
    /**
     * Saved login record for the current gateway host and port, loaded in InitUI. It is null when
     * no record matches, and then auto-login taps only log an error.
     */
    private LoginInfo recvLoginInfo = null;
    /**
     * Mirrors the auto-login switch. InitUI seeds it from recvLoginInfo.get_auto_connect() and
     * each tap on the row flips it.
     */
    private boolean autoLoginSelected = false;
    /**
     * Set in onAttach. The logout click casts it to MainPageActivity, so the host activity must be
     * of that type.
     */
    private Context mContext;
    /**
     * Static, so every instance shares it. InitUI assigns it from LoginInfoDB.getInstance.
     */
    private static LoginInfoDB loginInfoDB;
    private TextView info_tv = null;
    private LinearLayout linear_config = null;
    private LinearLayout linear_debug = null;
    private LinearLayout linear_diagnosis = null;
    private TextView tvVersion = null;
    /**
     * Copied from MainPageActivity during inflation and rendered as HTML when it is non-null.
     */
    public String cert_info = null;
    /**
     * Read in onResume only to choose the gesture row label.
     */
    private String password;
    /**
     * Root view returned by the base onCreateView, which is the same object as mRootView. InitUI
     * and onResume look up rows through it, so they depend on onCreateView having run.
     */
    private View view;
    private TextView menuTitle;
    private LinearLayout statementListLayout;
    private LinearLayout linear_about_secrecy = null;
    private TextView tv_about_secrecy_content = null;
    /**
     * Created lazily by ensureHtmlUiHelper the first time a statement dialog is shown.
     */
    HtmlUiHelper mHtmlUiHelper = null;

    @Override
    protected int layoutResID() {
        // AbsFragment.onCreateView inflates this layout into mRootView before it calls
        // onInflateView.
        return R.layout.info_page;
    }

    @Override
    protected void onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs inside the base onCreateView after mRootView exists and before InitUI, so only
        // mRootView may be used here.
        info_tv = (TextView) mRootView.findViewById(R.id.key_cert_info);
        // The host activity must be a MainPageActivity; this cast reads its public cert_info
        // field.
        cert_info = ((MainPageActivity) getActivity()).cert_info;
        // When there is no certificate info, the TextView keeps whatever text the layout gives it.
        if (cert_info != null) {
            info_tv.setText(Html.fromHtml(cert_info));
        }
        linear_config = (LinearLayout) mRootView.findViewById(R.id.linear_config);
        // The configuration row is hidden for this OEM build only; other builds keep the layout's
        // visibility.
        if (GlobalApp.isOemZjga()) {
            linear_config.setVisibility(View.GONE);
        }
        linear_debug = (LinearLayout) mRootView.findViewById(R.id.debug_linear);
        linear_debug.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DiagnosisToolsActivity.class);
                startActivity(intent);
            }
        });
        // 调测隐藏
        linear_debug.setVisibility(View.GONE);
        // The diagnosis row opens the same activity as the debug row but adds the "maipu_flag"
        // extra. InitUI makes the row visible when GlobalApp.isShowDiagnosis() is true; otherwise
        // its visibility comes from the layout.
        linear_diagnosis = (LinearLayout) mRootView.findViewById(R.id.linear_diagnosis);
        linear_diagnosis.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DiagnosisToolsActivity.class);
                intent.putExtra("maipu_flag", "not_show_server_config_page");
                startActivity(intent);
            }
        });
        tvVersion = (TextView) mRootView.findViewById(R.id.tv_version);
        tvVersion.setText("v795 Build 2501161110");
        // The Runnable is handed to OnQuickClickListener, which decides when it runs. The Runnable
        // merges the app's files through FileUtil.mergeAPPFile and shares the result through the
        // named FileProvider authority, using the share-log title.
        tvVersion.setOnClickListener(new OnQuickClickListener(new Runnable() {
            @Override
            public void run() {
                FileUtil.shareFile(
                        getActivity(),
                        "com.welvobex.sslvpn.fileProvider",
                        FileUtil.mergeAPPFile(getActivity().getApplicationContext()),
                        getString(R.string.title_share_log)
                );
            }
        }));

        // The statement list is kept only for the standard OEM build; every other build hides it
        // in the else branch.
        statementListLayout = mRootView.findViewById(R.id.vpn_statement_list_layout);
        if (GlobalApp.isOemStandard()) {
            linear_about_secrecy = (LinearLayout) mRootView.findViewById(R.id.linear_about_secrecy);
            linear_about_secrecy.setVisibility(View.VISIBLE);
            tv_about_secrecy_content = (TextView) mRootView.findViewById(R.id.tv_about_secrecy_content);
            // The span ranges below are computed from the characters of this localized string, so
            // changing the resource can move the tappable regions.
            String readAndAgreeString = getResources().getString(R.string.read_and_agree);
            tv_about_secrecy_content.setText(readAndAgreeString);
            SpannableStringBuilder style = new SpannableStringBuilder();
            style.append(readAndAgreeString);

            int firstClickBegin;
            // The first span starts at the first 《 if the string has one, otherwise at the first
            // double quote. The string must contain one of them, because indexOf would return -1
            // and setSpan rejects a negative start.
            if (readAndAgreeString.contains("《")) {
                firstClickBegin = readAndAgreeString.indexOf("《");
            } else {
                firstClickBegin = readAndAgreeString.indexOf("\"");
            }
            int firstClickEnd;
            // The end is a fixed offset from the start. For example, a 《 at index 4 gives the
            // range 4..10, and a quote at index 4 gives 4..23. The range must stay within the
            // string length.
            if (readAndAgreeString.contains("《")) {
                firstClickEnd = firstClickBegin + 6;
            } else {
                firstClickEnd = firstClickBegin + 19;
            }
            //隐私政策
            style.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    showContentAlertDialog(HtmlFileName.PRIVACY_POLICY_HTML);
                    // After the tap, the TextView's highlight color is set to transparent so the
                    // selection background that LinkMovementMethod draws does not show.
                    if (view instanceof TextView) ((TextView) view).setHighlightColor(getResources().getColor(android.R.color.transparent));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // The span keeps the default link drawing but drops the underline; the
                    // ForegroundColorSpan below supplies the color.
                    ds.setUnderlineText(false);
                }
            }, firstClickBegin, firstClickEnd, 0);
            //设置字体颜色
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_pressed)), firstClickBegin, firstClickEnd,
                    Spannable.SPAN_POINT_POINT);

            // The second span is anchored at the last 《, or at the last double quote when there is
            // no 《.
            int secondClickBegin;
            if (readAndAgreeString.contains("《")) {
                secondClickBegin = readAndAgreeString.lastIndexOf("《");
            } else {
                secondClickBegin = readAndAgreeString.lastIndexOf("\"");
            }
            // With 《 the span starts at the bracket. With quotes it starts 15 characters before
            // the last quote, so it covers the text ahead of that quote. For example, a last quote
            // at 40 gives 25..41, and a 《 at 20 gives 20..28.
            int secondClickAtt;
            if (readAndAgreeString.contains("《")) {
                secondClickAtt = secondClickBegin;
            } else {
                secondClickAtt = secondClickBegin - 15;
            }
            int secondClickEnd;
            if (readAndAgreeString.contains("《")) {
                secondClickEnd = secondClickBegin + 8;
            } else {
                secondClickEnd = secondClickBegin + 1;
            }
            //用户许可协议
            style.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    showContentAlertDialog(HtmlFileName.USER_LICENSE_AGREE_HTML);
                    if (view instanceof TextView) ((TextView) view).setHighlightColor(getResources().getColor(android.R.color.transparent));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, secondClickAtt, secondClickEnd, 0);
            //设置字体颜色
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_pressed)), secondClickAtt, secondClickEnd,
                    Spannable.SPAN_POINT_POINT);

            // ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
            tv_about_secrecy_content.setMovementMethod(LinkMovementMethod.getInstance());
            // Replaces the plain text set earlier with the styled text; the SPANNABLE buffer type
            // keeps the spans attached.
            tv_about_secrecy_content.setText(style, TextView.BufferType.SPANNABLE);
        } else {
            log.i("onCreate: Not shown statement list layout");
            statementListLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the helper on first use, bound to the activity that hosts the fragment at that
     * moment.
     */
    private void ensureHtmlUiHelper() {
        if (mHtmlUiHelper == null) {
            mHtmlUiHelper = new HtmlUiHelper(getActivity());
        }
    }

    //隐私指权声明和用户许可协议alertDialog
    private void showContentAlertDialog(HtmlFileName fileName) {
        // Four callers share this method: the two consent spans and the personal-info and
        // third-party list rows in InitUI.
        ensureHtmlUiHelper();
        mHtmlUiHelper.showVpnStatementDialog(fileName);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // onAttach runs before any view is created. It reads the resolution from the default
        // preferences file, where a missing key counts as "fitscreen".
        SharedPreferences preferences = activity.getSharedPreferences("com.welvobex.sslvpn_preferences", Activity.MODE_PRIVATE);
        String resolution = preferences.getString("bookmark.resolution", "fitscreen");
        // Only the plain "fitscreen" value is rewritten: a tablet gets "fitscreen_land" and a
        // phone gets "fitscreen_port". After the first rewrite the condition is false, so later
        // attaches leave the value alone. commit writes the change synchronously.
        if (resolution.equals("fitscreen")) {
            if (SPDeviceUtil.isTablet(activity)) {
                preferences.edit().putString("bookmark.resolution", "fitscreen_land").commit();
            } else {
                preferences.edit().putString("bookmark.resolution", "fitscreen_port").commit();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the fragment, so the label follows any gesture password saved
        // elsewhere. It shows the set label when nothing is stored under "password" and the reset
        // label otherwise. It uses the view field, so onCreateView must have run first.
        SharedPreferences passSP = getActivity().getSharedPreferences("password", Context.MODE_PRIVATE);
        password = passSP.getString("password", "");
        if (password.equals("")) {
            ((TextView) view.findViewById(R.id.gesture)).setText("设置手势");
        } else {
            ((TextView) view.findViewById(R.id.gesture)).setText("重置手势");
        }
    }

    /**
     * The caller guarantees userData is non-null. The change-password row is hidden when there is
     * no last-login user info.
     */
    private void InitUI() {
        if (userData.getLstLoginUserInfo() == null) {
            view.findViewById(R.id.setting_linear_change_passwd).setVisibility(View.GONE);
        }
        menuTitle = (TextView) view.findViewById(R.id.title_text);
        menuTitle.setText(R.string.title_more);
        loginInfoDB = LoginInfoDB.getInstance(getActivity());
        // Looks up the saved record using the host from GlobalApp.getZshAddress(userData.getIp()),
        // the port and the flag 1. The result may be null.
        recvLoginInfo = loginInfoDB.findByHostAndPort(
                GlobalApp.getZshAddress(userData.getIp()),
                userData.getPort(), 1);
        ImageView ivMinGatewayAdd = (ImageView) view.findViewById(R.id.img_title_right);
        ivMinGatewayAdd.setVisibility(View.INVISIBLE);
        LinearLayout autoLoginLayout = (LinearLayout) view.findViewById(R.id.setting_linear_autologin);
        final ImageView autoLoginImage = (ImageView) view.findViewById(R.id.img_auto_login);
        // The switch image is stored as the row's tag so the click handler can fetch it from the
        // clicked view.
        autoLoginLayout.setTag(autoLoginImage);
        autoLoginLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ImageView imageView = (ImageView) v.getTag();
                // The flag flips on every tap. The icon, the "autoBox" preference in "addr_info"
                // and the database are updated only when a saved record exists.
                autoLoginSelected = !autoLoginSelected;
                if (recvLoginInfo != null) {
                    if (autoLoginSelected) {
                        imageView.setImageResource(R.drawable.on);
                    } else {
                        imageView.setImageResource(R.drawable.off);
                    }
                    SharedPreferences addrInfoSet = getActivity().getSharedPreferences("addr_info", 0);
                    SharedPreferences.Editor editor = addrInfoSet.edit();
                    editor.putBoolean("autoBox", autoLoginSelected);
                    editor.commit();
                    // The record is written only when its stored auto_connect value differs from
                    // the new switch state. The write also sets save_gatway and vpnaddrMask to 1
                    // before calling updateConn.
                    if ((recvLoginInfo.get_auto_connect() == 1 ? true : false) != autoLoginSelected) {
                        if (autoLoginSelected) {
                            recvLoginInfo.set_auto_connect(1);
                            log.d("change auto login to YES");
                        } else {
                            recvLoginInfo.set_auto_connect(0);
                            log.d("change auto login to NO");
                        }
                        recvLoginInfo.set_save_gatway(1);
                        recvLoginInfo.setVpnaddrMask(1);
                        log.d("insert loginInfoDB results is "+loginInfoDB.updateConn(recvLoginInfo));
                    }
                } else {
                    log.e("recv LoginInfo is null");
                }
            }
        });

        final LinearLayout finger = (LinearLayout) view.findViewById(R.id.setting_linear_switch_fingerprint);
        final ImageView ivFingerprint = (ImageView) view.findViewById(R.id.img_switch_fingerprint);
        // The initial switch state comes from "fingerprintOpen" in the secmobi preferences file
        // and defaults to false.
        ivFingerprint.setSelected(getActivity().getSharedPreferences("com.welvobex.sslvpn.standard.secmobi", Context.MODE_PRIVATE).getBoolean("fingerprintOpen", false));
        // The row is hidden when the host activity reports no fingerprint support, when the
        // biometric hardware is not enabled, or when the login response's extra_token is empty.
        if (!((MainPageActivity) getActivity()).fingerprintSupport
                || !BiometricUtil.isHardwareEnable(getActivity())
                || PublicData.userDataRsp.extra_token.isEmpty()) {
            finger.setVisibility(View.GONE);
        }
        finger.setOnClickListener(new OnClickListener() {
            boolean enable = false;
            @Override
            public void onClick(View v) {
                // The target state is the opposite of the current selection; the selection itself
                // changes only in the success paths below.
                enable = !ivFingerprint.isSelected();
                if (enable) {
                    // Turning the switch on needs an enrolled fingerprint and a successful scan,
                    // and only the success callback saves true. Without an enrolled fingerprint, a
                    // tip popup appears and the preference is left unchanged.
                    if (BiometricUtil.isRegisteredFingerprint(getActivity())) {
                        FingerDialogFragment dialogFragment = new FingerDialogFragment();
                        dialogFragment.setDialogTitle(getText(R.string.fingerprint_enable_title));
                        dialogFragment.setCallback(new FingerDialogFragment.IFingerprintCallback() {
                            @Override
                            public void fingerAuthSuccess() {
                                getActivity().getSharedPreferences("com.welvobex.sslvpn.standard.secmobi", Context.MODE_PRIVATE).edit().putBoolean("fingerprintOpen", true).apply();
                                ivFingerprint.setSelected(true);
                            }
                        });
                        dialogFragment.show(getActivity().getSupportFragmentManager(), "tag");
                    } else {
                        SPPopupMsgBox.popup(getActivity(),
                                getText(R.string.point_title),
                                getText(R.string.fingerprint_enable_tip),
                                new SPPopupClosedListener() {
                                    @Override
                                    public void onDismissPositive(DialogInterface dialog) {
                                        super.onDismissPositive(dialog);
                                    }
                                },
                                getText(R.string.button_confirm));
                    }
                } else {
                    // Turning the switch off asks for a scan when a fingerprint is enrolled.
                    // Otherwise it saves false and deselects the switch at once.
                    if (BiometricUtil.isRegisteredFingerprint(getActivity())) {
                        FingerDialogFragment dialogFragment = new FingerDialogFragment();
                        dialogFragment.setDialogTitle(getText(R.string.fingerprint_disable_title));
                        dialogFragment.setCallback(new FingerDialogFragment.IFingerprintCallback() {
                            @Override
                            public void fingerAuthSuccess() {
                                getActivity().getSharedPreferences("com.welvobex.sslvpn.standard.secmobi", Context.MODE_PRIVATE).edit().putBoolean("fingerprintOpen", false).apply();
                                ivFingerprint.setSelected(false);
                            }
                        });
                        dialogFragment.show(getActivity().getSupportFragmentManager(), "tag");
                    } else {
                        getActivity().getSharedPreferences("com.welvobex.sslvpn.standard.secmobi", Context.MODE_PRIVATE).edit().putBoolean("fingerprintOpen", false).apply();
                        ivFingerprint.setSelected(false);
                    }
                }
            }
        });

        // Sets the switch and the flag from the saved record so the first tap flips the stored
        // state.
        if (recvLoginInfo != null) {
            if (recvLoginInfo.get_auto_connect() == 1) {
                autoLoginSelected = true;
                autoLoginImage.setImageResource(R.drawable.on);
            } else {
                autoLoginSelected = false;
                autoLoginImage.setImageResource(R.drawable.off);
            }
        } else {
            log.e("recv LoginInfo is null");
        }

        LinearLayout changePasswdLayout = (LinearLayout) view
                .findViewById(R.id.setting_linear_change_passwd);
        changePasswdLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 修改密码
                Intent intent = new Intent(getActivity(),
                        ChangePassActivity.class);
                final Bundle bundle = new Bundle();
                // userData is passed to ChangePassActivity as a Serializable in the extras bundle
                // under "userData".
                bundle.putSerializable("userData", userData);
                intent.putExtras(bundle);
                startActivity(intent);
            }

        });

        LinearLayout rdpLocationLayout = (LinearLayout) view.findViewById(R.id.setting_linear_rdp_location_setting);
        rdpLocationLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent_list_res_file = new Intent(getActivity(), UserDownListActivity.class);
                startActivity(intent_list_res_file);
            }

        });

        LinearLayout rdpPersonalInfoCollectListLayout = (LinearLayout) view.findViewById(R.id.personal_info_collection_list_layout);
        rdpPersonalInfoCollectListLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContentAlertDialog(HtmlFileName.PERSONAL_INFO_COLLECTION_LIST_HTML);
            }
        });

        LinearLayout rdpThirdPartyShareListLayout = (LinearLayout) view.findViewById(R.id.third_party_share_info_list_layout);
        rdpThirdPartyShareListLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContentAlertDialog(HtmlFileName.THIRD_PARTY_SHARE_INFO_LIST_HTML);
            }
        });

        // This OEM build hides the download row and the change-password row after their listeners
        // are set.
        if (GlobalApp.isOemFJM()) {
            rdpLocationLayout.setVisibility(View.GONE);
            changePasswdLayout.setVisibility(View.GONE);
        }

        // rdp setting
        LinearLayout rdpSettingLayout = (LinearLayout) view
                .findViewById(R.id.rdp_setting);
        rdpSettingLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), RDPLocalSetting.class);
                startActivity(intent);

            }

        });
        view.findViewById(R.id.gesture_edit).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SPGestureControl.configGesture(getActivity());
            }

        });
        // The gesture row is shown only when SPGestureControl.isEnabled() is true.
        view.findViewById(R.id.gesture_edit).setVisibility(SPGestureControl.isEnabled()?View.VISIBLE:View.GONE);
        LinearLayout more_about = (LinearLayout) view
                .findViewById(R.id.more_about);
        more_about.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), VersionActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout dimension_linear = (LinearLayout) view
                .findViewById(R.id.dimension_code_linear);
        dimension_linear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        TwoDimensionCodeActivity.class);
                startActivity(intent);
            }

        });

        if(GlobalApp.isOemZsh()){
            dimension_linear.setVisibility(View.GONE);
        }

        LinearLayout exitLayout = (LinearLayout) view
                .findViewById(R.id.exit_linear);
        TextView logoutTV = (TextView) view.findViewById(R.id.logout_tv);
        // The logout label is the localized prefix plus the main user's name in quotes. For
        // example, a user named alice gives the prefix followed by "alice" in quotes.
        String logoutAccount = getActivity().getResources().getString(R.string.user_logout)
                + " \"" + userData.getMainUser() + "\"";
        logoutTV.setText(logoutAccount);
        // Logout is delegated to the host through mContext, which must be a MainPageActivity.
        exitLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainPageActivity) mContext).onLogoutApp();
            }
        });

        if (GlobalApp.isOemJtyh()) {
            autoLoginLayout.setVisibility(View.GONE);
        }

        // Makes the diagnosis row, set up in onInflateView, visible when
        // GlobalApp.isShowDiagnosis() is true.
        if (GlobalApp.isShowDiagnosis()) {
            linear_diagnosis.setVisibility(View.VISIBLE);
        }

        if(GlobalApp.isOemCssg()){
            rdpLocationLayout.setVisibility(View.GONE);
            dimension_linear.setVisibility(View.GONE);
        }

        // The server connection configuration row is made visible and wired only for this OEM
        // build.
        if (GlobalApp.isOemMaipu()) {
            LinearLayout mServerConnectConfigLayout = view.findViewById(R.id.layout_server_connect_config);
            mServerConnectConfigLayout.setVisibility(View.VISIBLE);
            mServerConnectConfigLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ServerConnectConfigActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base call inflates the layout and runs onInflateView, so view and mRootView refer to
        // the same object.
        view = super.onCreateView(inflater, container, savedInstanceState);
        userData = PublicData.userData;
        // Without PublicData.userData, InitUI is skipped and the rows keep the layout's defaults
        // and listeners.
        if (userData != null) {
            InitUI();
        }
        return view;
    }

}
