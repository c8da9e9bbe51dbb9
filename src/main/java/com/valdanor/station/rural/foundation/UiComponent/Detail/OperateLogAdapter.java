/*
 * Feeds a package's operation log into a RecyclerView and drives the notify/replay action bar that
 * sits in the page view handed in by the pager. setDetail is the single entry point: it stores the
 * two URLs, resizes and wires the action bar, replaces the log list and refreshes the list. Every
 * row uses view type 2, which onCreateViewHolder turns into an OperateLogViewHolder sharing the
 * adapter's activity, photo callback and action listener. onBindViewHolder tells each holder
 * whether it is the first or the last entry.
 */
package com.valdanor.station.rural.foundation.UiComponent.Detail;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.RouteNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * 包裹操作日志
 */
public class OperateLogAdapter extends RecyclerView.Adapter {

    /**
     * The adapter's own copy of the logs; setDetail clears and refills it instead of keeping the
     * caller's list.
     */
    private final List<DetailEntity.ResultDTO.LogsDTO> logs = new ArrayList<>();
    private FragmentActivity activity;
    /**
     * Page root that contains ll_sms_replay; bindActions looks the action bar up here, so it must
     * hold that layout.
     */
    private View view;
    private final ResultCallback<String> callback;
    private final OperateLogPager.ActionListener actionListener;
    /**
     * Reused across setDetail calls, but the click listener works on the URLs copied into locals
     * at bind time, and each bind installs a new listener.
     */
    private final UrlHolder urls = new UrlHolder();

    public OperateLogAdapter(FragmentActivity activity, ResultCallback<String> callback, OperateLogPager.ActionListener actionListener, View view) {
        this.activity = activity;
        this.callback = callback;
        this.actionListener = actionListener;
        this.view = view;
    }

    private static class UrlHolder {
        public String notifyUrl;
        public String replayUrl;
    }

    private void bindActions(UrlHolder urls) {
        String notifyUrl = urls.notifyUrl;
        String replayUrl = urls.replayUrl;
        View actionbar = view.findViewById(R.id.ll_sms_replay);
        ViewGroup.LayoutParams layoutParams = actionbar.getLayoutParams();
        // When both URLs are empty the bar collapses to zero height instead of being hidden; if at
        // least one exists it takes its content height.
        if (TextUtils.isEmpty(notifyUrl) && TextUtils.isEmpty(replayUrl)) {
            layoutParams.height = 0;
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        actionbar.setLayoutParams(layoutParams);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickThrottle.isThrottled()) {
                    return;
                }
                boolean notify = false;
                // Only the notify text and its arrow select notifyUrl; the replay text and its
                // arrow fall through to replayUrl.
                switch (v.getId()) {
                    case R.id.tv_notify:
                    case R.id.iv_notify_arrow:
                        notify = true;
                        break;
                }
                RouteNavigator.getInstance().navigateByUrl(v.getContext(), notify ? notifyUrl : replayUrl);
            }
        };
        View notifyButton = actionbar.findViewById(R.id.tv_notify);
        notifyButton.setOnClickListener(listener);
        View notifyArrow = actionbar.findViewById(R.id.iv_notify_arrow);
        notifyArrow.setOnClickListener(listener);
        // Each button and arrow pair is shown only when its own URL is non-empty, so a bar with
        // just one URL shows just one pair.
        NullSafeOps.safeSetViewVisibility(notifyButton, TextUtils.isEmpty(notifyUrl) ? View.GONE : View.VISIBLE);
        NullSafeOps.safeSetViewVisibility(notifyArrow, TextUtils.isEmpty(notifyUrl) ? View.GONE : View.VISIBLE);
        View replayButton = actionbar.findViewById(R.id.tv_replay);
        replayButton.setOnClickListener(listener);
        View replayArrow = actionbar.findViewById(R.id.iv_replay_arrow);
        replayArrow.setOnClickListener(listener);
        NullSafeOps.safeSetViewVisibility(replayButton, TextUtils.isEmpty(replayUrl) ? View.GONE : View.VISIBLE);
        NullSafeOps.safeSetViewVisibility(replayArrow, TextUtils.isEmpty(replayUrl) ? View.GONE : View.VISIBLE);
    }

    public void setDetail(DetailEntity.ResultDTO result) {
        // result and result.logs must be non-null here, because ArrayList.addAll throws on a null
        // collection.
        List<DetailEntity.ResultDTO.LogsDTO> logs = result.logs;
        urls.notifyUrl = result.notifyUrl;
        urls.replayUrl = result.replayUrl;
        // The action bar is rebound on every call, so a result whose URLs are both empty collapses
        // it again.
        bindActions(urls);
        this.logs.clear();
        this.logs.addAll(logs);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // 热修复补丁拦截
        PatchResult patchResult = EfixPatchProxy.dispatch(this, 1515);
        if (patchResult.intercepted) {
            return (Integer) patchResult.result;
        }
        return NullSafeOps.safeListSize(logs);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row is type 2, and onCreateViewHolder throws for any other value.
        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // 热修复补丁拦截
        if (EfixPatchProxy.dispatchTwoArgs(holder, position, this, 1511).intercepted) {
            return;
        }
        // last is true only at the final index, e.g. with 3 logs only position 2, and first only
        // at position 0.
        if (holder instanceof OperateLogViewHolder) {
            ((OperateLogViewHolder) holder).showLog(NullSafeOps.safeListGet(logs, position),
                    NullSafeOps.safeListSize(logs) == position + 1,
                    position == 0);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 热修复补丁拦截
        PatchResult patchResult = EfixPatchProxy.dispatchTwoArgs(parent, viewType, this, 1508);
        if (patchResult.intercepted) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        switch (viewType) {
            case 2:
                // Inflated with attachToRoot false because the RecyclerView attaches the row
                // itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rural_item_opera_log, parent, false);
                return new OperateLogViewHolder(view, activity, callback, actionListener);
            default:
                throw new IllegalStateException("not support ViewHolder");
        }
    }
}
