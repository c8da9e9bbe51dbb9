/*
 * Activity that hosts a WebFragment built by the router from its own intent extras, forwards
 * activity results to it and reacts to the url extra. handleIntent closes the page when url is
 * empty and makes the status bar translucent when the url asks for full screen. Each of the three
 * overridden hooks first asks PatchDispatcher and returns early when it reports the call handled.
 */
package com.valdanor.station.web;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.WindowManager;

import com.android.efix.PatchDispatcher;
import com.valdanor.pinduoduo.aop_defensor.UriParamGuard;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;

/**
 * 页面参数透传给 {@link WebFragment}
 */
@Deprecated
public class WebActivityV2 extends BaseStationActivity {

    WebFragment webFragment;


    @Override
    public void initViews() {
        // When the dispatcher reports handled, the fragment is not created and webFragment stays
        // null.
        if (PatchDispatcher.dispatchNoArgs(this, 2514).handled) {
            return;
        }
        // Without the container in the layout no fragment is added, getPageFragment returns null
        // and results are not forwarded.
        if (findViewById(R.id.web_container) != null) {
            webFragment = (WebFragment) Router.build("station_web_fragment")
                    .with(getIntent().getExtras())
                    .getFragment(this);
            // commitAllowingStateLoss lets the add go through even after state was saved, at the
            // cost that the transaction may not survive a restore.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.web_container, webFragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public Fragment getPageFragment() {
        return webFragment;
    }

    @Override
    public void handleIntent(Intent intent) {
        if (PatchDispatcher.dispatchOneArg(intent, this, 2517).handled || intent == null){
            return;
        }
        String url = null;
        if (intent.hasExtra("url")) {
            url = intent.getStringExtra("url");
        }
        // A missing url extra and an empty string both close the page.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        // Only a query value of exactly "1" for _pdd_fs turns this on; "0", "true" or no such
        // parameter leaves the window unchanged.
        boolean isFullScreenWindow = TextUtils.equals("1", UriParamGuard.getQueryParameter(Uri.parse(url), "_pdd_fs"));
        if (isFullScreenWindow) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public boolean canSwipeBack() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_activity_web_v2;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (PatchDispatcher.dispatchThreeArgs(requestCode, resultCode, data, this, 2520).handled) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the fragment only after the base class handled them, and only when the
        // fragment was created.
        if (webFragment != null) {
            webFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
