/*
 * Four-state machine that pairs a built session with a view callback, whichever of the two arrives
 * first. INIT has neither, EMPTY_VIEW has only the view, VM_READY has only the session, and
 * DOM_READY has both and has called renderView. Until a session exists, data, register and gray
 * events are stored in fields. They are replayed into the new session's context when
 * BUNDLE_READY_EVENT builds it through the request's factory. A failed build or a BUNDLE_FAIL sets
 * pendingRefresh, which onEvent returns and which becomes onLoadError once a view is present.
 */
package com.valdanor.pinduoduo.app_lego.v8.preload;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.utils.TaggedLogger;

public class LoadStateMachine {
    /**
     * Set by VIEW_READY_EVENT and never cleared, so it is non-null in EMPTY_VIEW and DOM_READY.
     */
    private PreloadCallback view;
    /**
     * The current session; resetState clears it, but a BUNDLE_FAIL that moves the state back
     * leaves it set.
     */
    private PreloadSession holder;
    private LoadState status;
    /**
     * True after a failed bundle or a session that could not be built, until a later build
     * succeeds or resetState clears it.
     */
    private boolean pendingRefresh;
    private JSONObject templateData;
    private JSONObject pendingData;
    /**
     * resetState leaves this field and pendingEvents untouched, so both are replayed into the next
     * session as well.
     */
    private JSONObject grayData;
    private List<Pair<JSONObject, JSONObject>> pendingEvents;
    /**
     * Becomes true on a reset out of VM_READY or DOM_READY and is never set back, so every later
     * renderView on this instance receives true.
     */
    private boolean fromReset = false;
    private final TaggedLogger loadConfig;

    public enum LoadEvent {
        BUNDLE_READY_EVENT,
        VIEW_READY_EVENT,
        RESET_EVENT,
        DATA_EVENT,
        BUNDLE_FAIL, // resource load failed
        DATA_EVENT2,
        DATA_GRAY
    }

    public enum LoadState {
        INIT,
        EMPTY_VIEW,
        VM_READY,
        DOM_READY
    }

    public interface PreloadCallback {
        void renderView(PreloadSession session, JSONObject data, boolean fromReset);

        void onViewReset();

        void bindHolder(LegoPreloadInfo info);

        void onLoadError();

        default void onPageVisible() {
        }

        default void onPageHidden() {
        }

        default void onBundleFailed() {
        }
    }

    public LoadStateMachine(TaggedLogger loadConfig) {
        this.loadConfig = loadConfig;
        status = LoadState.INIT;
        LegoLog.info("LegoV8LoadFSM", NullSafeOps.safeObjectHashCode(this) + "  new LoadStatusHolder: initial status = " + status);
    }

    private void logUnexpectedEvent(LoadEvent event) {
        LegoLog.info("LegoV8LoadFSM", SafeCalls.formatSafely("receive unexpected event: status=%s event=%s", status, event));
    }

    /**
     * Clears per-load data and the session, dismisses the loading popup only when the AB flag is
     * on, and tells the view; the status is not changed here.
     */
    private void resetState() {
        pendingRefresh = false;
        templateData = null;
        pendingData = null;
        if (holder != null && holder.view != null && LegoPreloadAbFlag.LEGO_CLOSE_POPUP_WHEN_RESET.isEnabled()) {
            holder.view.dismissLoading();
        }
        holder = null;
        if (view != null) {
            view.onViewReset();
        }
    }

