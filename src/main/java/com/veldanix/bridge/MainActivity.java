/*
 * Bridges a Unity player activity to Android sharing, a social page link and the cross-promotion
 * flow. Text and image shares build an ACTION_SEND intent and hand it to StartIntent, which can
 * narrow it to one app by matching comma-separated filter words against the installed handlers,
 * then opens a chooser. Image shares first turn Base64 image data into a content URI through
 * getImageUri. That method stores the URI in the static ShredUri so StartIntent can grant the
 * chosen app access to it. The promotion method creates a Promotion, waits for its callback and
 * shows it on the UI thread.
 */
package com.veldanix.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;

import com.veldanix.bridge.promotion.Promotion;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends UnityPlayerActivity {

	/**
	 * Holds the promotion while it loads; both listener callbacks set it back to null once they
	 * run.
	 */
	Promotion _promotion;
	/**
	 * Last URI produced by getImageUri, read by StartIntent to grant URI permissions. It stays set
	 * after a media share, so later text-only shares also grant access to it.
	 */
	public static Uri ShredUri = null;

    @SuppressLint({ "NewApi", "DefaultLocale" })
	private void StartIntent(Intent shareIntent, String dialogTitle, String filter) {

        try {
            if(!filter.isEmpty()){

                ArrayList<String> filters = new ArrayList<String>();
                for (String s: filter.split(",") ) {
                    filters.add(s);
                }

                List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(
                        shareIntent, 0);
                // When no activity handles the intent, no chooser is started at all.
                if (!resInfo.isEmpty()) {
                    for (ResolveInfo info : resInfo) {
                        for (String filterWord : filters) {
                            if (info.activityInfo.packageName.toLowerCase()
                                    .contains(filterWord)
                                    || info.activityInfo.name.toLowerCase().contains(
                                    filterWord)) {
                                shareIntent.setPackage(info.activityInfo.packageName);

                                // Every matching package gets read and write access to the last
                                // shared URI, so a pinned target can open the shared image.
                                if (ShredUri != null)
                                    grantUriPermission(info.activityInfo.packageName, ShredUri,
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }
                    }
                    startActivity(Intent.createChooser(shareIntent, dialogTitle));
                }
            } else {
                startActivity(Intent.createChooser(shareIntent, dialogTitle));
            }
        } catch (Exception e) {
            Log.d("AndroidNative", "Got exception: " + e.getMessage());
            e.printStackTrace();
        }

	}

	public void ShowVeldanixFacebook() {
		try
		{
		    // Tries the app deep link first; if starting it throws, as when no installed app
		    // handles that URI scheme, the web address is opened instead.
		    this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000")));
		} catch(Exception e)
		{
		    this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplegames")));
		}
	}

	public void ShowVeldanixPromotion() {
		
		Log.d("Game", "call function!!!!!!!!");
		
		// A new Promotion is created on every call and replaces any one still loading.
		_promotion = new Promotion(this);
	       _promotion.setListener(new Promotion.Listener() {
	           @Override
	           public void onPromotionLoaded(final Promotion promotion) {
	        	   Log.d("Game", "onPromotionLoaded");

	               // Listener callbacks arrive on a loader's worker thread, so showing the
	               // promotion is moved onto the UI thread.
	               runOnUiThread(new Runnable() {
	                   @Override
	                   public void run() {
	                       // hasPromotion is false when no campaign app was eligible, and then
	                       // nothing is shown.
	                       if (promotion.hasPromotion()) {
	                           promotion.show();
	                       }
	                       _promotion = null;
	                   }
	               });
	           }

	           @Override
	           public void onPromotionFailedToLoad(Promotion promotion, int reason) {
	               Log.d("Game", "onPromotionFailedToLoad");
	        	   _promotion = null;
	               runOnUiThread(new Runnable() {
	                   @Override
	                   public void run() {

	                   }
	               });
	           }
	       });
	       
	        _promotion.loadCampaign("http://promo.example/iphone/pushnotification/interstitiel_android.php?app=bridge");
	}


	
	/**
	 * Shares plain text and a subject through StartIntent; appFilter follows StartIntent's rules,
	 * so an empty string shows the full chooser.
	 */
	public void StartShareIntent(String dialogTitle,String text, String subject, String appFilter) {
		Log.d("AndroidNative", " SocialGate Share ");
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

		StartIntent(shareIntent, dialogTitle, appFilter);
	}
	
	@SuppressLint("NewApi") public void StartShareIntentMedia(String dialogTitle,String text, String subject, String textureData, String appFilter) {
         
        try {
        	// textureData holds Base64 image bytes; a malformed string makes decode throw, and the
        	// catch below swallows it without starting any share.
        	byte[] imageBytes = Base64.decode(textureData, Base64.DEFAULT);
        	Uri imageUri = getImageUri(this, imageBytes);
        	
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            // Read permission travels with the intent so the receiving app can open the content
            // URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            
            StartIntent(shareIntent, dialogTitle, appFilter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    

     
    /**
     * First inserts the decoded bitmap into the shared image store through MediaStore and parses
     * the returned path. If that throws, for example when the bytes don't decode to a bitmap, it
     * writes the raw bytes to screen.png in the cache directory and exposes that file through a
     * FileProvider whose authority is the package name plus ".fileprovider". Both successful paths
     * also update ShredUri.
     */
    @SuppressLint("NewApi") public Uri getImageUri(Context inContext, byte[] inImage) {	
    	Uri uri = null;    	
    	try {
    		Log.d("AndroidNative", "Creating Share URI with external storage");
			Bitmap bmp = BitmapFactory.decodeByteArray(inImage, 0, inImage.length);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
    	    String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), bmp, "Screenshot", null);
    	    ShredUri = Uri.parse(path);
    	    Log.d("AndroidNative", ShredUri.toString());
    	    uri = ShredUri;
		} catch (Exception e) {
			//something went wrong in creating a public file, fall back to the cache directory
			try {
				Log.d("AndroidNative", String.valueOf(e.getMessage()));
				Log.d("AndroidNative", "Creating Share URI with local storage");
				// The bytes are written unchanged, so the file keeps the input's format despite
				// its .png name, and each fallback call overwrites the same file.
				File cachePath = new File(inContext.getCacheDir(), "screen.png");		  
			    FileOutputStream fos = new FileOutputStream(cachePath);
				fos.write(inImage);				
				fos.close();
				// This authority must match a provider declared for the app, or getUriForFile
				// throws and the last fallback runs.
				ShredUri = FileProvider.getUriForFile(this, getPackageName()+".fileprovider", cachePath);
				Log.d("AndroidNative", ShredUri.toString());
				uri = ShredUri;
				
			} catch (Exception ee) {
				Log.d("AndroidNative", String.valueOf(ee.getMessage()));
				uri = Uri.parse("");
			}
		}  
    	
    	return uri;
    	
    }
        
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
           
    }      
    
    
}
