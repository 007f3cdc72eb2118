/*
 * Vertical layout with a hidden status label above a WebView. setRefreshing shows the label and
 * onRefreshComplete hides it, while callers reach the web view itself through getRefreshableView.
 * The ReLoadListener passed in is not kept.
 */
package com.cytalor.platform.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytalor.platform.comm.Tools;

/**
 * 顶部带提示文字的 WebView；提示文字在刷新时显示
 */
public class PullToRefreshWebView extends LinearLayout {

    public interface ReLoadListener {
        void relod();

        void complete();
    }

    private TextView labelView;
    private WebView webView;

    public PullToRefreshWebView(Context context, ReLoadListener listener) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        labelView = new TextView(context);
        labelView.setGravity(Gravity.CENTER);
        labelView.setTextColor(Color.DKGRAY);
        int padding = Tools.dip2px(context, 8);
        labelView.setPadding(padding, padding, padding, padding);
        labelView.setVisibility(View.GONE);
        addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        webView = new WebView(context);
        // Height 0 with weight 1 gives the web view all the space left after the label, so showing
        // the label shrinks the page instead of pushing it down.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * 关闭下拉刷新（此视图不响应下拉）
     */
    public void setModeNone() {
    }

    /**
     * Only sets the text; the label stays hidden until setRefreshing is called.
     */
    public void setPullToRefreshLabel(String label) {
        labelView.setText(label);
    }

    public WebView getRefreshableView() {
        return webView;
    }

    public void setRefreshing() {
        labelView.setVisibility(View.VISIBLE);
    }

    public void onRefreshComplete() {
        labelView.setVisibility(View.GONE);
    }
}
