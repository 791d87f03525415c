/*
 * Stateless helpers for caching downloaded files and for asking the package manager about a
 * package.
 */
package com.veldanix.bridge.promotion;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    public static File getCacheFile(Activity activity, String url) {
        // Named from the hex of url.hashCode(), so one URL always maps to one cache file; a
        // negative hash such as -1 gives "ffffffff", never a minus sign.
        return new File(activity.getCacheDir(), "promotion-" + Integer.toHexString(url.hashCode()));
    }

    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at end of stream; neither stream is closed here, so the caller owns
        // both.
        while ((count = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, count);
        }
    }

    public static boolean isAppInstalled(Activity activity, String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
