package com.valdanor.almighty.ai.download;

import android.content.Context;

import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyAiResponse;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.bean.AlmightyCallbackWait;
import com.valdanor.almighty.bean.AlmightyInitAndWaitCallback;
import com.valdanor.almighty.bean.AlmightyResponse;
import com.valdanor.almighty.client.AlmightyFacade;
import com.valdanor.almighty.core.AlmightyClient;
import com.valdanor.almighty.inference.AiSession;
import com.valdanor.almighty.report3.AlmightyAiReporter;
import com.valdanor.almighty.service.inference.session.SessionInitParam;
import com.valdanor.almighty.session.service.AiSessionService;

import java.util.Collections;
import java.util.List;

/**
 * Builds a session whose model or native libraries may first have to be downloaded: the model's
 * component, then the libraries (AiResourceHelper), then the session itself as
 * AiSessionService.buildSession does. The caller hears onDownload when a download starts; the
 * download report records what was fetched (downloadComponent 1 when the component came in this
 * run). A cancelled creator answers nothing.
 */
public class SessionCreator implements AiSessionService.SessionHandle {

    private volatile boolean done;
    private volatile boolean cancelled;

    public void create(final Context context, final SessionInitParam param, final List<String> soNames,
                       final AlmightyAiReporter.DownloadReport report,
                       final AlmightyCallbackWait<AlmightyAiResponse<AiSession>> callback) {
        final List<String> soList = soNames == null ? Collections.<String>emptyList() : soNames;
        AiResourceHelper.downloadModel(param, report, new AlmightyInitAndWaitCallback<AlmightyResponse<Void>>() {
            @Override
            public void onDownload() {
                if (!cancelled) {
                    callback.onDownload();
                }
            }

            @Override
            public void callback(AlmightyResponse<Void> response) {
                if (!response.isSuccess()) {
                    finish(AlmightyAiResponse.<AiSession>fromStatus(
                            new AlmightyAiStatus(AlmightyAiCode.DOWNLOAD_MODEL_FAILED, response.getMsg())), callback);
                    return;
                }
                AiResourceHelper.ensureSo(context, false, param.getModelId(), soList, param.getBizType(), param.getPriority(), report,
                        new AlmightyInitAndWaitCallback<AlmightyAiStatus>() {
                            @Override
                            public void onDownload() {
                                if (!cancelled) {
                                    callback.onDownload();
                                }
                            }

                            @Override
                            public void callback(AlmightyAiStatus status) {
                                if (status.code != AlmightyAiCode.SUCCESS) {
                                    finish(AlmightyAiResponse.<AiSession>fromStatus(status), callback);
                                    return;
                                }
                                if (cancelled) {
                                    done = true;
                                    return;
                                }
                                AlmightyClient client = AlmightyFacade.getAlmightyClient();
                                if (client == null) {
                                    finish(AlmightyAiResponse.<AiSession>fromCode(AlmightyAiCode.PLUGIN_AI_NOT_START), callback);
                                    return;
                                }
                                finish(new AiSessionService().buildSession(client, context, param, soList), callback);
                            }
                        });
            }
        });
    }

    private void finish(AlmightyAiResponse<AiSession> response, AlmightyCallbackWait<AlmightyAiResponse<AiSession>> callback) {
        done = true;
        if (!cancelled) {
            callback.callback(response);
        }
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
