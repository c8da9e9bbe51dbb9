/*
 * Sends each distinct track request at most once per manager. New requests are posted to a
 * handler, where ListIdUtil binds them against a weakly held LegoContext.
 */
package com.valdanor.pinduoduo.lego.v8.track;

import android.text.TextUtils;

import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.list.ListIdUtil;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LegoTrackManager {
    private final WeakReference<LegoContext> contextRef;
    private final String tag = "LegoTrackManager";
    /**
     * Static, so the handler made by the first constructor is shared by every later manager.
     */
    private static PddHandler handler;
    /**
     * Holds the requests this manager has already posted; contains scans it linearly.
     */
    List<String> tracked;

    public LegoTrackManager(LegoContext context){
        this.tracked = new ArrayList<>();
        this.contextRef = new WeakReference<>(context);
        if(handler == null){
            handler = LegoHandler.createLegoHandler();
        }
    }

    private void track(String request) {
        // If the context was collected before the task ran, or the request is null or empty,
        // nothing is bound.
        LegoContext context = contextRef.get();
        if(context != null && !TextUtils.isEmpty(request)){
            ListIdUtil.bindListId(request, context);
        }
    }

    public void manualTrack(String trackRequest){
        if(tracked.contains(trackRequest)){
            return;
        }
        handler.post("LegoTrackManager#manualTrack", () -> {
            track(trackRequest);
        });
        // The request is recorded even when track later binds nothing, so it is never retried by
        // this manager.
        tracked.add(trackRequest);
    }
}