    /**
     * The data type depends on the event: a LoadRequest for BUNDLE_READY_EVENT, a PreloadCallback
     * for VIEW_READY_EVENT, a JSONObject for DATA_EVENT and DATA_GRAY, a Pair for DATA_EVENT2, and
     * a Boolean for BUNDLE_FAIL in the two ready states. An event with no case in the current
     * state only produces the log line.
     */
    public boolean onEvent(LoadEvent event, Object data) {
        LoadState oldStatus = status;
        switch (status) {
            case INIT: {
                switch (event) {
                    case BUNDLE_READY_EVENT: {
                        LoadRequest request = (LoadRequest) data;
                        PreloadSession session = null;
                        // A missing task or factory leaves session null and takes the failure
                        // branch.
                        if (request.holder != null && request.factory != null) {
                            session = request.factory.create(request.holder);
                        }
                        if ((session != null)) {
                            pendingRefresh = false;
                            templateData = request.data;
                            holder = session;
                            // Replay order is the gray overrides, then the stored data event, then
                            // the register calls in the order they arrived.
                            if (grayData != null) {
                                session.view.setAbOverrides(grayData);
                            }
                            if (pendingData != null) {
                                session.view.callEvent(9, pendingData);
                                // In INIT the stored data is dropped after it is replayed.
                                pendingData = null;
                            }
                            if (pendingEvents != null) {
                                Iterator i = NullSafeOps.safeListIterator(pendingEvents);
                                while (i.hasNext()) {
                                    Pair<JSONObject, JSONObject> contextData = (Pair<JSONObject, JSONObject>) i.next();
                                    session.view.callRegisterFunction(9, contextData.first, contextData.second);
                                }
                                pendingEvents.clear();
                            }
                            status = LoadState.VM_READY;
                        } else {
                            // With no view yet, the failure is only recorded; VIEW_READY_EVENT
                            // reports it later.
                            pendingRefresh = true;
                        }

                    }
                    break;
                    case VIEW_READY_EVENT: {
                        if (data instanceof PreloadCallback) {
                            status = LoadState.EMPTY_VIEW;
                            view = (PreloadCallback) data;
                            // the bundle may have failed before the view was attached
                            if (pendingRefresh) {
                                view.onLoadError();
                            }
                        }
                    }
                    break;
                    // A reset in INIT or EMPTY_VIEW keeps the status and does not touch fromReset.
                    case RESET_EVENT: {
                        resetState();
                    }
                    break;
                    case DATA_EVENT: {
                        if (data instanceof JSONObject) {
                            pendingData = (JSONObject) data;
                        }
                    }
                    break;
                    case BUNDLE_FAIL: {
                        // The failure payload is ignored in this state; any failure marks a
                        // refresh.
                        pendingRefresh = true;
                    }
                    break;
                    case DATA_EVENT2: {
                        if (data instanceof Pair) {
                            Pair<JSONObject, JSONObject> contextData = (Pair<JSONObject, JSONObject>) data;
                            if (pendingEvents == null) {
                                pendingEvents = new ArrayList<>();
                            }
                            pendingEvents.add(contextData);
                        }
                    }
                    break;
                    case DATA_GRAY: {
                        if (data instanceof JSONObject) {
                            grayData = (JSONObject) data;
                        }
                    }
                    break;
                }
            }
            break;
            case EMPTY_VIEW: {
                switch (event) {
                    case BUNDLE_READY_EVENT: {
                        LoadRequest request = (LoadRequest) data;
                        PreloadSession session = null;
                        if (request.holder != null && request.factory != null) {
                            session = request.factory.create(request.holder);
                        }
                        if ((session != null)) {
                            pendingRefresh = false;
                            templateData = request.data;
                            holder = session;
                            if (grayData != null) {
                                session.view.setAbOverrides(grayData);
                            }
                            if (pendingData != null) {
                                // Unlike the INIT branch, pendingData is kept after the replay
                                // here.
                                session.view.callEvent(9, pendingData);
                            }
                            if (pendingEvents != null) {
                                Iterator i = NullSafeOps.safeListIterator(pendingEvents);
                                while (i.hasNext()) {
                                    Pair<JSONObject, JSONObject> contextData = (Pair<JSONObject, JSONObject>) i.next();
                                    session.view.callRegisterFunction(9, contextData.first, contextData.second);
                                }
                                pendingEvents.clear();
                            }
                            status = LoadState.DOM_READY;
                            // view is non-null because EMPTY_VIEW is only entered with a view set.
                            view.renderView(holder, templateData, fromReset);
                        } else {
                            pendingRefresh = true;
                            // Status stays EMPTY_VIEW, so a later BUNDLE_READY_EVENT can still
                            // render.
                            view.onLoadError();
                        }
                    }
                    break;
                    case VIEW_READY_EVENT: {
                        logUnexpectedEvent(event);
                    }
                    break;
                    case RESET_EVENT: {
                        resetState();
                    }
                    break;
                    case DATA_EVENT: {
                        if (data instanceof JSONObject) {
                            pendingData = (JSONObject) data;
                        }
                    }
                    break;
                    case BUNDLE_FAIL: {
                        pendingRefresh = true;
                        view.onLoadError();
                    }
                    break;
                    case DATA_EVENT2: {
                        if (data instanceof Pair) {
                            Pair<JSONObject, JSONObject> contextData = (Pair<JSONObject, JSONObject>) data;
                            if (pendingEvents == null) {
                                pendingEvents = new ArrayList<>();
                            }
                            pendingEvents.add(contextData);
                        }
                    }
                    break;
                    case DATA_GRAY: {
                        if (data instanceof JSONObject) {
                            grayData = (JSONObject) data;
                        }
                    }
                    break;
                }
            }
            break;
            // This state has no BUNDLE_READY_EVENT case, so another bundle that arrives while a
            // session exists is ignored.
            case VM_READY: {
                switch (event) {
                    case VIEW_READY_EVENT: {
                        if (data instanceof PreloadCallback) {
                            view = (PreloadCallback) data;
                            status = LoadState.DOM_READY;
                            view.renderView(holder, templateData, fromReset);
                        }
                    }
                    break;
                    case RESET_EVENT: {
                        // Returns to INIT because no view is attached, and marks the next render
                        // as coming from a reset.
                        status = LoadState.INIT;
                        fromReset = true;
                        resetState();
                    }
                    break;
                    case DATA_EVENT: {
                        if (data instanceof JSONObject) {
                            pendingData = (JSONObject) data;
                        }
                        // A non-JSON payload leaves the previous pendingData in place, so the last
                        // stored data is sent again; if none is stored, nothing is sent.
                        if (pendingData != null) {
                            holder.view.callEvent(9, pendingData);
                        }
                    }
                    break;
                    case BUNDLE_FAIL: {
                        Boolean shouldReset = (Boolean) data;
                        // Only a true payload moves the state back; false or any other value keeps
                        // the ready session in use.
                        if (UnboxGuard.unboxBoolean(shouldReset)) {
                            pendingRefresh = true;
                            status = LoadState.INIT;
                        }
                    }
                    break;
                    case DATA_EVENT2: {
                        if (data instanceof Pair) {
                            Pair<JSONObject, JSONObject> contextData = (Pair<JSONObject, JSONObject>) data;
                            // Once a session exists, register calls go straight to it instead of
                            // being stored.
                            holder.view.callRegisterFunction(9, contextData.first, contextData.second);
                        }
                    }
                    break;
                    case DATA_GRAY: {
                        if (data instanceof JSONObject) {
                            grayData = (JSONObject) data;
                        }
                        if (grayData != null) {
                            holder.view.setAbOverrides(grayData);
                        }
                    }
                    break;
                }

            }
            break;
            case DOM_READY: {
                switch (event) {
                    case VIEW_READY_EVENT: {
                        logUnexpectedEvent(event);
                    }
                    break;
                    case RESET_EVENT: {
                        // The view stays attached, so a reset returns to EMPTY_VIEW rather than
                        // INIT.
                        status = LoadState.EMPTY_VIEW;
                        fromReset = true;
                        resetState();
                    }
                    break;
                    case DATA_EVENT: {
                        if (data instanceof JSONObject) {
                            pendingData = (JSONObject) data;
                        }
                        if (pendingData != null) {
                            holder.view.callEvent(9, pendingData);
                        }
                    }
                    break;
                    case BUNDLE_FAIL: {
                        Boolean shouldReset = (Boolean) data;
                        if (UnboxGuard.unboxBoolean(shouldReset)) {
                            pendingRefresh = true;
                            view.onLoadError();
                            status = LoadState.EMPTY_VIEW;
                        }
                    }
                    break;
                    case DATA_EVENT2: {
                        if (data instanceof Pair) {
                            Pair<JSONObject, JSONObject> contextData = (Pair<JSONObject, JSONObject>) data;
                            holder.view.callRegisterFunction(9, contextData.first, contextData.second);
                        }
                    }
                    break;
                    case DATA_GRAY: {
                        if (data instanceof JSONObject) {
                            grayData = (JSONObject) data;
                        }
                        if (grayData != null) {
                            holder.view.setAbOverrides(grayData);
                        }
                    }
                }
            }
            break;
        }
        LegoLog.info("LegoV8LoadFSM", SafeCalls.formatSafely("%s  onEvent: event=%s, status trans: %s -> %s", NullSafeOps.safeObjectHashCode(this), event, oldStatus, status));
        // The return value is true after any failure until a session is built or a reset clears
        // it.
        return pendingRefresh;
    }

    static class LoadRequest {
        LoadRequest(LegoPreloadTask holder, JSONObject data, HolderFactory factory) {
            this.holder = holder;
            this.data = data;
            this.factory = factory;
        }

        final LegoPreloadTask holder;
        final JSONObject data;
        final HolderFactory factory;
    }

    interface HolderFactory {
        PreloadSession create(LegoPreloadTask data);
    }
}
