package com.valdanor.pinduoduo.apm.common.safe;

import android.app.Application;

import com.valdanor.pinduoduo.apm.common.PapmContext;

/**
 * System services looked up through the apm's application; null before init or on failure.
 */
public class SystemServices {

    public static Object getSystemService(String name) {
        Application app = PapmContext.getInstance().getApplication();
        if (app == null) {
            return null;
        }
        try {
            return app.getSystemService(name);
        } catch (Throwable t) {
            return null;
        }
    }
}
