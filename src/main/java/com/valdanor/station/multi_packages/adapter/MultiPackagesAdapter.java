/*
 * Shows one row per multi-package entry in a MultiType RecyclerView list. The binder creates a
 * MultiPackagesHolder and, on each bind, casts the item and passes it on with the shared
 * PackageActions and tracking map. The holder fills the mobile and name views, masked or plain as
 * the item's showSensitiveData flag says, and colours the count text. It then rebuilds the button
 * row from the item's button list and wires each button and the eye icon to PackageActions. Reveal
 * results arrive through callbacks that are posted to the UI thread. The views are repainted only
 * if the holder still shows that item.
 */
package com.valdanor.station.multi_packages.adapter;

import me.drakeet.multitype.ItemViewBinder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.entity.BasePackageEntity;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.multi_packages.listener.PackageActions;
import com.valdanor.station.multi_packages.entity.MultiPackagesItem;
import com.valdanor.station.uikit.util.ViewBgUtil;
import com.valdanor.station.uikit.widgets.LabelLayout;
import com.valdanor.station.util.StringResourceUtil;

import java.util.List;
import java.util.Map;

public class MultiPackagesAdapter extends ItemViewBinder<Object, RecyclerView.ViewHolder>
{
    /**
     * Handed to every holder at bind time and captured by its click listeners; button clicks do
     * nothing while it is null.
     */
    private PackageActions packageActions;
    /**
     * Read at bind time and captured by the listeners, so a map set later reaches only rows bound
     * after the call.
     */
    private Map<String, String> trackMap;

    public MultiPackagesAdapter(PackageActions packageActions)
    {
        this.packageActions = packageActions;
    }

    public void setTrackMap(Map<String, String> map)
    {
        this.trackMap = map;
    }

    protected void bindItem(MultiPackagesHolder multiPackagesAdapter, MultiPackagesItem multiPackagesItem)
    {
        multiPackagesAdapter.bindData(multiPackagesItem, this.packageActions, this.trackMap);
    }

    protected MultiPackagesHolder createHolder(LayoutInflater layoutInflater, ViewGroup viewGroup)
    {
        return MultiPackagesHolder.create(layoutInflater, viewGroup);
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, Object item)
    {
        // The casts hold only while this binder is registered for MultiPackagesItem rows; any
        // other item type throws ClassCastException here.
        bindItem((MultiPackagesHolder) holder, (MultiPackagesItem) item);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup)
    {
        return createHolder(layoutInflater, viewGroup);
    }

    static class MultiPackagesHolder extends RecyclerView.ViewHolder
    {
        private Context context;
        private TextView mobileView;
        private TextView customerNameView;
        private ImageView eyeIcon;
        private TextView countView;
        private LabelLayout buttonLayout;
        /**
         * The item from the latest bindData call; async reveal callbacks compare against it to
         * tell whether this recycled holder still shows their item.
         */
        private MultiPackagesItem boundItem;

        private MultiPackagesHolder(View itemView)
        {
            super(itemView);
            this.context = itemView.getContext();
            this.mobileView = (TextView) itemView.findViewById(R.id.tv_sender_mobile);
            this.customerNameView = (TextView) itemView.findViewById(R.id.tv_customer_name);
            this.eyeIcon = (ImageView) itemView.findViewById(R.id.iv_eyes);
            this.countView = (TextView) itemView.findViewById(R.id.tv_package_count);
            this.buttonLayout = ((LabelLayout) itemView.findViewById(R.id.label_layout));
        }


        static MultiPackagesHolder create(LayoutInflater inflater, ViewGroup viewGroup)
        {
            return new MultiPackagesHolder(inflater.inflate(R.layout.multi_packages_holder, viewGroup, false));
        }

