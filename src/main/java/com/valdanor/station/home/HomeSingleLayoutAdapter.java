/*
 * Binds home menu entries into grid cells whose width is the display width split into three or
 * four columns. Each cell gets its icon from a bitmap cache or a Glide load, then one badge, its
 * name and a click listener. The adapter also records startup milestones, guarded by one shared
 * renderEndReported flag so they fire at most once per adapter. When entries were supplied from
 * cache, item 0 reports render end only after both its icon load and its first layout, whichever
 * finishes last. Otherwise item 0 reports as soon as its icon is set.
 */
package com.valdanor.station.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.Target;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.monitor.ImageLoadRecord;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.station.biztools.HomeCacheManager;
import com.valdanor.station.biztools.entity.MenuEntity;
import com.valdanor.station.coldstart.AppStartMonitor;
import com.valdanor.station.startup.HomeRenderMonitor;
import com.valdanor.station.preload.ui.HomeMenuItemView;

import java.util.Arrays;
import java.util.List;

public class HomeSingleLayoutAdapter extends HomeAdapter {

    /**
     * Cell width in pixels, fixed at construction. For example, a 1080 px display with four
     * columns gives 270, and with three columns gives 360.
     */
    private int itemWidth2;
    private boolean useThreeColumns;
    /**
     * Set on the first layout change of item 0's view in the cached path. Together with iconLoaded
     * it decides who reports render end.
     */
    private boolean firstLayoutDone2;
    /**
     * Set when item 0's icon comes from the bitmap cache or from a successful Glide load in the
     * cached path.
     */
    private boolean iconLoaded;
    /**
     * Keeps item 0 from stacking a new layout listener each time it is rebound.
     */
    private boolean layoutListenerAdded;
    /**
     * Read on every bind, so it stays in effect for later rebinds until the next
     * setMenuEntitiesFromCache call.
     */
    private boolean fromCache;
    /**
     * Shared by all three reporting paths, so the page-available point and onHomeRenderEnd are
     * recorded at most once.
     */
    private boolean renderEndReported;

    public HomeSingleLayoutAdapter(Context context, boolean useThreeColumns) {
        super(context, useThreeColumns);
        this.useThreeColumns = useThreeColumns;
        itemWidth2 = ScreenUtil.getDisplayWidth() / (useThreeColumns ? 3 : 4);
    }

    /**
     * Only position 0 counts. Later positions and repeat calls do nothing.
     */
    private void reportRenderEnd(int position) {
        if (position == 0 && !renderEndReported) {
            renderEndReported = true;
            AppStartMonitor.getInstance().recordPointNow("home_cache_data_render_end");
            AppStartMonitor.getInstance().recordPointNow("home_page_available");
            HomeRenderMonitor.onHomeRenderEnd();
        }
    }

