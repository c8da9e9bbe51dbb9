/*
 * A variant of the image-based light-bar switch that keeps the parent's listener and visibility
 * handling and only swaps in a second pair of open and closed drawables.
 */
package com.valdanor.station.scan_component.light;

import android.content.Context;
import android.util.AttributeSet;

import com.android.efix.EfixProxy;
import com.android.efix.EfixRedirect;
import com.valdanor.station.scan_component.R;

public class RuralLightBarSwitchImageView extends LightBarSwitchImageView {
    // Hotfix hook: when a patch intercepts a call, the original body is skipped
    public static EfixRedirect efixRedirect2;

    public RuralLightBarSwitchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RuralLightBarSwitchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setLightBarSwitchIcon(boolean checked) {
        if (EfixProxy.proxy(new Object[]{new Byte(checked ? (byte)1 : (byte)0)}, this, efixRedirect2, false, 7859).intercepted) {
            return;
        }
        // super is not called, so this class only ever applies the second drawable pair.
        if (checked) {
            setImageResource(R.drawable.ic_light_mode_switch_open2);
        } else {
            setImageResource(R.drawable.ic_light_mode_switch_close2);
        }
    }
}
