package com.valdanor.almighty.ai.download;

import android.content.Context;

import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.bean.AlmightyInitAndWaitCallback;
import com.valdanor.almighty.bean.AlmightyResponse;
import com.valdanor.almighty.report3.AlmightyAiReporter;
import com.valdanor.almighty.service.inference.session.SessionInitParam;
import com.valdanor.almighty.session.service.AiSessionService;
import com.valdanor.core.log.Logger;

import java.util.Collections;
import java.util.List;

/**
 * Downloads what a session needs without building it: first the model's component, then the
 * session's native libraries (AiResourceHelper), and answers with the status of the step that
 * ended it. The download report is sent once at the end. A cancelled task answers nothing.
 */
public class SessionTask implements AiSessionService.SessionHandle {

    private static final String TAG = "Almighty.SessionTask";

    private volatile boolean done;
    private volatile boolean cancelled;

    public void start(final Context context, final SessionInitParam param, List<String> soNames,
                      final AlmightyAiReporter.DownloadReport report, final AlmightyCallback<AlmightyAiStatus> callback) {
        final List<String> soList = soNames == null ? Collections.<String>emptyList() : soNames;
        AiResourceHelper.downloadModel(param, report, new AlmightyInitAndWaitCallback<AlmightyResponse<Void>>() {
            @Override
            public void onDownload() {
            }

            @Override
            public void callback(AlmightyResponse<Void> response) {
                if (!response.isSuccess()) {
                    Logger.w(TAG, "model download failed: %s", response.getMsg());
                    finish(new AlmightyAiStatus(AlmightyAiCode.DOWNLOAD_MODEL_FAILED, response.getMsg()), report, callback);
                    return;
                }
                AiResourceHelper.ensureSo(context, false, param.getModelId(), soList, param.getBizType(), param.getPriority(), report,
                        new AlmightyInitAndWaitCallback<AlmightyAiStatus>() {
                            @Override
                            public void onDownload() {
                            }

                            @Override
                            public void callback(AlmightyAiStatus status) {
                                finish(status, report, callback);
                            }
                        });
            }
        });
    }

    private void finish(AlmightyAiStatus status, AlmightyAiReporter.DownloadReport report, AlmightyCallback<AlmightyAiStatus> callback) {
        done = true;
        if (report != null) {
            report.errorMsg = status.msg;
            AlmightyAiReporter.reportDownload(report);
        }
        if (!cancelled) {
            callback.callback(status);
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
