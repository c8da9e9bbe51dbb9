/*
 * Reads and writes string values through the thread delegate of InternalMeco's current delegate.
 * When the delegate or its thread delegate is null, a write does nothing and a read returns an
 * empty string.
 */
package meco.util;

import meco.core.InternalMeco;
import meco.core.MecoDelegate;

public class MMKVHelper {

    /**
     * Package-private, unlike the setter. A caller cannot tell an empty stored value from a
     * missing delegate.
     */
    static String getMMKVValue(String key) {
        MecoDelegate delegate = InternalMeco.getInstance().getDelegate();
        if(delegate != null && delegate.getThreadDelegate() != null) {
            return delegate.getThreadDelegate().getMMKVValue(key);
        }
        return "";
    }
    public static void setMMKVValue(String key,String value) {
        MecoDelegate delegate = InternalMeco.getInstance().getDelegate();
        if(delegate != null && delegate.getThreadDelegate() != null) {
            delegate.getThreadDelegate().setMMKVValue(key,value);
        }
    }

}
