package com.cytalor.platform.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytalor.platform.comm.Tools;

/**
 * 顶部带提示文字的 WebView，在页面顶部下拉时重新加载
 */
public class PullToRefreshWebView extends LinearLayout {

    public interface ReLoadListener {
        void relod();

        void complete();
    }

    private static final int PULL_DISTANCE_DP = 80;

    private ReLoadListener listener;
    private TextView labelView;
    private WebView webView;
    private boolean pullEnabled = true;
    private boolean refreshing = false;
    private boolean pullFromTop = false;
    private float downY;

    public PullToRefreshWebView(Context context, ReLoadListener listener) {
        super(context);
        this.listener = listener;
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
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handlePull(event);
                return false;
            }
        });
    }

    private void handlePull(MotionEvent event) {
        if (!pullEnabled) {
            return;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pullFromTop = webView.getScrollY() == 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pullFromTop && !refreshing
                        && event.getY() - downY > Tools.dip2px(getContext(), PULL_DISTANCE_DP)) {
                    pullFromTop = false;
                    setRefreshing();
                    if (listener != null) {
                        listener.relod();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pullFromTop = false;
                break;
            default:
                break;
        }
    }

    /**
     * 关闭下拉刷新
     */
    public void setModeNone() {
        pullEnabled = false;
    }

    public void setPullToRefreshLabel(String label) {
        labelView.setText(label);
    }

    public WebView getRefreshableView() {
        return webView;
    }

    public void setRefreshing() {
        refreshing = true;
        labelView.setVisibility(View.VISIBLE);
    }

    public void onRefreshComplete() {
        refreshing = false;
        labelView.setVisibility(View.GONE);
    }
}
