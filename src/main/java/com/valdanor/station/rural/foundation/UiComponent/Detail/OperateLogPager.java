/*
 * Serves two fixed pages to a ViewPager: position 0 is the operation log list with its empty view
 * and action bar, and any other position is the express trace list with empty, error and status
 * views and a track button. The data setters may run before or after a page exists. They cache
 * non-null input in fields and return early while the page view is null. createView then replays
 * the cache by calling them with null once the views exist. instantiateItem adds the created view
 * to the container and returns that view as the page key, which isViewFromObject checks by
 * identity.
 */
package com.valdanor.station.rural.foundation.UiComponent.Detail;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.functional.ResultCallback;

import java.util.List;

/**
 * 包裹状态和快递轨迹切换
 */
public class OperateLogPager extends PagerAdapter {
    private View operateLogView;
    private RecyclerView operateLogList;
    private View operateLogEmptyView;
    /**
     * Last non-null log list received; kept so a later createView can apply it.
     */
    private List<DetailEntity.ResultDTO.LogsDTO> logs;
    private OperateLogAdapter operateLogAdapter;

    private View expressTraceView;
    private TrackInfoAdapter trackAdapter;
    private RecyclerView traceList;
    private View traceEmptyView;
    private View traceErrorView;
    private TextView statusText;
    /**
     * Last non-null track list received; setTrackInfos(null) reuses it.
     */
    private List<DetailEntity.ResultDTO.TrackInfosDTO> trackInfos;

    /**
     * Raw ResultCallback called with 0 when the track button is tapped; until
     * setTraceClickCallback runs it stays null and the tap does nothing.
     */
    private ResultCallback traceClickCallback;
    private final ResultCallback<String> callback;
    private final ActionListener actionListener;
    private final OperateCallback operateCallback;
    private FragmentActivity activity;
    private Context context;

    public OperateLogPager(FragmentActivity activity, ResultCallback<String> callback, ActionListener actionListener, OperateCallback operateCallback) {
        this.activity = activity;
        this.callback = callback;
        this.actionListener = actionListener;
        this.operateCallback = operateCallback;
    }

    private View createView(Context context, int position) {
        View view;
        // Any position other than 0 builds the trace page, which matches getCount of 2.
        if (position == 0) {
            // Inflated without a parent; instantiateItem adds it to the container afterwards.
            view = LayoutInflater.from(context).inflate(R.layout.rural_layout_operate_log, null, false);
            operateLogView = view;
            // The adapter gets the page root so it can find and bind the action bar inside it.
            operateLogAdapter = new OperateLogAdapter(activity, callback, actionListener, view);
            operateLogList = (RecyclerView) operateLogView.findViewById(R.id.operate_log_list);
            operateLogEmptyView = operateLogView.findViewById(R.id.operate_log_empty);
            operateLogList.setAdapter(operateLogAdapter);
            operateLogList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            // Replays cached logs against the new views. With a null result it can only set the
            // empty view's visibility, because the adapter is filled only through a non-null
            // result.
            setOperateLogs(null);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.rural_layout_express_trace, null, false);
            expressTraceView = view;
            trackAdapter = new TrackInfoAdapter();
            traceList = (RecyclerView) expressTraceView.findViewById(R.id.trace_list);
            traceEmptyView = expressTraceView.findViewById(R.id.trace_empty);
            traceErrorView = expressTraceView.findViewById(R.id.trace_error);
            statusText = (TextView) expressTraceView.findViewById(R.id.tv_status);
            View operateActionButton = expressTraceView.findViewById(R.id.button_track);
            operateActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (traceClickCallback != null) {
                        traceClickCallback.accept(0);
                    }
                }
            });
            traceList.setAdapter(trackAdapter);
            traceList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            // Applies any track list cached before this page existed.
            setTrackInfos(null);
        }
        return view;
    }

    public void setOperateLogs(DetailEntity.ResultDTO result) {
        // A null result or null logs keeps the previous list instead of clearing it.
        if (result != null && result.logs != null) {
            logs = result.logs;
        }
        // Before page 0 has been created the call ends here, with the logs only cached.
        if (logs == null || operateLogView == null) return;
        // An empty list sets operate_log_empty to GONE; a non-empty one sets it VISIBLE and, given
        // a result, passes the whole result to the adapter.
        if (logs.isEmpty()) {
            NullSafeOps.safeSetViewVisibility(operateLogEmptyView, View.GONE);
        } else {
            NullSafeOps.safeSetViewVisibility(operateLogEmptyView, View.VISIBLE);
            if (result != null) {
                operateLogAdapter.setDetail(result);
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // 热修复补丁拦截
        PatchResult patchResult = EfixPatchProxy.dispatchTwoArgs(container, position, this, 1512);
        if (patchResult.intercepted) {
            return patchResult.result;
        }
        // The container's context is stored on the pager and used to inflate the page.
        context = container.getContext();
        View view = createView(context, position);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void setTrackInfos(List<DetailEntity.ResultDTO.TrackInfosDTO> trackInfos) {
        if (trackInfos != null) {
            this.trackInfos = trackInfos;
        }
        if (this.trackInfos == null || expressTraceView == null) return;
        // An empty list is cached but not forwarded, so the adapter keeps whatever it showed
        // before.
        if (NullSafeOps.safeListSize(this.trackInfos) != 0) {
            trackAdapter.setTrackInfos(this.trackInfos);
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    public void setTraceClickCallback(ResultCallback resultCallback) {
        this.traceClickCallback = resultCallback;
    }

    public void setStatus(boolean error, String statusStr) {
        // Does nothing until the trace page's views exist, and the status is not cached for later.
        if (traceEmptyView == null || traceErrorView == null || statusText == null) return;
        // error true shows the error view and hides the empty view, false does the reverse, and
        // the status text is set in both cases.
        NullSafeOps.safeSetViewVisibility(traceEmptyView, error ? View.GONE : View.VISIBLE);
        NullSafeOps.safeSetViewVisibility(traceErrorView, error ? View.VISIBLE : View.GONE);
        NullSafeOps.safeSetText(statusText, statusStr);
    }

    public interface ActionListener {
        /**
         * Called by a log row's photo button, just before the photo chooser opens, with the row's
         * action type, the first image id (possibly null) and the site order number.
         */
        public void onAction(String action, String id, String siteOrderSn);
    }

    public interface OperateCallback {
    }
}
