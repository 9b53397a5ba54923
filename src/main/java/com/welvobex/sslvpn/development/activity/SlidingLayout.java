package com.welvobex.sslvpn.development.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 左右两层的滑动布局：下层为左侧菜单(历史网关、认证方式列表)，上层为内容页。
 * 在内容页上向右滑动露出左侧菜单，向左滑动或调用 scrollToRightLayout() 回到内容页。
 * 内容页需要不透明的背景。
 */
public class SlidingLayout extends FrameLayout {
    // 菜单打开时内容页仍露出的宽度(dp)
    private static final int CONTENT_EDGE_DP = 64;
    // 超过该速度(像素/秒)的滑动直接打开或关闭菜单
    private static final int SNAP_VELOCITY = 200;
    private static final int ANIM_DURATION = 200;

    private View content;
    private float downX;
    private float startTranslation;
    private VelocityTracker velocityTracker;
    private final int touchSlop;

    public SlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * 绑定内容页，在它上面的滑动控制菜单的开合。其余子 View 作为左侧菜单。
     */
    public void setScrollEvent(View contentView) {
        content = contentView;
        content.bringToFront();
        setMenuVisible(false);
        content.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onContentTouch(event);
            }
        });
    }

    /**
     * 回到内容页(关闭左侧菜单)。
     */
    public void scrollToRightLayout() {
        slideTo(0);
    }

    private void scrollToLeftLayout() {
        slideTo(menuWidth());
    }

    private int menuWidth() {
        int edge = (int) (CONTENT_EDGE_DP * getResources().getDisplayMetrics().density);
        return Math.max(0, getWidth() - edge);
    }

    private boolean onContentTouch(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                content.animate().cancel();
                downX = event.getRawX();
                startTranslation = content.getTranslationX();
                break;
            case MotionEvent.ACTION_MOVE: {
                float x = startTranslation + event.getRawX() - downX;
                x = Math.max(0, Math.min(menuWidth(), x));
                if (x > 0) {
                    setMenuVisible(true);
                }
                content.setTranslationX(x);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                float x = content.getTranslationX();
                boolean tap = Math.abs(event.getRawX() - downX) < touchSlop;
                if (tap && startTranslation > 0) {
                    // 菜单打开时点击内容页，关闭菜单
                    scrollToRightLayout();
                } else if (velocity > SNAP_VELOCITY || (velocity > -SNAP_VELOCITY && x > menuWidth() / 2f)) {
                    scrollToLeftLayout();
                } else {
                    scrollToRightLayout();
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            }
            default:
                break;
        }
        // 菜单打开时内容页不响应点击
        return content.getTranslationX() > 0
                || (event.getActionMasked() == MotionEvent.ACTION_DOWN && !content.isClickable());
    }

    private void slideTo(final float x) {
        if (content == null) {
            return;
        }
        if (x > 0) {
            setMenuVisible(true);
        }
        content.animate().translationX(x).setDuration(ANIM_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (x == 0) {
                    setMenuVisible(false);
                }
            }
        }).start();
    }

    private void setMenuVisible(boolean visible) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != content) {
                child.setVisibility(visible ? VISIBLE : INVISIBLE);
            }
        }
    }
}
