/*
 * Downloads one promotion image on a worker thread into the cache file that Utils.getCacheFile
 * gives for its URL. It then reports that file's absolute path through Listener, or reason 1 on
 * failure. Like CampaignLoader, each instance loads once and calls back on its worker thread.
 */
package com.veldanix.bridge.promotion;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoLoader {

    public interface Listener {
        public void onPhotoFailedToLoad(String url, int reason);

        public void onPhotoLoaded(String url, String tmpImagePath);
    }

    private WeakReference<Activity> activity;
    private String url;
    private Listener listener;

    ExecutorService executorService;

    public PhotoLoader(Activity activity, String url, Listener listener) {
        this.activity = new WeakReference<Activity>(activity);
        this.url = url;
        this.listener = listener;

        executorService = Executors.newFixedThreadPool(1);
    }

    /**
     * Streams the response straight into the cache file. It returns false on any exception, such
     * as a failed connection or a timeout. The 30-second connect and read timeouts bound how long
     * a stalled server can hold the worker.
     */
    private boolean downloadImage(String url) {
        boolean result = true;
        try {
            File file = Utils.getCacheFile(activity.get(), url);

            URL imageUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            InputStream inputStream = connection.getInputStream();

            OutputStream outputStream = new FileOutputStream(file);
            try {
                Utils.copyStream(inputStream, outputStream);
            } finally {
                outputStream.close();
                inputStream.close();
                connection.disconnect();
            }
        } catch (Exception e) {
            result = false;

            if (Promotion.DEBUG_LOG) {
                e.printStackTrace();
            }
        }

        return result;
    }

    void load() {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                if (downloadImage(url)) {
                    // The reported path comes from a second getCacheFile call with the same URL,
                    // not from the file object written above.
                    File file = Utils.getCacheFile(activity.get(), url);
                    listener.onPhotoLoaded(url, file.getAbsolutePath());
                } else {
                    listener.onPhotoFailedToLoad(url, 1);
                }
            }
        });
        // After shutdown no further task is accepted, so calling load again throws
        // RejectedExecutionException.
        executorService.shutdown();
    }

}
