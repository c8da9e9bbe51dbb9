/*
 * Shows a two-step first-use guide for the light feature as a dialog. The static entry point
 * checks a stored flag and an A/B switch before showing it. Inside the dialog, tapping the first
 * image swaps it for the second. Tapping the second image closes the dialog and stores false, so
 * later calls to the entry point skip the guide.
 */
package com.valdanor.station.scan_component.light.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.efix.EfixProxy;
import com.android.efix.EfixRedirect;
import com.android.efix.ProxyResult;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.station.scan_component.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

public class NewGuideLightDialog extends StationBaseDialog {
    // Hotfix hook: when a patch intercepts a call, the original body is skipped
    public static EfixRedirect efixRedirect;
    /**
     * Opened once when the class loads. Every read and write below checks it for null first, so
     * with no store the guide is neither shown nor recorded.
     */
    private final static KvStore prefs = KvStoreFactory.getStore("basicSetting", false);
    protected ImageView secondImage;
    private ImageView firstImage;

    @Override
    public boolean canBackPressed() {
        return false;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup parent) {
        ProxyResult proxyResult = EfixProxy.proxy(new Object[]{inflater, parent}, this, efixRedirect, false, 7944);
        // When a patch intercepts, the view it returns becomes the dialog content in place of the
        // inflated layout.
        return proxyResult.intercepted ? (View) proxyResult.result : inflater.inflate(R.layout.new_guide_light_view, parent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (EfixProxy.proxy(new Object[]{view, savedInstanceState}, this, efixRedirect, false, 7946).intercepted) {
            return;
        }
        // The guide starts on step one: the first image is visible and the second is gone.
        firstImage = view.findViewById(R.id.iv_first);
        SafeCalls.setVisibility(firstImage, View.VISIBLE);

        secondImage = view.findViewById(R.id.iv_second);
        SafeCalls.setVisibility(secondImage, View.GONE);

        // The first image's handler only advances and the second image's handler only closes, so
        // the steps always run in this order.
        firstImage.setOnClickListener(v -> showSecondGuide(v));
        secondImage.setOnClickListener(v -> onCloseClicked(v));
    }

    private void showSecondGuide(View view) {
        if (EfixProxy.proxy(new Object[]{view}, this, efixRedirect, false, 7961).intercepted) {
            return;
        }
        SafeCalls.setVisibility(firstImage, View.GONE);
        SafeCalls.setVisibility(secondImage, View.VISIBLE);
    }

    private void onCloseClicked(View view) {
        if (EfixProxy.proxy(new Object[]{view}, this, efixRedirect, false, 7958).intercepted) {
            return;
        }
        dismissAllowingStateLoss();
        // Writing false here is what makes shouldShowNewGuide return false on every later call.
        saveNewGuideFlag(false);
    }

    private void saveNewGuideFlag(boolean newGuide) {
        if (EfixProxy.proxy(new Object[]{new Byte(newGuide ? (byte)1 : (byte)0)}, this, efixRedirect, false, 7949).intercepted) {
            return;
        }
        KvStore prefs1 = prefs;
        if (prefs1 != null) {
            prefs1.putBoolean("LightNewGuide", newGuide);
        }
    }

    private static boolean shouldShowNewGuide() {
        ProxyResult proxyResult = EfixProxy.proxy(new Object[0], null, efixRedirect, true, 7953);
        if (proxyResult.intercepted) {
            return (Boolean) proxyResult.result;
        }
        KvStore prefs1 = prefs;
        // Defaults to true when the key was never written. A fresh store reads true and shows the
        // guide; after the close tap it reads false.
        return prefs1 != null && prefs1.getBoolean("LightNewGuide", true);
    }

    public static void showGuideDialog(Context context, DialogInterface.OnDismissListener listener) {
        if (EfixProxy.proxy(new Object[]{context, listener}, null, efixRedirect, true, 7955).intercepted) {
            return;
        }
        // Both the stored flag and the A/B switch (which defaults to true) must pass. Otherwise
        // nothing is shown and the listener is not attached.
        if (shouldShowNewGuide() && com.valdanor.core.ab.AbTest.isTrue("ab_light_big_new_guide_5050", true)) {
            NewGuideLightDialog dialog = new NewGuideLightDialog();
            if (listener != null) {
                dialog.setOnDismissListener(listener);
            }
            // The context is cast to FragmentActivity, so callers must pass one. No tag is given
            // to the fragment manager.
            dialog.show(((FragmentActivity) context).getSupportFragmentManager(), null);
        }
    }
}
