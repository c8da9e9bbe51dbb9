/*
 * Presents the light-bar switch as a layout whose child image carries the on/off state. The icon
 * call marks that child as selected or not. The listener call hooks clicks on that child only.
 * Visibility applies to the whole layout.
 */
package com.valdanor.station.rural_scan_component.scanIn;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.android.efix.EfixProxy;
import com.android.efix.EfixRedirect;
import com.valdanor.station.rural_scan_component.R;
import com.valdanor.station.scan_component.light.LightBarSwitch;

public class PdaRuralLightBarSwitchLayout extends ConstraintLayout implements LightBarSwitch {
    // Hotfix hook: when a patch intercepts a call, the original body is skipped
    public static EfixRedirect efixRedirect;
    /**
     * This is refreshed by findViewById on each icon or listener call rather than set in a
     * constructor, so it reflects the children present at call time. It stays null until one of
     * those calls runs.
     */
    ImageView switchImage;

    public PdaRuralLightBarSwitchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PdaRuralLightBarSwitchLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setLightBarSwitchIcon(boolean checked) {
        if (EfixProxy.proxy(new Object[]{new Byte(checked ? (byte) 1 : (byte) 0)}, this, efixRedirect, false, 7187).intercepted) {
            return;
        }
        switchImage = findViewById(R.id.switch_light_img_pda);
        // If no child with this id is in the hierarchy, the call does nothing.
        if (switchImage != null) {
            switchImage.setSelected(checked);
        }
    }

    @Override
    public void setOnSwitchListener(OnClickListener listener) {
        if (EfixProxy.proxy(new Object[]{listener}, this, efixRedirect, false, 7191).intercepted) {
            return;
        }
        switchImage = findViewById(R.id.switch_light_img_pda);
        if (switchImage != null) {
            // The listener goes on the image, not on this layout, so taps elsewhere in the layout
            // are not reported to it.
            switchImage.setOnClickListener(listener);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (EfixProxy.proxy(new Object[]{new Byte(visible ? (byte) 1 : (byte) 0)}, this, efixRedirect, false, 7194).intercepted) {
            return;
        }
        // GONE rather than INVISIBLE, so a hidden switch also gives up its space in the parent's
        // layout.
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
