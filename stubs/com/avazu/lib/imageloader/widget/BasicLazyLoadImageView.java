// Stand-in for the image loader's BasicLazyLoadImageView (not the real library): an ImageView that fetches its picture from a URL off the main thread.
package com.avazu.lib.imageloader.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BasicLazyLoadImageView extends ImageView {

    private static final String TAG = "BasicLazyLoadImageView";
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);

    public BasicLazyLoadImageView(Context context) {
        super(context);
    }

    public void requestDisplayURL(final String url) {
        final Handler handler = new Handler(Looper.getMainLooper());
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                if (bitmap == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "image request failed, HTTP " + code + ": " + url);
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    Log.w(TAG, "could not decode image: " + url);
                }
                return bitmap;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "image request failed: " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
