/*
 * Holds one eagerly created static instance of this Bundle-typed event subclass.
 */
package com.valdanor.almighty.client.ipc;

import android.os.Bundle;

public class AlmightyBundleEvent extends cc.dorteza.ipcinvoker.event.a_2<Bundle> {
    private static final AlmightyBundleEvent instance = new AlmightyBundleEvent();
}
