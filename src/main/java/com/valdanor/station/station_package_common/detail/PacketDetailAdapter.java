/*
 * Supplies the two pages of a package detail pager. Page 0 shows the operation log (an
 * OperaLogAdapter list plus image-count, replay and notify-detail links), and page 1 shows the
 * express trace list and an empty state. Pages are inflated only when the pager calls
 * instantiateItem, which also stores the context and container. bindPacket and bindTrace cache
 * their entity and apply it only if the page view exists. createPage calls each with null, so data
 * that arrived earlier is applied once the page is built. Taps leave through the image and tab
 * ResultCallbacks and RouteNavigator, and DetailActionListener is handed on to the log list.
 */
package com.valdanor.station.station_package_common.detail;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.apm.monitor.ApmPageUtils;
import com.valdanor.station.apm.page_time.PageTimeRecorderManager;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.entity.BasePackageEntity;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.station_package_common.entity.ExpressTraceEntity;
import com.valdanor.station.station_package_common.entity.PacketDetailEntity;

import java.util.List;
import java.util.Map;

public class PacketDetailAdapter extends PagerAdapter {
    private final String tag;
    private final Map<String, String> trackParams;
    private Runnable onFinished;
    private DetailActionListener listener;
    /**
     * Last non-null trace passed to bindTrace, kept so page 1 can be filled when it is created
     * later.
     */
    private ExpressTraceEntity expressTrace;
    /**
     * Last non-null detail passed to bindPacket; the replay and notify-detail tap handlers read it
     * at tap time.
     */
    private PacketDetailEntity packetDetail;
    private Context context;
    private View operateLogView;
    private OperaLogAdapter operateLogAdapter;
    private View expressTraceView;
    private ExpressTraceAdapter expressTraceAdapter;
    private ResultCallback tabClickListener;
    private View traceEmptyView;
    private TextView emptyText;
    private ResultCallback imageClickListener;
    private TextView notifyDetailLink;
    private View traceContentView;
    /**
     * Container from the most recent instantiateItem call; showEmptyState changes its
     * ConstraintLayout bias.
     */
    private ViewGroup pageContainer;
    private View operateLogContainer;

    public PacketDetailAdapter(DetailActionListener actionListener, String tag, Map<String, String> trackParams, Runnable onFinished) {
        this.listener = actionListener;
        this.tag = tag;
        this.trackParams = trackParams;
        this.onFinished = onFinished;
    }

    @Override
    public int getCount() {
        // The page count is fixed at two regardless of data.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's root view is itself the key returned from instantiateItem.
        return view == object;
    }

