package com.valdanor.station.send_home;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.entity.BasePackageEntity;
import com.valdanor.station.functional.EventTracker;

import java.util.Map;

/**
 * One card of the send-home list: an addressee's (or address's) parcels under its title and
 * count. The card's tick box ticks or clears all its parcels, a parcel's own tick box only that
 * parcel; tapping a parcel opens it, and its buttons (hand out, notify, ...) go through
 * PackageLabelHandler, after which the list reloads.
 */
public class CardViewHolder extends RecyclerView.ViewHolder {

    /** The list behind the cards: told when a card's ticks change. */
    public interface CardListener {

        default void onGroupChecked(SendHomeData.AggregationItem item) {
            refreshSelectState();
        }

        /** Ticking every card may ask for the next page, so that "all" reaches more parcels. */
        default void autoLoadMore() {
        }

        default void refreshSelectState() {
        }
    }

    /** The list behind the parcels: a parcel opened, or changed by one of its buttons. */
    public interface ItemListener {

        void onPacketClick(SendHomeData.PackageItem item);

        void reloadList();

        void openTab(String packageId, int tabIndex);
    }

    private final Map<String, String> filters;
    private final CardListener cardListener;
    private final ItemListener itemListener;
    private final ImageView checkIcon;
    private final TextView titleText;
    private final TextView countText;
    private final LinearLayout itemsLayout;
    private final PackageLabelHandler labelHandler;
    private SendHomeData.PackageItem actionItem;

    public CardViewHolder(View itemView, FragmentActivity activity, Map<String, String> filters, int mode, int position,
                          CardListener cardListener, ItemListener itemListener) {
        super(itemView);
        this.filters = filters;
        this.cardListener = cardListener;
        this.itemListener = itemListener;
        checkIcon = itemView.findViewById(R.id.send_home_card_check);
        titleText = itemView.findViewById(R.id.send_home_card_title);
        countText = itemView.findViewById(R.id.send_home_card_count);
        itemsLayout = itemView.findViewById(R.id.send_home_card_items);
        labelHandler = new PackageLabelHandler(activity);
        // A done action changed the parcel on the server: the list is loaded again. A page opened
        // for the parcel (action 1, the capture page) has its row loaded again once the list is back.
        labelHandler.setListener(action -> {
            if (itemListener != null && action == 1) {
                itemListener.openTab(actionItem.packageId, 1);
            } else if (itemListener != null) {
                itemListener.reloadList();
            }
        });
    }

    public void bind(final SendHomeData.AggregationItem item) {
        NullSafeOps.safeSetText(titleText, item.text);
        NullSafeOps.safeSetText(countText, TextUtils.isEmpty(item.count) ? "" : item.count + "件");
        checkIcon.setSelected(item.checked);
        checkIcon.setOnClickListener(v -> {
            item.checked = !item.checked;
            if (item.itemList != null) {
                for (SendHomeData.PackageItem packageItem : item.itemList) {
                    packageItem.setChecked(item.checked);
                }
            }
            bind(item);
            if (cardListener != null) {
                cardListener.onGroupChecked(item);
                if (item.checked) {
                    cardListener.autoLoadMore();
                }
            }
        });
        itemsLayout.removeAllViews();
        if (item.itemList == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        for (final SendHomeData.PackageItem packageItem : item.itemList) {
            View row = inflater.inflate(R.layout.send_home_card_item, itemsLayout, false);
            bindItem(row, item, packageItem);
            itemsLayout.addView(row);
        }
    }

    private void bindItem(View row, final SendHomeData.AggregationItem card, final SendHomeData.PackageItem packageItem) {
        NullSafeOps.safeSetText((TextView) row.findViewById(R.id.send_home_item_waybill), packageItem.waybillCode);
        NullSafeOps.safeSetText((TextView) row.findViewById(R.id.send_home_item_customer),
                (packageItem.customerName == null ? "" : packageItem.customerName + " ") + (packageItem.mobile == null ? "" : packageItem.mobile));
        NullSafeOps.safeSetText((TextView) row.findViewById(R.id.send_home_item_address), packageItem.address);
        final ImageView itemCheck = row.findViewById(R.id.send_home_item_check);
        itemCheck.setSelected(packageItem.isChecked());
        itemCheck.setOnClickListener(v -> {
            packageItem.setChecked(!packageItem.isChecked());
            itemCheck.setSelected(packageItem.isChecked());
            card.checked = allChecked(card);
            checkIcon.setSelected(card.checked);
            if (cardListener != null) {
                cardListener.onGroupChecked(card);
            }
        });
        row.setOnClickListener(v -> {
            if (itemListener != null) {
                itemListener.onPacketClick(packageItem);
            }
        });
        ViewGroup buttons = row.findViewById(R.id.send_home_item_buttons);
        buttons.removeAllViews();
        if (packageItem.btnList == null) {
            return;
        }
        for (final BasePackageEntity.BtnEntity btn : packageItem.btnList) {
            TextView button = (TextView) LayoutInflater.from(row.getContext()).inflate(R.layout.send_home_card_button, buttons, false);
            NullSafeOps.safeSetText(button, btn.title);
            button.setOnClickListener(v -> {
                actionItem = packageItem;
                labelHandler.handleLabelClick(btn.type, packageItem);
                if (btn.track_info != null && btn.track_info.get("page_el_sn") != null) {
                    EventTracker.trackClick(btn.track_info.get("page_el_sn"), filters, null, true);
                }
            });
            buttons.addView(button);
        }
    }

    private static boolean allChecked(SendHomeData.AggregationItem card) {
        for (SendHomeData.PackageItem packageItem : card.itemList) {
            if (!packageItem.isChecked()) {
                return false;
            }
        }
        return true;
    }
}
