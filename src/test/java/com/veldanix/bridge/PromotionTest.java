/*
 * Tests the promotion flow end to end: MainActivity fetches a campaign over HTTP, picks an app,
 * downloads its image and starts PromotionActivity with both as extras. A local HttpServer answers
 * every request, sending the campaign field for .php paths and the fixed PNG otherwise, with a 404
 * status for paths containing "missing". Each test sets campaign before it triggers a load, and
 * awaitShown pumps the main looper until something has started. The failure test drives Promotion
 * directly and reads the results through its listener.
 */
package com.veldanix.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;
import com.veldanix.bridge.promotion.Promotion;
import com.veldanix.bridge.promotion.PromotionActivity;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    static final String URL = "http://promo.example/iphone/pushnotification/interstitiel_android.php?app=bridge";
    /**
     * Decoded once from ShareTest's PNG so the served image and the file handed to
     * PromotionActivity can be compared byte for byte.
     */
    static final byte[] IMAGE = android.util.Base64.decode(ShareTest.PNG, 0);

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    HttpServer server;
    /**
     * Read on each .php request, so a test may change it between loads; null makes getBytes throw,
     * so it must be set before any load.
     */
    String campaign;

    @Before
    public void serve() throws Exception {
        // Binds port 80 on loopback, so that port must be free and bindable when the tests run.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".php") ? campaign.getBytes("UTF-8") : IMAGE;
            // The content length is the exact body size; a "missing" path still sends the PNG
            // bytes, only under a 404 status.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    static String app(String id, int repeat, String packageName) {
        return "<app><id>" + id + "</id><repeat>" + repeat + "</repeat><image>http://promo.example/" + id
                + ".png</image><package>" + packageName + "</package></app>";
    }

    Intent awaitShown() throws InterruptedException {
        // Up to 200 rounds 25 ms apart, about 5 seconds; each round idles the main looper so
        // posted work runs, then checks for a started activity, returning null on timeout.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void showsFirstAppNotInstalledUnderItsLimitThenTheNext() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        // Trace: app a is skipped because its package is installed, despite a repeat of 5, so b is
        // shown first; the second call then shows c, since b's repeat of 1 is used up.
        campaign = "<apps>" + app("a", 5, "com.example.installed") + app("b", 1, "com.example.b") + app("c", 1, "com.example.c") + "</apps>";

        activity.ShowVeldanixPromotion();
        Intent intent = awaitShown();
        assertEquals(PromotionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.example.b", intent.getStringExtra(Promotion.EXTRA_PACKAGE_NAME));
        assertArrayEquals(IMAGE, Files.readAllBytes(Paths.get(intent.getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH))));
        // The start is expected to use fade_in as its enter transition.
        assertEquals(R.anim.fade_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());

        activity.ShowVeldanixPromotion();
        assertEquals("com.example.c", awaitShown().getStringExtra(Promotion.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void plainTextCampaignShowsApp() throws Exception {
        // The same kind of campaign in semicolon-separated key:value form, where Itunesid carries
        // the package name expected in the extra.
        campaign = "Id:7;Repeat:3;Link:http://example.com;Itunesid:com.example.plain;Image:http://promo.example/7.png;Appname:Plain;\n";

        activity.ShowVeldanixPromotion();
        assertEquals("com.example.plain", awaitShown().getStringExtra(Promotion.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void failuresReachListenerAndShowNothing() throws Exception {
        // Three failing cases: an app whose image path returns 404, truncated text, and null,
        // which stops the server; reasons pairs each with the code the listener must report.
        String[] campaigns = { "<apps>" + app("missing", 1, "com.example.m") + "</apps>", "Id:1;Repeat:", null };
        int[] reasons = { 2, 2, 1 };
        for (int i = 0; i < campaigns.length; i++) {
            campaign = campaigns[i];
            if (campaign == null) {
                server.stop(0);
            }
            // Results pass through a blocking queue so the test thread can wait up to 10 seconds
            // for either callback; 0 records an unexpected success.
            final BlockingQueue<Integer> failures = new LinkedBlockingQueue<Integer>();
            Promotion promotion = new Promotion(activity);
            promotion.setListener(new Promotion.Listener() {
                public void onPromotionLoaded(Promotion promotion) {
                    failures.add(0);
                }

                public void onPromotionFailedToLoad(Promotion promotion, int reason) {
                    failures.add(reason);
                }
            });
            promotion.loadCampaign(URL);
            assertEquals(Integer.valueOf(reasons[i]), failures.poll(10, TimeUnit.SECONDS));
            promotion.show();
            // After a failed load, show must start nothing.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void tapOnPromotionOpensStorePage() {
        Intent intent = new Intent().putExtra(Promotion.EXTRA_PACKAGE_NAME, "com.example.b");
        // The ImageView is the first child of the content frame, which the click below targets.
        PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();

        ((FrameLayout) promotion.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertEquals("market://details?id=com.example.b", shadowOf(promotion).getNextStartedActivity().getDataString());
        // Confirms that finish was called after the store intent was started.
        assertTrue(promotion.isFinishing());
    }

}
