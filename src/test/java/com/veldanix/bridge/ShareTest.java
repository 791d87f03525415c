/*
 * Tests MainActivity's share methods. Text shares are wrapped in a chooser and narrowed to the
 * installed app matching the filter. Media shares go through MediaStore and fall back to a
 * FileProvider file in the cache when the insert is refused. Each test unwraps the chooser through
 * sharedIntent.
 */
package com.veldanix.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Small base64 PNG reused by PromotionTest and UnityHostExample.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR42mOQq7gDRAwQCgAljgXJE4NtfAAAAABJRU5ErkJggg==";

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    Intent sharedIntent() {
        // Each share is expected to start exactly one ACTION_CHOOSER whose EXTRA_INTENT holds the
        // actual send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void textShareNarrowsToFilteredAppOnly() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Two text/plain handlers are registered; the filter "twitter" must select
        // com.twitter.android, not com.whatsapp.
        MainActivityTest.install(activity, send, "com.whatsapp");
        MainActivityTest.install(activity, send, "com.twitter.android");

        activity.StartShareIntent("Share", "I scored 120", "Score", "twitter");
        Intent intent = sharedIntent();
        assertEquals("I scored 120", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Score", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("com.twitter.android", intent.getPackage());

        // An empty filter leaves the package unset, so the chooser offers every handler.
        activity.StartShareIntent("Share", "I scored 120", "Score", "");
        assertNull(sharedIntent().getPackage());
    }

    @Test
    public void mediaShareSavesThroughMediaStore() {
        // With no refusing provider registered, the stream URI is expected under
        // MediaStore.AUTHORITY.
        activity.StartShareIntentMedia("Share", "Look", "Screenshot", PNG, "");
        Intent intent = sharedIntent();
        assertEquals("image/*", intent.getType());
        assertEquals(MediaStore.AUTHORITY, intent.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getAuthority());
    }

    @Test
    public void mediaShareFallsBackToFileProviderWhenMediaStoreRefuses() throws Exception {
        // Puts a provider whose insert throws SecurityException under the MediaStore authority,
        // forcing the fallback path.
        Robolectric.buildContentProvider(RefusingMediaStore.class).create(MediaStore.AUTHORITY);

        activity.StartShareIntentMedia("Share", "Look", "Screenshot", PNG, "");
        Uri uri = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.veldanix.bridge.fileprovider", uri.getAuthority());
        // The fallback writes the decoded bytes to screen.png in the cache directory and shares
        // them under the fileprovider authority.
        byte[] saved = Files.readAllBytes(new File(activity.getCacheDir(), "screen.png").toPath());
        assertArrayEquals(Base64.decode(PNG, Base64.DEFAULT), saved);
    }

    /**
     * Refuses every insert with SecurityException, and its other operations return null or zero.
     */
    public static class RefusingMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { throw new SecurityException("no storage permission"); }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

}
