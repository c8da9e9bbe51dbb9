/*
 * Shows each ShelfLayerItem from a shelf search as a row containing the shelf-layer name, the
 * stock count and two action buttons, bound through a MultiType ItemViewBinder. A tap on the row
 * opens the rural_inventory_details route for that shelf layer. The buttons report back through
 * ShelfActionListener: type 1 calls onShelfClicked with a ShelfCodeEntity, and type 2 calls
 * onOrderClicked with the raw shelf code and layer. The type travels on each button's view tag
 * from bind to onButtonClick, which lets one shared click handler tell the buttons apart.
 */
package com.valdanor.station.rural_scan_component.inventory;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.entity.BasePackageEntity;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.rural_scan_component.entity.ShelfCodeEntity;
import com.valdanor.station.rural_scan_component.inventory.entity.InvShelfSearchResponse;
import com.valdanor.station.uikit.util.ViewBgUtil;
import com.valdanor.station.uikit.widgets.LabelLayout;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.ItemViewBinder;

public class ShelfSearchAdapter extends ItemViewBinder<InvShelfSearchResponse.ShelfLayerItem, ShelfSearchAdapter.ShelfViewHolder> {
    /**
     * Passed to every bound row; it may be null, in which case button clicks do nothing.
     */
    private ShelfActionListener actionListener;

