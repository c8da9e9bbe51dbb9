/*
 * Hook told about failed Activity starts and about dummy service lookups.
 */
package com.valdanor.router;

import android.content.Intent;

public interface RouterReporter {
    void startActivityFail(Intent intent, Exception e);

    void dummyService(Class<?> clazz, String msg);
}
