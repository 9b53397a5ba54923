/*
 * Base for popups built on AlertDialog: a subclass calls build to make a non-cancelable dialog
 * whose message and button labels pass through HTML font templates, then shows it. The popup is
 * its own button listener, so a click dismisses the clicked dialog and calls close, which reports
 * the button code to the optional SPPopupClosedListener and then hands it to the subclass through
 * onClosePopup. When detail text is given, a layout shows the message and keeps the detail hidden
 * until a long press on the message toggles it; if that layout can't be filled, the tinted message
 * goes in the dialog's own message area. The two templates are static and shared by all popups.
 */
package com.garvira.comm.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.libsportal.R;

public abstract class SPPopup implements DialogInterface.OnClickListener, DialogInterface.OnShowListener {

    private static final String TAG = "SPPopup";

    /**
     * Each template must hold one %s; String.format fills it and Html.fromHtml renders the tag, so
     * "Done" becomes <font color='#ff7900'>Done</font>.
     */
    private static String MSGText = "<font color='#ff7900'>%s</font>";
    private static String ButtonText = "<font color='#13a0d6'>%s</font>";

    protected AlertDialog mDialog = null;
    protected SPPopupClosedListener mListener = null;

    /**
     * Replacing a template affects every popup built afterwards, not dialogs already created.
     */
    public static void setMSGText(String msgText) {
        MSGText = msgText;
    }

    public static void setButtonText(String btnText) {
        ButtonText = btnText;
    }

    protected SPPopup(SPPopupClosedListener listener) {
        mListener = listener;
    }

    protected abstract void onClosePopup(int which);

    /**
     * The message is inserted into HTML, so markup inside it is rendered too, and a null message
     * becomes the text "null".
     */
    public static CharSequence tintMessage(CharSequence msg) {
        return Html.fromHtml(String.format(MSGText, msg));
    }

    public static CharSequence tintButtonText(CharSequence btnText) {
        return Html.fromHtml(String.format(ButtonText, btnText));
    }

