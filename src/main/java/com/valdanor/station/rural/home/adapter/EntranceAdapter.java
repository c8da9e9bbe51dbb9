/*
 * Shows the home page's grid of entry cells in two ways. As a RecyclerView adapter, it inflates
 * cells and binds them from its item list. It can also bind the same items straight into the child
 * views of an existing layout (bindItems), or add placeholder menu views into a four-column
 * ConstraintLayout grid (addPreloadItems). Icons come from HomeCacheManager's cached bitmap when
 * one exists and is not recycled, and otherwise from Glide at a 44dp decode size. For the first
 * cell, startup timing points are recorded. In the direct-binding path, the shared iconReady and
 * layoutDone flags hold back the render-end record until both the icon and the layout are done.
 */
package com.valdanor.station.rural.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.bumptech.glide.request.target.Target;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.monitor.ImageLoadRecord;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.biztools.HomeCacheManager;
import com.valdanor.station.biztools.entity.RuralHomeData;
import com.valdanor.station.biztools.order.WorkOrderConfigApi;
import com.valdanor.station.biztools.order.WorkOrderResponse;
import com.valdanor.station.coldstart.AppStartMonitor;
import com.valdanor.station.startup.HomeRenderMonitor;
import com.valdanor.station.preload.HomePreloadManager;
import com.valdanor.station.preload.ui.RuralHomeMenuItemView;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EntranceAdapter extends RecyclerView.Adapter {
    /**
     * Passed to HomePreloadManager.getMaxPreloadCount, so it affects how many placeholder cells
     * addPreloadItems creates.
     */
    private final boolean preloadEnabled;
    private List<RuralHomeData.HomeCommonItem> items = new ArrayList<>();
    private Context context;
    /**
     * Screen width minus 24dp, split four ways and computed once at construction. For example, a
     * 1080px screen at density 3 gives (1080 - 72) / 4 = 252px per cell.
     */
    private int itemWidth = (ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px(24)) / 4;

    /**
     * Set when the first cell's icon has been applied, either from the cache or from the Glide
     * success callback. The layout listener reads it to decide whether to post the render-end
     * record.
     */
    private boolean iconReady;
    /**
     * Set by the first cell's layout listener. The Glide success callback reads it, so whichever
     * of icon or layout finishes second posts the render end.
     */
    private boolean layoutDone;

    public EntranceAdapter(Context context, boolean preloadEnabled) {
        this.context = context;
        this.preloadEnabled = preloadEnabled;
    }

    /**
     * Builds one placeholder cell whose view id is the i-th entry of
     * HomePreloadManager.iconResIds. The constraints below refer to those ids, so the order of
     * iconResIds must match the order in which cells are added.
     */
    private void addPreloadItem(Context context, ViewGroup preloadContainer, int i) {
        RuralHomeMenuItemView item = new RuralHomeMenuItemView(context);
        item.setId(UnboxGuard.unboxInteger(NullSafeOps.safeListGet(HomePreloadManager.iconResIds, i)));
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) item.getLayoutParams();
        if (lp == null) {
            // A freshly created view has no ConstraintLayout params yet, so new ones are built at
            // itemWidth by 94dp. Otherwise only the width is replaced.
            lp = new ConstraintLayout.LayoutParams(itemWidth, ScreenUtil.dip2px(94));
        } else {
            lp.width = itemWidth;
        }
        // The cells form a grid of up to four rows of four. The first cell of each row is attached
        // by topToBottom to the first cell of the row above (ids layout_con_1, 5, 9). The other cells
        // use topToTop with the row's first-cell id; the first row uses 0 (the parent). Indices of 16 or more
        // get no vertical constraint.
        if (i == 0) {
            lp.topToTop = 0;
        } else if (i < 4) {
            int layout_con_1 = R.id.layout_con_1;
            lp.topToTop = layout_con_1;
        } else if (i == 4) {
            lp.topToBottom = R.id.layout_con_1;
        } else if (i < 8) {
            int layout_con_5 = R.id.layout_con_5;
            lp.topToTop = layout_con_5;
        } else if (i == 8) {
            lp.topToBottom = R.id.layout_con_5;
        } else if (i < 12) {
            int layout_con_9 = R.id.layout_con_9;
            lp.topToTop = layout_con_9;
        } else if (i == 12) {
            lp.topToBottom = R.id.layout_con_9;
        } else if (i < 16) {
            int layout_con_13 = R.id.layout_con_13;
            lp.topToTop = layout_con_13;
        }
        // The first column (i % 4 == 0) sets startToStart to 0 (the parent). Every other column sets
        // startToEnd to the id of the cell at i - 1, chaining each row from left to right.
        if (i % 4 == 0) {
            lp.startToStart = 0;
        } else {
            // The id of the cell added just before this one. For example, i = 6 is chained to the
            // end of iconResIds[5].
            int preItem = UnboxGuard.unboxInteger(NullSafeOps.safeListGet(HomePreloadManager.iconResIds, i - 1));
            lp.startToEnd = preItem;
        }
        item.setLayoutParams(lp);
        // The container must be the ConstraintLayout whose ids the constraints name, because the
        // cells are laid out only through these params.
        preloadContainer.addView(item);
    }

    /**
     * Holder for the RecyclerView path. Its click handling mirrors the adapter's static
     * handleItemClick, but it works through the holder's own itemView.
     */
    static class EntranceViewHolder extends RecyclerView.ViewHolder {

        public EntranceViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Only position 0 records the cache-render-end and page-available points and ends
         * HomeRenderMonitor. A failure in these monitors is logged so that binding goes on.
         */
        private void onIconLoaded(int pos) {
            if (pos != 0) {
                return;
            }
            PLog.i("EntranceAdapter", "icon onResourceReady 0");
            try {
                AppStartMonitor.getInstance().recordPointNow("home_cache_data_render_end");
                AppStartMonitor.getInstance().recordPointNow("home_page_available");
                HomeRenderMonitor.onRenderEnd();
            } catch (Exception e) {
                PLog.e("EntranceAdapter", "icon onResourceReady error: " + NullSafeOps.safeExceptionMessage(e));
            }
        }

        /**
         * A null item returns without touching the views. Errors during binding are caught and
         * logged so that one bad item does not break the list.
         */
        public void bind(RuralHomeData.HomeCommonItem item, int pos, int size) {
            if (item == null) {
                return;
            }

            try {
                ImageView iconImg = itemView.findViewById(R.id.image_menu_icon);
                ImageView redPoint1 = itemView.findViewById(R.id.tv_menu_red_point);

                TextView redPoint2 = itemView.findViewById(R.id.tv_menu_count);
                TextView desc = itemView.findViewById(R.id.tv_menu_desc);

                //显示 icon
                Bitmap cacheIcon = HomeCacheManager.getCachedIcon(item.icon);
                // A cached bitmap is shown at once, so position 0 reports during bind. Otherwise
                // the report waits for Glide's success callback, and a failed load never reports.
                if (cacheIcon != null && !cacheIcon.isRecycled()) {
                    iconImg.setImageBitmap(cacheIcon);
                    onIconLoaded(pos);
                } else {
                    GlideUtils.with(iconImg.getContext())
                            .load(item.icon)
                            .imageCDNParams(GlideUtils.ImageScreenSize.QUARTER_SCREEN)
                            .loadMonitorListener(new GlideUtils.LoadMonitorListener() {
                                @Override
                                public void onLoadSuccess(ImageLoadRecord record, Object resource, Object model, Target target,
                                                            boolean isFirstResource, boolean isFromCache) {
                                    onIconLoaded(pos);
                                }

                                @Override
                                public void onLoadFailed(ImageLoadRecord record, Exception e, Object model, Target target, boolean isFirstResource) {
                                    PLog.e("EntranceAdapter", "GlideUtils onException");
                                }
                            })
                            .decodeDesiredSize(ScreenUtil.dip2px(44), ScreenUtil.dip2px(44))
                            .into(iconImg);
                }

                //显示 desc
                desc.setText(item.desc);

                // The listener is replaced on each bind, so a recycled view always acts on the
                // item it currently shows.
                itemView.setOnClickListener(v -> onItemClick(item, v));

                // 显示红点特效
                redPoint2.setVisibility(View.GONE);
                // Both badges are hidden first, so a recycled view does not keep a badge from the
                // item it showed before.
                redPoint1.setVisibility(View.GONE);
                // Badge priority is numeric red_count first, then textRedPoint text, then the
                // tipsRedDot image. Only one of them is shown.
                if (item.red_count > 0) {
                    redPoint2.setVisibility(View.VISIBLE);
                    // Counts above 99 are capped in the text. For example, 150 shows "99+" and 7
                    // shows "7".
                    if (item.red_count > 99) {
                        redPoint2.setText("99+");
                    } else {
                        redPoint2.setText("" + item.red_count);
                    }
                    redPoint2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    redPoint2.setPadding(ScreenUtil.dip2px(6), ScreenUtil.dip2px(0), ScreenUtil.dip2px(6), ScreenUtil.dip2px(0));
                    redPoint2.setGravity(Gravity.CENTER);

                    ConstraintLayout.LayoutParams redPointLp = (ConstraintLayout.LayoutParams) redPoint2.getLayoutParams();
                    String value = redPoint2.getText() != null ? redPoint2.getText().toString() : "";
                    // A single character gets an 18dp width to match its 18dp height. Longer text
                    // such as "12" or "99+" wraps its content instead.
                    redPointLp.width = value.length() == 1 ? ScreenUtil.dip2px(18) : ViewGroup.LayoutParams.WRAP_CONTENT;
                    redPointLp.height = ScreenUtil.dip2px(18);
                    // -1 is ConstraintLayout's unset value. It clears leftToLeft, so the badge is
                    // placed by leftToRight and rightToRight relative to the icon.
                    redPointLp.leftToLeft = -1;
                    redPointLp.leftToRight = R.id.image_menu_icon;
                    redPointLp.rightToRight = R.id.image_menu_icon;
                    // This margin converts 22dp to pixels, as the text-badge branch below does.
                    redPointLp.leftMargin = ScreenUtil.dip2px(22);
                    redPoint2.setLayoutParams(redPointLp);
                } else if (!TextUtils.isEmpty(item.textRedPoint)) {
                    redPoint2.setVisibility(View.VISIBLE);
                    redPoint2.setText(item.textRedPoint);
                    redPoint2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    redPoint2.setGravity(Gravity.CENTER);
                    redPoint2.setPadding(ScreenUtil.dip2px(5), ScreenUtil.dip2px(1), ScreenUtil.dip2px(5), ScreenUtil.dip2px(1));
                    ConstraintLayout.LayoutParams redPointLp = (ConstraintLayout.LayoutParams) redPoint2.getLayoutParams();
                    redPointLp.leftToRight = R.id.image_menu_icon;
                    // Here rightToRight is unset, so only the left edge is anchored and a wide
                    // text badge grows to the right.
                    redPointLp.rightToRight = -1;
                    redPointLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    redPointLp.height = ScreenUtil.dip2px(18);
                    redPointLp.leftMargin = ScreenUtil.dip2px(22);
                    redPoint2.setLayoutParams(redPointLp);
                    ViewGroup parent = (ViewGroup) redPoint2.getParent();
                    // The badge is offset past the icon and may spill outside its parent. Turning
                    // clipping off lets that part still be drawn.
                    parent.setClipChildren(false);
                    parent.setClipToPadding(false);
                } else if (item.tipsRedDot != null) {
                    redPoint1.setVisibility(View.VISIBLE);
                    Context context = itemView.getContext();

                    GlideUtils.with(context)
                            .load(item.tipsRedDot.iconUrl)
                            .into(redPoint1);
                    // The image badge keeps its aspect ratio against the layout height. For
                    // example, a height of 36 with tipsRedDot 60x30 gives a width of 36 * 60 / 30
                    // = 72. The check for a positive height avoids dividing by zero.
                    if (item.tipsRedDot.height > 0) {
                        ViewGroup.LayoutParams lp = redPoint1.getLayoutParams();
                        lp.width = (int) (lp.height * 1f * item.tipsRedDot.width / item.tipsRedDot.height);
                        redPoint1.setLayoutParams(lp);
                    }
                }
            } catch (Exception e) {
                PLog.e("EntranceAdapter", "bind data error: " + NullSafeOps.safeExceptionMessage(e));
            }

        }

        /**
         * A throttled click is dropped. Otherwise a non-empty forbidden_msg shows a toast and
         * nothing more. The "ticketManage" scene asks WorkOrderConfigApi first, and any other item
         * navigates to link_url if it has one. The toast casts the context to Activity.
         */
        private void onItemClick(RuralHomeData.HomeCommonItem item, View view) {
            if (ClickThrottle.isThrottled()) return;
            if (!TextUtils.isEmpty(item.forbidden_msg)) {
                ToastUtil.showInActivity((Activity) itemView.getContext(), item.forbidden_msg);
            } else if (TextUtils.equals("ticketManage", item.scene)) {
                WorkOrderConfigApi.checkHasOpen(this::onWorkOrderResponse);
            } else if (!TextUtils.isEmpty(item.link_url)) {
                RouteNavigator.getInstance().navigateByUrl(itemView.getContext(), item.link_url);
            }
        }

        /**
         * A null response does nothing. Otherwise GlobalToastUtils is given the response, and
         * navigation to result.jump_url happens only when success is true. Exceptions, including a
         * failed cast to FragmentActivity, are logged.
         */
        private void onWorkOrderResponse(WorkOrderResponse response) {
            if (response == null) return;
            try {
                GlobalToastUtils.show(response, (FragmentActivity) itemView.getContext());
                if (response.success) {
                    RouteNavigator.getInstance().navigateByUrl(itemView.getContext(), response.result.jump_url);
                }
            } catch (Exception e) {
                PLog.e("EntranceAdapter", "requestHasOpen error: " + NullSafeOps.safeExceptionMessage(e));
            }
        }

    }

    /**
     * A null list is ignored and the current items stay. Otherwise the items are copied into the
     * adapter's own list and every row is refreshed.
     */
    public void setItems(List<RuralHomeData.HomeCommonItem> list) {
        if (list != null) {
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // When the proxy reports an interception, its result is returned as the count. Otherwise
        // the count is the size of items.
        PatchResult patchResult = EfixPatchProxy.proxy(this, 1626);
        if (patchResult.intercepted) {
            return (Integer) patchResult.result;
        }
        return NullSafeOps.safeListSize(items);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (EfixPatchProxy.proxyTwoArgs(holder, pos, this, 1623).intercepted) return;
        // Positions outside the list are skipped, so a stale position after setItems does not bind
        // a missing item.
        if (pos < 0 || pos >= NullSafeOps.safeListSize(items)) return;
        RuralHomeData.HomeCommonItem item = NullSafeOps.safeListGet(items, pos);
        // The holder gets getItemCount() as its size argument.
        if (holder instanceof EntranceViewHolder) {
            ((EntranceViewHolder) holder).bind(item, pos, getItemCount());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PatchResult patchResult = EfixPatchProxy.proxyTwoArgs(parent, viewType, this, 1620);
        if (patchResult.intercepted) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        // Inflated with attachToRoot false, because RecyclerView attaches the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rural_home_entrance_item, parent, false);
        return new EntranceViewHolder(v);
    }

    /**
     * Copies the list and binds into menuLayout's existing children without notifying the
     * RecyclerView. pos moves forward only for a non-null item that has a child at pos, so null
     * items take no slot. For example, [A, null, B] with three children binds A to child 0 and B
     * to child 1. Once the children run out, the remaining items are left unbound.
     */
    public void bindItems(List<RuralHomeData.HomeCommonItem> list, ViewGroup menuLayout) {
        if (list != null) {
            this.items.clear();
            this.items.addAll(list);

            int pos = 0;
            Iterator iterator = NullSafeOps.safeIterator(items);
            while (iterator.hasNext()) {
                RuralHomeData.HomeCommonItem item = (RuralHomeData.HomeCommonItem) iterator.next();
                if (item != null && menuLayout.getChildAt(pos) != null) {
                    bindItem(pos, menuLayout.getChildAt(pos));
                    ++pos;
                }
            }
        }
    }

    /**
     * Counts only non-null entries. For example, with [null, A, B], pos 1 returns B. If there are
     * fewer non-null entries than pos + 1, it returns null.
     */
    private RuralHomeData.HomeCommonItem nonNullItemAt(int pos) {
        int seen = 0;
        for (RuralHomeData.HomeCommonItem it : items) {
            if (it != null && seen++ == pos) {
                return it;
            }
        }
        return null;
    }

    private void bindItem(int pos, View itemContainer) {
        // The item is the pos-th non-null entry in items, matching the child view slot that
        // bindItems assigns. bindItem returns early when no such entry exists.
        RuralHomeData.HomeCommonItem item = nonNullItemAt(pos);
        if (item == null) {
            return;
        }

        ImageView iconImg = itemContainer.findViewById(R.id.image_menu_icon);
        TextView desc = itemContainer.findViewById(R.id.tv_menu_desc);

        //显示 icon
        Bitmap cacheIcon = HomeCacheManager.getCachedIcon(item.icon);
        // Only the first cell takes part in startup timing. The other cells just load their icon.
        if (pos == 0) {
            if (cacheIcon != null && !cacheIcon.isRecycled()) {
                iconImg.setImageBitmap(cacheIcon);
                // A cache hit marks the icon ready at once and records that the preloaded cached
                // icon was used.
                iconReady = true;
                AppStartMonitor.getInstance().putExtra("is_hit_drawable_icon_layout_preload", "1");
            } else {
                AppStartMonitor.getInstance().recordPointNow("home_glide_icon_preload_start");
                GlideUtils.with(iconImg.getContext())
                        .load(item.icon)
                        .imageCDNParams(GlideUtils.ImageScreenSize.QUARTER_SCREEN)
                        .loadMonitorListener(new GlideUtils.LoadMonitorListener() {
                            @Override
                            public void onLoadSuccess(ImageLoadRecord record, Object resource, Object model, Target target,
                                                        boolean isFirstResource, boolean isFromCache) {
                                Logger.i("EntranceAdapter", "home first icon ready");
                                AppStartMonitor.getInstance().recordPointNow("home_glide_icon_preload_end");
                                iconReady = true;
                                // If layout has already finished, this callback posts the render
                                // end. Otherwise the layout listener will post it when layout
                                // completes.
                                if (layoutDone) {
                                    AppStartMonitor.getInstance().recordPointNow("home_page_layout");
                                    // postAtFrontOfQueue runs the record ahead of the main-thread
                                    // messages already waiting.
                                    HandlerBuilder.getMainHandler(ThreadBiz.Tool).postAtFrontOfQueue("home_first_icon", new Runnable() {
                                        @Override
                                        public void run() {
                                            AppStartMonitor.getInstance().recordPointNow("home_page_available");
                                            HomeRenderMonitor.onRenderEnd();
                                            Logger.i("EntranceAdapter", "home render end by glide");
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onLoadFailed(ImageLoadRecord record, Exception e, Object model, Target target, boolean isFirstResource) {
                                Logger.e("EntranceAdapter", "GlideUtils onException");
                            }
                        })
                        .decodeDesiredSize(ScreenUtil.dip2px(44), ScreenUtil.dip2px(44))
                        .into(iconImg);
            }
            // The listener stays attached and fires on every layout change. After both flags are
            // true it returns at once, so the render-end post happens on the change that completes
            // the pair.
            itemContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Logger.i("EntranceAdapter", "home layout end by preload");
                    if (iconReady && layoutDone) {
                        //图片已设置，布局已显示，只允许进行一次处理
                        return;
                    }
                    // layoutDone is set before iconReady is checked, so a later Glide success sees
                    // the layout as done and posts by itself.
                    layoutDone = true;
                    if (iconReady) {
                        AppStartMonitor.getInstance().recordPointNow("home_page_layout");
                        HandlerBuilder.getMainHandler(ThreadBiz.Tool).postAtFrontOfQueue("home_first_icon", new Runnable() {
                            @Override
                            public void run() {
                                AppStartMonitor.getInstance().recordPointNow("home_page_available");
                                HomeRenderMonitor.onRenderEnd();
                                Logger.i("EntranceAdapter", "home render end by preload");
                            }
                        });
                    }
                }
            });
        } else if (cacheIcon != null && !cacheIcon.isRecycled()) {
            iconImg.setImageBitmap(cacheIcon);
        } else {
            GlideUtils.with(iconImg.getContext())
                    .load(item.icon)
                    .imageCDNParams(GlideUtils.ImageScreenSize.QUARTER_SCREEN)
                    .loadMonitorListener(new GlideUtils.LoadMonitorListener() {
                        @Override
                        public void onLoadSuccess(ImageLoadRecord record, Object resource, Object model, Target target,
                                                    boolean isFirstResource, boolean isFromCache) {
                            PLog.i("EntranceAdapter", "GlideUtils onResourceReady");
                        }

                        @Override
                        public void onLoadFailed(ImageLoadRecord record, Exception e, Object model, Target target, boolean isFirstResource) {
                            PLog.e("EntranceAdapter", "GlideUtils onException");
                        }
                    })
                    .decodeDesiredSize(ScreenUtil.dip2px(44), ScreenUtil.dip2px(44))
                    .into(iconImg);
        }

        //显示 desc
        NullSafeOps.safeSetText(desc, item.desc);

        // The click goes through the static handler, which uses the container's context.
        itemContainer.setOnClickListener(view -> handleItemClick(item, itemContainer, view));
    }

    /**
     * Uses the same order as the holder's onItemClick: throttle, forbidden_msg toast, the
     * "ticketManage" work-order check, then link_url navigation.
     */
    private static void handleItemClick(RuralHomeData.HomeCommonItem item, View itemContainer, View v) {
        if (ClickThrottle.isThrottled()) return;
        if (!TextUtils.isEmpty(item.forbidden_msg)) {
            ToastUtil.showInActivity((Activity) itemContainer.getContext(), item.forbidden_msg);
        } else if (TextUtils.equals("ticketManage", item.scene)) {
            WorkOrderConfigApi.checkHasOpen(response -> showWorkOrderResult(itemContainer, response));
        } else if (!TextUtils.isEmpty(item.link_url)) {
            RouteNavigator.getInstance().navigateByUrl(itemContainer.getContext(), item.link_url);
        }
    }

    /**
     * A null response does nothing. Otherwise it shows the response through GlobalToastUtils and
     * navigates to result.jump_url only when success is true.
     */
    private static void showWorkOrderResult(View itemContainer, WorkOrderResponse response) {
        if (response == null) return;
        GlobalToastUtils.show(response, (FragmentActivity) itemContainer.getContext());
        if (response.success) {
            RouteNavigator.getInstance().navigateByUrl(itemContainer.getContext(), response.result.jump_url);
        }
    }

    public void addPreloadItems(Context context, ViewGroup preloadContainer) {
        try {
            // The number of cells is the smaller of the icon count and the max preload count. For
            // example, 10 icons with a max of 8 gives two full rows of four.
            int preloadSize = Math.min(HomePreloadManager.getIconCount(false), HomePreloadManager.getMaxPreloadCount(false, preloadEnabled));
            for (int i = 0; i < preloadSize; i++) {
                addPreloadItem(context, preloadContainer, i);
            }
        } catch (Exception e) {
            // The failure is logged and reported to CrashPlugin as handled. Cells added before the
            // exception stay in the container.
            Logger.e("EntranceAdapter", "addPreloadMenuView error: " + NullSafeOps.safeExceptionMessage(e));
            CrashPlugin.getInstance().reportHandled(e);
        }
    }
}
