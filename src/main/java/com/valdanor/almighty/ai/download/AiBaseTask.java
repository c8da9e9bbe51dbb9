package com.valdanor.almighty.ai.download;

import android.app.Activity;
import android.content.Context;

/**
 * What the AI tasks that run in the background share.
 */
public class AiBaseTask {

    /** An Activity is swapped for its application context, so a background task does not keep it. */
    public static Context wrapContext(Context context) {
        return context instanceof Activity ? context.getApplicationContext() : context;
    }
}
