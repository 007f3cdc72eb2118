/*
 * Keeps one process-wide instance that puts two overlay views straight onto the system
 * WindowManager: a small icon button and a full-width navigation bar, shown one at a time.
 * showNavigationBar removes the icon before attaching the bar, and showTbButton does nothing while
 * the bar is attached and visible. Each view and its LayoutParams are built on first show and kept
 * across dismiss calls. They are thrown away only by the destory methods or release. It also shows
 * confirm, alert and progress dialogs whose window type is set so they can appear above other
 * apps.
 */
package com.cytalor.platform.manager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.view.NavButtonView;
import com.cytalor.platform.view.NavigationView;

import java.lang.reflect.Field;

/**
 * 用于控制在屏幕上添加或移除TBIcon or 导航栏
 *
 */
public class MyWindowManager {

    /**
     * Measured once in the constructor and never refreshed, so after a rotation these still hold
     * the size at creation; createNavItemView compensates by comparing the two.
     */
    public int screenWidth = 0;

    public int screenHeight = 0;
    /**
     * 任务栏图标View
     */
    private NavButtonView tbIcon;
    /**
     * 导航栏View
     */
    private NavigationView navView;
    /**
     * 小悬浮窗View的参数
     */
    private WindowManager.LayoutParams tbParams;
    /**
     * 导航栏View的参数
     */
    private WindowManager.LayoutParams navViewParams;
    /**
     * 用于控制在屏幕上添加或移除悬浮窗
     */
    private WindowManager windowManager;
    /**
     * 应用上下文对象
     */
    private Context context;
    /**
     * 加载进度条
     */
    private ProgressDialog pd;
    /**
     * 应用配置信息
     */
    private Navigation info;

    /**
     * Cleared by release, so the next getInstance builds a fresh manager with whatever context it
     * is given then.
     */
    private static MyWindowManager instance = null;

    /**
     * The context passed here is kept and later used by setVisibleTBIcon to create the icon, while
     * the WindowManager comes from the application context.
     */
    private MyWindowManager(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
    }

