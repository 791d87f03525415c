/*
 * Holds the list of promotable apps parsed from one campaign and keeps each app's display count in
 * the activity's private preferences. Counts are keyed by campaign id and app id.
 * synchronizeWithPreferences must run after parsing to restore them before an app is chosen, and
 * increaseDisplayCount stores each new showing.
 */
package com.veldanix.bridge.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Vector;

public class Campaign {

    /**
     * One promoted app: displayLimit is how often it may be shown and displayCount how often it
     * has been, restored from preferences rather than taken from the campaign text.
     */
    public class App {
        private String id;
        private String name;
        private String packageName;
        private int displayLimit;
        private int displayCount;
        private int order;
        private String imageUrl;
        private String cacheImage;

        public App() {

        }

        public App(String id, String name, String packageName, String imageUrl) {
            this.id = id;
            this.name = name;
            this.packageName = packageName;
            this.imageUrl = imageUrl;
        }

        public String getCacheImage() {
            return cacheImage;
        }

        public int getDisplayCount() {
            return displayCount;
        }

        public int getDisplayLimit() {
            return displayLimit;
        }

        public String getId() {
            return id;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getName() {
            return name;
        }

        public int getOrder() {
            return order;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setCacheImage(String cacheImage) {
            this.cacheImage = cacheImage;
        }

        public void setDisplayCount(int displayCount) {
            this.displayCount = displayCount;
        }

        public void setDisplayLimit(int displayLimit) {
            this.displayLimit = displayLimit;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

    }

    /**
     * Apps in parse order; Promotion takes the first eligible one in this order.
     */
    Vector<App> apps;

    String id;

    public Campaign() {
        this.apps = new Vector<App>();
        // The parser never sets another id, so every preference key written here starts with
        // "default-".
        this.id = "default";
    }

    public void addApp(App app) {
        this.apps.add(app);
    }

    Vector<App> getApps() {
        return this.apps;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Adds one to the in-memory count and writes it under "<campaign id>-<app id>-displayCount" in
     * the preferences file named after the package plus ".promotion". For campaign "default" and
     * app "7" the key is "default-7-displayCount". commit writes synchronously, so the count is
     * saved before the promotion activity starts.
     */
    public void increaseDisplayCount(Activity activity, App app) {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);

        app.setDisplayCount(app.getDisplayCount() + 1);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(id + "-" + app.getId() + "-displayCount", app.getDisplayCount());
        editor.commit();
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Reads each app's stored count, defaulting to 0 for a new app, then records its id, package
     * and limit under the same key prefix. Apps with duplicate ids share one count.
     */
    public void synchronizeWithPreferences(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        for (App app: apps) {
            app.setDisplayCount(preferences.getInt(id + "-" + app.getId() + "-displayCount", 0));

            editor.putString(id + "-" + app.getId() + "-id", app.getId());
            editor.putString(id + "-" + app.getId() + "-package", app.getPackageName());
            editor.putInt(id + "-" + app.getId() + "-displayLimit", app.getDisplayLimit());
        }
        editor.commit();
    }

}
