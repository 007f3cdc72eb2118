/*
 * Tests sharing to WeChat through WXUtil. Without com.tencent.mm installed, each share shows the
 * tb_no_wechat toast and sends nothing. Once the package is installed, text and pictures go out as
 * SendMessageToWX requests, read back with WXAPIFactory.getLastSentReq. WXHandlerActivity turns
 * the answer into a success toast. The DeviceBitmap shadow makes Bitmap act as on a device for the
 * case where the picture is already thumbnail-sized.
 */
package com.cytalor.platform;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cytalor.platform.comm.WXUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Test;

import java.io.OutputStream;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends SdkTestBase {

    private static Bitmap decode(byte[] png) {
        // The bytes are decoded so that the sent picture's size can be checked.
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void textAndPictureAreSentToWeChatWhichAnswersSuccess() {
        WXUtil wx = WXUtil.getInstance();
        wx.initWX(app, "wx_demo");
        // The earlier request is kept so that "nothing sent" shows as the same object.
        BaseReq before = WXAPIFactory.getLastSentReq();
        wx.ShareTextToWX(SendMessageToWX.Req.WXSceneSession, "hello", "desc");
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        wx.SharePicToWX(SendMessageToWX.Req.WXSceneSession, picture);
        // One toast per share attempt, so two.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.tb_no_wechat), ShadowToast.getTextOfLatestToast());
        assertSame(before, WXAPIFactory.getLastSentReq());
        install("com.tencent.mm", 0);
        wx.ShareTextToWX(SendMessageToWX.Req.WXSceneTimeline, "hello", "desc");
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastSentReq();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
        assertEquals("desc", req.message.description);
        wx.SharePicToWX(SendMessageToWX.Req.WXSceneSession, picture);
        req = (SendMessageToWX.Req) WXAPIFactory.getLastSentReq();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // The full picture keeps its width of 300.
        assertEquals(300, decode(((WXImageObject) req.message.mediaObject).imageData).getWidth());
        Bitmap thumb = decode(req.message.thumbData);
        // A 300 by 200 picture gives a 150 by 150 thumbnail, so the aspect ratio is not kept.
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
        // Command type 2 with error code 0 is a successful share answer; the activity finishes at
        // once and shows the success toast.
        Intent answer = new Intent(app, WXHandlerActivity.class).putExtra("_wxapi_command_type", 2)
                .putExtra("_wxapi_baseresp_errcode", 0);
        assertTrue(Robolectric.buildActivity(WXHandlerActivity.class, answer).setup().get().isFinishing());
        assertEquals(app.getString(R.string.tb_share_success), ShadowToast.getTextOfLatestToast());
    }

    /** Bitmap as a device has it: a picture scaled to its own size is itself, and a recycled one can't be compressed. */
    @Implements(Bitmap.class)
    public static class DeviceBitmap extends ShadowLegacyBitmap {
        @RealObject
        private Bitmap bitmap;

        @Implementation
        protected static Bitmap createScaledBitmap(Bitmap src, int width, int height, boolean filter) {
            // An immutable picture asked for its own size comes back as the same object, while the
            // legacy shadow would make a copy.
            boolean same = !src.isMutable() && width == src.getWidth() && height == src.getHeight();
            return same ? src : ShadowLegacyBitmap.createScaledBitmap(src, width, height, filter);
        }

        @Implementation
        protected boolean compress(Bitmap.CompressFormat format, int quality, OutputStream stream) {
            if (bitmap.isRecycled()) {
                // As on a device, compressing a recycled bitmap throws, so a bitmap recycled
                // before it is compressed fails the test.
                throw new IllegalStateException("Can't compress a recycled bitmap");
            }
            return super.compress(format, quality, stream);
        }
    }

    @Test
    @Config(shadows = DeviceBitmap.class)
    public void aPictureOfTheThumbnailsSizeIsSent() {
        WXUtil.getInstance().initWX(app, "wx_demo");
        install("com.tencent.mm", 0);
        // A bitmap made from a pixel array is immutable, so scaling it to 150 by 150 returns the
        // picture itself; the test passes only if the shared bitmap is still usable when both are
        // compressed.
        Bitmap picture = Bitmap.createBitmap(new int[150 * 150], 150, 150, Bitmap.Config.ARGB_8888);
        WXUtil.getInstance().SharePicToWX(SendMessageToWX.Req.WXSceneFavorite, picture);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastSentReq();
        assertEquals(150, decode(req.message.thumbData).getWidth());
    }
}
