package com.valdanor.station.biztools.dialog;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The full-window container that {@link StationLegoDialog} lays over the activity's decor view and
 * loads the lego page's fragment into (hence its own view id). Its immersive guard tells the page
 * (LegoV8ContainerFragment) and the dialog that the container owns the status bar: while it is on,
 * neither of them changes it.
 */
public class StationLegoView extends FrameLayout {

    private boolean immersiveGuardEnabled;

    public StationLegoView(Context context) {
        super(context);
        setId(View.generateViewId());
    }

    public void setImmersiveGuardEnabled(boolean enabled) {
        this.immersiveGuardEnabled = enabled;
    }

    public boolean getImmersiveGuardEnabled() {
        return immersiveGuardEnabled;
    }
}
