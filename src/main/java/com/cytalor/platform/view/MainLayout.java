/*
 * Root layout of the web dialog. The caller adds the web view with addWorkFrame, and showPageError
 * overlays a centred error message on top of it.
 */
package com.cytalor.platform.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.Tools;

/**
 * 网页对话框的根布局
 */
public class MainLayout extends RelativeLayout {

    private TextView errorView;

    public MainLayout(Context context) {
        super(context);
    }

    /**
     * 添加网页视图，布局参数由调用方设置
     */
    public void addWorkFrame(View view) {
        addView(view);
    }

    /**
     * 在网页上方居中显示加载失败的提示
     */
    public void showPageError() {
        // The error TextView is built and added only on the first call. Later calls reuse it, so
        // repeated load failures never stack several messages.
        if (errorView == null) {
            errorView = new TextView(getContext());
            errorView.setText(LanguageUtil.getString(getContext(),
                    LanguageUtil.STRING_ID.tb_open_web_err_info));
            errorView.setTextColor(Color.DKGRAY);
            errorView.setTextSize(16);
            errorView.setGravity(Gravity.CENTER);
            int padding = Tools.dip2px(getContext(), 10);
            errorView.setPadding(padding, padding, padding, padding);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(errorView, params);
        }
        errorView.setVisibility(View.VISIBLE);
        // bringToFront keeps the message above a web view added after it, because RelativeLayout
        // draws later children on top.
        errorView.bringToFront();
    }
}
