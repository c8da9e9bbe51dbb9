/*
 * Shows one image full screen from the "image_url" extra, with a black status bar and with both
 * the opening and closing animations turned off. Tapping photo_root goes back, and a missing or
 * empty URL finishes the screen at once.
 */
package com.valdanor.station.personal.feedback;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;

public class PhotoBrowserActivity extends BaseStationActivity {
    @Override
    public int getStatusBarColor() {
        return Color.BLACK;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_photo_browser;
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.proxy(this, 918).isPatched) {
            return;
        }
        // Paired with the black color from getStatusBarColor.
        setLightStatusBar(false);
        Intent intent = getIntent();
        // A null intent returns without finishing, so the screen stays open with no image.
        if (intent == null) return;
        String imageUrl = intent.getStringExtra("image_url");
        if (TextUtils.isEmpty(imageUrl)) {
            finish();
            return;
        }
        ImageView imageView = findViewById(R.id.iv_photo);
        GlideUtils.with(this).load(imageUrl).into(imageView);
        findViewById(R.id.photo_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void finish() {
        if (EfixPatchProxy.proxy(this, 924).isPatched) {
            return;
        }
        super.finish();
        // Called after super.finish so that closing this screen runs no transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (EfixPatchProxy.proxyWithArg(savedInstanceState, this, 921).isPatched) {
            return;
        }
        // Called before super.onCreate so that the opening transition is also suppressed.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
    }
}
