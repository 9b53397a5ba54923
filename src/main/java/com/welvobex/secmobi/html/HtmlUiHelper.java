/*
 * Shows one of the bundled HTML documents in an alert dialog. showVpnStatementDialog maps a
 * HtmlFileName constant to a title string and an asset file name taken from resources. It reads
 * that asset through AssetsUtils, strips a bold marker, converts the HTML to styled text and
 * passes the result to UiController. The Activity is kept for toasts and the dialog, while string
 * and asset lookups go through its application context. A missing or empty asset ends in a toast
 * and no dialog.
 */
package com.welvobex.secmobi.html;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.pribevel.common.base.log;
import com.welvobex.secmobi.ui.OnAlertListener;
import com.welvobex.secmobi.ui.ToastUtils;
import com.welvobex.secmobi.ui.UiController;
import com.welvobex.secmobi.utils.AssetsUtils;
import com.welvobex.sslvpn.R;

public class HtmlUiHelper {
    private static final Object TAG = HtmlUiHelper.class.getSimpleName();

    Activity mActivity;
    Context mContext;
    UiController mUiController;

    /**
     * Needs a live Activity, since UiController is built from it here and the dialog and toasts
     * are shown on it.
     */
    public HtmlUiHelper(Activity activity) {
        this.mActivity = activity;
        this.mContext = activity.getApplicationContext();
        mUiController = new UiController(activity);
    }

    public Context getContext() {
        return mContext;
    }

    public String getString(int resId) {
        return mContext.getString(resId);
    }

    public Resources getResources() {
        return mContext.getResources();
    }

    public String getAssetsFileContent(String fileName) {
        return AssetsUtils.getAssetsFileContent(mContext, fileName);
    }

    /**
     * 显示html文档内容对话框.
     *
     * @param htmlFileEnum
     */
    public void showVpnStatementDialog(HtmlFileName htmlFileEnum) {
        // Same as the two-argument overload, with no listener.
        showVpnStatementDialog(htmlFileEnum, null);
    }

    /**
     * 显示html文档内容对话框.
     *
     * @param htmlFileEnum
     */
    public void showVpnStatementDialog(HtmlFileName htmlFileEnum, OnAlertListener listener) {
        String hintString;
        String htmlFileName;
        // Each case picks two string resources: the dialog title and the name of the asset file
        // that holds the HTML.
        switch (htmlFileEnum) {
            case USER_LICENSE_AGREE_HTML:
                hintString = getString(R.string.agree_hint);
                htmlFileName = getString(R.string.agree_html);
                break;
            case PRIVACY_POLICY_HTML:
                hintString = getString(R.string.privacy_hint);
                htmlFileName = getString(R.string.privacy_html);
                break;

            case PERSONAL_INFO_COLLECTION_LIST_HTML:
                hintString = getString(R.string.personal_info_collection_list_hint);
                htmlFileName = getString(R.string.personal_info_collection_list_html);
                break;
            case THIRD_PARTY_SHARE_INFO_LIST_HTML:
                hintString = getString(R.string.third_party_share_info_list_hint);
                htmlFileName = getString(R.string.third_party_share_info_list_html);
                break;

            // Only reached for a constant with no case above; it warns and shows a toast instead
            // of a dialog.
            default:
                log.w("showVpnStatementDialog: Unknown htmlFileEnum ", htmlFileEnum.toString());
                ToastUtils.show(mActivity, "Unknown htmlFileEnum " + htmlFileEnum);
                return;
        }

        String htmlString = getAssetsFileContent(htmlFileName);
        // TextUtils.isEmpty covers both a null and a zero-length asset read, so either way the
        // user gets the empty-content toast.
        if (TextUtils.isEmpty(htmlString)) {
            log.w("showVpnStatementDialog: html file content is empty for %s", htmlFileEnum.toString());
            ToastUtils.show(mActivity, R.string.html_file_content_empty);
            return;
        }

        // delete the <b>enum name</b> text
        String newHtmlString = htmlString.replaceAll("<b>" + htmlFileEnum + "</b>", "");

        // use html text without the <b> text
        htmlString = newHtmlString;

        // Only the marker naming the shown document is gone at this point: for
        // PRIVACY_POLICY_HTML, every "<b>PRIVACY_POLICY_HTML</b>" run is removed and other bold
        // text stays. Html.fromHtml then turns the remaining markup into styled text.
        Spanned spanned = Html.fromHtml(htmlString);

        String title = hintString;
        Spanned msg = spanned;
        String button = getResources().getString(R.string.read);

        // The single button is labelled with R.string.read, and the listener, which is null in the
        // one-argument overload, is passed straight to UiController.
        mUiController.showNegativeAlertMsg(title, msg, button, listener);
    }
}