        private SpannableString buildCountText(int packageCount)
        {
            SpannableString pStr = new SpannableString(StringResourceUtil.getFormattedString(R.string.station_multi_package_count, packageCount));
            // Colours the leading characters, as many as the count has digits: for packageCount 12
            // the span covers positions 0 and 1.
            pStr.setSpan(new ForegroundColorSpan(itemView.getResources().getColor(R.color.pdd_station_notify_text)), 0, NullSafeOps.safeStringLength(String.valueOf(packageCount)), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return pStr;
        }

        void bindData(MultiPackagesItem item, PackageActions papackageActions, Map<String, String> trackMap)
        {
            // A null item leaves the previous item's text, buttons and listeners in place.
            if (item == null)
            {
                return;
            }

            // Set before any callback can run, so applyRevealedData and applyApiData compare
            // against the current item.
            boundItem = item;
            refreshSensitive(item);
            NullSafeOps.safeSetText(countView, buildCountText(item.packageCount));

            // Holders are recycled, so the buttons from the last bind must be cleared or they
            // would pile up.
            buttonLayout.removeAllViews();
            List<BasePackageEntity.BtnEntity> btnEntities = item.getBtn_list();
            if (btnEntities != null && NullSafeOps.safeListSize(btnEntities) > 0)
            {
                for (int i = 0; i < NullSafeOps.safeListSize(btnEntities); i++)
                {
                    // 站点类型不为 2 时按钮倒序添加
                    final BasePackageEntity.BtnEntity btn;
                    // The site type is read on every pass; for buttons [A, B, C], site type 2 adds
                    // A, B, C and any other type adds C, B, A.
                    if (AppSession.getInstance().getUserInfo().getSiteType() == 2)
                    {
                        btn = (BasePackageEntity.BtnEntity) NullSafeOps.safeListGet(btnEntities, i);
                    }
                    else
                    {
                        btn = (BasePackageEntity.BtnEntity) NullSafeOps.safeListGet(btnEntities, (NullSafeOps.safeListSize(btnEntities) - 1 - i));
                    }

                    // A null entry is skipped, and the buttons after it are still added.
                    if (btn == null)
                    {
                        continue;
                    }

                    // Inflated without a parent, so the XML root's layout params are dropped; the
                    // explicit params below give each button a 36dp height and 4dp margins on the
                    // left, top and right.
                    TextView btnView = (TextView) LayoutInflater.from(buttonLayout.getContext()).inflate(R.layout.station_btn_textview, null);

                    // The background colour and the border colour are each passed twice, with a
                    // 4dp corner radius and a 1dp stroke.
                    ViewBgUtil.setRoundedBackgroundWithStroke(btnView, ColorParser.parseColor(btn.bg_color), ColorParser.parseColor(btn.bg_color), ScreenUtil.dip2px(4), ScreenUtil.dip2px(1), ColorParser.parseColor(btn.border_color), ColorParser.parseColor(btn.border_color));
                    btnView.setTextColor(ColorParser.parseColor(btn.title_color));
                    NullSafeOps.safeSetText(btnView, btn.title);

                    // onButtonClicked dispatches on this tag, not on btn.type, so the tag must
                    // stay an Integer.
                    btnView.setTag(btn.type);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtil.dip2px(36));
                    params.setMargins(ScreenUtil.dip2px(4), ScreenUtil.dip2px(4), ScreenUtil.dip2px(4), 0);
                    btnView.setLayoutParams(params);
                    // The lambda keeps this bind's item, button and tracking map; the next bind
                    // creates new views, so stale listeners go with them.
                    btnView.setOnClickListener((View v) -> onButtonClicked(papackageActions, item, btn, trackMap, v));
                    // Type 27 buttons are also handed to bindActionView before they are added, and
                    // only when actions are present.
                    if (btn.type == 27 && papackageActions != null)
                    {
                        papackageActions.bindActionView(item, btnView);
                    }
                    buttonLayout.addView(btnView);
                }
            }
            // Replaced on every bind, so each click acts on the item bound at that moment.
            eyeIcon.setOnClickListener((View v) -> {
                onEyeClicked(item, papackageActions, trackMap, v);
            });
        }


