/*
 * Presents the light-bar switch as a single image view. The checked flag picks between an open and
 * a closed drawable, and clicks on the view itself go to the given listener. Each method first
 * asks the patch hook with its own number and returns early when the call is intercepted.
 */
package com.valdanor.station.scan_component.light;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.android.efix.EfixProxy;
import com.android.efix.EfixRedirect;
import com.valdanor.station.scan_component.R;

public class LightBarSwitchImageView extends AppCompatImageView implements LightBarSwitch {
    // Hotfix hook: when a patch intercepts a call, the original body is skipped
    public static EfixRedirect efixRedirect;

    public LightBarSwitchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LightBarSwitchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setLightBarSwitchIcon(boolean checked) {
        if (EfixProxy.proxy(new Object[]{new Byte(checked ? (byte)1 : (byte)0)}, this, efixRedirect, false, 7781).intercepted) {
            return;
        }
        // The drawable itself is swapped, so the shown image depends only on the last value
        // passed. For example, true shows the open icon until a later call passes false.
        if (checked) {
            setImageResource(R.drawable.ic_light_mode_switch_open);
        } else {
            setImageResource(R.drawable.ic_light_mode_switch_close);
        }
    }

    @Override
    public void setOnSwitchListener(OnClickListener listener) {
        if (EfixProxy.proxy(new Object[]{listener}, this, efixRedirect, false, 7784).intercepted) {
            return;
        }
        // A view holds one click listener, so this replaces any listener set earlier.
        setOnClickListener(listener);
    }

    @Override
    public void setVisible(boolean visible) {
        if (EfixProxy.proxy(new Object[]{new Byte(visible ? (byte)1 : (byte)0)}, this, efixRedirect, false, 7788).intercepted) {
            return;
        }
        // GONE removes the view from layout as well as hiding it.
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
