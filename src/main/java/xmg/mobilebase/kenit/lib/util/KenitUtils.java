package xmg.mobilebase.kenit.lib.util;

import xmg.mobilebase.kenit.entry.ApplicationLike;

/**
 * Reads the patch loader's settings of the running app.
 */
public class KenitUtils {
    /** Flags value that switches patch loading off. */
    public static final int KENIT_DISABLE = 0;

    /** Whether the app was started with patch loading on (its loader flags are not 0). */
    public static boolean isKenitEnabled(ApplicationLike applicationLike) {
        return applicationLike != null && applicationLike.getTinkerFlags() != KENIT_DISABLE;
    }
}
