/*
 * Merges page context with caller parameters and sends the result to EventTracker, or returns the
 * page context alone through getContextInfo. Page context means the headers, query params and
 * cookies of a Context or Fragment that implements RequestInfoProvider. A Context wrapper is
 * unwrapped one level, and findFragment resolves a Fragment to its event delegate or its topmost
 * parent. Maps are merged with putAll in the order headers, query params, cookies, caller params,
 * so a later source overwrites an equal key. Builder gathers event fields and an op, and its
 * track() routes them into these same trackEvent overloads.
 */
package com.valdanor.pinduoduo.common.track;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.interfaces.RequestInfoProvider;
import com.melvetor.android.common.stat.EventStat;
import com.melvetor.android.common.stat.EventWrapper;
import com.melvetor.android.common.stat.IEvent;
import com.melvetor.android.common.stat.EventTracker;
import com.google.gson.JsonElement;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.IEventTrack;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;

import java.util.HashMap;
import java.util.Map;

public class EventTrackSafetyUtils {
    /**
     * Log tag used when a page provider returns no headers.
     */
    public static final String TAG = "EventTrackSafetyUtils";
    /**
     * Passed as the level of each trackError report.
     */
    public static final int TRACK_ERROR_MODULE_CODE = 30526;

    /**
     * 优先使用事件代理，否则沿父Fragment向上查找
     */
    private static Fragment findFragment(Fragment fragment) {
        // Delegates are checked again at every level of the walk, so a delegate found on an
        // ancestor wins over that ancestor's own parents. Example: child C with no parent
        // provider, inside P whose getParentProvider returns P, gives null for C and then P as the
        // result.
        Fragment delegateFragment = getEventDelegate(fragment, true);
        if (delegateFragment != null) {
            return delegateFragment;
        }
        // The walk stops at the topmost fragment, which is returned even if it is not a
        // RequestInfoProvider, so a non-null input never yields null and callers must check the
        // type.
        Fragment parentFragment = fragment.getParentFragment();
        if (parentFragment == null) {
            return fragment;
        }
        return findFragment(parentFragment);
    }

    /**
     * Returns a new map, which is empty for a null context or for one that is not a provider. Only
     * the context and its direct base context are checked, so a provider wrapped two levels deep
     * is not found.
     */
    public static Map<String, String> getContextInfo(Context context) {
        Map<String, String> pageInfo = new HashMap<>();
        if (context != null) {
            boolean isPage = context instanceof RequestInfoProvider;
            if (!isPage && context instanceof ContextWrapper) {
                ContextWrapper contextWrapper = (ContextWrapper)context;
                isPage = contextWrapper.getBaseContext() instanceof RequestInfoProvider;
                if(isPage) {
                    context = contextWrapper.getBaseContext();
                }
            }
            if (isPage) {
                RequestInfoProvider pageContext = (RequestInfoProvider) context;
                Map<String, String> headers = pageContext.getHeaders();
                if (headers != null) {
                    pageInfo.putAll(headers);
                }
                Map<String, String> queryParams = pageContext.getQueryParams();
                if (queryParams != null) {
                    pageInfo.putAll(queryParams);
                }
                // Cookies are added last, so a cookie overwrites a header or query param of the
                // same name.
                Map<String, String> cookies = pageContext.getCookies();
                if (cookies != null) {
                    pageInfo.putAll(cookies);
                }
            }
        }
        return pageInfo;
    }

    /**
     * Only a fragment that is itself a RequestInfoProvider is read; any other fragment yields an
     * empty map.
     */
    public static Map<String, String> getContextInfo(Fragment fragment) {
        Map<String, String> pageInfo = new HashMap<>();
        if (fragment instanceof RequestInfoProvider) {
            // Headers and query params come from the resolved fragment, but cookies are read from
            // the fragment passed in.
            Fragment realFragment = findFragment(fragment);
            if (realFragment instanceof RequestInfoProvider) {
                RequestInfoProvider pageContext = (RequestInfoProvider) realFragment;
                Map<String, String> headers = pageContext.getHeaders();
                if (headers != null) {
                    pageInfo.putAll(headers);
                }
                Map<String, String> queryParams = pageContext.getQueryParams();
                if (queryParams != null) {
                    pageInfo.putAll(queryParams);
                }
                Map<String, String> cookies = ((RequestInfoProvider) fragment).getCookies();
                if (cookies != null) {
                    pageInfo.putAll(cookies);
                }
            } else {
                // Reached when the topmost parent is not a provider. It falls back to the
                // fragment's context, which gives an empty map if the fragment has no context.
                pageInfo = getContextInfo(fragment.getContext());
            }
        }
        return pageInfo;
    }

