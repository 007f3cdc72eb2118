/*
 * Title bar built once in the constructor from the stored title frame JSON. It has a back text on
 * the left wired to the caller's listener and a centred title, both in the frame's text colour
 * over its background colour. A missing field, bad colour or unparsable JSON falls back to an
 * empty title and the default colours. Later changes to the stored frame need a new instance.
 */
package com.cytalor.platform.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.drawable.DrawableCreater;

import org.json.JSONObject;

/**
 * 网页标题栏：左侧返回按钮，中间标题，颜色来自服务器下发的 frame 配置
 */
public class WebViewTitleBar extends RelativeLayout {

    private static final int DEFAULT_BG_COLOR = 0xFF3366CC;
    private static final int DEFAULT_TEXT_COLOR = 0xFFFFFFFF;

    public WebViewTitleBar(Context context, View.OnClickListener back) {
        super(context);
        String title = "";
        int bgColor = DEFAULT_BG_COLOR;
        int textColor = DEFAULT_TEXT_COLOR;
        String frame = PreferenceHelper.getTitleFrame(context);
        if (!TextUtils.isEmpty(frame)) {
            try {
                JSONObject json = new JSONObject(frame);
                title = json.optString("title", "");
                // optString gives "" for a missing key, and parseColor turns "" into the default.
                // So {"title":"Pay"} alone keeps both default colours.
                bgColor = DrawableCreater.parseColor(json.optString("bg_color"), DEFAULT_BG_COLOR);
                textColor = DrawableCreater.parseColor(json.optString("text_color"), DEFAULT_TEXT_COLOR);
            } catch (Exception e) {
                // 无效的配置使用默认标题和颜色
            }
        }
        setBackgroundColor(bgColor);

        TextView backView = new TextView(context);
        backView.setText("返回");
        backView.setTextColor(textColor);
        backView.setTextSize(16);
        backView.setGravity(Gravity.CENTER);
        int padding = Tools.dip2px(context, 12);
        backView.setPadding(padding, 0, padding, 0);
        backView.setOnClickListener(back);
        LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(backView, backParams);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(textColor);
        titleView.setTextSize(18);
        titleView.setSingleLine(true);
        // Single line, at most 10 ems, ending in an ellipsis, so a long title is cut to one line
        // within a fixed width.
        titleView.setMaxEms(10);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(titleView, titleParams);
    }
}
