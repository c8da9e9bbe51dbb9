package xmg.mobilebase.kenit.entry;

import android.app.Application;
import android.content.Intent;

/**
 * The ApplicationLike that app delegates extend: it keeps the loader's values and leaves each
 * callback to the subclass.
 */
public class DefaultApplicationLike extends ApplicationLike {

    public DefaultApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag,
                                  long applicationStartElapsedTime, long applicationStartMillisTime,
                                  Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime,
                applicationStartMillisTime, tinkerResultIntent);
    }
}