    private View createPage(Context context, ViewGroup viewGroup, int position) {
        View view;
        // Position 0 builds the operation log page; any other position builds the trace page.
        if (position == 0) {
            this.operateLogView = LayoutInflater.from(context).inflate(R.layout.layout_operate_log, viewGroup, false);
            // A new log adapter is made each time page 0 is instantiated, receiving the listener,
            // tag, tracking params and onFinished given to this adapter.
            this.operateLogAdapter = new OperaLogAdapter(this.listener, this.tag, this.trackParams, this.onFinished);
            view = this.operateLogView;
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_record_list);
            this.operateLogContainer = this.operateLogView.findViewById(R.id.ll_record_container);
            this.notifyDetailLink = (TextView) this.operateLogView.findViewById(R.id.tv_notify_detail);
            if (recyclerView != null) {
                recyclerView.setAdapter(this.operateLogAdapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            }
            // Null arguments keep the cached detail and image callback, so this applies whatever
            // bindPacket received before the page existed.
            bindPacket(null, null);
        } else {
            this.expressTraceView = LayoutInflater.from(context).inflate(R.layout.layout_express_trace, viewGroup, false);
            this.expressTraceAdapter = new ExpressTraceAdapter();
            view = this.expressTraceView;
            RecyclerView recyclerView2 = (RecyclerView) view.findViewById(R.id.rv_express_list);
            this.traceEmptyView = this.expressTraceView.findViewById(R.id.ll_trace_empty);
            this.traceContentView = this.expressTraceView.findViewById(R.id.ll_trace_content);
            this.emptyText = (TextView) this.expressTraceView.findViewById(R.id.tv_empty_desc);
            // The back-to-record button asks tabClickListener to switch to tab 0.
            View findViewById = this.expressTraceView.findViewById(R.id.tv_back_to_record);
            if (findViewById != null) {
                findViewById.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (PacketDetailAdapter.this.tabClickListener != null) {
                            PacketDetailAdapter.this.tabClickListener.accept(0);
                        }
                    }
                });
            }
            recyclerView2.setAdapter(this.expressTraceAdapter);
            recyclerView2.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            // Same step as for page 0, applying any cached trace.
            bindTrace(null);
        }
        return view;
    }

    private void onReplayClick(View view) {
        // Reached only from the replay button, which bindPacket shows only when replayUrl is
        // non-empty.
        RouteNavigator.getInstance().navigateByUrl(this.context, this.packetDetail.replayUrl);
    }

    public void bindPacket(PacketDetailEntity packetDetailEntity, ResultCallback resultCallback) {
        // Null arguments leave the stored values alone, so callers can update the detail and the
        // image callback separately.
        if (packetDetailEntity != null) {
            this.packetDetail = packetDetailEntity;
        }
        if (resultCallback != null) {
            this.imageClickListener = resultCallback;
        }
        // Before page 0 exists this call only caches; the views are filled when createPage calls
        // it again.
        if (this.packetDetail != null && this.operateLogView != null) {
            View findViewById = this.operateLogView.findViewById(R.id.fl_opera_replay);
            TextView textView = (TextView) this.operateLogView.findViewById(R.id.tv_opera_image_count);
            if (textView != null) {
                // Image count label: 0 hides it, 1 gives "照片1", and larger counts append the
                // number, e.g. 3 gives "照片3".
                if (this.packetDetail.getImageCount() == 0) {
                    textView.setVisibility(View.GONE);
                } else {
                    if (this.packetDetail.getImageCount() > 1) {
                        NullSafeOps.safeSetText(textView, "照片" + this.packetDetail.getImageCount());
                    } else {
                        NullSafeOps.safeSetText(textView, "照片1");
                    }
                    textView.setVisibility(View.VISIBLE);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Throttled taps are ignored; the image callback is called with null.
                            if (!ClickThrottle.isThrottled()) {
                                if (PacketDetailAdapter.this.imageClickListener != null) {
                                    PacketDetailAdapter.this.imageClickListener.accept(null);
                                }
                            }
                        }
                    });
                }
            }
            if (!TextUtils.isEmpty(this.packetDetail.replayUrl)) {
                NullSafeOps.safeSetVisibility(findViewById, View.VISIBLE);
                findViewById.setOnClickListener(view -> onReplayClick(view));
            } else {
                NullSafeOps.safeSetVisibility(findViewById, View.GONE);
            }
            if (!TextUtils.isEmpty(this.packetDetail.notifyRecordDetailUrl)) {
                // The same event id is tracked once on bind with false as the last argument and
                // again on each tap with true, both only when the context is a
                // BaseStationActivity.
                if (this.context instanceof BaseStationActivity) {
                    EventTracker.track("6725565", ((BaseStationActivity) this.context).getPageParams(), null, false);
                }
                this.notifyDetailLink.setVisibility(View.VISIBLE);
                this.notifyDetailLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (PacketDetailAdapter.this.context instanceof BaseStationActivity) {
                            EventTracker.track("6725565", ((BaseStationActivity) PacketDetailAdapter.this.context).getPageParams(), null, true);
                        }
                        RouteNavigator.getInstance().navigateByUrl(PacketDetailAdapter.this.context, PacketDetailAdapter.this.packetDetail.notifyRecordDetailUrl);
                    }
                });
            } else {
                this.notifyDetailLink.setVisibility(View.GONE);
            }
            List<BasePackageEntity.Record> records = this.packetDetail.getRecords();
            // An empty record list hides the whole log container and returns before the adapter is
            // updated or draw timing is observed.
            if (records.isEmpty()) {
                NullSafeOps.safeSetVisibility(this.operateLogContainer, View.GONE);
                return;
            }
            NullSafeOps.safeSetVisibility(this.operateLogContainer, View.VISIBLE);
            this.operateLogAdapter.setData(this.packetDetail, records);
            // The container's context is cast to Activity to get its page-time recorder, which
            // then observes when the log container finishes drawing.
            if (ApmPageUtils.isApmReportEnabled()) {
                PageTimeRecorderManager.getRecorder((Activity) this.operateLogContainer.getContext()).observeDrawEnd(this.operateLogContainer);
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        // When the proxy reports the call as handled, its result is returned and none of the setup
        // below runs, so pageContainer and context keep their old values.
        PatchResult invoke3 = EfixPatchProxy.invoke3(viewGroup, position, this, 2749);
        if (invoke3.handled) {
            return invoke3.result;
        }
        // Both pages share these fields, so they hold the values from whichever page was
        // instantiated last.
        this.pageContainer = viewGroup;
        this.context = viewGroup.getContext();
        View createPage = createPage(this.context, viewGroup, position);
        // The page is added to the container here, and the returned view is the key that
        // isViewFromObject compares against.
        viewGroup.addView(createPage);
        return createPage;
    }

    public void bindTrace(ExpressTraceEntity expressTraceEntity) {
        if (expressTraceEntity != null) {
            this.expressTrace = expressTraceEntity;
        }
        ExpressTraceEntity expressTraceEntity2 = this.expressTrace;
        // The trace adapter is updated only when page 1 exists and the list is non-null and
        // non-empty; an empty list leaves the records already shown in place.
        if (expressTraceEntity2 != null && this.expressTraceView != null && expressTraceEntity2.logisticsTraceList != null && !this.expressTrace.logisticsTraceList.isEmpty()) {
            this.expressTraceAdapter.setRecords(this.expressTrace.logisticsTraceList);
        }
    }

    public void setTabClickListener(ResultCallback resultCallback) {
        this.tabClickListener = resultCallback;
    }

    /**
     * Does nothing until page 1 has been created. z sets the empty view and the content view to
     * opposite visibilities, and str becomes the empty-state description.
     */
    public void showEmptyState(boolean z, String str) {
        if (this.traceEmptyView != null && this.traceContentView != null && this.emptyText != null) {
            NullSafeOps.safeSetVisibility(this.traceEmptyView, z ? View.GONE : View.VISIBLE);
            NullSafeOps.safeSetVisibility(this.traceContentView, z ? View.VISIBLE : View.GONE);
            NullSafeOps.safeSetText(this.emptyText, str);
            if (this.pageContainer != null) {
                // The cast requires the pager container to sit in a ConstraintLayout; any other
                // parent's layout params throw ClassCastException.
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) this.pageContainer.getLayoutParams();
                // The vertical bias is set to 0.5 when z is true and 0 otherwise.
                layoutParams.verticalBias = z ? 0.5f : 0.0f;
                this.pageContainer.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Callbacks raised from record rows: an image id for image taps, and the package id with its
     * record for mobile-number taps.
     */
    public interface DetailActionListener {
        void onImageClick(String str);

        void onMobileClick(String str, BasePackageEntity.Record record);
    }
}
