package com.valdanor.station.scan_component.light;

import android.view.View;

/**
 * The light-bar mode switch of the scan screens, whatever view shows it: the icon follows the
 * switch's state, a click toggles it, and the switch can be hidden.
 */
public interface LightBarSwitch {

    void setLightBarSwitchIcon(boolean checked);

    void setOnSwitchListener(View.OnClickListener listener);

    void setVisible(boolean visible);
}
