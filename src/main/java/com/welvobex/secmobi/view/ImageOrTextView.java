package com.welvobex.secmobi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The label beside an input box: an icon (android:src) or, in text mode, a text (android:text).
 */
public class ImageOrTextView extends FrameLayout {
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text};

    private final ImageView mImage;
    private final TextView mText;

    public ImageOrTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImage = new ImageView(context);
        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER_VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mImage.setImageDrawable(a.getDrawable(0));
        mText.setText(a.getText(1));
        a.recycle();
        addView(mImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL));
        setTextMode(false);
    }

    public void setTextMode(boolean textMode) {
        mImage.setVisibility(textMode ? GONE : VISIBLE);
        mText.setVisibility(textMode ? VISIBLE : GONE);
    }

    public void setTextWidth(Context context, int dp) {
        LayoutParams lp = (LayoutParams) mText.getLayoutParams();
        lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
        mText.setLayoutParams(lp);
    }
}
