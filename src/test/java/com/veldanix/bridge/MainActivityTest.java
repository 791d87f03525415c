package com.veldanix.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndOpensFacebookAppPageElseWebPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Makes unresolvable intents fail to start, so only the handlers registered through
        // install decide which URI goes out.
        shadowOf(activity.getApplication()).checkActivities(true);
        install(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplegames")), "com.android.browser");

        activity.ShowVeldanixFacebook();
        assertEquals("http://www.facebook.com/examplegames", shadowOf(activity).getNextStartedActivity().getDataString());

        install(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000")), "com.facebook.katana");
        activity.ShowVeldanixFacebook();
        assertEquals("fb://page/000000000000000", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Registers a fake activity for exactly this intent in the shadow package manager, so
     * resolving it returns packageName; ShareTest reuses it.
     */
    static void install(MainActivity activity, Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".MainActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

}
