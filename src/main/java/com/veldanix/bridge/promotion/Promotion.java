/*
 * Drives one cross-promotion. loadCampaign fetches and parses a campaign, and onCampaignLoaded
 * picks the first app that is under its display limit and not installed. PhotoLoader caches that
 * app's image, and show opens PromotionActivity with the image path and package. The Listener gets
 * onPromotionLoaded once the image is cached, or at once when no app qualifies; hasPromotion tells
 * the two apart. Callbacks arrive on loader worker threads.
 */
package com.veldanix.bridge.promotion;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.veldanix.bridge.R;

public class Promotion {

    /**
     * Turns on the debug logging and stack traces throughout this package.
     */
    public static final boolean DEBUG_LOG = true;

    public static final String EXTRA_TMP_IMAGE_PATH = "com.veldanix.bridge.EXTRA_TMP_IMAGE_PATH";
    public static final String EXTRA_PACKAGE_NAME = "com.veldanix.bridge.EXTRA_PACKAGE_NAME";

    public interface Listener {
        public void onPromotionLoaded(Promotion promotion);

        public void onPromotionFailedToLoad(Promotion promotion, int reason);
    }

    Activity activity;
    Listener listener;

    /**
     * Set only after the image is cached; show needs it together with a chosen app.
     */
    boolean loaded;

    Campaign campaign;
    Campaign.App app;

    CampaignLoader campaignLoader;
    PhotoLoader photoLoader;

    String tmpImagePath;

    public Promotion(Activity activity) {
        this.activity = activity;

        listener = null;
        loaded = false;
        app = null;

        campaignLoader = null;
        photoLoader = null;

        tmpImagePath = null;
    }

    /**
     * For an app with display limit 3 and count 3 the check fails and it is skipped. A count of 2
     * lets it through unless Utils reports its package as installed. The loop stops at the first
     * app that qualifies. The image URL below is read from that field, because the loop's local
     * app is out of scope there.
     */
    private void onCampaignLoaded(Campaign campaign) {
        this.campaign = campaign;

        for (int i = 0; i < campaign.getApps().size(); ++i) {
            Campaign.App app = campaign.getApps().get(i);

            if (app.getDisplayCount() < app.getDisplayLimit()) {
                if (!Utils.isAppInstalled(activity, app.getPackageName())) {
                    this.app = app;
                    break;
                }
            }
        }

        if (this.app != null) {
            photoLoader = new PhotoLoader(activity, app.getImageUrl(), new PhotoLoader.Listener() {
                @Override
                public void onPhotoFailedToLoad(String url, int reason) {
                    if (DEBUG_LOG) {
                        Log.d("Promotion", "onPhotoLoaded");
                    }

                    if (listener != null) {
                        // Image failures always report reason 2, the same number CampaignLoader
                        // uses for a parse failure.
                        listener.onPromotionFailedToLoad(Promotion.this, 2);
                    }

                    photoLoader = null;
                }

                @Override
                public void onPhotoLoaded(String url, String tmpImagePath) {
                    if (DEBUG_LOG) {
                        Log.d("Promotion", "onPhotoLoaded" + " - " + tmpImagePath);
                    }

                    Promotion.this.onPhotoLoaded(url, tmpImagePath);

                    photoLoader = null;
                }
            });

            photoLoader.load();
        } else {
            if (listener != null) {
                listener.onPromotionLoaded(this);
            }
        }
    }

    private void onPhotoLoaded(String url, String tmpImagePath) {
        this.loaded = true;
        this.tmpImagePath = tmpImagePath;

        if (listener != null) {
            listener.onPromotionLoaded(this);
        }
    }

    public boolean hasPromotion() {
        return app != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadCampaign(String url) {
        campaignLoader = new CampaignLoader(activity, url, new CampaignLoader.Listener() {
            @Override
            public void onCampaignFailedToLoad(int reason) {
                if (DEBUG_LOG) {
                    Log.d("Promotion", "onCampaignFailedToLoad");
                }

                if (listener != null) {
                    listener.onPromotionFailedToLoad(Promotion.this, reason);
                }

                campaignLoader = null;
            }

            @Override
            public void onCampaignLoaded(Campaign campaign) {
                if (DEBUG_LOG) {
                    Log.d("Promotion", "onCampaignLoaded");
                }

                Promotion.this.onCampaignLoaded(campaign);

                campaignLoader = null;
            }
        });

        campaignLoader.load();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing until the image is cached and an app is chosen. The count is saved before the
     * activity starts, so every call that passes the check uses up one display. The activity
     * receives the cached image path and the app's package through the two extras.
     */
    public void show() {
        if (loaded && (app != null)) {
            campaign.increaseDisplayCount(activity, app);

            Intent i = new Intent(activity.getApplicationContext(), PromotionActivity.class);
            i.putExtra(EXTRA_TMP_IMAGE_PATH, tmpImagePath);
            i.putExtra(EXTRA_PACKAGE_NAME, app.getPackageName());
            activity.startActivity(i);
            // Fades the promotion screen in and gives the outgoing activity no exit animation.
            activity.overridePendingTransition(R.anim.fade_in, 0);
        }
    }

}
