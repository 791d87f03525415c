/*
 * Prints, rather than asserts, the intent each call starts, so it runs as a demonstration of the
 * plug-in. Each start is read right after its own call, because getNextStartedActivity takes the
 * next queued intent. The promotion is polled, since it starts only after its campaign and image
 * have loaded.
 */
package com.veldanix.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Plays Unity's part: creates MainActivity as the game's activity and calls its public methods as the game does,
// printing what each asked Android to start. Start the promotion stand-in server first (README).
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playAsTheGame() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Started " + activity.getClass().getName());

        activity.ShowVeldanixFacebook();
        print("ShowVeldanixFacebook", shadowOf(activity).getNextStartedActivity());

        activity.StartShareIntent("Share with", "I scored 120 points!", "My score", "");
        print("StartShareIntent", shadowOf(activity).getNextStartedActivity());

        activity.StartShareIntentMedia("Share with", "My best run", "Screenshot", ShareTest.PNG, "");
        print("StartShareIntentMedia", shadowOf(activity).getNextStartedActivity());

        activity.ShowVeldanixPromotion();
        Intent promotion = null;
        // Sleeps, then idles the main looper, for up to 200 rounds of 25 ms, about 5 seconds;
        // promotion stays null if nothing started, and print handles that.
        for (int i = 0; i < 200 && promotion == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            promotion = shadowOf(activity).getNextStartedActivity();
        }
        print("ShowVeldanixPromotion", promotion);
    }

    /**
     * Unwraps a chooser to print its title and inner intent, then prints the data URI if there is
     * one and every extra.
     */
    static void print(String call, Intent intent) {
        if (intent != null && Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            System.out.println(call + ": chooser \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\" for");
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        System.out.println(call + ": " + intent + (intent == null || intent.getData() == null ? "" : " " + intent.getDataString()));
        Bundle extras = intent == null ? null : intent.getExtras();
        // A null intent, or one without extras, iterates an empty set and prints nothing more.
        for (String key : extras == null ? new java.util.HashSet<String>() : extras.keySet()) {
            System.out.println("    " + key + " = " + extras.get(key));
        }
    }

}
