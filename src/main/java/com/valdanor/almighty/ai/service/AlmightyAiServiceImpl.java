/*
 * Creates AI sessions either asynchronously on the Almighty thread pool or synchronously through
 * AiSessionImpl. createSession refuses once the destroyed flag is set, then removes the excluded
 * formats from a copy of the list. On the async path, startAiSession checks the environment and
 * loads each remaining engine before starting a session. On the sync path, an AiSessionImpl is
 * opened and its outcome is reported.
 */
package com.valdanor.almighty.ai.service;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.almighty.ai.AiEnvironment;
import com.valdanor.almighty.ai.report.AiReporter;
import com.valdanor.almighty.ai.session.AiSessionImpl;
import com.valdanor.almighty.ai.session.SessionRequestDispatcher;
import com.valdanor.almighty.ai.session.SessionStarter;
import com.valdanor.almighty.bean.Callback;
import com.valdanor.almighty.bean.ErrorCode2;
import com.valdanor.almighty.bean.ErrorInfo;
import com.valdanor.almighty.bean.LoadCallback;
import com.valdanor.almighty.bean.Priority;
import com.valdanor.almighty.bean.Result;
import com.valdanor.almighty.engine.so.loader.SoLoader;
import com.valdanor.almighty.service.ai.AlmightyAiService;
import com.valdanor.almighty.service.ai.AiResult;
import com.valdanor.almighty.service.ai.request.AiRequest;
import com.valdanor.almighty.service.impl.AlmightyBaseService;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AlmightyAiServiceImpl extends AlmightyBaseService implements AlmightyAiService {

    // 创建会话前从引擎列表中移除的引擎
    private static final List<String> excludedFormats = Arrays.asList("yuv", "pnn");

    public static final Parcelable.Creator<AlmightyAiServiceImpl> CREATOR = new Parcelable.Creator<AlmightyAiServiceImpl>() {
        @Override
        public AlmightyAiServiceImpl createFromParcel(Parcel source) {
            return new AlmightyAiServiceImpl(source);
        }

        @Override
        public AlmightyAiServiceImpl[] newArray(int size) {
            return new AlmightyAiServiceImpl[size];
        }
    };

    /**
     * Volatile so that a write made on another thread is seen by createSession without locking.
     */
    private volatile boolean destroyed;

    public AlmightyAiServiceImpl(String sdkName) {
        super(sdkName);
    }

    protected AlmightyAiServiceImpl(Parcel in) {
        super(in);
    }

    public Result<AiResult> startAiSession(Context context, AiRequest request, List<String> formats) {
        // On failure the error always names "pnn", whichever formats were requested.
        if (!AiEnvironment.isReady(context)) {
            return Result.error(new ErrorInfo(ErrorCode2.SO_NOT_READY, "pnn"));
        }
        if (formats != null) {
            // 校验引擎
            SoLoader soLoader = SoLoader.getInstance();
            Iterator<String> iterator = SafeCalls.iterator(formats);
            // Returns at the first format that is not ready or fails to load, so earlier formats
            // may already be loaded; for [a, b] with b not ready, a stays loaded.
            while (iterator.hasNext()) {
                String format = iterator.next();
                if (!soLoader.isReady(context, format)) {
                    return Result.error(new ErrorInfo(ErrorCode2.SO_NOT_READY, format));
                }
                if (!soLoader.load(format)) {
                    return Result.error(new ErrorInfo(ErrorCode2.SO_NOT_READY, format));
                }
            }
        }
        return SessionStarter.start(getSdkBridge(), context, request);
    }

    private List<String> removeExcludedFormats(List<String> formats) {
        // Copies the list first so the caller's list, which may be fixed-size, is left unchanged.
        // removeAll drops every match, so ["yuv", "x", "yuv"] becomes ["x"], and null passes
        // through as null.
        if (formats != null) {
            formats = new ArrayList<>(formats);
            formats.removeAll(excludedFormats);
        }
        return formats;
    }

    @Override
    public AiSession createSession(Context context, AiRequest request, List<String> formats, Callback<Result<AiResult>> callback) {
        if (destroyed) {
            Logger.info("Almighty.AlmightyAiService", "createSession, isDestroy");
            // The error reaches the caller only through the callback; the null return carries no
            // reason.
            callback.callback(Result.error(ErrorCode2.PLUGIN_AI_NOT_START));
            return null;
        }
        List<String> filteredFormats = removeExcludedFormats(formats);
        // The call returns at once, and the result arrives later through the callback on a pool
        // thread.
        if (request.isAsync()) {
            Future<?> future = ThreadPoolManager.getInstance().schedule(ThreadBiz.Almighty, "Almighty#CreateAiSession", new Runnable() {
                @Override
                public void run() {
                    Result<AiResult> result = startAiSession(context, request, filteredFormats);
                    callback.callback(result);
                }
            }, 0, TimeUnit.MILLISECONDS);
            // start() attempts a non-interrupting cancel of the scheduled task, and isActive() is
            // true once that task has finished or been cancelled.
            return new AiSession() {
                @Override
                public void start() {
                    try {
                        future.cancel(false);
                    } catch (Exception e) {
                        Logger.error("Almighty.AlmightyAiService", "createAiSession dispose", e);
                    }
                }

                @Override
                public boolean isActive() {
                    return future.isDone();
                }
            };
        } else {
            AiSessionImpl session = new AiSessionImpl();
            // A new report is made for each call and passed into open, then sent from the callback
            // with errorCode copied from the result.
            final AiReporter.AiReport report = new AiReporter.AiReport();
            report.stage = 0;
            session.open(context, request, true, filteredFormats, report, new Callback<Result<AiResult>>() {
                @Override
                public void onCancel() {
                    callback.onCancel();
                }

                @Override
                public void callback(Result<AiResult> result) {
                    callback.callback(result);
                    ErrorInfo errorInfo = result.getErrorInfo();
                    report.errorCode = errorInfo.code;
                    AiReporter.report(report);
                    // The follow-up depends on the report's resultCode. The new request keeps the
                    // model id, business name, minimum version, param and tag, passes null for the
                    // other arguments and uses LOW priority; its dispatch callbacks ignore both
                    // the result and cancellation.
                    if (report.resultCode == 0) {
                        // 成功后以低优先级再次分发同一模型的请求
                        AiRequest req = AiRequest.create(
                                request.getModelId(), request.getBizName(), null, null,
                                request.getMinVersion(), request.getParam(), null, null,
                                Priority.LOW);
                        req.setTag(request.getTag());
                        SessionRequestDispatcher.dispatch(req, null, new LoadCallback<Integer>() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void callback(Integer value) {
                            }
                        });
                    }
                }
            });
            return session;
        }
    }

}
