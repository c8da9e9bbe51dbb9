/*
 * Resolves the console trace file as a fixed file name inside the data directory returned for the
 * ALMIGHTY storage scope, using the context from AlmightyFacade.
 */
package com.valdanor.almighty.client.console.trace;

import android.content.Context;

import com.valdanor.almighty.client.AlmightyFacade;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.storage.StorageScope;

import java.io.File;

public class ConsoleTraceConstants {
    public static File getTraceLogFile() {
        Context ctx = AlmightyFacade.getContext();
        // Without a context it logs and returns null, and ConsoleTraceWriter checks for that
        // before touching the file.
        if (ctx == null) {
            Logger.i("Almighty.AlmightyTracerConstants", "getConsoleTraceLogFile: ctx is null!");
            return null;
        }
        File dataDir = Storage.getDataDir(ctx, StorageScope.ALMIGHTY);
        return new File(dataDir, "pdd_almighty_trace.pdd");
    }
}