    /**
     * Follows getParentProvider links; a self-delegate ends the chain. On the first call a
     * fragment with no delegate yields null, so findFragment falls back to its parent.
     */
    private static Fragment getEventDelegate(Fragment fragment, boolean isFrist) {
        // Only decides anything on the first call, because recursive calls pass a delegate already
        // known to be a provider.
        if (!(fragment instanceof RequestInfoProvider)) {
            return null;
        }
        RequestInfoProvider delegate = ((RequestInfoProvider) fragment).getParentProvider();
        if (delegate instanceof Fragment) {
            // A fragment that names itself as its parent provider ends the chain.
            if (delegate == fragment) {
                return fragment;
            }
            return getEventDelegate((Fragment) delegate, false);
        }
        // On recursive calls, a fragment whose parent provider is not a fragment, including null,
        // ends the chain and is returned.
        return isFrist ? null : fragment;
    }

    @Deprecated
    public static void trackError(Context context, int errorCode, Map<String, String> params) {
        // A non-null params map is changed in place: it gains app_error_code, replacing any
        // existing value.
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("app_error_code", String.valueOf(errorCode));
        // The context goes into the report, and TRACK_ERROR_MODULE_CODE is passed as the level.
        ITracker.error().setContext(context).setLevel(TRACK_ERROR_MODULE_CODE).setExtras(params).report();
    }

    /**
     * Every call reaches EventTracker, even with a null or non-provider context; in that case only
     * param is sent.
     */
    public static final void trackEvent(Context context, IEvent iEvent, Map<String, String> param) {
        Map<String, String> fullParam = new HashMap<>();
        if (context != null) {
            boolean isPage = context instanceof RequestInfoProvider;
            // Unwraps one level, so page data is found for a wrapper around a provider. Only the
            // local variable is replaced, not the caller's reference.
            if (!isPage && context instanceof ContextWrapper) {
                ContextWrapper contextWrapper = (ContextWrapper)context;
                isPage = contextWrapper.getBaseContext() instanceof RequestInfoProvider;
                if(isPage) {
                    context = contextWrapper.getBaseContext();
                }
            }
            if (isPage) {
                RequestInfoProvider pageContext = (RequestInfoProvider) context;
                Map<String, String> pageInfo = pageContext.getHeaders();
                if (param == null) {
                    param = new HashMap<>();
                }
                if (pageInfo != null) {
                    fullParam.putAll(pageInfo);
                } else {
                    // Missing headers are logged, but query params and cookies are still added.
                    Logger.e(TAG, "pageContext is null");
                }
                Map<String, String> queryParams = pageContext.getQueryParams();
                if (queryParams != null) {
                    fullParam.putAll(queryParams);
                }
                Map<String, String> cookies = pageContext.getCookies();
                if (cookies != null) {
                    fullParam.putAll(cookies);
                }
            }
        }
        // Caller params go in last and win on equal keys: headers {k: "1"} and param {k: "2"} send
        // k = "2". The caller's map is only read here.
        if (param != null) {
            fullParam.putAll(param);
        }
        EventTracker.getInstance().track(iEvent, fullParam);
    }

    public static void trackEvent(Context context, IEvent iEvent, Map<String, String> param, boolean isADPage) {
        if (isADPage) {
            // The ad conversion happens before delegation, so page data and params are merged as
            // for any other event.
            iEvent = EventWrapper.toAd(iEvent);
        }
        trackEvent(context, iEvent, param);
    }

    public static void trackEvent(Fragment fragment, IEvent iEvent, Map<String, String> param) {
        // ROOT makes the event use page data from the resolved delegate or topmost parent rather
        // than from this fragment.
        trackEvent(fragment, FragmentType.ROOT, iEvent, param);
    }

    public static void trackEvent(Fragment fragment, IEvent iEvent, Map<String, String> param, boolean isADPage) {
        if (isADPage) {
            iEvent = EventWrapper.toAd(iEvent);
        }
        trackEvent(fragment, iEvent, param);
    }

