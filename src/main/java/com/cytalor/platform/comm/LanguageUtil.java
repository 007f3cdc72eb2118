/*
 * Looks up the SDK's texts by enum name in the app's string resources, so each constant must match
 * a resource name exactly.
 */
package com.cytalor.platform.comm;

import android.content.Context;

/**
 * The SDK's texts, from the string resources of the same names.
 */
public class LanguageUtil {

    public enum STRING_ID {
        tb_failed_to_init_order, tb_try_again, tb_cancel, tb_open_web_err_title, tb_open_web_err_info,
        tb_refresh, tb_share_success, tb_pay_success, tb_pull_loading, tb_no_support_wxpay,
        tb_dialog_message, tb_login_fail, tb_no_wechat
    }

    public static String getString(Context ctx, STRING_ID id) {
        // getIdentifier returns 0 for a missing name, and getString then throws
        // Resources.NotFoundException.
        int resId = ctx.getResources().getIdentifier(id.name(), "string", ctx.getPackageName());
        return ctx.getString(resId);
    }
}
