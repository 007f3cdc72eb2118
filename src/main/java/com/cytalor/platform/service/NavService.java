/*
 * Refreshes a floating navigation bar and reports third-party payment results, handling each
 * started intent in turn on the IntentService worker thread. An intent without "orderId" fetches
 * the bar config by HTTP POST, falls back to the copy cached in preferences, and records a changed
 * version code. It then passes the Navigation to a main-thread handler, which gives it to
 * MyWindowManager and requests its images. An intent with "orderId" branches on "iPayResult": zero
 * posts the order through PostResultTask, while -1, -2 and -10000 toast and broadcast a failure.
 * Both payment paths send a third-party pay broadcast and clear Constants.gbIsBilling.
 */
package com.cytalor.platform.service;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.avazu.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.bean.NavItemInfo;
import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.billing.PostResultTask;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.http.GetPayTypeTask;
import com.cytalor.platform.http.HttpTools;
import com.cytalor.platform.manager.MyWindowManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NavService extends IntentService {

    /**
     * Starts the service with an intent that carries no "orderId", so onHandleIntent takes the
     * refresh path. On Android O and later it must be a foreground start, which onCreate answers
     * with startForeground.
     */
    public static void refereshNavgationBar(Context context) {
        Intent it = new Intent(context, NavService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(it);
        } else context.startService(it);
    }

    private static final int MSG_UPDATE_NAV = 10086;
    private Dialog dialog;

    /**
     * Toast message code shared by both handlers; mHandler and msgHandler each show obj as a short
     * toast for it.
     */
    private final int N_TOAST = 1000;

    public NavService() {
        super("NAV_SERVICE");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Built with the no-argument Handler constructor while the service object is created, so it
     * uses that thread's looper. Messages posted from onHandleIntent on the worker thread are
     * therefore handled off the worker.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogHelp.i("NavService", "handleMessage");
            switch (msg.what) {
                case N_TOAST:
                    Toast.makeText(NavService.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case MSG_UPDATE_NAV:

                    Navigation nav = (Navigation) msg.obj;
                    MyWindowManager.getInstance(getApplicationContext()).setNavigation(nav);
                    // arg1 is 0 only when the starting intent did not set "initialize" to true.
                    // For example, initialize=true gives arg1=1, so the button is not shown even
                    // for a logged-in user in the app.
                    if (CytalorGameSDK.getInstance().isInMyApp(NavService.this)
                            && LoginUtil.getInstance().isLogin()
                            && msg.arg1 ==0) {
                        // Without the stored permission flag the button is not shown, and the SDK
                        // is asked to request the system alert permission instead.
                        if (PreferenceHelper.getIsPermissionGrandted(NavService.this)) {
                            LogHelp.i("createTBicon");
                            Log.d("AndroidTest", "show 66666");
                            MyWindowManager.getInstance(getApplicationContext()).showTbButton(getApplicationContext(), nav);
                            LogHelp.i("NavService", "show nav");
                        } else {
                            CytalorGameSDK.getInstance().requestSystemAlertPermisssion();
                        }
                    } else {
                        Log.e("AndroidTest","no show nav");
                        Log.e("AndroidTest","isInMyApp :"+ CytalorGameSDK.getInstance().isInMyApp(NavService.this));
                        Log.e("AndroidTest","isLogin : " +LoginUtil.getInstance().isLogin());
                        Log.e("AndroidTest","msg.arg1 == 0 :" + (msg.arg1 ==0));
                        Log.e("AndroidTest","getIsPermissionGrandted : " + PreferenceHelper.getIsPermissionGrandted(NavService.this));
                    }
                    // Runs whether or not the button was shown, so images are requested for every
                    // delivered Navigation.
                    preDownloadImgs(nav);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        //启动前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on a foreground notification needs a channel.
            NotificationChannel channel = new NotificationChannel("NAV_SERVICE", "NAV_SERVICE", NotificationManager.IMPORTANCE_MIN);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            // A service started with startForegroundService must call startForeground soon after,
            // so this runs in onCreate before any intent is handled. Notification id 1 is reused
            // for every start.
            startForeground(1, new Notification.Builder(this, channel.getId()).build());
        } else startForeground(1,new Notification());
    }
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null orderId means a refresh request such as the one sent by refereshNavgationBar.
        String orderId = intent.getStringExtra("orderId");
        //没有订单号时刷新导航栏，否则处理支付结果
        if (orderId == null) {
            Log.d("AndroidTest","11111--");
            startNavOpt(intent);
        } else {
            Log.d("AndroidTest","2222--");
            // 100000 is the default when the extra is absent. Any value other than 0, -1, -2 or
            // -10000 takes neither branch, so nothing is broadcast and gbIsBilling is left
            // unchanged.
            int iPayresult = intent.getIntExtra("iPayResult", 100000);
            String errorMsg = intent.getStringExtra("errorMsg");
            Log.d("AndroidTest","iResult is "+iPayresult);
            if (iPayresult == 0) {
                Log.d("AndroidTest","33333--");
                // Kept in the dialog field so the result callback can dismiss it once the server
                // answers.
                dialog = Tools.LoadingDialog(CytalorGameSDK.getInstance().getContext());
                Log.d("AndroidTest","55555--");
                // Reports the order to the payment URL. The callback forwards the server's result
                // code and BillingResult in the broadcast, rather than the 0 received here.
                new PostResultTask(NavService.this, new PostResultTask.PostResultListener() {
                    public void onPostResult(int iPayResult, BillingResult billingResult) {
                        LogHelp.i("billingResult", billingResult.toString());
                        Log.d("AndroidTest","44444");
                        Tools.sendThirdPayBroadcast(NavService.this, Constants.PAY_TYPE_THIRD_PARTY, iPayResult, billingResult);

                        if(dialog != null){
                            dialog.dismiss();
                        }

                        // Only BILLING_SUCCESS shows the success toast. The loading dialog and gbIsBilling
                        // are cleared for every result.
                        if(iPayResult == Constants.BILLING_SUCCESS) {
                            Log.d("AndroidTest","55555");
                            Message message = new Message();
                            message.what = N_TOAST;
                            message.obj = LanguageUtil.getString(NavService.this, LanguageUtil.STRING_ID.tb_pay_success);
                            msgHandler.sendMessage(message);
                        }
                        Constants.gbIsBilling = false;
                        Log.d("AndroidTest","44444");
                    }
                }, orderId, UrlManager.getHttpPostWXPayment()).execute();
            } else if (iPayresult == -1 || iPayresult == -2 || iPayresult == -10000) {
                // The toast text is chosen before errorMsg gets its defaults. For -10000 the toast
                // shows errorMsg exactly as received, while -1 with no message shows the fixed
                // "-1,Normal Error" text.
                Message message = new Message();
                message.what = N_TOAST;
                if (iPayresult == -2) {
                    message.obj = "支付失败 : 用户取消";
                } else if (iPayresult == -1) {
                    message.obj = "支付失败 : " + (errorMsg != null ? errorMsg : "-1,Normal Error");
                } else if (iPayresult == -10000) {
                    message.obj = errorMsg;
                }

                msgHandler.sendMessage(message);

                // Fills in errorMsg only for -2 and -1, so the failure report and broadcast carry
                // a message. For -10000 it stays as received.
                if (errorMsg == null) {
                    if (iPayresult == -2) {
                        errorMsg = "User Cancel";
                    } else if (iPayresult == -1) {
                        errorMsg = "-1,Normal Error";
                    }
                }

                BillingResult billingResult = new BillingResult();
                billingResult.setMessage(errorMsg);
                // The empty string is passed as the second argument to GetPayTypeTask, with the
                // order id and the failure message.
                new GetPayTypeTask(NavService.this, orderId, "", errorMsg).execute();
                //通知购买结果
                Tools.sendThirdPayBroadcast(this, Constants.PAY_TYPE_THIRD_PARTY, Constants.BILLING_FAIL, billingResult);
                Constants.gbIsBilling = false;
            }
        }
    }

    /**
     * Bound to the main looper, so toasts sent from the worker thread and from async callbacks
     * appear on the UI thread.
     */
    Handler msgHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            // Uses obj when set and otherwise the "Text" string in the message bundle, so senders
            // may use either form.
            CharSequence text = msg.obj != null ? msg.obj.toString() : msg.getData().getString("Text");
            Toast.makeText(NavService.this, text, Toast.LENGTH_SHORT).show();
            super.handleMessage(msg);
        }
    };

    /**
     * Runs on the worker thread, so the blocking HTTP call in fetchToolsBarConfig does not hold up
     * the UI.
     */
    private void startNavOpt(Intent intent) {
        LogHelp.i("startDownloadPic");
        // 获取配置文件信息
        JSONObject object = fetchToolsBarConfig();
        Navigation navigation = parseToolsBarConfig(object);
        // The new version code is saved before the bar is shown. The next fetch sends it as
        // "version_code": stored "3" and fetched "4" stores "4".
        if (checkNavigationNew(navigation)) {
            PreferenceHelper.setVersionCode(this, navigation.getVersionCode());
        }
        //是否第一次进该单机游戏
        boolean firstInsert = intent.getBooleanExtra("initialize", false);
        Log.i("AndroidTest","begin to Show Nav Bar");
        // A failed fetch with an empty cache gives null, and then no message is posted and no
        // images are requested.
        if (navigation != null) {
            Log.i("AndroidTest","begin to Show Nav Bar -- 11");
            showNavBar(navigation,firstInsert);
        }
    }


    private void showNavBar(Navigation navigation, boolean firstInsert) {

        //firstInsert false 不是第一次
        Message msg = mHandler.obtainMessage(MSG_UPDATE_NAV);
        msg.obj = navigation;
        // Inverts the meaning for the handler: 1 for a first entry, 0 otherwise, and only 0 lets
        // the button be shown.
        msg.arg1 = firstInsert? 1 : 0;
        msg.sendToTarget();
    }

    /**
     * 获取导航栏配置
     */
    private JSONObject fetchToolsBarConfig() {
        HashMap<String, String> params = new HashMap<>();
        params.put("version_code", PreferenceHelper.getVersionCode(this));
        params = Tools.appendParams(params, this);
        // A null result, such as a failed request, makes parseToolsBarConfig fall back to the
        // cache.
        return HttpTools.httpPost(this, UrlManager.getNavNew(), params);
    }

    /**
     * 解析导航栏配置，失败时使用缓存
     */
    private Navigation parseToolsBarConfig(JSONObject object) {
        if (object == null) {
            return fromCached();
        }
        try {
            // A status other than 200, or any exception, including a missing "data", "navigation"
            // or "frame" object read through the opt methods, returns the cached Navigation
            // instead.
            if (object.optInt("status") == 200) {
                JSONObject jsonData = object.optJSONObject("data");
                // 缓存webview frame color
                PreferenceHelper.setWebViewFrameColor(this, jsonData.optString("web_frame_color"));
                JSONObject rightNav = jsonData.optJSONObject("navigation");
                Navigation navigation = new Navigation(rightNav);

                // The navigation JSON is cached only after the Navigation object has been built
                // from it, so fromCached reads back JSON that parsed before. The frame color is
                // stored earlier and may already be saved if a later step fails.
                PreferenceHelper.setNavJson(this, rightNav.toString());
                PreferenceHelper.setTitleFrame(this, jsonData.optJSONObject("frame").toString());
                return navigation;
            } else {
                return fromCached();
            }
        } catch (Exception e) {
            return fromCached();
        }
    }

    /**
     * Rebuilds the bar from the JSON last saved by parseToolsBarConfig. It returns null when
     * nothing is cached or the stored text is not valid JSON.
     */
    private Navigation fromCached() {
        String navJson = PreferenceHelper.getNavJson(this);
        if (TextUtils.isEmpty(navJson)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(navJson);
            return new Navigation(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 当新的版本与旧的版本不同时，认为更新
     *
     * @param navigation
     * @return true 更新了，false 没有更新
     */
    private boolean checkNavigationNew(Navigation navigation) {
        // A null navigation counts as unchanged, so no version code is written.
        if (navigation == null) {
            return false;
        }
        String newVerionCode = navigation.getVersionCode();
        String oldVersionCode = PreferenceHelper.getVersionCode(this);
        // 不相等表示有更新
        return !newVerionCode.equals(oldVersionCode);
    }


    /**
     * Each icon, background and item image URL is made absolute and handed to a new lazy-load
     * image view, so the images are requested before the bar displays them.
     */
    private void preDownloadImgs(Navigation navigation) {
        if (navigation == null) {
            return;
        }
        if (navigation.getNavigationIcon() != null) {
            BasicLazyLoadImageView imgView = new BasicLazyLoadImageView(this);
            String imgUrl = UrlManager.getFullUrl(navigation.getNavigationIcon().getPicUrl());
            imgView.requestDisplayURL(imgUrl);
        }
        if (navigation.getNavigationBg() != null) {
            BasicLazyLoadImageView imgView = new BasicLazyLoadImageView(this);
            String imgUrl = UrlManager.getFullUrl(navigation.getNavigationBg().getPicUrl());
            imgView.requestDisplayURL(imgUrl);
        }

        // Null entries in the item list are skipped. The list itself is read without a null check.
        for (NavItemInfo info : navigation.getNavigation()) {
            if (info != null) {
                BasicLazyLoadImageView imgView = new BasicLazyLoadImageView(this);
                String infoImgUrl = UrlManager.getFullUrl(info.getImageUrl());
                imgView.requestDisplayURL(infoImgUrl);
            }
        }
    }

}
