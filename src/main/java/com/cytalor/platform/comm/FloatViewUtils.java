/*
 * Fetches the floating toolbar configuration from the server, caches it, and shows the floating
 * button when CytalorGameSDK.isInMyApp is true and a user is logged in. getConfig starts a
 * background thread that posts the stored version code. The reply comes back as a message to a
 * Handler, which parses it and falls back to the cached navigation JSON on any failure. The parsed
 * Navigation is given to MyWindowManager, and its images are requested ahead of use. A changed
 * version code is stored for the next request. The single instance keeps the context it was first
 * created with.
 */
package com.cytalor.platform.comm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.avazu.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.NavItemInfo;
import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.http.HttpTools;
import com.cytalor.platform.manager.MyWindowManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatViewUtils {
    private Context context;
    /**
     * volatile makes the double-checked locking in get publish a fully constructed instance to
     * other threads.
     */
    private static volatile FloatViewUtils instance;
    private static final int MSG_GET_CONFIG = 10086;

    /**
     * Later calls ignore their context argument and return the instance built with the first one.
     */
    public static FloatViewUtils get(Context context) {
        if (instance == null) {
            synchronized (FloatViewUtils.class) {
                if (instance == null)
                    instance = new FloatViewUtils(context);
            }
        }
        return instance;
    }

    private FloatViewUtils(Context context) {
        this.context = context;
    }

    public void getConfig() {
        // When the user has closed the navigation bar, no request is made at all.
        if (!PreferenceHelper.isCloseNavigationBar(context)) {
            fetchToolsBarConfig();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogHelp.i("NavService", "handleMessage");
            if (msg.what == MSG_GET_CONFIG) {
                JSONObject jsonObject = (JSONObject) msg.obj;
                Navigation navigation = parseToolsBarConfig(jsonObject);
                // The new version code is saved whenever it differs from the stored one. This
                // includes a navigation restored from the cache.
                if (checkNavigationNew(navigation)) {
                    PreferenceHelper.setVersionCode(context, navigation.getVersionCode());
                }
                if (navigation != null) {
                    MyWindowManager.getInstance(context)
                            .setNavigation(navigation);
                    // Read again here, so closing the bar while the request was running still
                    // keeps the button hidden.
                    if (!PreferenceHelper.isCloseNavigationBar(context)) {
                        if (CytalorGameSDK.getInstance().isInMyApp(context) && LoginUtil.getInstance().isLogin()) {
                            // On API 26 and above, the button is shown only if
                            // Settings.canDrawOverlays is true. Otherwise the permission request
                            // is started and the button is not shown on this pass.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (Settings.canDrawOverlays(context)) {
                                    LogHelp.i("NavService showTbButton");
                                    MyWindowManager.getInstance(context)
                                            .showTbButton(context, navigation);
                                } else {
                                    LogHelp.i("NavService requestSystemAlertPermisssion");
                                    CytalorGameSDK.getInstance().requestSystemAlertPermisssion();
                                }

                            } else {
                                LogHelp.i("NavService showTbButton");
                                MyWindowManager.getInstance(context)
                                        .showTbButton(context, navigation);
                            }
                        }
                        // Images are prefetched whenever the bar is enabled, even when the button
                        // was not shown.
                        preDownloadImgs(navigation);
                    }
                }
            }
        }
    };


    /**
     * Returns true when the received version code differs from the stored one. For example, stored
     * "3" and received "4" gives true. A null navigation gives false.
     */
    private boolean checkNavigationNew(Navigation navigation) {
        if (navigation == null) {
            return false;
        }
        String newVersionCode = navigation.getVersionCode();
        String oldVersionCode = PreferenceHelper.getVersionCode(context);
        return !newVersionCode.equals(oldVersionCode);
    }

    /**
     * The network call runs on a plain thread. The JSON, which may be null, goes back through
     * handler, so parsing and window work happen on the handler's thread.
     */
    private void fetchToolsBarConfig() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> customParams = new HashMap<String, String>();
                // The request carries the version code this device already has stored.
                customParams.put("version_code", PreferenceHelper.getVersionCode(context));
                HashMap<String, String> paramsAll = Tools.appendParams(
                        customParams, context);
                LogHelp.i("----fetchToolsBarConfig Params = " + paramsAll.toString());
                JSONObject jsonObject = HttpTools.httpPost(
                        context, UrlManager.getNavNew(),
                        paramsAll);
                Message msg = new Message();
                msg.what = MSG_GET_CONFIG;
                msg.obj = jsonObject;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Rebuilds the navigation from the JSON saved by the last successful parse. Returns null when
     * nothing was saved or the saved text does not parse.
     */
    private Navigation fromCached() {
        LogHelp.i("NavService fromCached");
        String navJson = PreferenceHelper.getNavJson(context);
        if (TextUtils.isEmpty(navJson)) {
            return null;
        }
        LogHelp.i("NavService fromCached", navJson);
        try {
            JSONObject cachedJson = new JSONObject(navJson);
            return new Navigation(cachedJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Navigation parseToolsBarConfig(JSONObject result) {
        // A null reply, a non-200 status and any exception while reading the data all fall back to
        // the cache. An earlier configuration therefore outlives a failed fetch.
        if (result == null) {
            return fromCached();
        }

        try {
            LogHelp.i("NavService parseToolsBarConfig", result.toString());
            int status = result.optInt("status");
            Navigation navigation = null;
            if (status == 200) {
                JSONObject dataJson = result.optJSONObject("data");
                String web_frame_color = dataJson.optString("web_frame_color");
                // The frame color, navigation JSON and title frame are persisted before returning.
                // The navigation JSON is what fromCached later reads back.
                PreferenceHelper.setWebViewFrameColor(context, web_frame_color);
                JSONObject navJson = dataJson.optJSONObject("navigation");
                navigation = new Navigation(navJson);
                PreferenceHelper.setNavJson(context, navJson.toString());
                JSONObject frameJson = dataJson.optJSONObject("frame");
                PreferenceHelper.setTitleFrame(context, frameJson.toString());
            } else {
                navigation = fromCached();
            }
            return navigation;
        } catch (Exception e) {
            return fromCached();
        }
    }

    private void preDownloadImgs(Navigation navigation) {
        if (navigation == null) return;
        if (navigation.getNavigationIcon() != null) {
            // Each image request uses a new BasicLazyLoadImageView that is never added to a
            // layout. The URL is first made full by UrlManager.getFullUrl.
            new BasicLazyLoadImageView(context).requestDisplayURL(UrlManager.getFullUrl(navigation.getNavigationIcon().getPicUrl()));
        }
        if (navigation.getNavigationBg() != null) {
            new BasicLazyLoadImageView(context).requestDisplayURL(UrlManager.getFullUrl(navigation.getNavigationBg().getPicUrl()));
        }
        List<NavItemInfo> list = navigation.getNavigation();
        for (NavItemInfo itemInfo : list) {
            // Null entries in the navigation list are skipped.
            if (itemInfo == null) {
                continue;
            }
            new BasicLazyLoadImageView(context).requestDisplayURL(UrlManager.getFullUrl(itemInfo.getImageUrl()));
        }
    }
}