    /**
     * Double-checked locking around creation; once an instance exists, the context argument of
     * later calls is ignored.
     */
    public static MyWindowManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MyWindowManager.class) {
                if (instance == null) {
                    instance = new MyWindowManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 设置应用信息
     */
    public void setNavigation(Navigation info) {
        // Needed before setVisibleTBIcon can create the icon; with a null info no icon is ever
        // built.
        this.info = info;
    }

    /**
     * 更新navbutton位置
     */
    public void updateNavBtnView(boolean isRight) {
        // Does nothing until an icon has been created.
        if(tbIcon!=null){
        if(isRight){
            // Gravity is LEFT|TOP, so x is an offset from the left edge; the current display width
            // pushes the icon to the right side, and 0 puts it back on the left.
            tbParams.x = tbIcon.getContext().getResources().getDisplayMetrics().widthPixels;
        } else {
            tbParams.x = 0;
        }
        windowManager.updateViewLayout(tbIcon,tbParams);}
    }

    public NavButtonView getNavBtnView(){
        return tbIcon;
    }
    /**
     * 显示tb icon,尚未创建时则创建并显示
     */
    public void setVisibleTBIcon() {
        if (tbIcon != null) {
            tbIcon.setVisibility(View.VISIBLE);
            tbIcon.setNavBtnViewBackground();
            // A positive x means the icon sits on the right; x is recomputed from the current
            // width so it follows a rotation, e.g. 1080 in portrait becomes 1920 in landscape.
            if(tbParams.x > 0)
                tbParams.x = tbIcon.getContext().getResources().getDisplayMetrics().widthPixels;
            try {
                // A detached view (after dismisTbButton) must be added again, while an attached
                // one can only be updated; errors from either call are printed and swallowed.
                if(tbIcon.getParent() == null)
                    windowManager.addView(tbIcon, tbParams);
                else
                    windowManager.updateViewLayout(tbIcon, tbParams);
            }catch(Exception e){
                e.printStackTrace();
            }
        }else{
            // Falls back to full creation with the stored context and info.
            showTbButton(context,this.info);
        }
    }

    /**
     * 创建并显示小悬浮窗，导航栏正在显示时不做处理
     */
    public void showTbButton(Context context, Navigation info) {
        // The icon and the navigation bar are kept mutually exclusive, so the icon stays hidden
        // while the bar is on screen.
        if(navView != null && navView.getParent() != null && navView.getVisibility() == View.VISIBLE){
            return;
        }
        if (tbIcon == null) {
            createTBIcon(context,info);
        }else{
            if(tbParams.x > 0)
                tbParams.x = tbIcon.getContext().getResources().getDisplayMetrics().widthPixels;
        }
        // Still null when createTBIcon returned early for a null info, in which case nothing is
        // shown.
        if (tbIcon != null) {
            try {
                if(tbIcon.getParent() == null)
                    windowManager.addView(tbIcon, tbParams);
                else
                    windowManager.updateViewLayout(tbIcon, tbParams);
                tbIcon.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 隐藏tb icon并显示导航栏
     *
     */
    public void showNavigationBar(Context context, Navigation info) {
        // The icon comes off first so only the bar remains; a missing or detached icon is silently
        // ignored.
        dismisTbButton();
        if (navView == null) {
            createNavItemView(context, info);
        }
        // Unlike the icon, the add here is not wrapped in a try, so a failing addView reaches the
        // caller.
        navView.setVisibility(View.VISIBLE);
        if(navView.getParent() == null) {
            // Width is reset to the current display width on every attach, overriding the
            // orientation-based width chosen at creation.
            navViewParams.width = context.getResources().getDisplayMetrics().widthPixels;
            windowManager.addView(navView, navViewParams);
        }
        // Called only after the view is attached.
        navView.scrollOut();
    }

    /**
     * button1 is wired to the positive listener and button2 to the negative one; the title is
     * fixed.
     */
    public void showConfirmDialog(Context context,String message,String button1, String button2,DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Cytalor")
                .setMessage(message)
                .setNegativeButton(button2,negative)
                .setPositiveButton(button1,positive)
                .create();
        try {
            // Window type by API level: up to 19 gives TYPE_PHONE, 20 to 24 TYPE_TOAST, 25
            // TYPE_PHONE, 26 and later TYPE_APPLICATION_OVERLAY; if setType throws, the dialog is
            // still shown with its default type.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    else
                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
                }else
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
            }else
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        } catch(Exception e){
            e.printStackTrace();
        }
        dialog.show();
    }

    /**
     * 显示加载进度条
     *
     */
    public void showLoadingView(Context context, String msg) {
        // Each call replaces pd, so dismissLoadingView only closes the most recent progress
        // dialog.
        pd = new ProgressDialog(context);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(msg);
        try {
            // Same choice as the confirm dialog but without the KITKAT split: 24 and below
            // TYPE_TOAST, 25 TYPE_PHONE, 26 and later TYPE_APPLICATION_OVERLAY.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    pd.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                else
                    pd.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
            } else
                pd.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pd.show();
    }

    /**
     * 显示提示信息
     *
     */
    public void showAlertDialog(Context context, String msg, String title) {
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg).create();
        // Only two cases here, and setType is not guarded, so a failure reaches the caller.
        dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        dialog.show();
    }

    /**
     * 移除悬浮窗，把悬浮窗设置为不可见状态
     */
    public void dismisTbButton() {
        // If removeView throws (icon null or not attached), the exception is swallowed and the
        // visibility change is skipped as well.
        try {
            windowManager.removeView(tbIcon);
            tbIcon.setVisibility(View.GONE);
        }catch(Exception e){
        }
    }

    /**
     * 移除导航栏，把导航栏设置为不可见状态
     */
    public void dismissNavigationBar() {
        // Same pattern as dismisTbButton: a failed removal leaves visibility untouched and raises
        // nothing.
        try {
            windowManager.removeView(navView);
            navView.setVisibility(View.GONE);
        }catch(Exception e){
        }
    }

    /**
     * 移除进度条
     */
    public void dismissLoadingView() {
        LogHelp.i("dismissLoadingView");
        // Safe to call before any progress dialog was shown.
        if(pd != null){
            LogHelp.i("dismissLoadingView ProgressDialog is not null");
            pd.dismiss();
        }
    }

    private void createTBIcon(Context context, Navigation info) {
        // Without navigation info no icon is built and tbIcon stays null.
        if(info == null)
            return;
        tbIcon = new NavButtonView(context,info);
        // The params are built only when none exist; they are handed to the icon via setParams so
        // it works on the same object the manager passes to addView and updateViewLayout.
        if (tbParams == null) {
            tbParams = new WindowManager.LayoutParams();
            try {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            tbParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                        else
                            tbParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                    }else
                        tbParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                }else
                    tbParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }catch (Exception e) {
                e.printStackTrace();
            }
            tbParams.format = PixelFormat.TRANSLUCENT;
            tbParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            tbParams.gravity = Gravity.LEFT | Gravity.TOP;
            tbParams.width = tbIcon.getViewWidth();
            tbParams.height = tbIcon.getViewHeight();
            tbParams.x = 0;
            // Starts a third of the way down, less the status bar height: with a 1920 px screen
            // and a 72 px status bar, y = 640 - 72 = 568.
            tbParams.y = screenHeight / 3 - getStatusBarHeight(context);
        }
        tbIcon.setParams(tbParams);
    }

    private void createNavItemView(Context context, Navigation info) {
        // Both the view and its params are created only once until destoryNavigationBar clears
        // them.
        if (navView == null) {
            navView = new NavigationView(context, info);
            if (navViewParams == null) {
                navViewParams = new WindowManager.LayoutParams();
                try {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                navViewParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                            else
                                navViewParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                        }else
                            navViewParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                    }else
                        navViewParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }catch (Exception e) {
                    e.printStackTrace();
                }
                navViewParams.format = PixelFormat.TRANSLUCENT;
                navViewParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                navViewParams.gravity = Gravity.LEFT | Gravity.TOP;
                // Because the stored size may be from the other orientation, landscape takes the
                // larger side and portrait the smaller; e.g. 1080x1920 gives 1920 in landscape and
                // 1080 in portrait.
                if (isLandscape(context)) {
                    navViewParams.width = screenWidth > screenHeight ? screenWidth : screenHeight;
                } else {
                    navViewParams.width = screenWidth < screenHeight ? screenWidth : screenHeight;
                }
                // Height comes from the view itself, and the bar is pinned to the top-left corner.
                navViewParams.height = navView.getViewHeight();
                navViewParams.x = 0;
                navViewParams.y = 0;
            }
        }
    }

    /**
     * 隐藏导航栏按钮和导航栏
     */
    public void invisibleNavigationbar() {
        // Removes both views but keeps them and their params for a later show, unlike the destory
        // methods.
        dismisTbButton();
        dismissNavigationBar();
    }

    public void destoryTbButton(){
        // Detaches first, then frees the view's resources and drops both view and params so the
        // next show rebuilds them from scratch.
        dismisTbButton();
        if(tbIcon != null) {
            tbIcon.ResourceDestory();
            tbIcon = null;
            tbParams = null;
        }
    }

    public void destoryNavigationBar(){
        dismissNavigationBar();
        if(navView != null) {
            navView.ResourceDestory();
            navView = null;
            navViewParams = null;
        }
    }

    public void destoryAllViews(){
        destoryTbButton();
        destoryNavigationBar();
    }

    public void release(){
       // Takes the same lock as getInstance; failures while tearing down views are ignored so the
       // instance is always cleared.
       synchronized (MyWindowManager.class){
            try {
                destoryAllViews();
            }catch (Exception e){
            }
            instance = null;
        }
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }


    /**
     * Returns 0 if the reflective lookup or the resource read fails, which then places the icon at
     * exactly a third of the screen height.
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
            // 通过反射读取系统内部的状态栏高度资源
            Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
            Object dimenInstance = dimenClass.newInstance();
            Field field = dimenClass.getField("status_bar_height");
            int statusBarHeightId = (int) field.get(dimenInstance);

            statusBarHeight = context.getResources().getDimensionPixelSize(statusBarHeightId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }
}
