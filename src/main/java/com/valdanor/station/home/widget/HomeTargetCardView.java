/*
 * Shows a home-page card of task targets as a four-column grid, each cell a count above a name,
 * and routes a tap on a cell to that target's link. Callers pass the list to setData, which keeps
 * it in targetItems and gives a copy to TargetAdapter. The adapter builds each cell either in code
 * or from a layout, depending on a cold-start switch that is read both at construction and when
 * each view holder is created. A tap on most cells goes through jumpToTarget and then openScheme.
 * The cell named as pending work orders first queries the work-order service and acts on the reply
 * code. Elder mode is read once into isLargeStyle and enlarges heights, fonts and margins; on PDA
 * devices the adapter also shrinks every title to one shared size.
 */
package com.valdanor.station.home.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.app_base_ui.widget.PDDRecyclerView;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.fragment.PDDStationFragment;
import com.valdanor.station.biztools.elder.ElderUtil;
import com.valdanor.station.biztools.entity.TargetResponse;
import com.valdanor.station.biztools.order.WorkOrderConfigApi;
import com.valdanor.station.biztools.order.WorkOrderResponse;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.UrlParser;
import com.valdanor.station.home.HomeLayoutBuilder;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.util.TextDrawUtils;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeTargetCardView extends LinearLayout {
    private RecyclerView recyclerView;
    private TargetAdapter adapter;
    /**
     * Holds the list reference last passed to setData, not a copy. jumpToTarget indexes into it by
     * adapter position, and this works because the adapter's copy keeps the same order.
     */
    List<TargetResponse.TargetItem> targetItems = new ArrayList<>();
    /**
     * Elder-mode flag, captured once in initView; nothing in this class reads the mode again.
     */
    private boolean isLargeStyle;
    /**
     * Supplies the tracking headers for click events. While it is null, clicks still navigate but
     * nothing is tracked.
     */
    private PDDStationFragment fragment;

    public HomeTargetCardView(Context context) { super(context); initView(context); }
    public HomeTargetCardView(Context context, AttributeSet attrs) { super(context, attrs); initView(context); }
    public HomeTargetCardView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); initView(context); }

    /**
     * Opens the link of the item at the given adapter position, then tracks the click. The
     * throttle check runs first, so a rapid second tap is dropped. A position at or past the list
     * size returns silently: with four items, position 4 does nothing.
     */
    private void jumpToTarget(int position) {
        // 点击节流，防止点击太快

        if (ClickThrottle.isThrottled()) {
            return;
        }
        // 边界判断, 位置
        if (targetItems == null) return;
        if (NullSafeOps.safeListSize(targetItems) <= position) return;

        openScheme(NullSafeOps.safeListGet(targetItems, position).link_url);
        if (fragment != null) { // fragment可能为null，判空
            EventTracker.track(null, fragment.getHeaders(), NullSafeOps.safeListGet(targetItems,position).track_info, true);
        }
    }

    /**
     * Builds the card either in code or from the fallback layout. When the cold-start switch is
     * off, the layout path is used directly. Otherwise the code path runs, and any exception is
     * logged and reported as handled before the card falls back to the layout.
     */
    private void initView(Context context) {
        isLargeStyle = ElderUtil.isElderMode();
        if (!AbUtils.isTargetCardColdStart()) {
            initFallbackView(context);
            return;
        }
        try {
            LinearLayout container = new LinearLayout(context);
            container.setOrientation(VERTICAL);
            // The white rounded background goes on the inner container; the outer view keeps no
            // background of its own.
            container.setBackground(HomeLayoutBuilder.createRoundedBackground(context, 0xFFFFFFFF));

            RecyclerView rv = new PDDRecyclerView(context);
            container.addView(rv, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            addView(container, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            recyclerView = rv;
            // Four columns. The grid sets each cell's width, while createItemView or
            // onCreateViewHolder sets its height.
            recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
            adapter = new TargetAdapter();
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            PLog.e("HomeTargetCardView", Log.getStackTraceString(e));
            CrashPlugin.getInstance().reportHandled(e);
            // The fields and child views are cleared before the fallback runs, so no half-built
            // container stays next to the inflated layout.
            recyclerView = null;
            adapter = null;
            removeAllViews();
            initFallbackView(context);
        }
    }

    /**
     * Inflates the layout into this view and wires up the grid it finds by id. If the layout has
     * no such id, recyclerView is null and adapter stays null, and setData then only toggles
     * visibility.
     */
    private void initFallbackView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_home_target_rv, this, true);
        recyclerView = findViewById(R.id.rv_order_target);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
            adapter = new TargetAdapter();
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * A URL whose parsed host is "package" goes to the main activity as a boolean flag plus the
     * raw URL, wrapped in JSON under the key "scheme", so that activity can switch to its package
     * tab. Any other URL goes to the general navigator. If the JSON put fails, the trace is
     * printed and the bundle is still sent.
     */
    private void openScheme(String scheme) {
        if (TextUtils.equals(UrlParser.parseUrl(scheme).host,"package")) { //package类型走tab切换
            Bundle bundle = new Bundle();
            bundle.putBoolean("msg_go_package_tab", true);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("scheme", scheme);
            } catch (JSONException e) { e.printStackTrace(); }
            bundle.putString("msg_go_package_tab_data", jsonObject.toString());
            Router.build("station_main_activity")
                  .with(bundle)
                  .go(getContext());
        } else {
            RouteNavigator.getInstance().navigateByUrl(getContext(), scheme);
        }
    }

    /**
     * Builds a grid cell in code for the cold-start path. Height is 62dp, or 68dp in elder mode.
     * In elder mode the content is centred, the count loses its vertical margins, the name loses
     * its top margin, and the fonts become 22dp and 18dp. The LayoutParams casts work because
     * HomeTargetItemView adds its children with LinearLayout params.
     */
    private HomeTargetItemView createItemView(Context context) {
        HomeTargetItemView itemView = new HomeTargetItemView(context);
        int itemHeight = ScreenUtil.dip2px(isLargeStyle ? 68f : 62f);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                itemHeight));
        if (isLargeStyle) {
            itemView.setGravity(Gravity.CENTER);
            LayoutParams countLp = (LayoutParams) itemView.countView.getLayoutParams();
            countLp.topMargin = 0;
            countLp.bottomMargin = 0;
            itemView.countView.setLayoutParams(countLp);
            itemView.countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f);
            itemView.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
            LayoutParams nameLp = (LayoutParams) itemView.nameView.getLayoutParams();
            nameLp.topMargin = 0;
            itemView.nameView.setLayoutParams(nameLp);
        }
        return itemView;
    }

    public void setFragment(PDDStationFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Null is treated as an empty list. A non-empty list shows the card and hands the items to the
     * adapter, which copies them. An empty list hides the card with GONE and clears the adapter.
     * Because targetItems keeps the caller's reference, later changes by the caller affect
     * jumpToTarget but not the adapter until setData runs again.
     */
    public void setData(List<TargetResponse.TargetItem> targetItems) {
        // 若没有数据，任务卡不显示
        if (targetItems == null) {
            targetItems = new ArrayList<>();
        }
        this.targetItems = targetItems;
        if (!targetItems.isEmpty()) {
            setVisibility(VISIBLE);
            // 更新RV数据
            if (adapter != null) adapter.updateItems(targetItems);
        } else {
            setVisibility(GONE);
            if (adapter != null) adapter.updateItems(new ArrayList<>());
        }
    }

    /**
     * The constructor cast needs every cell from onCreateViewHolder to be a HomeTargetItemView, so
     * the inflated layout's root must be one.
     */
    private class TargetItemHolder extends RecyclerView.ViewHolder {
        private HomeTargetItemView targetView;

        public TargetItemHolder(View itemView) {
            super(itemView);
            this.targetView = (HomeTargetItemView) itemView;
        }

        /**
         * Fills the cell and sets its click handler; a null item returns before anything is bound.
         * The shared title size is applied only on PDA devices.
         */
        private void bindItem(final TargetResponse.TargetItem targetItem, final int position, float titleTextSize) {
            if (targetItem == null) return;

            this.targetView.bindData(targetItem.name, targetItem.count, targetItem.color);
            if (AppInfo.isPda()) {
                applyTitleTextSize(titleTextSize);
            }
            // 点击事件
            this.targetView.setOnClickListener(view -> {
                // 待处理工单需先查询工单状态再决定是否跳转
                if (TextUtils.equals(targetItem.name, "待处理工单")) {
                    // 点击节流
                    if (ClickThrottle.isThrottled()) {
                        return ;
                    }

                    // Tracking below runs once the query has been issued, whatever the reply turns
                    // out to be.
                    WorkOrderConfigApi.queryOpen(response -> handleWorkOrderResponse(response));

                    // 埋点
                    if (fragment != null && targetItem.track_info != null) {
                        EventTracker.track(null, fragment.getHeaders(), targetItem.track_info, true);
                    }
                } else {
                    // Other cells navigate by the bound position, which is looked up again in
                    // targetItems at tap time.
                    jumpToTarget(position);
                }
            });
        }

        /**
         * The negated comparison also rejects NaN, so the adapter's -1 marker and NaN both leave
         * the title size unchanged. Any exception from setting the size is only logged.
         */
        private void applyTitleTextSize(float titleTextSize) {
            if (!(titleTextSize > 0)) {
                return;
            }
            try {
                // The value is in pixels, which matches the pixel unit that setTitleViewTextSize
                // uses.
                targetView.setTitleViewTextSize(titleTextSize);
            } catch (Exception e) {
                PLog.e("HomeTargetCardView", Log.getStackTraceString(e));
            }
        }

        /**
         * A null reply or null result does nothing. On success, code 1 opens jump_url, codes 2 and
         * 0 show the "closed" and "no data" toasts only when the context is an Activity, and any
         * other code does nothing. On failure, the reply goes to the global toast helper when the
         * context is a FragmentActivity; otherwise the skip is logged.
         */
        private void handleWorkOrderResponse(WorkOrderResponse response) {
            if (response != null) {
                if (response.success) {
                    if (response.result == null){
                        return;
                    }
                    if (response.result.code == 1) {
                        // 工单开启且存在数据，正常跳转
                        openScheme(response.result.jump_url);
                    } else if (response.result.code == 2) {
                        // 工单关闭直接展示toast，不让跳转
                        Context context = getContext();
                        if (context instanceof Activity) {
                            ToastUtil.showInActivity((Activity) context,"已关闭");
                        }
                    } else if (response.result.code == 0) {
                        // 无数据文案展示处理
                        Context context = getContext();
                        if (context instanceof Activity) {
                            ToastUtil.showInActivity((Activity) context,"无数据");
                        }
                    }
                } else {
                    Context context = getContext();
                    if (context instanceof FragmentActivity) {
                        GlobalToastUtils.show(response, (FragmentActivity) context);
                    } else {
                        PLog.e("HomeTargetCardView", "dialogShow skip, context invalid: " + context);
                    }
                }
            }
        }
    }

    /**
     * Keeps its own copy of the items and one title size shared by all cells; -1 means each title
     * keeps its default size.
     */
    private class TargetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<TargetResponse.TargetItem> items = new ArrayList<>();
        private float titleTextSize = -1f;

        /**
         * Copies newItems and recomputes the shared title size before notifying; setData never
         * passes null here. On PDA devices in elder mode, the size starts at 18dp in pixels. Each
         * non-null name is then fitted into itemWidth minus 4dp using a scratch TextView, and the
         * smallest result is kept: if one name fits at 18dp and another needs a smaller size,
         * every title uses the smaller one. Otherwise the size resets to -1. A failure partway
         * through is logged, keeps the minimum reached so far, and the list still refreshes.
         */
        private void updateItems(List<TargetResponse.TargetItem> newItems) {
            items.clear();
            items.addAll(newItems);
            try {
                if (AppInfo.isPda() && !items.isEmpty() && isLargeStyle) {
                    titleTextSize = ScreenUtil.dip2px(18f);
                    int maxTextWidth = HomeTargetItemView.itemWidth - ScreenUtil.dip2px(4f);
                    TextView tempView = new TextView(getContext());
                    // Font padding is turned off so the measurement matches the name views, which
                    // also have it off.
                    tempView.setIncludeFontPadding(false);
                    for (TargetResponse.TargetItem item : items) {
                        if (item == null || item.name == null) continue;
                        TextDrawUtils.autoFitTextSize(18, tempView, item.name, maxTextWidth);
                        titleTextSize = Math.min(titleTextSize, tempView.getTextSize());
                    }
                } else {
                    titleTextSize = -1f;
                }
            } catch (Exception e) {
                PLog.e("HomeTargetCardView", Log.getStackTraceString(e));
            }
            // A full refresh is used because both the counts and the shared title size can change
            // every cell.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return NullSafeOps.safeListSize(items);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TargetItemHolder targetItemHolder = (TargetItemHolder) holder;
            TargetResponse.TargetItem itemData = NullSafeOps.safeListGet(items,position);
            // The current shared title size is passed at each bind, so recycled cells pick up the
            // latest value.
            targetItemHolder.bindItem(itemData, position, titleTextSize);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The switch is read again here, so the kind of cell follows its current value.
            if (AbUtils.isTargetCardColdStart()) {
                HomeTargetItemView itemView = createItemView(parent.getContext());
                return new TargetItemHolder(itemView);
            }
            // Passing the parent with attachToRoot false gives the root layout params, which the
            // height change below relies on; the grid attaches the cell itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_home_target_card, parent, false);
            // 设置item高度
            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            int itemHeight = ScreenUtil.dip2px(isLargeStyle ? 68f : 62f);
            lp.height = itemHeight;
            itemView.setLayoutParams(lp);
            // Same elder-mode adjustments as createItemView. The cast needs the layout's root to
            // be a HomeTargetItemView.
            if (isLargeStyle) {
                HomeTargetItemView homeTargetItemView = (HomeTargetItemView) itemView;
                homeTargetItemView.setGravity(Gravity.CENTER);
                LayoutParams countLp = (LayoutParams) homeTargetItemView.countView.getLayoutParams();
                countLp.topMargin = 0;
                countLp.bottomMargin = 0;
                homeTargetItemView.countView.setLayoutParams(countLp);
                homeTargetItemView.countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f);
                homeTargetItemView.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
                LayoutParams nameLp = (LayoutParams) homeTargetItemView.nameView.getLayoutParams();
                nameLp.topMargin = 0;
                homeTargetItemView.nameView.setLayoutParams(nameLp);
            }
            return new TargetItemHolder(itemView);
        }
    }
}
