/*
 * Holds the SDK's shared constants and a few mutable static settings. The integer codes from 0 to
 * 12 are status values sent through Tools.sendStatusBroadcast. The range 10001 to 10005 holds
 * billing results carried in billing broadcasts. The action strings are suffixes that follow the
 * app's package name. The non-final static fields are process-wide state that any class can
 * change.
 */
package com.cytalor.platform.comm;

public class Constants {

    public static final String ACTION_LOGIN_SUCCESS = ".cytalor.action.LOGIN_SUCCESS";
    public static final int WEBVIEW_TITLE_BAR_ID = 20000;

    public static final int INFO_BOARD_CLOSED = 10;
    public static final int SILENCE_LOGIN_FAILED = 7;
    public static final int AUTO_LOGIN_FAILED = 9;
    public static final int AUTO_LOGIN_SUCCESS = 8;
    public static final int GUEST_UPGRADE = 6;
    /**
     * Hashed together with the device ID to make the md5 request parameter in AutoLoginTask and
     * InfoBoardTask, so changing it changes every such hash. Protected access leaves it readable
     * within this package.
     */
    protected static final String MD5_KEY = "YOUR_MD5_KEY";
    public static final int LOGIN_SUCCESS = 0;// 登录成功
    public static final int LOGIN_FAILED = 1;// 登录失败
    public static final int REGISTER_SUCCESS = 2;// 注册成功

    public static final int GAME_SERVER_NOT_EXIST = 3;// 角色不存在
    public static final int EXIT_ACCOUNT = 4;// 退出账号
    public static final int LOGIN_CANCEL = 5;// 取消登录
    public static final String SDK_VERSION = "4.0.3.1";
    public static final int SHOW_INFO_BOARD_FAILED = 11;
    public static final int ALERT_PERMISSION_REQUEST = 18888;
    public static final int NO_WECHAT = 12;

    /**
     * The deprecated names hold the same values as LOGIN_SUCCESS through LOGIN_CANCEL, so a
     * comparison gives the same result with either name.
     */
    @Deprecated
    public static final int LOGINSUCCESS = 0;// 登录成功
    @Deprecated
    public static final int LOGINFAILED = 1;// 登录失败
    @Deprecated
    public static final int REGISTERSUCCESS = 2;// 注册成功

    @Deprecated
    public static final int GAMESERVERNOTEXIST = 3;// 角色不存在
    @Deprecated
    public static final int EXITACCOUNT = 4;// 退出账号
    @Deprecated
    public static final int LOGINCANCEL = 5;// 取消登录

    public static final int INT_ALIPAY = 1; // 支付宝
    public static final int INT_WXPAY = 2; // 微信
    public static final int INT_PLUGIN_WXPAY = 3; // 微信插件支付

    /**
     * From here the fields are not final, so each value is a single shared copy for the whole
     * process and any assignment is seen everywhere.
     */
    public static String strLang = "cn";
    public static boolean gbIsBilling = false;//用于判断是否购买成功的标识
    public static String gStrPrice = ""; //用于记录此次成功购买的计价单位

    public static final String KEY_PAY_TYPE = "pay_type";
    public static final String PAY_TYPE_GOOGLE = "google_pay";
    public static final String PAY_TYPE_THIRD_PARTY = "third_party";
    /**
     * Sender and BillingReceiver must use these exact key strings, including this spelling, or the
     * extras are not found.
     */
    public static final String KEY_BILLING_STATUS = "biiling_status";
    public static final String KEY_BILLING_RESULT = "billing_ret";

    /**
     * BillingReceiver.getStatus maps each of these codes to one BillingStatus. Any value outside
     * them is treated as a cancel.
     */
    public static final int BILLING_SUCCESS = 10001;
    public static final int BILLING_FAIL = 10002;
    public static final int BILLING_CANCEL = 10003;
    public static final int BILLING_WAIT = 10004;
    public static final int BILLING_SERVER_ERROR = 10005;

    /**
     * BillingReceiver builds its filter action as the package name followed by this suffix, for
     * example a package name plus .cytalor.action.billing.
     */
    public static final String BILLING_ACTION = ".cytalor.action.billing";

    public static final int INFO_BOARD_WIDTH = 720;//宽度
    public static final int SMALL_HTML_DEFAULT_WIDTH = 650;//内容div宽度

    public static final String NAVSERVICE_ACTION = ".cytalor.action.navservice";
    public static final String NOTICE_ACTION = ".cytalor.action.notice";

    public static String WX_APPID = "";
    public static String WX_APPSECRET = "";
    public static String WX_Code = "";
    //用于微信支付过程中微信登录的(微信登录会重开一个Activity)时，判断Application Activities计数
    public static boolean bIsNeedCheckCloseView = false;
    // test
    public static boolean bIsPayTest = false;
    //登录过程中微信支付需要
    public static boolean bIsNeedSendCode = false;

    public static final class Consume {
        public static final String CP_GAME_ID = "game_id";
        public static final String CP_CONSUME_AMOUNT = "amount";
        public static final String CP_ITEM_ID = "cp_item_id";
        public static final String CP_SERVER_ID = "server_id";
        public static final String CP_ITEM_NAME = "cp_item_name";
        public static final String CP_ITEM_AMOUNT = "cp_item_amount";
        public static final String CP_TRAFFIC_ID = "traffic_id";
        public static final String CP_TIME_STAMP = "time";//当前时间的时间戳
    }
}
