/*
 * Downloads campaign text over HTTP on a worker thread, parses it and reports the result through
 * Listener. Reason 1 means the download gave no text and 2 means the parser returned null. On
 * success the campaign's counts are restored from preferences before onCampaignLoaded is called.
 * Callbacks run on the worker thread, not the UI thread.
 */
package com.veldanix.bridge.promotion;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CampaignLoader {

    public interface Listener {
        public void onCampaignFailedToLoad(int reason);

        public void onCampaignLoaded(Campaign campaign);
    }

    /**
     * Held weakly so a pending download does not keep the activity alive; it is read only after
     * parsing succeeds.
     */
    WeakReference<Activity> activity;
    String url;
    Listener listener;
    ExecutorService executorService;

    public CampaignLoader(Activity activity, String url, Listener listener) {
        this.activity = new WeakReference<Activity>(activity);
        this.url = url;
        this.listener = listener;
        this.executorService = Executors.newFixedThreadPool(1);
    }

    /**
     * Returns the whole body as UTF-8 text with a newline after every line, or null if any
     * exception occurs; the connection manager is shut down either way.
     */
    private String downloadText(String url) {
        String text = null;
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse response = httpClient.execute(new HttpGet(url));
            InputStream inputStream = response.getEntity().getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
            StringBuilder stringBuilder = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
            inputStream.close();
            text = stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return text;
    }

    public void load() {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                String content = downloadText(url);
                if (content != null) {
                    CampaignParser parser = new CampaignParser(content);
                    Campaign campaign = parser.parse();
                    if (campaign != null) {
                        campaign.synchronizeWithPreferences(activity.get());
                        listener.onCampaignLoaded(campaign);
                    } else {
                        listener.onCampaignFailedToLoad(2);
                    }
                } else {
                    listener.onCampaignFailedToLoad(1);
                }
            }
        });
        // shutdown lets the submitted task finish but rejects new ones, so each loader can run
        // load only once.
        executorService.shutdown();
    }

}
