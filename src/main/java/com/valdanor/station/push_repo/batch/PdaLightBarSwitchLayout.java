/*
 * Light-bar switch layout that forwards the selected state and a click listener to the child image
 * iv_switch_light, and shows or hides the whole layout.
 */
package com.valdanor.station.push_repo.batch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.efix.EfixProxy;
import com.android.efix.PatchRedirect;
import com.valdanor.station.push_repo.R;
import com.valdanor.station.scan_component.light.LightBarSwitch;

public class PdaLightBarSwitchLayout extends LinearLayout implements LightBarSwitch {
    public static PatchRedirect efixTag;

    private ImageView lightSwitchView;

    public PdaLightBarSwitchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PdaLightBarSwitchLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
    }

    @Override
    public void setLightBarSwitchIcon(boolean shown) {
        // When EfixProxy reports the call intercepted, the body is skipped; each overridden method
        // starts this way.
        if (EfixProxy.proxy(new Object[]{new Byte(shown ? (byte) 1 : (byte) 0)}, this, efixTag, false, 5035).intercepted) {
            return;
        }
        // The child is looked up on every call, so these methods only take effect once the
        // children are inflated; without the child the call does nothing.
        lightSwitchView = findViewById(R.id.iv_switch_light);
        if (lightSwitchView != null) {
            lightSwitchView.setSelected(shown);
        }
    }

    @Override
    public void setOnSwitchListener(View.OnClickListener listener) {
        if (EfixProxy.proxy(new Object[]{listener}, this, efixTag, false, 5037).intercepted) {
            return;
        }
        lightSwitchView = findViewById(R.id.iv_switch_light);
        if (lightSwitchView != null) {
            lightSwitchView.setOnClickListener(listener);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (EfixProxy.proxy(new Object[]{new Byte(visible ? (byte) 1 : (byte) 0)}, this, efixTag, false, 5038).intercepted) {
            return;
        }
        // GONE, not INVISIBLE, so a hidden switch also gives up its layout space.
        setVisibility(visible ? VISIBLE : GONE);
    }
}
