/*
 * Floating icon view placed in a window through WindowManager. Touch handling uses a 10dp slop to
 * tell a tap from a drag. A drag moves the window by rewriting the LayoutParams given through
 * setParams, and releasing after a drag asks MyWindowManager to dock the icon on one side. A tap
 * goes through performClick to open the navigation bar. ResourceDestory sets a flag that makes
 * later touches and clicks do nothing.
 */
package com.cytalor.platform.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.avazu.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.manager.MyWindowManager;

/**
 * 悬浮的导航栏图标：点击打开导航栏，拖动可移动位置，松开后贴到屏幕左边或右边
 */
public class NavButtonView extends FrameLayout {

    private static final int SIZE_DP = 48;
    private static final int TAP_SLOP_DP = 10;

    private Navigation navigation;
    private BasicLazyLoadImageView iconView;
    /**
     * Shared with the window that hosts this view. Until setParams is called, ACTION_DOWN records
     * no start position and moveTo returns before moving anything.
     */
    private WindowManager.LayoutParams params;
    private WindowManager windowManager;

    private float downRawX;
    private float downRawY;
    private int startX;
    private int startY;
    private boolean dragging;
    /**
     * Set once by ResourceDestory and never cleared.
     */
    private boolean destroyed;

    public NavButtonView(Context context, Navigation navigation) {
        super(context);
        this.navigation = navigation;
        windowManager = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        iconView = new BasicLazyLoadImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setClickable(true);
        setNavBtnViewBackground();
    }

    public int getViewWidth() {
        return Tools.dip2px(getContext(), SIZE_DP);
    }

    public int getViewHeight() {
        return Tools.dip2px(getContext(), SIZE_DP);
    }

    public void setParams(WindowManager.LayoutParams params) {
        this.params = params;
    }

    /**
     * 加载导航栏图标
     */
    public void setNavBtnViewBackground() {
        if (navigation == null || navigation.getNavigationIcon() == null) {
            return;
        }
        String picUrl = navigation.getNavigationIcon().getPicUrl();
        if (!TextUtils.isEmpty(picUrl)) {
            iconView.requestDisplayURL(UrlManager.getFullUrl(picUrl));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (destroyed) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view itself moves during the drag,
                // which would shift view-relative coordinates under the finger.
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                if (params != null) {
                    startX = params.x;
                    startY = params.y;
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event);
                return true;
            case MotionEvent.ACTION_UP:
                moveTo(event);
                // A release that never passed the slop counts as a tap, even after several small
                // ACTION_MOVE events.
                if (dragging) {
                    snapToSide(event);
                } else {
                    performClick();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    snapToSide(event);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        // super.performClick runs first, so any click listener and the accessibility event still
        // fire before the destroyed check.
        super.performClick();
        if (destroyed) {
            return false;
        }
        LogHelp.i("NavButtonView", "show navigation bar");
        Context context = getContext();
        MyWindowManager.getInstance(context).showNavigationBar(context, navigation);
        return true;
    }

    private void moveTo(MotionEvent event) {
        float dx = event.getRawX() - downRawX;
        float dy = event.getRawY() - downRawY;
        // Once dragging is set, it stays true until the gesture ends, so moving back inside the
        // slop does not turn the gesture into a tap. If dip2px gives 30px for 10dp, a move of
        // dx=18, dy=24 (hypot 30) starts the drag.
        if (!dragging && Math.hypot(dx, dy) >= Tools.dip2px(getContext(), TAP_SLOP_DP)) {
            dragging = true;
        }
        if (!dragging || params == null) {
            return;
        }
        // The window follows the finger by its offset from the down point; for example, start
        // x=100 and dx=-40 gives x=60. The int cast drops fractions.
        params.x = startX + (int) dx;
        params.y = startY + (int) dy;
        try {
            windowManager.updateViewLayout(this, params);
        } catch (Exception e) {
            // 视图可能尚未添加到窗口
        }
    }

    private void snapToSide(MotionEvent event) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The window's left x, not its centre, is compared with half the screen width. On a 1080px
        // screen, x=541 docks right and x=540 docks left.
        float x = params != null ? params.x : event.getRawX();
        try {
            MyWindowManager.getInstance(getContext()).updateNavBtnView(x > screenWidth / 2);
        } catch (Exception e) {
            // 视图可能尚未添加到窗口
        }
    }

    /**
     * 释放图片和监听
     */
    public void ResourceDestory() {
        destroyed = true;
        iconView.setImageDrawable(null);
        setOnTouchListener(null);
        setOnClickListener(null);
    }
}
