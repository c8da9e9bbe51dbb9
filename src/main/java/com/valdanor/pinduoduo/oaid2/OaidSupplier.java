/*
 * Contract for an OAID source: call init with a Context, then read the identifier with getOaid.
 */
package com.valdanor.pinduoduo.oaid2;

import android.content.Context;

public interface OaidSupplier {

    void init(Context context);
    String getOaid();
}
