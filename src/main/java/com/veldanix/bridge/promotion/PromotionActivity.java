/*
 * Shows a promotion as one full-screen image and, on tap, opens the promoted app's store page. The
 * package name and the path of an image already saved to disk both arrive as intent extras.
 */
package com.veldanix.bridge.promotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class PromotionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Declared final so the anonymous click listener below can capture it.
        final String packageName = getIntent().getStringExtra(Promotion.EXTRA_PACKAGE_NAME);

        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH)));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                // Finishing right after starting the store intent takes the promotion off the back
                // stack.
                finish();
            }
        });
        setContentView(imageView);
    }

}