        /**
         * 刷新敏感动态数据
         *
         * @param item 包裹
         */
        private void refreshSensitive(MultiPackagesItem item)
        {
            if (item.showSensitiveData)
            {
                // 显示明文数据
                NullSafeOps.safeSetText(mobileView, TextUtils.isEmpty(item.mobileOpen) ? "" : item.mobileOpen);
                NullSafeOps.safeSetText(customerNameView, TextUtils.isEmpty(item.customerNameOpen) ? "" : item.customerNameOpen);
                eyeIcon.setImageResource(R.drawable.icon_show);
            }
            else
            {
                // 显示脱敏数据
                NullSafeOps.safeSetText(mobileView, item.mobile);
                NullSafeOps.safeSetText(customerNameView, item.customerName);
                eyeIcon.setImageResource(R.drawable.icon_hide);
            }
            // Caps the name width at the display width minus 190dp: a 1080px display at 3 pixels
            // per dp gives 1080 - 570 = 510px.
            customerNameView.setMaxWidth(ScreenUtil.getDisplayWidthV2(context) - ScreenUtil.dip2px(190));
        }

        private void onEyeClicked(MultiPackagesItem item, PackageActions
                                          papackageActions, Map<String, String> trackMap, View eyeView)
        {
            // A throttled click is dropped whole, tracking included.
            if (ClickThrottle.isThrottled()) return;
            if (item.showSensitiveData)
            {
                // 点击显示脱敏数据
                item.showSensitiveData = false;
                refreshSensitive(item);
            }
            else
            {
                // 点击显示明文数据
                if (AppSession.getInstance().getUserInfo().getSiteType() == 2)
                {
                    // The interface's default prefetchSensitiveData body is empty, so the row only
                    // changes if the implementation overrides it and calls back.
                    papackageActions.prefetchSensitiveData(item, this::revealByApi);
                }
                else
                {
                    // Scene 6 is passed through to the implementation unchanged.
                    papackageActions.requestSensitiveData(item, 6, this::revealByQuery);
                }
            }
            // Tracked on every unthrottled click, both hide and show, before any reveal has
            // finished.
            EventTracker.track("6366166", trackMap, null, true);
        }

        private void revealByQuery(MultiPackagesItem item)
        {
            // Nothing changes unless the callback returns an item with a plain mobile, so a failed
            // or empty lookup leaves the masked view as it is.
            if (item != null && !TextUtils.isEmpty(item.mobileOpen))
            {
                // The view update is queued through the thread pool's uiTask so that it runs on
                // the UI thread.
                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "MultiPackageHolder#bindData", () -> applyRevealedData(item));
            }
        }

        /**
         * This changes the shared item, so the revealed state survives rebinding. The views are
         * refreshed only while this holder is still showing that item.
         */
        private void applyRevealedData(MultiPackagesItem item)
        {
            item.showSensitiveData = true;
            if (item == boundItem)
            {
                refreshSensitive(item);
            }
        }

        private void revealByApi(MultiPackagesItem item)
        {
            // Same guard as revealByQuery: a non-empty plain mobile is required before anything is
            // shown.
            if (item != null && !TextUtils.isEmpty(item.mobileOpen))
            {
                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "MultiPackageHolder#bindData", () -> applyApiData(item));
            }
        }

        private void applyApiData(MultiPackagesItem item)
        {
            // Like applyRevealedData, the flag lives on the shared item, so a later bind of that
            // item shows the plain values.
            item.showSensitiveData = true;
            if (item == boundItem)
            {
                refreshSensitive(item);
            }
        }

        private static void onButtonClicked(PackageActions packageActions, MultiPackagesItem item, BasePackageEntity.BtnEntity btn, Map<String, String> trackMap, View btnView)
        {
            // Ignored when clicks are throttled, when no actions were given, or when the tag is
            // not an Integer.
            if (ClickThrottle.isThrottled() || packageActions == null || !(btnView.getTag() instanceof Integer))
            {
                return;
            }
            // Only tags 7, 10 and 27 trigger an action; other types fall to default and only reach
            // the tracking below.
            switch (UnboxGuard.unboxInteger((Integer) btnView.getTag()))
            {
                case 7:
                    packageActions.contactCustomer(item);
                    break;
                case 10:
                    packageActions.openDelivery(item);
                    break;
                case 27:
                    // No extra parameters are passed; the map argument is null.
                    packageActions.handleAction(item, null);
                    break;
                default:
                    break;
            }
            // Each button is tracked with its own track_info and no event id; buttons without
            // track_info send nothing.
            if (btn.track_info != null)
            {
                EventTracker.track(null, trackMap, btn.track_info, true);
            }
        }
    }
}
