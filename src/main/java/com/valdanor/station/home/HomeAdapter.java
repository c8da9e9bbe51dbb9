/*
 * Builds and binds the home screen's menu grid in two ways: as a RecyclerView adapter, and as a
 * builder of preloaded item views placed straight into a ConstraintLayout parent. The item width
 * is the screen width split into three columns in compact mode or four otherwise. setMenuEntities
 * or bindMenus copy entities into the shared menuEntities list, and onBindViewHolder and
 * bindMenuItem read that list by position to fill the icon, title and badge and to attach the
 * click listener that routes by entity type. The first item's icon and first layout drive start-up
 * timing points through AppStartMonitor and HomeRenderMonitor. bindMenus binds only onto children
 * already in the parent, such as those addPreloadMenus adds.
 */
package com.valdanor.station.home;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.Target;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeActivityManager;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.monitor.ImageLoadRecord;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.fragment.PDDStationFragment;
import com.valdanor.station.biztools.HomeCacheManager;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.entity.MenuEntity;
import com.valdanor.station.biztools.order.WorkOrderConfigApi;
import com.valdanor.station.biztools.order.WorkOrderResponse;
import com.valdanor.station.coldstart.AppStartMonitor;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.startup.HomeRenderMonitor;
import com.valdanor.station.preload.HomePreloadManager;
import com.valdanor.station.preload.ui.HomeMenuItemView;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Uses a single view type; HomeViewHolder holds nothing but the item view, so every child view is
 * looked up by ID on each bind.
 */