    /**
     * Below API 21 (LOLLIPOP) the Holo light dialog theme is used, otherwise the Material light
     * alert theme; themeFS picks the full-screen counterparts the same way.
     */
    public static int theme() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AlertDialog.THEME_HOLO_LIGHT : themeL();
    }

    public static int themeFS() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen
                : themeFSL();
    }

    /**
     * Delegates with null detail text, so only the plain message path is taken.
     */
    protected AlertDialog.Builder build(Context context,
                                        CharSequence title, CharSequence msg, View view,
                                        CharSequence positiveText,
                                        CharSequence negtiveText,
                                        CharSequence neutralText) {
        return build(context, title, msg, null, view, positiveText, negtiveText, neutralText);
    }

    /**
     * Besides returning the builder, so callers can add list items and show it, this stores a
     * dialog created from it in mDialog, which setTitle, setMessage and close use.
     */
    protected AlertDialog.Builder build(Context context,
                                        CharSequence title, CharSequence msg, CharSequence detailInfo, View view,
                                        CharSequence positiveText,
                                        CharSequence negtiveText,
                                        CharSequence neutralText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme());
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // Detail text needs a view holding both the message and the detail, so the default layout
        // is inflated when the caller gives none.
        if (!TextUtils.isEmpty(detailInfo)) {
            if (view == null) {
                view = getAlertDialogView(context);
            }

            CharSequence tintMsg = tintMessage(msg);
            //自定义布局设置失败时退回系统消息
            if (!trySetCustomMessageDetailViewText(view, tintMsg, detailInfo)) {
                builder.setMessage(tintMsg);
            }
            // The view is attached even when the message went to the system area.
            builder.setView(view);
        } else {
            if (!TextUtils.isEmpty(msg)) {
                builder.setMessage(tintMessage(msg));
            }
            if (view != null) {
                builder.setView(view);
            }
        }

        // With this and setCanceledOnTouchOutside(false), neither the back key nor a touch outside
        // closes the popup, leaving the buttons as the way out.
        builder.setCancelable(false);

        // A button is added only for a non-empty label, and all three send clicks to this popup's
        // onClick, which tells them apart by the which code.
        if (!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(tintButtonText(positiveText), this);
        }

        if (!TextUtils.isEmpty(negtiveText)) {
            builder.setNegativeButton(tintButtonText(negtiveText), this);
        }

        if (!TextUtils.isEmpty(neutralText)) {
            builder.setNeutralButton(tintButtonText(neutralText), this);
        }

        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnShowListener(this);

        return builder;
    }

    public AlertDialog dialog() {
        return mDialog;
    }

    /**
     * Buttons arrive as BUTTON_POSITIVE (-1), BUTTON_NEGATIVE (-2) or BUTTON_NEUTRAL (-3); any
     * other non-zero code, such as list item 3, is reported as neutral, code 0 reaches no listener
     * callback, and onClosePopup runs in every case.
     */
    public void close(int which) {
        if (mListener != null) {
            if (which == AlertDialog.BUTTON_POSITIVE) {
                mListener.onDismissPositive(mDialog);
            } else if (which == AlertDialog.BUTTON_NEGATIVE) {
                mListener.onDismissNegative(mDialog);
            } else if (which == AlertDialog.BUTTON_NEUTRAL) {
                mListener.onDismissNeutral(mDialog);
            } else if (which != 0) {
                mListener.onDismissNeutral(mDialog);
            }
        }

        // The isShowing check keeps a dialog already dismissed by onClick from being dismissed a
        // second time.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        onClosePopup(which);
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissing first means the dialog is gone before the listener and subclass run, which
        // may open another popup.
        dialog.dismiss();
        close(which);
    }

    /**
     * Before build has run, nothing changes; off the main thread the same call is reposted with no
     * delay and re-enters here on the main thread, while this returns at once for chaining.
     */
    public SPPopup setTitle(final CharSequence title) {
        if (mDialog != null) {
            if (SPSystemUtil.isRunInMainThread()) {
                mDialog.setTitle(title);
            } else {
                SPIntentUtil.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        setTitle(title);
                    }

                }, 0);
            }
        }
        return this;
    }

    /**
     * Works like setTitle, and the message is tinted again on each call.
     */
    public SPPopup setMessage(final CharSequence msg) {
        if (mDialog != null) {
            if (SPSystemUtil.isRunInMainThread()) {
                mDialog.setMessage(tintMessage(msg));
            } else {
                SPIntentUtil.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        setMessage(msg);
                    }

                }, 0);
            }
        }
        return this;
    }

    public static View inflateLayoutView(Context ctx, int id) {
        return LayoutInflater.from(ctx).inflate(id, null);
    }

    private static View getAlertDialogView(Context context) {
        return inflateLayoutView(context, R.layout.popup_dialog_view_layout);
    }

    private static int themeL() {
        return android.R.style.Theme_Material_Light_Dialog_Alert;
    }

    private static int themeFSL() {
        return android.R.style.Theme_Material_Light_NoActionBar_Fullscreen;
    }

    /**
     * Any Throwable from filling the layout is logged as a warning and reported as false, so build
     * falls back to the system message.
     */
    private boolean trySetCustomMessageDetailViewText(View view, CharSequence msg, CharSequence detailInfo) {
        try {
            return setCustomMessageDetailViewText(view, msg, detailInfo);
        } catch (Throwable e) {
            Log.w(TAG, "trySetCustomMessageDetailViewText failed: " + e);
        }
        return false;
    }

    /**
     * Returns true only when the view has both text views and the detail text is non-empty; a view
     * lacking either id returns false.
     */
    private boolean setCustomMessageDetailViewText(View view, CharSequence msg, CharSequence detailInfo) {
        try {
            final TextView msgTv =(TextView) view.findViewById(R.id.sportal_msg_tv);
            final TextView detailTv = (TextView) view.findViewById(R.id.sportal_detail_tv);
            if (msgTv != null && detailTv != null) {
                if (TextUtils.isEmpty(detailInfo)) {
                    detailTv.setVisibility(View.GONE);
                    //不做处理，直接走系统弹框
                    return false;
                } else {
                    msgTv.setText(msg);
                    //detail默认隐藏，长按后才显示
                    detailTv.setVisibility(View.GONE);
                    detailTv.setText(detailInfo);
                    // A long press toggles the detail between shown and hidden, and returning true
                    // consumes the press.
                    msgTv.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (detailTv.getVisibility() != View.VISIBLE) {
                                detailTv.setVisibility(View.VISIBLE);
                            } else {
                                detailTv.setVisibility(View.GONE);
                            }
                            return true;
                        }
                    });
                    return true;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "setViewMessageDetailText failed: ", e);
        }
        return false;
    }
}