    /**
     * A fragment that is not a RequestInfoProvider is ignored and nothing is tracked.
     */
    public static void trackEvent(Fragment fragment, FragmentType fragmentType, IEvent iEvent, Map<String, String> param) {
        // CURRENT reads page data from this fragment directly, while ROOT resolves it through
        // findFragment first.
        Map<String, String> fullParam = new HashMap<>();
        if (fragment instanceof RequestInfoProvider) {
            Fragment realFragment = fragment;
            if (fragmentType == FragmentType.ROOT) {
                realFragment = findFragment(fragment);
            }
            if (realFragment instanceof RequestInfoProvider) {
                RequestInfoProvider pageContext = (RequestInfoProvider) realFragment;
                Map<String, String> pageInfo = pageContext.getHeaders();
                if (pageInfo != null) {
                    fullParam.putAll(pageInfo);
                } else {
                    Logger.e(TAG, "pageContext is null");
                }
                Map<String, String> queryParams = pageContext.getQueryParams();
                if (queryParams != null) {
                    fullParam.putAll(queryParams);
                }

                // Cookies always come from the fragment passed in, even when headers and query
                // params came from its parent or delegate.
                Map<String, String> cookies = ((RequestInfoProvider) fragment).getCookies();
                if (cookies != null) {
                    fullParam.putAll(cookies);
                }
                if (param != null) {
                    fullParam.putAll(param);
                }
                EventTracker.getInstance().track(iEvent, fullParam);
            } else {
                // Only reached with ROOT when the topmost parent is not a provider. Caller params
                // are merged here and passed on, where they are applied again after the context's
                // page data, so they still win on equal keys. A null context sends them alone.
                if (param != null) {
                    fullParam.putAll(param);
                }
                trackEvent(fragment.getContext(), iEvent, fullParam);
            }
        }
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /**
     * Fragment builders default to ROOT resolution; CURRENT must be requested through the
     * three-argument form.
     */
    public static Builder with(Fragment fragment) {
        return new Builder(fragment);
    }

    public static Builder with(Fragment fragment, FragmentType type) {
        return new Builder(fragment, type);
    }

    /**
     * Chooses whether a fragment's page data comes from its resolved root (ROOT) or from itself
     * (CURRENT).
     */
    public enum FragmentType {
        ROOT,
        CURRENT
    }

    /**
     * Collects string fields into eventData, plus an op and report flags, and sends them when
     * track() is called. Each constructor sets only context or only fragment.
     */
    public static class Builder implements IEventTrack.Builder<JsonElement> {
        private Context context;
        private Fragment fragment;
        /**
         * When true, this also switches secure reporting on in track().
         */
        private boolean realTime;
        private boolean secureReport;
        private Map<String, String> localExtra;
        private FragmentType fragmentType = FragmentType.ROOT;

        /**
         * Values are always stored as strings, so the append overloads convert ints, booleans and
         * objects first. getEventMap and track return this same map, not a copy.
         */
        private final Map<String, String> eventData = new HashMap<>();
        /**
         * Stays null until an op method is called; track() rejects a null op in beta builds.
         */
        private EventStat.OpType op;
        private String subOp;

        private Builder(Context context) {
            this.context = context;
        }

        private Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        private Builder(Fragment fragment, FragmentType type) {
            this.fragment = fragment;
            this.fragmentType = type;
        }

        @Override
        public Builder append(String key, int value) {
            eventData.put(key, String.valueOf(value));
            return this;
        }

        @Override
        public Builder append(String key, Object value) {
            // String.valueOf turns a null value into the text "null", whereas appendSafely skips
            // it.
            eventData.put(key, String.valueOf(value));
            return this;
        }

        @Override
        public Builder append(String key, String value) {
            // Null keys and values are stored as given.
            eventData.put(key, value);
            return this;
        }

        @Override
        public Builder append(String key, boolean value) {
            // Booleans are stored as "1" or "0", not as "true" or "false".
            eventData.put(key, value ? "1" : "0");
            return this;
        }

        public Builder append(Map<String, String> params) {
            if (params != null) {
                // Entries overwrite earlier fields that have the same key.
                eventData.putAll(params);
            }
            return this;
        }

        @Override
        public Builder appendIf(boolean predicate, String key, String value) {
            if (!predicate) {
                return this;
            }
            // value is a String, so the String overload runs and an empty key or an empty value is
            // also skipped.
            return appendSafely(key, value);
        }

        @Override
        public Builder appendSafely(String key, Object value) {
            // An empty key or a null value is skipped; any other value is stored through
            // String.valueOf.
            if (!TextUtils.isEmpty(key) && value != null) {
                eventData.put(key, String.valueOf(value));
            }
            return this;
        }

        @Override
        public Builder appendSafely(String key, String value) {
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                eventData.put(key, value);
            }
            return this;
        }

        @Override
        public Builder appendTrans(JsonElement ad, JsonElement pRec, JsonElement pSearch) {
            // Each of the three is stored under its own key and is skipped on its own when null.
            appendTrans("ad", ad);
            appendTrans("p_rec", pRec);
            appendTrans("p_search", pSearch);
            return this;
        }

        @Override
        public Builder appendTrans(String key, JsonElement value) {
            if (value == null || TextUtils.isEmpty(key)) {
                return this;
            }
            // JsonElement.toString gives the element's JSON text; for example, an object {"a":1}
            // is stored as that string.
            String s = value.toString();
            if (!TextUtils.isEmpty(s)) {
                eventData.put(key, s);
            }
            return this;
        }

        @Override
        public Builder click() {
            return op(EventStat.OpType.CLICK);
        }

        @Override
        public Map<String, String> getEventMap() {
            // The live map is returned, so changes made through it appear in later track() calls.
            return eventData;
        }

        @Override
        public Builder idx(int value) {
            eventData.put("idx", String.valueOf(value));
            return this;
        }

        @Override
        public Builder impr() {
            return op(EventStat.OpType.IMPR);
        }

        @Override
        public Builder leftSlide() {
            return op(EventStat.OpType.LEFT_SLIDE);
        }

        @Override
        public Builder listId(String listId) {
            eventData.put("list_id", listId);
            return this;
        }

        public Builder localExtra(Map<String, String> localExtra) {
            this.localExtra = localExtra;
            return this;
        }

        @Override
        public Builder mainSection() {
            return pageSection("main");
        }

        @Override
        public IEventTrack.Builder op(IEventTrack.Op op) {
            // Maps each interface op to the tracker op with the same name. A constant not listed
            // leaves op unchanged, and a null argument throws NullPointerException from the
            // switch.
            switch (op) {
                case CLICK:
                    this.op = EventStat.OpType.CLICK;
                    break;
                case EVENT:
                    this.op = EventStat.OpType.EVENT;
                    break;
                case PV:
                    this.op = EventStat.OpType.PV;
                    break;
                case PERF:
                    this.op = EventStat.OpType.PERF;
                    break;
                case IMPR:
                    this.op = EventStat.OpType.IMPR;
                    break;
                case EPV:
                    this.op = EventStat.OpType.EPV;
                    break;
                case DBCLICK:
                    this.op = EventStat.OpType.DBCLICK;
                    break;
                case CLICK_AD:
                    this.op = EventStat.OpType.CLICK_AD;
                    break;
                case IMPR_AD:
                    this.op = EventStat.OpType.IMPR_AD;
                    break;
                case PASTE:
                    this.op = EventStat.OpType.PASTE;
                    break;
                case RIGHT_SLIDE:
                    this.op = EventStat.OpType.RIGHT_SLIDE;
                    break;
                case LEFT_SLIDE:
                    this.op = EventStat.OpType.LEFT_SLIDE;
                    break;
                case UP_SLIDE:
                    this.op = EventStat.OpType.UP_SLIDE;
                    break;
                case DOWN_SLIDE:
                    this.op = EventStat.OpType.DOWN_SLIDE;
                    break;
                case PRESS:
                    this.op = EventStat.OpType.PRESS;
                    break;
            }
            return this;
        }

        public Builder op(EventStat.OpType type) {
            this.op = type;
            return this;
        }

        @Override
        public Builder pageElSn(int value) {
            eventData.put("page_el_sn", String.valueOf(value));
            return this;
        }

        @Override
        public Builder pageElement(String value) {
            eventData.put("page_element", value);
            return this;
        }

        @Override
        public Builder pageSection(String value) {
            eventData.put("page_section", value);
            return this;
        }

        @Override
        public Builder pddId() {
            // The session id is hashed before use and stored in lowercase under pdd_id; an empty
            // hash is not stored.
            String pddId = AppSession.getInstance().getPddId();
            // Any Throwable from hashing is swallowed, so a failure just leaves pdd_id out.
            try {
                pddId = MD5Utils.digest(pddId);
                if (!TextUtils.isEmpty(pddId)) {
                    eventData.put("pdd_id", pddId.toLowerCase());
                }
            } catch (Throwable ignore) {
            }
            return this;
        }

        @Override
        public IEventTrack.Builder realTime() {
            this.realTime = true;
            return this;
        }

        @Override
        public Builder rightSlide() {
            return op(EventStat.OpType.RIGHT_SLIDE);
        }

        public Builder secureReport() {
            secureReport = true;
            return this;
        }

        @Override
        public Builder subOp(String subOp) {
            this.subOp = subOp;
            return this;
        }

        @Override
        public Map<String, String> track() {
            // A missing op throws only in beta builds; in other builds the null op is passed on to
            // EventWrapper.wrap.
            if (op == null && AppBuildConfig.isBeta) {
                throw new IllegalArgumentException("event track op is null");
            }
            // If wrap returns null nothing is sent, but eventData is still returned.
            EventWrapper eventWrapper = EventWrapper.wrap(op, realTime);
            if (eventWrapper != null) {
                // Secure reporting is on when either secureReport() or realTime() was called.
                eventWrapper.subOp(subOp).secureReport(secureReport || realTime).localExtra(localExtra);
                // Context wins if both are set, and nothing is sent if neither is. eventData is
                // only read by these calls, so the returned map holds just the builder's own
                // fields, without page data.
                if (context != null) {
                    trackEvent(context, eventWrapper, eventData);
                } else if (fragment != null) {
                    trackEvent(fragment, fragmentType, eventWrapper, eventData);
                }
            }
            return eventData;
        }
    }
}
