/*
 * Binds each uncounted package row in a RecyclerView list. The binder creates a PackageViewHolder
 * per row and hands every bind the single PackageActionListener given to its constructor. The
 * holder fills pickup code, stay days, time, wpName, tags and the checkbox from the item. It keeps
 * per-row UI state (checked, showSensitiveData) on the item itself, so a recycled holder redraws
 * that state on the next bind. The eye icon switches between two text sets for waybill code and
 * name/mobile, asking the listener to load data when none has been fetched yet. The checkbox
 * toggles selection through the listener.
 */
package com.valdanor.station.inventory.adapter;

import me.drakeet.multitype.ItemViewBinder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.pinduoduo.basekit.date.DateUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.inventory.callback.PackageActionListener;
import com.valdanor.station.inventory.entity.UncountedPackageItem;
import com.valdanor.station.uikit.util.TagViewUtils;
import com.valdanor.station.uikit.widgets.TagContainer;
import com.valdanor.station.util.StringResourceUtil;

/**
 * The base binder calls onBindViewHolder to bind and onCreateViewHolder to create holders; both cast blindly, so every item in the
 * list must be an UncountedPackageItem.
 */
public class PackageListAdapter extends ItemViewBinder<Object, RecyclerView.ViewHolder> {

    /**
     * Shared by every holder this binder creates and passed into each bind, so the click handlers
     * can report back.
     */
    private PackageActionListener packageOperator;

    public PackageListAdapter(PackageActionListener packageOperator) {
        this.packageOperator = packageOperator;
    }

