/*
 * Extends AlmightyService with a factory for AI sessions. Each session is built from a context, a
 * request, a list of API names and a result callback, and it offers start() and isActive().
 */
package com.valdanor.almighty.service.ai;

import android.content.Context;

import com.valdanor.almighty.bean.Callback;
import com.valdanor.almighty.bean.Result;
import com.valdanor.almighty.service.AlmightyService;
import com.valdanor.almighty.service.ai.request.AiRequest;

import java.util.List;

public interface AlmightyAiService extends AlmightyService {

    interface AiSession {
        void start();

        boolean isActive();
    }

    AiSession createSession(Context context, AiRequest aiRequest, List<String> apiNameList, Callback<Result<AiResult>> callback);
}
