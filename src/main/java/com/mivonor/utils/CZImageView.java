/*
 * An ImageView that fetches a bitmap from a URL on a new thread, then posts it to the view's own
 * message queue so it is set on the UI thread.
 */
package com.mivonor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * 可从网络地址加载图片的ImageView
 */
public class CZImageView extends ImageView {

    public CZImageView(Context context) {
        super(context);
    }

    public CZImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 在子线程下载图片，完成后在界面线程显示
     */
    public void setImageURL(final String path) {
        new Thread() {
            @Override
            public void run() {
                // The stream is closed when the try block ends. Each call starts its own thread,
                // so overlapping calls may finish in any order and the last one to finish wins.
                try (InputStream in = new URL(path).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // Bad URLs and network or decode errors are only logged; the image stays as it
                    // was.
                    Log.e("CZImageView", "图片加载失败" + e.toString());
                }
            }
        }.start();
    }
}