    /**
     * Either the icon or the layout may finish first, and whichever completes second reports
     * render end. For example, on a cache hit iconLoaded is set at once and the first layout
     * reports. If Glide is slower, the layout only sets firstLayoutDone2 and the Glide success
     * reports instead.
     */
    private void bindFirstItemByCache(final MenuEntity entity, ImageView iconView, Bitmap bitmap, View itemView) {
        if (bitmap != null && !bitmap.isRecycled()) {
            // 命中icon缓存
            if (iconView != null) {
                // iconLoaded is set below even when iconView is null, so a missing view does not
                // block render end.
                iconView.setImageBitmap(bitmap);
            }
            iconLoaded = true;
            AppStartMonitor.getInstance().putExtra("is_hit_drawable_icon_layout_preload", "1");
        } else {
            AppStartMonitor.getInstance().recordPointNow("home_glide_icon_preload_start");
            if (iconView != null) {
                GlideUtils.with(iconView.getContext()).load(entity.icon).imageCDNParams(GlideUtils.ImageScreenSize.QUARTER_SCREEN).loadMonitorListener(new GlideUtils.LoadMonitorListener() {
                    @Override
                    public void onLoadSuccess(ImageLoadRecord record, Object resource, Object model, Target target, boolean isFromCache, boolean isFirstResource) {
                        AppStartMonitor.getInstance().recordPointNow("home_glide_icon_preload_end");
                        iconLoaded = true;
                        // Layout already happened, so this callback completes the pair. If layout
                        // is still pending, the layout listener reports later.
                        if (firstLayoutDone2 && !renderEndReported) {
                            renderEndReported = true;
                            AppStartMonitor.getInstance().recordPointNow("home_page_layout");
                            // Page-available and onHomeRenderEnd run as a separate main-handler
                            // task rather than inside the image callback.
                            HandlerBuilder.getMainHandler(ThreadBiz.Tool).postAtFrontOfQueue("home_first_icon", new Runnable() {
                                @Override
                                public void run() {
                                    AppStartMonitor.getInstance().recordPointNow("home_page_available");
                                    HomeRenderMonitor.onHomeRenderEnd();
                                    Logger.i("HomeSingleLayoutAdapter", "home render end by glide");
                                }
                            });
                        }
                    }

                    @Override
                    public void onLoadFailed(ImageLoadRecord record, Exception e, Object model, Target target, boolean isFirstResource) {
                        // A failed load leaves iconLoaded false, so this path records no
                        // render-end milestone.
                        Logger.e("HomeSingleLayoutAdapter", "bindFirstItemByCache" + Arrays.toString(e.getStackTrace()));
                    }
                }).decodeDesiredSize(ScreenUtil.dip2px(26), ScreenUtil.dip2px(26)).into(iconView);
            }
        }
        if (!layoutListenerAdded) {
            layoutListenerAdded = true;
            // Attached to item 0's view. It fires on every layout pass until both conditions hold.
            itemView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Once both flags are set, later layout passes such as scrolls or resizes
                    // return at once.
                    if (iconLoaded && firstLayoutDone2) {
                        return;
                    }
                    // Any layout pass counts as the first layout, even before the icon has
                    // arrived.
                    firstLayoutDone2 = true;
                    if (iconLoaded && !renderEndReported) {
                        renderEndReported = true;
                        AppStartMonitor.getInstance().recordPointNow("home_page_layout");
                        HandlerBuilder.getMainHandler(ThreadBiz.Tool).postAtFrontOfQueue("home_first_icon", new Runnable() {
                            @Override
                            public void run() {
                                AppStartMonitor.getInstance().recordPointNow("home_page_available");
                                HomeRenderMonitor.onHomeRenderEnd();
                                Logger.i("HomeSingleLayoutAdapter", "home render end by preload");
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The flag is stored before the entries so that binding of position 0 sees the matching value.
     */
    public void setMenuEntitiesFromCache(List<MenuEntity> m, boolean fromCacheFlag) {
        fromCache = fromCacheFlag;
        setMenuEntities(m);
    }

    /**
     * Looks up the five sub-views once per holder, so they can be reused across recycling.
     */
    static class HomeMenuViewHolder extends HomeViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView redCountView;
        TextView redDotView;
        ImageView tipsIconView;

        HomeMenuViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_menu_icon);
            nameView = itemView.findViewById(R.id.tv_menu_text);
            redCountView = itemView.findViewById(R.id.tv_menu_supper_badge);
            redDotView = itemView.findViewById(R.id.tv_menu_supper_badge_point);
            tipsIconView = itemView.findViewById(R.id.dialect_icon);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A position outside the list or a null entry returns without touching the holder.
        final MenuEntity entity = NullSafeOps.safeListGet(menuEntities, position);
        if (entity == null) {
            return;
        }
        // Other holder types fall back to the HomeAdapter binding.
        if (!(holder instanceof HomeMenuViewHolder)) {
            super.onBindViewHolder(holder, position);
            return;
        }
        HomeMenuViewHolder menuHolder = (HomeMenuViewHolder) holder;
        try {
            final ImageView iconView = menuHolder.iconView;
            Bitmap icon = HomeCacheManager.getCachedIcon(entity.icon);
            boolean fromCache = this.fromCache;
            // Only item 0 of cached data takes the icon-plus-layout path. Every other case reports
            // on the icon alone.
            if (position == 0 && fromCache) {
                bindFirstItemByCache(entity, iconView, icon, holder.itemView);
            } else {
                //尝试设置icon
                if (icon != null && !icon.isRecycled()) {
                    if (iconView != null) {
                        iconView.setImageBitmap(icon);
                    }
                    // A synchronous cache hit reports render end immediately when this is position
                    // 0.
                    reportRenderEnd(position);
                } else if (iconView != null) {
                    // No usable cached bitmap, so the icon loads asynchronously. The final
                    // position lets the success callback report for the bound item.
                    GlideUtils.with(iconView.getContext()).load(entity.icon).imageCDNParams(GlideUtils.ImageScreenSize.QUARTER_SCREEN).loadMonitorListener(new GlideUtils.LoadMonitorListener() {
                        @Override
                        public void onLoadFailed(ImageLoadRecord record, Exception e, Object model, Target target, boolean isFirstResource) {
                            Logger.e("HomeSingleLayoutAdapter", "onBindViewHolder..onException");
                        }

                        @Override
                        public void onLoadSuccess(ImageLoadRecord record, Object resource, Object model, Target target, boolean isFromCache, boolean isFirstResource) {
                            reportRenderEnd(position);
                        }
                    }).decodeDesiredSize(ScreenUtil.dip2px(26), ScreenUtil.dip2px(26)).into(iconView);
                }
            }

            TextView nameView = menuHolder.nameView;
            TextView redCountView = menuHolder.redCountView;
            TextView redDotView = menuHolder.redDotView;
            ImageView tipsRedDotView = menuHolder.tipsIconView;

            //优先设置消息数
            redDotView.setVisibility(View.GONE);
            // Holders are recycled, so all three indicators are hidden first. At most one is then
            // shown again.
            redCountView.setVisibility(View.GONE);
            tipsRedDotView.setVisibility(View.GONE);
            // Checks every link of the chain for null before asking whether the tips badge is
            // valid.
            boolean tipsRedDotValid = entity.ext != null && entity.ext.tips_red_dot != null && entity.ext.tips_red_dot.valid();
            if (entity.ext != null) {
                // Priority is numeric count, then plain dot, then tips image.
                if (entity.ext.red_point > 0) {
                    // Counts above 99 are capped. For example, 150 shows "99+" and 42 shows "42".
                    String countShow = entity.ext.red_point > 99 ? "99+" : String.valueOf(entity.ext.red_point);
                    redCountView.setVisibility(View.VISIBLE);
                    redCountView.setText(countShow);
                } else if (entity.ext.red_point_show) {
                    redDotView.setVisibility(View.VISIBLE);
                } else if (tipsRedDotValid) {
                    tipsRedDotView.setVisibility(View.VISIBLE);
                    GlideUtils.with(iconView.getContext())
                            .load(entity.ext.tips_red_dot.icon_url)
                            .into(tipsRedDotView);
                    ViewGroup.LayoutParams lp = tipsRedDotView.getLayoutParams();
                    // Scales width to keep the tips image's aspect ratio at the view's current
                    // height. For example, height 30 with image 60×36 gives 30×60/36 = 50. The
                    // 1.0f forces float arithmetic, and the cast truncates.
                    lp.width = (int) (lp.height * 1.0f
                        * entity.ext.tips_red_dot.width / entity.ext.tips_red_dot.height);
                    tipsRedDotView.setLayoutParams(lp);
                }
            }
            nameView.setText(entity.name);

            // Registered last, after the content is set. It is skipped if anything above throws.
            bindClickListener(holder.itemView, entity);
        } catch (Exception e) {
            // Any exception is logged, and the rest of the bind for that holder is skipped.
            Logger.e("HomeSingleLayoutAdapter", "onBindViewHolder error....: " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    /**
     * Called when RecyclerView needs a new {@link RecyclerView.ViewHolder} of the given type to represent
     * an item.
     * <p>
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     * <p>
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Prefers a view already built by the preload cache, and constructs a new one only when
        // none is available.
        HomeMenuItemView view = HomeMenuItemPreloadCache.takeCachedItem();
        if (view == null) {
            view = new HomeMenuItemView(parent.getContext(), useThreeColumns);
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A preloaded view may already carry params. Then only the width is overwritten and its
        // height is kept.
        if (params == null) {
            params = new ViewGroup.LayoutParams(itemWidth2, HomeMenuItemView.heightFor(useThreeColumns));
        } else {
            params.width = itemWidth2;
        }
        view.setLayoutParams(params);
        return new HomeMenuViewHolder(view);
    }


}
