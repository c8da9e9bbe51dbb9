/*
 * A home-page card with three fixed slots, each showing a name and count from a list of
 * communicated items and opening that item's link when tapped. setData keeps the list and fills
 * the slots only when it has three or more entries; otherwise it hides the card. The click
 * handlers read the same stored list by index. openLink sends links whose path is package to the
 * main activity as a flagged bundle carrying the link in JSON, and routes every other link by URL.
 */
package com.valdanor.station.home.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.valdanor.router.Router;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.functional.UrlParser;
import com.valdanor.station.home.R;
import com.valdanor.station.home.entity.TargetResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeCommunicatedCardView extends LinearLayout {
    LinearLayout rootLayout;
    HomeCommunicatedItemView item01;
    HomeCommunicatedItemView item02;
    HomeCommunicatedItemView item03;

    /**
     * Starts empty, so clicks before setData do nothing; setData may replace it with null, which
     * every handler checks.
     */
    List<TargetResponse.CommunicatedItem> items = new ArrayList<>();

    public HomeCommunicatedCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HomeCommunicatedCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Passing attachToRoot true puts the layout's children inside this view, so the
        // findViewById calls below search that inflated content.
        LayoutInflater.from(context).inflate(R.layout.layout_home_commuticated_target, this, true);
        rootLayout = findViewById(R.id.root);
        item01 = findViewById(R.id.target01);
        item02 = findViewById(R.id.target02);
        item03 = findViewById(R.id.target03);

        item01.setOnClickListener(this::onItem01Click);
        item02.setOnClickListener(this::onItem02Click);
        item03.setOnClickListener(this::onItem03Click);
    }

    private void onItem03Click(View view) {
        // Index 2 needs at least three items; a click on a shorter or null list is ignored.
        if ((items != null && items.size() > 2)) {
            openLink(items.get(2).link_url);
        }
    }

    private void onItem02Click(View view) {
        if ((items != null && items.size() > 1)) {
            openLink(items.get(1).link_url);
        }
    }

    private void onItem01Click(View view) {
        if ((items != null && items.size() > 0)) {
            openLink(items.get(0).link_url);
        }
    }

    public void setData(List<TargetResponse.CommunicatedItem> itemList) {
        items = itemList;
        // Items past the third are ignored: a five-item list fills the slots from indices 0, 1 and
        // 2. The name becomes each slot's tag label and the count its content text, following the
        // item view's setData parameter order.
        if (items != null && items.size() > 2) {
            setVisibility(VISIBLE);
            item01.setData(items.get(0).name, items.get(0).count);
            item02.setData(items.get(1).name, items.get(1).count);
            item03.setData(items.get(2).name, items.get(2).count);
        } else {
            // The card stays hidden until a later call supplies three or more items.
            setVisibility(GONE);
        }
    }

    private void openLink(String url) {
        // Only the parsed path is compared, so any link whose path parses to package takes the
        // first branch, whatever its other parts.
        String schemeType = UrlParser.parseUrl(url).path;
        if (TextUtils.equals(schemeType, "package")) {
            Bundle bundle = new Bundle();
            //发送跳包裹Tab的消息
            bundle.putBoolean("msg_go_package_tab", true);
            // The whole link is passed on unchanged, as JSON under the key scheme, inside a string
            // extra.
            JSONObject extra = new JSONObject();
            try {
                extra.put("scheme", url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            bundle.putString("msg_go_package_tab_data", extra.toString());
            Router.build("station_main_activity").with(bundle).go(getContext());
        } else {
            // Every link whose path is not package goes through the shared navigator's URL
            // routing.
            RouteNavigator.getInstance().navigateByUrl(getContext(), url);
        }
    }
}
