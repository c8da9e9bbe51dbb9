/*
 * Application class whose constructor only hands KenitApplication a fixed number, two class names
 * given as strings, and three flags.
 */
package com.valdanor.station;

import xmg.mobilebase.kenit.loader.app.KenitApplication;

public class SampleApplication extends KenitApplication {

    public SampleApplication() {
        super(
                15,
                "com.valdanor.station.appinit.StationApplicationLike",
                "xmg.mobilebase.kenit.loader.KenitLoader",
                false,
                true,
                false
        );
    }
}
