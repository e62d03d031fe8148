/*
 * Downloads a bitmap on a shared pool of three threads and hands it to the main thread to place in
 * the view. displayImage first tags the view with the URL. When a download finishes, the bitmap is
 * set only if the view's tag still equals that URL, so a recycled row that was given a newer URL
 * ignores the older result.
 */
package ixnetra.net.serafah.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image from a URL off the main thread and shows it in an ImageView; a view reused for
 * another URL in the meantime keeps the newer one.
 */
public class ImageLoader {

    /**
     * Static, so every loader shares the same three threads and at most three downloads run at
     * once.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
    }

    public void displayImage(final String url, final ImageView imageView) {
        imageView.setTag(url);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap download(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds each for connecting and reading keep a pool thread from being held
            // indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure (bad URL, timeout, HTTP error, data that will not decode) returns null,
            // which displayImage treats as nothing to show.
            return null;
        }
    }
}