    /**
     * onCreateViewHolder and onBindViewHolder both route through these protected methods, so a
     * subclass can change holder creation or binding without touching the casts.
     */
    protected PackageViewHolder createHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return PackageViewHolder.create(layoutInflater, viewGroup);
    }

    protected void bindHolder(PackageViewHolder viewHolder, UncountedPackageItem data) {
        viewHolder.bind(data, packageOperator);
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        bindHolder((PackageViewHolder) holder, (UncountedPackageItem) item);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return createHolder(layoutInflater, viewGroup);
    }

    static class PackageViewHolder extends RecyclerView.ViewHolder {
        private ImageView checkBox;
        private ViewGroup checkContainer;
        private TextView pickupCodeText;
        private TextView stayDaysText;
        private TextView timeText;
        private TagContainer tagContainer;
        private TextView nameMobileText;
        private ImageView eyeIcon;
        private TextView waybillCodeText;
        private TextView wpNameText;
        /**
         * The item this holder last bound. The async load callback compares against it to drop
         * results for a row that has since been rebound.
         */
        private UncountedPackageItem boundItem;

        private PackageViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.iv_check);
            checkContainer = itemView.findViewById(R.id.ll_check_box);
            pickupCodeText = itemView.findViewById(R.id.iv_pickup_code);
            stayDaysText = itemView.findViewById(R.id.iv_stay_day);
            timeText = itemView.findViewById(R.id.iv_time);
            tagContainer = itemView.findViewById(R.id.tc_tags);
            nameMobileText = itemView.findViewById(R.id.tv_name_mobile);
            eyeIcon = itemView.findViewById(R.id.iv_eye);
            waybillCodeText = itemView.findViewById(R.id.tv_waybill_code);
            wpNameText = itemView.findViewById(R.id.tv_wp_name);
        }

        static PackageViewHolder create(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            // attachToRoot is false because RecyclerView adds the item view to the list itself.
            return new PackageViewHolder(layoutInflater.inflate(R.layout.station_inventory_holder_package,
                    viewGroup, false));
        }

        /**
         * Writes the unSensitive fields and the show icon, and records showSensitiveData = true on
         * the item so a later bind of the same item restores this view.
         */
        private void showPlainData(UncountedPackageItem item) {
            NullSafeOps.safeSetText(waybillCodeText, item.unSensitiveWaybillCode);
            eyeIcon.setImageResource(R.drawable.icon_show);
            item.showSensitiveData = true;
            String nameMobile = StringResourceUtil.getFormattedString(R.string.station_communicated_name_mobile,
                    item.unSensitiveMobile, item.unSensitiveName);
            NullSafeOps.safeSetText(nameMobileText, nameMobile);
        }

        /**
         * Counterpart of showPlainData using waybillCode, mobile and customerName; clearing the
         * flag on the item makes the next bind start from this state.
         */
        private void showMaskedData(UncountedPackageItem item) {
            NullSafeOps.safeSetText(waybillCodeText, item.waybillCode);
            eyeIcon.setImageResource(R.drawable.icon_hide);
            item.showSensitiveData = false;
            String nameMobile = StringResourceUtil.getFormattedString(R.string.station_communicated_name_mobile,
                    item.mobile, item.customerName);
            NullSafeOps.safeSetText(nameMobileText, nameMobile);
        }

        /**
         * Three cases: if the unSensitive values are showing, switch back; if they were loaded
         * earlier (haveGotUnSensitiveData), show them with no request; otherwise ask the listener,
         * passing 1 as from, and show the result when it arrives.
         */
        private void onEyeClicked(UncountedPackageItem item, PackageActionListener packageActionListener, View view) {
            if (item.showSensitiveData) {
                showMaskedData(item);
            } else if (item.haveGotUnSensitiveData) {
                showPlainData(item);
            } else {
                // The callback may arrive after this holder was rebound to another item, so it
                // only writes into the views while the holder still shows this item; a null result
                // leaves the masked text in place.
                packageActionListener.loadSensitiveData(item, 1, new Consumer<UncountedPackageItem>() {
                    @Override
                    public void accept(UncountedPackageItem uncountedPackageItem) {
                        if (uncountedPackageItem != null && boundItem == item) {
                            showPlainData(uncountedPackageItem);
                        }
                    }
                });
            }
        }

        private void onCheckClicked(PackageActionListener packageActionListener,
                                    UncountedPackageItem item, View view) {
            // Drops rapid repeat taps before any state changes.
            if (ClickThrottle.isThrottled()) {
                return;
            }
            // Unselecting is always allowed, but selecting needs isSelectable(). For example, with
            // isSelectable() false a cleared box stays cleared, while a ticked box can still be
            // cleared.
            if (packageActionListener != null && (checkBox.isSelected() || packageActionListener.isSelectable())) {
                checkBox.setSelected(!checkBox.isSelected());
                // The new state is stored on the item so bind restores it after recycling; the
                // listener then receives the item with checked already updated.
                item.checked = checkBox.isSelected();
                packageActionListener.onItemSelected(item);
            }
        }

        void bind(UncountedPackageItem item, PackageActionListener packageActionListener) {
            // A null item returns before any view or boundItem changes, so the row keeps showing
            // whatever it held before.
            if (item == null) {
                return;
            }
            boundItem = item;
            NullSafeOps.safeSetText(pickupCodeText, item.pickupCode);
            NullSafeOps.safeSetText(stayDaysText, StringResourceUtil.getFormattedString(R.string.station_communicated_stay_days, item.stayDays));
            NullSafeOps.safeSetText(timeText, DateUtil.getOrderTime(SafeCalls.parseLongSafely(item.time)));
            NullSafeOps.safeSetText(wpNameText, item.wpName);

            checkBox.setSelected(item.checked);

            String nameMobile = StringResourceUtil.getFormattedString(R.string.station_communicated_name_mobile,
                    item.mobile, item.customerName);
            NullSafeOps.safeSetText(nameMobileText, nameMobile);
            TagViewUtils.addTagViews(tagContainer, item.getTagList());

            // Listeners are set anew on every bind because holders are reused; each lambda
            // captures this item, not the one the holder showed before.
            checkContainer.setOnClickListener(v -> onCheckClicked(packageActionListener, item, v));

            // The flag stored on the item decides which text set appears, so a row scrolled away
            // and back keeps its last toggle.
            if (item.showSensitiveData) {
                showPlainData(item);
            } else {
                showMaskedData(item);
            }
            eyeIcon.setOnClickListener(v -> onEyeClicked(item, packageActionListener, v));
        }
    }
}