public class HomeAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Read once when the adapter is created; after that it is used only by the constructor to
     * derive itemWidth.
     */
    private int displayWidth = ScreenUtil.getDisplayWidth();
    /**
     * Integer division of the display width by the column count, so any remainder is dropped: a
     * 1080 px screen gives 360 in compact mode and 270 otherwise, and 1000 px in compact mode
     * gives 333.
     */
    private int itemWidth;

    //是否紧凑模式（一排三个）
    private boolean compactMode;
    /**
     * Set on the preload path once the first item's icon is in place, either from the cache or
     * after a Glide success; together with firstLayoutDone it decides when home_page_layout and
     * home_page_available are recorded.
     */
    private boolean iconReady;
    /**
     * 第一次layout完成
     */
    private boolean firstLayoutDone;

    /**
     * 页面Fragment
     */
    private PDDStationFragment fragment;

    /**
     * compactMode is fixed for the life of the adapter, so view creation and preload layout always
     * use the same column count.
     */
    public HomeAdapter(Context context, boolean compactMode) {
        this.context = context;
        this.compactMode = compactMode;
        //根据屏幕宽度和是否紧凑模式，计算菜单项单个的宽度
        this.itemWidth = displayWidth / (compactMode ? 3 : 4);
    }

    /**
     * Optional. While it is null, the settings-failure toasts, the camera permission dialog and
     * the tracking events that need its headers are skipped.
     */
    public void setFragment(PDDStationFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * 菜单列表
     */
    List<MenuEntity> menuEntities = new ArrayList<>(8);

    /**
     * Guards onIconRendered, so the RecyclerView path records its render-end points at most once
     * per adapter instance.
     */
    private boolean renderEndReported;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each holder gets a fresh HomeMenuItemView built for the current mode.
        View view = new HomeMenuItemView(parent.getContext(), compactMode);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // A view without layout params gets both dimensions here, with the height taken from
        // heightFor(compactMode).
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(itemWidth, HomeMenuItemView.heightFor(compactMode));
        } else {
            //修改宽度为计算出的宽度，高度保留原值
            layoutParams.width = itemWidth;
        }
        view.setLayoutParams(layoutParams);
        return new HomeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        // A null entity ends the bind early, so a reused holder keeps whatever it showed before.
        MenuEntity entity = NullSafeOps.safeListGet(menuEntities, pos);
        if (entity == null) {
            return;
        }
        // The whole bind sits in one try block, so an exception is only logged and every later
        // step is skipped; for example, a failure while setting a badge leaves the title and the
        // click listener unset.
        try {
            final ImageView icon = holder.itemView.findViewById(2131362476);
            // A cached bitmap is used only while it is not recycled, because a recycled bitmap
            // can't be drawn; otherwise the icon falls through to a Glide load.
            Bitmap bitmap = HomeCacheManager.getCachedIcon(entity.icon);
            if ((bitmap != null && !bitmap.isRecycled())) {
                if (icon != null) {
                    icon.setImageBitmap(bitmap);
                }
                // Called at once for a cache hit. On a Glide load it is called only from
                // onLoadSuccess, so a failed load never records the page as available.
                onIconRendered(pos);
            } else {
                if (icon != null) {
                    // Requests a quarter-screen CDN size and decodes the image to a 26 dp square.
                    GlideUtils.with(icon.getContext())
                            .load(entity.icon)
                            .imageCDNParams(GlideUtils.ImageScreenSize.QUARTER_SCREEN)
                            .loadMonitorListener(new GlideUtils.LoadMonitorListener() {
                                @Override
                                public void onLoadSuccess(ImageLoadRecord record, Object resource, Object model, Target target, boolean isFirstResource, boolean isFromMemoryCache) {
                                    onIconRendered(pos);
                                }

                                @Override
                                public void onLoadFailed(ImageLoadRecord record, Exception e, Object model, Target target, boolean isFirstResource) {
                                    // A failed load is only logged; the icon keeps its current
                                    // drawable and nothing is recorded for start-up timing.
                                    PLog.e("HomeAdapter", "GlideUtils onException");
                                }
                            }).decodeDesiredSize(ScreenUtil.dip2px(26f), ScreenUtil.dip2px(26f)).into(icon);

                }
            }

            TextView title = holder.itemView.findViewById(2131363452);
            TextView number = holder.itemView.findViewById(2131362487);
            TextView redPoint = holder.itemView.findViewById(2131362583);
            ImageView tipsIcon = holder.itemView.findViewById(2131362536);
            // All three badge views are hidden first, because a recycled holder may still be
            // showing the previous entity's badge.
            redPoint.setVisibility(View.GONE);
            number.setVisibility(View.GONE);
            tipsIcon.setVisibility(View.GONE);

            //小标或红点
            boolean hasTipsIcon = entity.ext != null && entity.ext.tips_red_dot != null && entity.ext.tips_red_dot.valid();
            if (entity.ext != null) {
                // At most one badge is shown, checked in this order: the numeric count, then the
                // plain red point, then the tips icon.
                if (entity.ext.red_point > 0) {
                    //数字红点优先
                    String count = entity.ext.red_point > 99 ? "99+" : String.valueOf(entity.ext.red_point);
                    number.setVisibility(View.VISIBLE);
                    number.setText(count);
                } else if (entity.ext.red_point_show) {
                    redPoint.setVisibility(View.VISIBLE);
                } else if (hasTipsIcon) {
                    tipsIcon.setVisibility(View.VISIBLE);
                    GlideUtils.with(icon.getContext()).load(entity.ext.tips_red_dot.icon_url).into(tipsIcon);
                    ViewGroup.LayoutParams layoutParams = tipsIcon.getLayoutParams();
                    // Keeps the tips image's aspect ratio at the view's existing height: a height
                    // of 30 px and a 40 by 20 image give a width of 30 * 40 / 20 = 60 px.
                    layoutParams.width = (int) (1.f * layoutParams.height * entity.ext.tips_red_dot.width / (float) (entity.ext.tips_red_dot.height));
                    tipsIcon.setLayoutParams(layoutParams);
                }
            }
            title.setText(entity.name);
            bindClickListener(holder.itemView, entity);
        } catch (Exception e) {
            PLog.e("HomeAdapter", "bind data error: " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    /**
     * Only position 0 counts. onBindViewHolder calls this at once on a cache hit, or from Glide's
     * success callback.
     */
    private void onIconRendered(int pos) {
        //当第一个图标加载完成时，认为页面可用
        if (pos == 0 && !renderEndReported) {
            renderEndReported = true;
            PLog.i("HomeAdapter", "icon onResourceReady " + pos);
            try {
                // The render-end points are recorded once, not again when position 0 is rebound.
                AppStartMonitor.getInstance().recordPointNow("home_cache_data_render_end");
                AppStartMonitor.getInstance().recordPointNow("home_page_available");
                HomeRenderMonitor.onRenderEnd();
            } catch (Exception e) {
                PLog.e("HomeAdapter", "icon onResourceReady error: " + NullSafeOps.safeExceptionMessage(e));
            }
        }
    }

    /**
     * 列表总数
     */
    @Override
    public int getItemCount() {
        // Counts every element in the list, including any null ones that setMenuEntities let
        // through.
        return NullSafeOps.safeListSize(menuEntities);
    }

    /**
     * Replaces the contents of the existing list rather than the reference, so the caller's list
     * is copied. A null argument is ignored and the old items stay. Null elements are kept here,
     * unlike in bindMenus. notifyDataSetChanged then rebinds every holder.
     */
    public void setMenuEntities(List<MenuEntity> menuEntities) {
        if (menuEntities != null) {
            this.menuEntities.clear();
            this.menuEntities.addAll(menuEntities);
            notifyDataSetChanged();
        }
    }

    /**
     * The preload path, which uses no RecyclerView: it drops null entries, then binds each
     * remaining entity onto the parent's child at the same index. It does not notify the adapter.
     */
    public void bindMenus(List<MenuEntity> menuEntities, ViewGroup parent) {
        if (menuEntities != null) {
            this.menuEntities.clear();
            for (MenuEntity menuEntity : menuEntities) {
                if (menuEntity != null) {
                    this.menuEntities.add(menuEntity);
                }
            }
            int pos = 0;
            Iterator<MenuEntity> iterator = NullSafeOps.safeListIterator(this.menuEntities);
            while (iterator.hasNext()) {
                MenuEntity entity = iterator.next();
                if (entity == null) {
                    continue;
                }
                // While the parent has no child at pos, the current entity is not bound.
                if (parent.getChildAt(pos) == null) {
                    continue;
                }
                // bindMenuItem reads menuEntities.get(pos), not the entity from the iterator. Null
                // entries are left out of the list, so the list index and the child index match.
                bindMenuItem(pos, parent.getChildAt(pos));
                pos++;
            }
        }
    }

    /**
     * Fills one preloaded view. Position 0 also drives start-up timing: the page counts as
     * available only once its icon is ready and the first layout has happened, and whichever of
     * the two comes second records the points.
     */
    private void bindMenuItem(int pos, View view) {
        MenuEntity entity = NullSafeOps.safeListGet(menuEntities, pos);
        if (entity == null) {
            return;
        }
        final ImageView icon = view.findViewById(2131362476);
        Bitmap bitmap = HomeCacheManager.getCachedIcon(entity.icon);
        if (pos == 0) {
            if (bitmap != null && !bitmap.isRecycled()) {
                if (icon != null) {
                    icon.setImageBitmap(bitmap);
                }
                // On a cache hit, iconReady is set at once and the preload-hit extra is stored, so
                // the layout listener below can record availability on the very first layout.
                iconReady = true;
                AppStartMonitor.getInstance().putExtra("is_hit_drawable_icon_layout_preload", "1");
            } else {
                // Marks the start of the network or disk load of the first icon, paired with
                // home_glide_icon_preload_end on success.
                AppStartMonitor.getInstance().recordPointNow("home_glide_icon_preload_start");
                if (icon != null) {
                    GlideUtils.with(icon.getContext())
                            .load(entity.icon)
                            .imageCDNParams(GlideUtils.ImageScreenSize.QUARTER_SCREEN)
                            .loadMonitorListener(new GlideUtils.LoadMonitorListener() {
                                @Override
                                public void onLoadSuccess(ImageLoadRecord record, Object resource, Object model, Target target, boolean isFirstResource, boolean isFromMemoryCache) {
                                    Logger.i("HomeAdapter", "home first icon ready");
                                    AppStartMonitor.getInstance().recordPointNow("home_glide_icon_preload_end");
                                    iconReady = true;
                                    // When Glide finishes after the first layout, the layout
                                    // listener has already run with iconReady false, so this
                                    // callback has to record the points itself.
                                    if (firstLayoutDone) {
                                        AppStartMonitor.getInstance().recordPointNow("home_page_layout");
                                        // postAtFrontOfQueue runs the recording ahead of other
                                        // messages already queued on the main thread.
                                        HandlerBuilder.getMainHandler(ThreadBiz.Tool).postAtFrontOfQueue("home_first_icon", new Runnable() {
                                            @Override
                                            public void run() {
                                                AppStartMonitor.getInstance().recordPointNow("home_page_available");
                                                HomeRenderMonitor.onRenderEnd();
                                                Logger.i("HomeAdapter", "home render end by glide");
                                            }
                                        });

                                    }
                                }

                                @Override
                                public void onLoadFailed(ImageLoadRecord record, Exception e, Object model, Target target, boolean isFirstResource) {
                                    PLog.e("HomeAdapter", "GlideUtils onException");
                                }
                            }).decodeDesiredSize(ScreenUtil.dip2px(26f), ScreenUtil.dip2px(26f)).into(icon);
                }
            }
            //首次布局完成后，若首个图标已就绪则记录页面可用
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Logger.i("HomeAdapter", "home layout end by preload");
                    //避免重复页面可用
                    if (iconReady && firstLayoutDone) {
                        return;
                    }
                    firstLayoutDone = true;

                    if (iconReady) {
                        AppStartMonitor.getInstance().recordPointNow("home_page_layout");
                        HandlerBuilder.getMainHandler(ThreadBiz.Tool).postAtFrontOfQueue("home_first_icon", new Runnable() {
                            @Override
                            public void run() {
                                AppStartMonitor.getInstance().recordPointNow("home_page_available");
                                HomeRenderMonitor.onRenderEnd();
                                Logger.i("HomeAdapter", "home render end by preload");
                            }
                        });

                    }
                }
            });
        } else {
            // Positions after 0 load their icon the same way but record no timing points.
            if (bitmap != null && !bitmap.isRecycled()) {
                if (icon != null) {
                    icon.setImageBitmap(bitmap);
                }
            } else {
                if (icon != null) {
                    GlideUtils.with(icon.getContext())
                            .load(entity.icon)
                            .imageCDNParams(GlideUtils.ImageScreenSize.QUARTER_SCREEN)
                            .loadMonitorListener(new GlideUtils.LoadMonitorListener() {
                                @Override
                                public void onLoadSuccess(ImageLoadRecord record, Object resource, Object model, Target target, boolean isFirstResource, boolean isFromMemoryCache) {
                                    PLog.i("HomeAdapter", "GlideUtils onResourceReady");
                                }

                                @Override
                                public void onLoadFailed(ImageLoadRecord record, Exception e, Object model, Target target, boolean isFirstResource) {
                                    PLog.e("HomeAdapter", "GlideUtils onException");
                                }
                            }).decodeDesiredSize(ScreenUtil.dip2px(26f), ScreenUtil.dip2px(26f)).into(icon);
                }
            }
        }
        TextView title = view.findViewById(2131363452);
        // safeSetText is used here, while onBindViewHolder calls setText directly.
        NullSafeOps.safeSetText(title, entity.name);
        bindClickListener(view, entity);
    }

    /**
     * Adds min(icon count, max preload count for this mode) items: 10 icons with a maximum of 8
     * gives 8 items. An exception is logged and reported as handled, and any items already added
     * stay in the parent.
     */
    public void addPreloadMenus(Context context, ViewGroup parent) {
        try {
            int count = Math.min(HomePreloadManager.getIconCount(true), HomePreloadManager.getMaxPreloadCount(true, compactMode));
            for (int i = 0; i < count; i++) {
                addPreloadItem(context, parent, i);
            }
        } catch (Exception e) {
            Logger.e("HomeAdapter", "addPreloadMenuView error: " + NullSafeOps.safeExceptionMessage(e));
            CrashPlugin.getInstance().reportHandled(e);
        }
    }

    private void addPreloadItem(Context context, ViewGroup parent, int pos) {
        View itemView = new HomeMenuItemView(context, compactMode);
        // Each item takes its ID from iconResIds at the same position, so the next item in the row
        // can chain to it through startToEnd.
        itemView.setId(UnboxGuard.unboxInteger(NullSafeOps.safeListGet(HomePreloadManager.iconResIds, pos)));
        // Without existing params, a ConstraintLayout params object is made with itemWidth and the
        // height for this mode.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) itemView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ConstraintLayout.LayoutParams(itemWidth, HomeMenuItemView.heightFor(compactMode));
        } else {
            //仅修改宽度为计算出的宽度
            layoutParams.width = itemWidth;
        }
        // Rows are built from hard-coded anchor IDs. The first item of a row sets topToBottom, while
        // the other items set topToTop to the same anchor. Compact mode handles pos up to 17 (six rows of
        // three). Past that, only the column constraint is set.
        if (compactMode) {
            //3列的时候重置LayoutParams
            if (pos == 0) {
                // Only the first item is tied to the parent's top; every other row hangs off a
                // fixed anchor ID.
                layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            } else if (pos < 3) {
                layoutParams.topToTop = 2131362384;
            } else if (pos == 3) {
                layoutParams.topToBottom = 2131362384;
            } else if (pos < 6) {
                layoutParams.topToTop = 2131362398;
            } else if (pos == 6) {
                layoutParams.topToBottom = 2131362398;
            } else if (pos < 9) {
                layoutParams.topToTop = 2131362401;
            } else if (pos == 9) {
                layoutParams.topToBottom = 2131362401;
            } else if (pos < 12) {
                layoutParams.topToTop = 2131362385;
            } else if (pos == 12) {
                layoutParams.topToBottom = 2131362385;
            } else if (pos < 15) {
                layoutParams.topToTop = 2131362388;
            } else if (pos == 15) {
                layoutParams.topToBottom = 2131362388;
            } else if (pos < 18) {
                // Compact trace: pos 7 is not below 6 and not 6, but is below 9, so it sets
                // topToTop to 2131362401; 7 % 3 = 1, so it chains after item 6.
                layoutParams.topToTop = 2131362391;
            }
            //首列对齐父布局，其余列接在前一项之后
            if (pos % 3 == 0) {
                // The first column of each row starts at the parent's start, and the other columns
                // start at the end of the previous item, so items chain left to right; pos 4 gives
                // 4 % 3 = 1 and sits after item 3.
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            } else {
                layoutParams.startToEnd = UnboxGuard.unboxInteger(NullSafeOps.safeListGet(HomePreloadManager.iconResIds, pos - 1));
            }
        } else {
            //4列的时候重置LayoutParams
            if (pos == 0) {
                // Four-column mode uses the same scheme with rows of four, covering positions 0 to
                // 19 in five rows; pos 10 sets topToTop to 2131362403 and, with 10 % 4 = 2, chains
                // after item 9.
                layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            } else if (pos < 4) {
                layoutParams.topToTop = 2131362384;
            } else if (pos == 4) {
                layoutParams.topToBottom = 2131362384;
            } else if (pos < 8) {
                layoutParams.topToTop = 2131362399;
            } else if (pos == 8) {
                layoutParams.topToBottom = 2131362399;
            } else if (pos < 12) {
                layoutParams.topToTop = 2131362403;
            } else if (pos == 12) {
                layoutParams.topToBottom = 2131362403;
            } else if (pos < 16) {
                layoutParams.topToTop = 2131362388;
            } else if (pos == 16) {
                layoutParams.topToBottom = 2131362388;
            } else if (pos < 20) {
                layoutParams.topToTop = 2131362392;
            }
            //首列对齐父布局，其余列接在前一项之后
            if (pos % 4 == 0) {
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            } else {
                layoutParams.startToEnd = UnboxGuard.unboxInteger(NullSafeOps.safeListGet(HomePreloadManager.iconResIds, pos - 1));
            }
        }
        itemView.setLayoutParams(layoutParams);
        // Items are added in order, so when the parent starts empty the child index equals pos,
        // which bindMenus relies on through getChildAt(pos).
        parent.addView(itemView);
    }

    /**
     * Sets the view's single click listener, replacing any earlier one, and dispatches on
     * entity.type. Branches that don't return early end with a track_info event.
     */
    public void bindClickListener(View view, final MenuEntity entity) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A throttled click is dropped before any routing or tracking.
                if (ClickThrottle.isThrottled()) {
                    //防连点
                    return;
                }
                if (entity.type == 8) {
                    //调货设置
                    openMoveSettings();
                } else if (entity.type == 7) {
                    //盘点设置
                    BasicSettingEntity.StationSettingDetailDTO stationDTO = BasicSettingManager.getStationSettingDetail();
                    // Without station settings or their inventory part, a toast is shown when a
                    // fragment is set, and the click returns before the track_info event.
                    if (stationDTO == null || stationDTO.inventorySettingDTO == null) {
                        if (fragment != null) {
                            ToastUtil.showForActivity(fragment.getActivity(), "获取设置信息失败，请重试");
                        }
                        return;
                    }
                    Bundle bundle = new Bundle();
                    // Passes the current inventory type as an int in the route bundle.
                    int type = UnboxGuard.unboxInteger(stationDTO.inventorySettingDTO.currentInventoryType);
                    bundle.putInt("inventoryType", type);
                    Router.build("station_inventory").with(bundle).go(context);
                    Logger.i("HomeAdapter", "requestInventoryType, " + type);
                    if (fragment != null) {
                        EventTracker.trackEvent("6363891", fragment.getHeaders(), null, true);
                    }
                } else if (entity.type == 6 || entity.type == 9) {
                    //出库（6）或退货（9）

                    Bundle bundle = new Bundle();
                    bundle.putInt("pop_type", 2);
                    bundle.putInt("page_from", 2);
                    // Type 9 goes to new_problem_detail when the gray config's problemRefactor is
                    // on, and to out_return_page otherwise; type 6 always goes to pop_repo_page.
                    // All three get pop_type 2 and page_from 2.
                    if (entity.type == 9 && BasicSettingManager.getGrayConfig().problemRefactor) {
                        Router.build("new_problem_detail").with(bundle).go(context);
                    } else {
                        Router.build(entity.type == 9 ? "out_return_page" : "pop_repo_page").with(bundle).go(context);
                    }
                    if (fragment != null) {
                        EventTracker.trackEvent("6363890", fragment.getHeaders(), null, true);
                    }
                } else if (entity.type == 5) {
                    //拍照批量出库
                    if (!TextUtils.isEmpty(entity.getExt().downgrade_link_url) && BasicSettingManager.getStationSettingDetail() != null && BasicSettingManager.getStationSettingDetail().operateMode == 0) {
                        // The downgrade link is used only when it is non-empty and operateMode is
                        // 0; the click then returns before the camera check and the track_info
                        // event.
                        RouteNavigator.getInstance().navigateByUrl(v.getContext(), entity.getExt().downgrade_link_url);
                        return;
                    }
                    // Without camera permission a dialog is shown instead; with it, the pre-check
                    // result decides the next step.
                    if (SafeActivityManager.checkSelfPermission(v.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        //弹窗引导去设置界面
                        requestCameraPermission();
                    } else {
                        BasicSettingEntity.PreCheckResultDTO checkResultDTO = BasicSettingManager.getPreCheckResult();
                        if (checkResultDTO == null) {
                            ToastUtil.showShort("获取设置信息失败，请重试");
                        } else if (checkResultDTO.checkResult) {
                            //预检查通过，打开批量出库
                            Bundle bundle = new Bundle();
                            Router.build("batch_push_repo").with(bundle).go(v.getContext());
                        } else {
                            // When the pre-check fails, a toast with buttons is shown; a button
                            // with event_type 1 opens its schema, and any other button, or a null
                            // one, does nothing.
                            GlobalToastUtils.showWithCallback(BasicSettingManager.getSetting(), (FragmentActivity) v.getContext(), new ValueConsumer() {
                                @Override
                                public void accept(Object o) {
                                    handleButton((SuccessToast.Button) o);
                                }

                                public void handleButton(SuccessToast.Button button) {
                                    if (button == null) {
                                        return;
                                    }
                                    if (button.event_type == 1) {
                                        RouteNavigator.getInstance().navigateByUrl(v.getContext(), button.schema);
                                    }
                                }
                            });
                        }
                    }
                } else if (entity.type == 4) {
                    //扫描页（scanMode 2）
                    if (AppInfo.isPda()) {
                        // On a PDA this type returns at once, with no routing or tracking.
                        return;
                    }
                    BasicSettingEntity.StationSettingDetailDTO stationSettingDetailDTO = BasicSettingManager.getStationSettingDetail();
                    if (!TextUtils.isEmpty(entity.getExt().downgrade_link_url) && stationSettingDetailDTO != null && stationSettingDetailDTO.operateMode == 0) {
                        RouteNavigator.getInstance().navigateByUrl(v.getContext(), entity.getExt().downgrade_link_url);
                        return;
                    }
                    if (SafeActivityManager.checkSelfPermission(v.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        //弹窗引导去设置界面
                        requestCameraPermission();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("scanMode", 2);
                        bundle.putBoolean("setting", true);
                        // Types 4 and 3 follow the same path and differ only in scanMode, 2 here
                        // and 1 below.
                        Router.build("scan_capture").with(bundle).go(v.getContext());
                    }
                } else if (entity.type == 3) {
                    //扫描页（scanMode 1）
                    if (AppInfo.isPda()) {
                        return;
                    }
                    BasicSettingEntity.StationSettingDetailDTO stationSettingDetailDTO = BasicSettingManager.getStationSettingDetail();
                    if (!TextUtils.isEmpty(entity.getExt().downgrade_link_url) && stationSettingDetailDTO != null && stationSettingDetailDTO.operateMode == 0) {
                        RouteNavigator.getInstance().navigateByUrl(v.getContext(), entity.getExt().downgrade_link_url);
                        return;
                    }
                    if (SafeActivityManager.checkSelfPermission(v.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        //弹窗引导去设置界面
                        requestCameraPermission();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("scanMode", 1);
                        bundle.putBoolean("setting", true);
                        Router.build("scan_capture").with(bundle).go(v.getContext());
                    }
                } else if (entity.type == 2) {
                    // 工单申请
                    WorkOrderConfigApi.checkHasOpen(result -> {
                        // The response is handled by handleHasOpenResponse with the clicked view,
                        // which supplies the context for navigation.
                        handleHasOpenResponse(v, result);
                    });
                } else {
                    // Every type not matched above, including 1, navigates to the entity's
                    // link_url.
                    RouteNavigator.getInstance().navigateByUrl(v.getContext(), entity.link_url);
                }
                // Runs only for branches that reach this point, and only when both a fragment and
                // track_info are present.
                if (fragment != null && entity.track_info != null) {
                    EventTracker.trackEvent(null, fragment.getHeaders(), entity.track_info, true);
                }
            }

            // A null result is ignored. Otherwise the result's toast is shown, and navigation to
            // jump_url follows only on success; any exception is logged.
            private void handleHasOpenResponse(View v, WorkOrderResponse result) {
                if (result != null) {
                    try {
                        GlobalToastUtils.show(result, (FragmentActivity) context);
                        if (result.success) {
                            RouteNavigator.getInstance().navigateByUrl(v.getContext(), result.result.jump_url);
                        }
                    } catch (Exception e) {
                        PLog.e("HomeAdapter", "requestHasOpen error: " + NullSafeOps.safeExceptionMessage(e));
                    }
                }
            }
        });
    }

    /**
     * Copies the station's transfer settings into route extras. Missing station settings show a
     * toast and return; a missing transferSettingDTO leaves the defaults allow false, maxSize 0,
     * sequenceRule false and a null message.
     */
    private void openMoveSettings() {
        BasicSettingEntity.StationSettingDetailDTO stationDTO = BasicSettingManager.getStationSettingDetail();
        if (stationDTO == null) {
            if (fragment != null) {
                ToastUtil.showForActivity(fragment.getActivity(), "获取设置信息失败，请重试");
            }
            return;
        }
        // Read straight from the station settings, so it is passed even when the transfer settings
        // object is absent.
        int move = stationDTO.transfer;
        boolean allow = false;
        int maxSize = 0;
        boolean sequenceRule = false;
        String sequenceRuleErrorMsg = null;
        BasicSettingEntity.StationSettingDetailDTO.StationTransferSettingDTO transferSettingDTO = stationDTO.transferSettingDTO;
        if (transferSettingDTO != null) {
            allow = UnboxGuard.unboxBoolean(stationDTO.transferSettingDTO.allow);
            sequenceRule = UnboxGuard.unboxBoolean(stationDTO.transferSettingDTO.sequenceRule);
            maxSize = UnboxGuard.unboxInteger(stationDTO.transferSettingDTO.maxSize);
            sequenceRuleErrorMsg = stationDTO.transferSettingDTO.sequenceRuleErrorMsg;
        }
        Bundle extra = new Bundle();
        extra.putInt("moveSetting", move);
        extra.putInt("maxSizeBatch", maxSize);
        extra.putBoolean("allowBatch", allow);
        extra.putBoolean("sequenceRule", sequenceRule);
        extra.putString("sequenceRuleErrorMsg", sequenceRuleErrorMsg);
        Router.build("station_move_repo").with(extra).go(context);
        if (fragment != null) {
            EventTracker.trackEvent("6363892", fragment.getHeaders(), null, true);
        }
    }

    /**
     * The dialog is shown only when a fragment is set; its listener runs
     * requestPermissionCallback.
     */
    private void requestCameraPermission() {
        StandardNormalDialog dialog = new StandardNormalDialog();
        dialog.setContent("检测到未开通拍照权限，请先前往开通，才可使用拍照出库功能。", null, "去设置", "取消");
        dialog.setListener(() -> requestPermissionCallback());
        if (fragment != null) {
            dialog.show(fragment.getFragmentManager(), "HomePermissionDialog");
        }

    }

    /**
     * Requests location and camera together; either outcome is only logged, and the method returns
     * true in every case.
     */
    private boolean requestPermissionCallback() {
        PermissionUtils.requestLocationAndCamera(new PermissionManager.CallBack() {
            @Override
            public void onFailedCallBack() {
                PLog.i("HomeAdapter", "request permission fail");
            }

            @Override
            public void onSuccessCallBack() {
                PLog.i("HomeAdapter", "request permission success");
            }
        });
        return true;
    }

    /**
     * Holds no state of its own; all binding goes through itemView.
     */
    static class HomeViewHolder extends RecyclerView.ViewHolder {

        public HomeViewHolder(View itemView) {
            super(itemView);
        }

    }
}
