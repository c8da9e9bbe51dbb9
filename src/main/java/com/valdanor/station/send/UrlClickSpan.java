/*
 * Clickable text span that hands its stored URL to RouteNavigator on tap and draws its text in a
 * fixed opaque color without an underline.
 */
package com.valdanor.station.send;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.valdanor.station.RouteNavigator;

public class UrlClickSpan extends ClickableSpan {

    private String url;
    private Context context;
    public UrlClickSpan(Context context, String url){
        this.url = url;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        RouteNavigator.getInstance().navigateByUrl(context,url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Runs after super applies the default link styling, so it replaces that underline and
        // color.
        ds.setUnderlineText(false);
        ds.setColor(0xFF5676E2);
    }
}
