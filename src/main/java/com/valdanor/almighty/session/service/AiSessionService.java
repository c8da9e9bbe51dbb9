/*
 * Creates AI inference sessions once their native libraries are present and loaded.
 * createAiSession picks one of two paths by whether the init param is already initialized. On one
 * path a pool task loads the libraries and builds the session directly. On the other a
 * SessionCreator produces the result, which is then reported, after which low-priority refreshes
 * of the component, pnn and business libraries are scheduled. createSessionTask hands the work to
 * a SessionTask instead. Both paths first drop the built-in yuv and pnn names from the caller's
 * list, and the static updatingSos set keeps a library from being rescheduled once marked.
 */
package com.valdanor.almighty.session.service;

import android.content.Context;

import com.valdanor.almighty.ai.PnnLoader;
import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyAiResponse;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.bean.AlmightyCallbackWait;
import com.valdanor.almighty.bean.AlmightyInitAndWaitCallback;
import com.valdanor.almighty.bean.AlmightyPriority;
import com.valdanor.almighty.bean.AlmightyResponse;
import com.valdanor.almighty.loader.so.SoLoader;
import com.valdanor.almighty.core.AlmightyClient;
import com.valdanor.almighty.service.inference.session.SessionInitParam;
import com.valdanor.almighty.inference.AiSession;
import com.valdanor.almighty.ai.download.AiModelManager;
import com.valdanor.almighty.ai.download.AiResourceHelper;
import com.valdanor.almighty.ai.download.SessionCreator;
import com.valdanor.almighty.ai.download.SessionTask;
import com.valdanor.almighty.report3.AlmightyAiReporter;
import com.valdanor.almighty.report3.AlmightyAiReporter.DownloadReport;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AiSessionService {

    /**
     * Lets callers poll or abandon a creation. The object returned is a wrapper over a thread-pool
     * future, the SessionCreator itself, or the SessionTask itself.
     */
    public interface SessionHandle {
        boolean isDone();
        void cancel();
    }

    /**
     * Names removed by excludeBuiltinSos; pnn is loaded separately by PnnLoader in buildSession
     * and refreshed separately after a result.
     */
    private static final List<String> EXCLUDED_SO_NAMES = Arrays.asList("yuv", "pnn");
    /** so names whose update has already been scheduled */
    private static final Set<String> updatingSos = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Returns a copy without yuv and pnn, removing every occurrence and leaving the caller's list
     * untouched; null stays null. For example, [pnn, face, yuv, face] gives [face, face].
     */
    private List<String> excludeBuiltinSos(List<String> soNames) {
        List<String> ret;
        if (soNames == null) {
            ret = null;
        } else {
            ret = new ArrayList<>(soNames);
            ret.removeAll(EXCLUDED_SO_NAMES);
        }
        return ret;
    }

    /**
     * Loads pnn first, then walks the requested libraries in order, stopping at the first one that
     * is absent from the device or fails to load. That case returns SO_NOT_READY naming the
     * library. Only when all succeed is the session created through AiModelManager; a null list
     * skips the library checks.
     */
    public AlmightyAiResponse<AiSession> buildSession(AlmightyClient client, Context context, SessionInitParam param, List<String> soNames) {
        if (!PnnLoader.load(context)) {
            return AlmightyAiResponse.fromStatus(new AlmightyAiStatus(AlmightyAiCode.SO_NOT_READY, "pnn"));
        }
        if (soNames != null) {
            SoLoader soLoader = SoLoader.getInstance();
            Iterator<String> iterator = NullSafeOps.safeListIterator(soNames);
            while (iterator.hasNext()) {
                String so = iterator.next();
                if (!soLoader.hasNativeLibrary(context, so)) {
                    return AlmightyAiResponse.fromStatus(new AlmightyAiStatus(AlmightyAiCode.SO_NOT_READY, so));
                }
                if (!soLoader.tryLoad(so)) {
                    return AlmightyAiResponse.fromStatus(new AlmightyAiStatus(AlmightyAiCode.SO_NOT_READY, so));
                }
            }
        }
        return AiModelManager.createSession(client, context, param);
    }

    public SessionHandle createAiSession(final AlmightyClient client, final Context context, final SessionInitParam param,
                                 List<String> soNames, final AlmightyCallbackWait<AlmightyAiResponse<AiSession>> callbackWait) {
        final List<String> excluded = excludeBuiltinSos(soNames);
        // For an initialized param the session is built on the Almighty pool with zero delay,
        // skipping SessionCreator, download reporting and every refresh below.
        if (param.isInitialized()) {
            final Future<?> future = ThreadPool.getInstance().scheduleTask(ThreadBiz.Almighty, "Almighty#CreateAiSession", new Runnable() {
                @Override
                public void run() {
                    AlmightyAiResponse<AiSession> result = buildSession(client, context, param, excluded);
                    callbackWait.callback(result);
                }
            }, 0, TimeUnit.MILLISECONDS);
            return new SessionHandle() {
                @Override
                public boolean isDone() {
                    return future.isDone();
                }

                @Override
                public void cancel() {
                    try {
                        // Passing false lets a build that is already running finish, so its
                        // callback can still fire after cancel. A failure here is only logged.
                        future.cancel(false);
                    } catch (Exception e) {
                        Logger.w("Almighty.AlmightyAiService", "createAiSession dispose", e);
                    }
                }
            };
        } else {
            // The creator receives report and the result callback, and is itself returned as the
            // handle.
            final SessionCreator creator = new SessionCreator();
            final DownloadReport report = new DownloadReport();
            // Type 0 marks this path's download report; createSessionTask uses 2.
            report.type = 0;
            creator.create(context, param, excluded, report, new AlmightyCallbackWait<AlmightyAiResponse<AiSession>>() {
                @Override
                public void onDownload() {
                    callbackWait.onDownload();
                }

                @Override
                public void callback(AlmightyAiResponse<AiSession> response) {
                    onResult(response);
                }

                public void onResult(AlmightyAiResponse<AiSession> response) {
                    // The caller gets the result before any reporting or refresh scheduling, so
                    // neither delays it.
                    callbackWait.callback(response);
                    // report the download, then schedule low priority updates of component, pnn and biz so
                    AlmightyAiStatus status = response.getStatus();
                    // No session id is set on report here, so reportDownload sends only if the
                    // creator filled one in.
                    report.errorMsg = status.msg;
                    AlmightyAiReporter.reportDownload(report);

                    // While downloadComponent is still 0, the component is requested again at LOW
                    // priority using the same model id, version, scene, mode and component name,
                    // and the outcome is ignored.
                    if (report.downloadComponent == 0) {
                        SessionInitParam componentParams =
                                SessionInitParam.createWithPriority(param.getModelId(), param.getMinVersion(),
                                null, null, param.getScene(), param.getMode(),
                                null, null, AlmightyPriority.LOW);
                        componentParams.setComponentName(param.getComponentName());
                        AiResourceHelper.downloadModel(componentParams, null, new AlmightyInitAndWaitCallback<AlmightyResponse<Void>>() {
                            @Override
                            public void onDownload() {
                                // do nothing
                            }

                            @Override
                            public void callback(AlmightyResponse<Void> response) {
                                onResponse(response);
                            }

                            public void onResponse(AlmightyResponse<Void> response) {
                                // do nothing
                            }
                        });
                    }

                    // pnn is marked in the shared set before its download starts, so later results
                    // skip it; the outcome is only logged.
                    if (report.downloadPnn == 0 && !updatingSos.contains("pnn")) {
                        Logger.i("Almighty.AlmightyAiService", "init complete, try to update pnn so");
                        updatingSos.add("pnn");
                        PnnLoader.download(false, param.getBizType(), new AlmightyCallback<AlmightyAiStatus>() {
                            @Override
                            public void callback(AlmightyAiStatus pnnStatus) {
                                onStatus(pnnStatus);
                            }

                            public void onStatus(AlmightyAiStatus pnnStatus) {
                                Logger.i("Almighty.AlmightyAiService", "init complete, update pnn so:%s", pnnStatus.toString());
                            }
                        });
                    }

                    if (report.downloadSo == 0) {
                        // The model id takes precedence over the component name as the label for
                        // library downloads, and an empty string is used when both are null.
                        String componentName = param.getModelId() == null ? param.getComponentName() : param.getModelId();
                        componentName = componentName == null ? "" : componentName;
                        List<String> delSos = excluded == null ? new ArrayList<String>() : excluded;
                        // Only after a successful model check are the remaining libraries
                        // scheduled, one download each at LOW priority, skipping any already in
                        // updatingSos.
                        if (AiModelManager.checkModelAndGetSoList(context, param, delSos,
                                null, false).code == AlmightyAiCode.SUCCESS) {
                            Iterator<String> iterator = NullSafeOps.safeListIterator(delSos);
                            while (iterator.hasNext()) {
                                final String soName = iterator.next();
                                if (!updatingSos.contains(soName)) {
                                    Logger.i("Almighty.AlmightyAiService", "init complete, try to update biz so:%s", soName);
                                    updatingSos.add(soName);
                                    AiResourceHelper.downloadSo(context, componentName, Collections.singleton(soName),
                                            param.getBizType(), AlmightyPriority.LOW, null, new AlmightyInitAndWaitCallback<AlmightyAiStatus>() {
                                        @Override
                                        public void onDownload() {
                                            // do nothing
                                        }

                                        @Override
                                        public void callback(AlmightyAiStatus status) {
                                            onStatus(status);
                                        }

                                        public void onStatus(AlmightyAiStatus status) {
                                            Logger.i("Almighty.AlmightyAiService", "init complete, update biz so:%s, code:%d",
                                                    soName, status.code.getValue());
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            });
            return creator;
        }
    }

    /**
     * Starts a SessionTask that reports with type 2 and uses the model id as the session id.
     * Unlike createAiSession there is no shortcut for initialized params, and the callback gets a
     * status rather than a session.
     */
    public SessionHandle createSessionTask(Context context, SessionInitParam param, List<String> soNames,
                                         AlmightyCallback<AlmightyAiStatus> callback) {
        String sessionId = param.getModelId();
        DownloadReport report = new DownloadReport();
        report.sessionId = sessionId;
        report.type = 2;
        SessionTask task = new SessionTask();
        task.start(context, param, excludeBuiltinSos(soNames), report, callback);
        return task;
    }

}
