package com.pribevel.common.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvira.comm.compat.FingerprintManagerCompat;
import com.garvira.comm.utils.SPFingerprintCallback;
import com.garvira.comm.utils.SPTextUtil;
import com.garvira.libsportal.R;
import com.pribevel.common.base.log;

/**
 * 指纹验证对话框: 显示期间监听指纹, 验证成功后关闭并回调fingerAuthSuccess();
 * 失败或被锁定时在对话框中显示提示, 用户可取消。
 */
public class FingerDialogFragment extends DialogFragment implements SPFingerprintCallback {

    public interface IFingerprintCallback {
        void fingerAuthSuccess();
    }

    private CharSequence mTitle;
    private IFingerprintCallback mCallback;
    private TextView mTipView;

    public FingerDialogFragment() {
    }

    public void setDialogTitle(CharSequence title) {
        mTitle = title;
    }

    public void setCallback(IFingerprintCallback callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);

        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.sportal_ic_fingerprint);
        content.addView(icon);

        mTipView = new TextView(context);
        mTipView.setGravity(Gravity.CENTER);
        mTipView.setPadding(0, padding, 0, 0);
        content.addView(mTipView);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(content)
                .setNegativeButton(SPTextUtil.getString(context, R.string.sportal_cancel, "取消"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                            }
                        });
        if (mTitle != null) {
            builder.setTitle(mTitle);
        }
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        FingerprintManagerCompat.authenticate(getActivity(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        FingerprintManagerCompat.cancel();
    }

    @Override
    public void onFPAuthBlocked(int code, CharSequence msg) {
        log.w("FingerDialogFragment onFPAuthBlocked code=" + code + ", msg=" + msg);
        if (mTipView != null) {
            mTipView.setText(msg);
        }
    }

    @Override
    public void onFPAuthFailed(String msg) {
        log.w("FingerDialogFragment onFPAuthFailed msg=" + msg);
        if (mTipView != null) {
            mTipView.setText(msg);
        }
    }

    @Override
    public void onFPAuthSucceeded() {
        log.i("FingerDialogFragment onFPAuthSucceeded");
        FingerprintManagerCompat.cancel();
        dismissAllowingStateLoss();
        if (mCallback != null) {
            mCallback.fingerAuthSuccess();
        }
    }
}
