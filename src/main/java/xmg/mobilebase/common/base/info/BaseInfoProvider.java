package xmg.mobilebase.common.base.info;

import com.valdanor.pinduoduo.arch.foundation.Foundation;

/**
 * Hands out the app's BaseInfo; Foundation must be initialised first.
 */
public class BaseInfoProvider {

    public static BaseInfo get() {
        return new BaseInfo(Foundation.getInstance());
    }
}
