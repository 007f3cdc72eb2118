/*
 * Wraps the WeChat open SDK so the app can share text and pictures. One lazily created instance
 * holds the context and app id, while the SDK handle sits in the static g_wxapi that all callers
 * share. initWX must run before any share or isWXAppInstalled call, because g_wxapi is assigned
 * only there. Each share first checks that WeChat is installed and shows a toast if it is not.
 * Otherwise it wraps the content in a media message and a request carrying a transaction id and
 * the caller's scene, then sends it.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WXUtil {
    /**
     * Static so that isWXAppInstalled can reach it without an instance; every later initWX call
     * replaces it for all users.
     */
    public static IWXAPI g_wxapi;
    private Context mCtx;
    private String mStrAppid = "";
    /**
     * Edge in pixels of the square thumbnail. createScaledBitmap stretches to exactly 150 by 150,
     * so a 300 by 150 picture is squeezed rather than cropped.
     */
    private int THUMB_SIZE = 150;

    private static WXUtil instance = null;

    private WXUtil() {
    }

    /**
     * The lock is taken only while instance is still null, so calls after the first return without
     * locking.
     */
    public static WXUtil getInstance() {
        if (instance == null) {
            synchronized (WXUtil.class) {
                if (instance == null) {
                    instance = new WXUtil();
                }
            }
        }
        return instance;
    }

    public void initWX(Context ctx, String strAppid) {
        mCtx = ctx;
        mStrAppid = strAppid;
        g_wxapi = WXAPIFactory.createWXAPI(mCtx, mStrAppid, true);
        g_wxapi.registerApp(mStrAppid);
    }

    public String getWXAppId() {
        return mStrAppid;
    }


    public static boolean isWXAppInstalled() {
        return g_wxapi.isWXAppInstalled();
    }


    public void ShareTextToWX(int nScene, String strText, String strDescription) {
        if (!isWXAppInstalled()) {
            Tools.toastStr(mCtx, LanguageUtil.getString(mCtx, LanguageUtil.STRING_ID.tb_no_wechat));
            return;
        }
        // 初始化一个WXTextObject对象
        WXTextObject textObj = new WXTextObject();
        textObj.text = strText;

        // 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = strDescription;

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
        req.message = msg;
        // 发送到聊天界面 —— WXSceneSession
        // 发送到朋友圈 —— WXSceneTimeline
        // 添加到微信收藏 —— WXSceneFavorite
        req.scene = nScene;

        // 调用api接口发送数据到微信
        g_wxapi.sendReq(req);
    }

    /**
     * Takes ownership of bmp, which is always recycled here: directly below, or through
     * bmpToByteArray when scaling returns the same object. The caller must not draw it afterwards.
     */
    public void SharePicToWX(int nScene, Bitmap bmp) {
        if (!isWXAppInstalled()) {
            Tools.toastStr(mCtx, LanguageUtil.getString(mCtx, LanguageUtil.STRING_ID.tb_no_wechat));
            return;
        }
        // 初始化一个WXImageObject对象
        WXImageObject imgObj = new WXImageObject(bmp);

        // 用WXImageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // 设置缩略图
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        // a picture already of the thumbnail's size comes back as the thumbnail itself
        if (thumbBmp != bmp) {
            bmp.recycle();
        }
        msg.thumbData = bmpToByteArray(thumbBmp, true);

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img"); // transaction字段用于唯一标识一个请求
        req.message = msg;
        // 发送到聊天界面 —— WXSceneSession
        // 发送到朋友圈 —— WXSceneTimeline
        // 添加到微信收藏 —— WXSceneFavorite
        req.scene = nScene;

        // 调用api接口，发送数据到微信
        g_wxapi.sendReq(req);

    }

    private String buildTransaction(final String type) {
        // Joins the content type and the current time in milliseconds, so "img" at 12345 ms gives
        // "img12345". Two calls with the same type in one millisecond get the same id.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + String.valueOf(System.currentTimeMillis());
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. Recycling has to come after
     * compress, because a recycled bitmap can no longer be read.
     */
    public byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


}
