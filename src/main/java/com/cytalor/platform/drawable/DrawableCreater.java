/*
 * Turns server-supplied colour strings into Android colours and builds the rounded dialog
 * background from the stored web frame colour. parseColor is also the shared fallback parser that
 * WebViewTitleBar uses.
 */
package com.cytalor.platform.drawable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;

public class DrawableCreater {

    /**
     * 对话框背景：10dp 圆角，填充服务器下发的 web frame 颜色，没有或无效时为白色
     */
    public static Drawable createDialogBackground(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(Tools.dip2px(context, 10));
        drawable.setColor(parseColor(PreferenceHelper.getWebViewFrameColor(context), Color.WHITE));
        return drawable;
    }

    /**
     * 颜色字符串如 "#3366CC"，为空或无效时返回默认颜色
     */
    public static int parseColor(String color, int defaultColor) {
        if (TextUtils.isEmpty(color)) {
            return defaultColor;
        }
        try {
            // trim() lets " #3366CC " parse. Color.parseColor throws on text it cannot read, such
            // as "blue-ish", and the catch turns that into the default colour.
            return Color.parseColor(color.trim());
        } catch (Exception e) {
            return defaultColor;
        }
    }
}