    @Override
    protected ShelfViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return ShelfViewHolder.create(inflater, parent);
    }

    @Override
    protected void onBindViewHolder(ShelfViewHolder viewHolder, InvShelfSearchResponse.ShelfLayerItem data) {
        viewHolder.bind(data, actionListener);
    }

    public ShelfSearchAdapter(ShelfActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /* Event Listener */
    public interface ShelfActionListener {
        void onShelfClicked(ShelfCodeEntity shelfCode);
        void onOrderClicked(String shelfNum, String levelNum);
    }


    /* ShelfViewHolder */
    public static class ShelfViewHolder extends RecyclerView.ViewHolder {
        private TextView shelfNameView;
        private TextView stockView;
        private LabelLayout buttonContainer;
        private View rootView;

        /**
         * Private; rows are built only through create, which inflates rural_inventory_holder_shelf
         * without attaching it to the parent.
         */
        private ShelfViewHolder(View itemView) {
            super(itemView);
            shelfNameView = (TextView) itemView.findViewById(R.id.shelf_num);
            stockView = (TextView) itemView.findViewById(R.id.stock);
            buttonContainer = (LabelLayout) itemView.findViewById(R.id.container);
            rootView = itemView.findViewById(R.id.shelf_root_view);
        }

        public static ShelfViewHolder create(LayoutInflater inflater, ViewGroup parent) {
            return new ShelfViewHolder(inflater.inflate(R.layout.rural_inventory_holder_shelf, parent, false));
        }

        private static void onButtonClick(ShelfActionListener clickListener, InvShelfSearchResponse.ShelfLayerItem data, View v) {
            // Clicks that ClickThrottle reports as throttled are dropped before any other check.
            if (ClickThrottle.isThrottled()) {
                return;
            }

            if (clickListener == null) {
                return;
            }

            Object clickType = v.getTag();

            // Only an Integer tag, as set in bind, is acted on; any other tag, and any type other
            // than 1 or 2, is ignored.
            if (!(clickType instanceof Integer)) {
                return;
            }

            switch (UnboxGuard.unboxInteger((Integer) clickType)) {
                case 1: {
                    clickListener.onShelfClicked(new ShelfCodeEntity(data.shelfCode, data.layerNo));
                    break;
                }
                case 2: {
                    clickListener.onOrderClicked(data.shelfCode, data.layerNo);
                    break;
                }
            }
        }

        private void openDetails(InvShelfSearchResponse.ShelfLayerItem data, View v) {
            Bundle bundle = new Bundle();
            // The details screen opens with check_mode 20, no bottom bar, the item's order number
            // and its shelf code as a parcelable.
            bundle.putInt("check_mode", 20);
            bundle.putBoolean("show_bottom", false);
            bundle.putString("invck_order_sn", data.orderSn);
            bundle.putParcelable("shelf_code", new ShelfCodeEntity(data.shelfCode, data.layerNo));
            Router.build("rural_inventory_details").with(bundle).go(rootView.getContext());
        }

        public void bind(InvShelfSearchResponse.ShelfLayerItem data, ShelfActionListener clickListener) {
            if (data == null) {
                return;
            }

            this.rootView.setOnClickListener((v) -> {
                openDetails(data, v);
            });

            // The name is the shelf code plus "-layer" when a layer is present, e.g. A3 with layer
            // 2 shows A3-2, and A3 with a null layer shows A3.
            NullSafeOps.safeSetText(shelfNameView, data.shelfCode + (data.layerNo == null ? "" : "-" + data.layerNo));
            NullSafeOps.safeSetText(stockView, "库存 " + data.stockNum);

            // 按钮栏布局
            buttonContainer.removeAllViews();

            // The button list is rebuilt on every bind after the container is emptied, so a
            // recycled row never keeps buttons from its previous item.
            List<BasePackageEntity.BtnEntity> buttons = new ArrayList<>();

            // Outlined button of type 1, which onButtonClick routes to onShelfClicked.
            BasePackageEntity.BtnEntity primaryButton = new BasePackageEntity.BtnEntity();
            primaryButton.bg_color = "#FFFFFF";
            primaryButton.border_color = "#66000000";
            primaryButton.title_color = "#CC000000";
            primaryButton.title = "逐单盘点";
            primaryButton.type = 1;
            buttons.add(primaryButton);

            // Filled button of type 2, with matching background and border colours, which
            // onButtonClick routes to onOrderClicked.
            BasePackageEntity.BtnEntity secondaryButton = new BasePackageEntity.BtnEntity();
            secondaryButton.bg_color = "#E53B43";
            secondaryButton.border_color = "#E53B43";
            secondaryButton.title_color = "#FFFFFF";
            secondaryButton.title = "确认无误";
            secondaryButton.type = 2;
            buttons.add(secondaryButton);

            // Add buttons to container in reverser order
            for (int i = NullSafeOps.safeListSize(buttons) - 1; i >= 0; i--) {
                BasePackageEntity.BtnEntity currentEntity = NullSafeOps.safeListGet(buttons, i);
                // A null entry ends the bind at once, so no buttons after it are added.
                if (currentEntity == null) return;
                // Inflated with no parent, so the layout root's size attributes are not applied;
                // the params set below define the size.
                final TextView buttonView = (TextView) LayoutInflater.from(buttonContainer.getContext()).inflate(R.layout.station_btn_textview, null);
                ViewBgUtil.setRoundedBackgroundWithStroke(buttonView,
                    ColorParser.parseColor(currentEntity.bg_color),
                    ColorParser.parseColor(currentEntity.bg_color),
                    ScreenUtil.dip2px(4),
                    ScreenUtil.dip2px(1),
                    ColorParser.parseColor(currentEntity.border_color),
                    ColorParser.parseColor(currentEntity.border_color)
                );
                buttonView.setTextColor(ColorParser.parseColor(currentEntity.title_color));
                NullSafeOps.safeSetText(buttonView, currentEntity.title);

                // The type stored here is the value onButtonClick reads to choose the listener
                // method.
                buttonView.setTag(currentEntity.type);

                // The width is the measured title text plus left and right padding, so the button
                // fits its label. The height is fixed at 36dp, with a 4dp margin on every side
                // except the bottom.
                int width = (int)(buttonView.getPaint().measureText(currentEntity.title) + buttonView.getPaddingLeft() + buttonView.getPaddingRight());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ScreenUtil.dip2px(36));
                params.setMargins(ScreenUtil.dip2px(4), ScreenUtil.dip2px(4), ScreenUtil.dip2px(4), 0);
                buttonView.setLayoutParams(params);

                buttonView.setOnClickListener((v) -> {
                    onButtonClick(clickListener, data, v);
                });

                buttonContainer.addView(buttonView);
            }
        }
    }
}
