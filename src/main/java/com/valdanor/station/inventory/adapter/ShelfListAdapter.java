/*
 * Binds shelf rows for a RecyclerView list. Each row shows the shelf number, a package count with
 * a fixed prefix, and a row of buttons built at bind time from the shelf's btn_list. Each button
 * takes its colours, title and width from its list entry, and its type is stored as the view tag.
 * A tap reads that tag back and, through the ShelfActionListener given to the binder, calls
 * onShelfAction or onShelfDetail with the shelf number; other types do nothing.
 */
package com.valdanor.station.inventory.adapter;

import me.drakeet.multitype.ItemViewBinder;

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
import com.valdanor.station.R;
import com.valdanor.station.entity.BasePackageEntity;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.inventory.callback.ShelfActionListener;
import com.valdanor.station.inventory.entity.UncountedShelfResponse;
import com.valdanor.station.uikit.util.ViewBgUtil;
import com.valdanor.station.uikit.widgets.LabelLayout;

/**
 * Items must be UncountedShelfResult; onBindViewHolder and onCreateViewHolder cast without checks.
 */
public class ShelfListAdapter extends ItemViewBinder<Object, RecyclerView.ViewHolder> {
    /**
     * Handed to every bind so the generated buttons can dispatch taps.
     */
    private ShelfActionListener shelfActionListener;

    public ShelfListAdapter(ShelfActionListener shelfActionListener) {
        this.shelfActionListener = shelfActionListener;
    }

    protected ShelfViewHolder createHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return ShelfViewHolder.create(layoutInflater, viewGroup);
    }

    protected void bindHolder(ShelfViewHolder holder, UncountedShelfResponse.UncountedShelfResult data) {
        holder.bind(data, shelfActionListener);
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        bindHolder((ShelfViewHolder) holder, (UncountedShelfResponse.UncountedShelfResult) item);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return createHolder(layoutInflater, viewGroup);
    }

    public static class ShelfViewHolder extends RecyclerView.ViewHolder {
        private TextView shelfNumberText;
        private TextView packageCountText;
        private LabelLayout buttonLayout;

        private ShelfViewHolder(View itemView) {
            super(itemView);
            shelfNumberText = itemView.findViewById(R.id.tv_shelf_number);
            packageCountText = itemView.findViewById(R.id.tv_package_count);
            buttonLayout = itemView.findViewById(R.id.ll_button);
        }

        public static ShelfViewHolder create(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            return new ShelfViewHolder(layoutInflater.inflate(R.layout.station_inventory_holder_shelf, viewGroup, false));
        }

        public void bind(UncountedShelfResponse.UncountedShelfResult uncountedShelfResult, ShelfActionListener shelfActionListener) {
            NullSafeOps.safeSetText(shelfNumberText, uncountedShelfResult.shelf_number);
            NullSafeOps.safeSetText(packageCountText, "包裹数：" + uncountedShelfResult.package_count);

            // Needed because holders are recycled; without it, buttons from earlier binds would
            // pile up in the layout. A null or empty btn_list leaves the layout empty.
            buttonLayout.removeAllViews();
            if (uncountedShelfResult.getBtn_list() == null || NullSafeOps.safeListSize(uncountedShelfResult.getBtn_list()) <= 0) {
                return;
            }

            // Walks the list from last to first, so buttons are added in reverse list order. A
            // null entry ends the whole bind, so entries that come before it in the list are never
            // added.
            for (int i = NullSafeOps.safeListSize(uncountedShelfResult.getBtn_list()) - 1; i >= 0; i--) {
                final BasePackageEntity.BtnEntity btn = NullSafeOps.safeListGet(uncountedShelfResult.getBtn_list(), i);
                if (btn == null) {
                    return;
                }

                // Inflated with no parent, so the layout params are set by hand below.
                TextView button = (TextView) LayoutInflater.from(buttonLayout.getContext()).inflate(R.layout.station_btn_textview, null);
                ViewBgUtil.setRoundedBackgroundWithStroke(button,
                        ColorParser.parseColor(btn.bg_color),
                        ColorParser.parseColor(btn.bg_color),
                        ScreenUtil.dip2px(4),
                        ScreenUtil.dip2px(1),
                        ColorParser.parseColor(btn.border_color),
                        ColorParser.parseColor(btn.border_color));
                button.setTextColor(ColorParser.parseColor(btn.title_color));

                NullSafeOps.safeSetText(button, btn.title);
                button.setTag(btn.type);

                // The width fits the title: measured text width plus left and right padding. For
                // example, a title measuring 56 px with 10 px padding on each side gives 76 px,
                // and a null title measures as empty. The height is fixed at 36dp, with 4dp
                // margins on the left, top and right.
                int width = (int) (button.getPaint().measureText(btn.title == null ? "" : btn.title) + button.getPaddingLeft() + button.getPaddingRight());
                int leftDp = 4;
                int topDp = 4;
                int rightDp = 4;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ScreenUtil.dip2px(36));
                params.setMargins(ScreenUtil.dip2px(leftDp), ScreenUtil.dip2px(topDp), ScreenUtil.dip2px(rightDp), 0);
                button.setLayoutParams(params);

                button.setOnClickListener(view -> onButtonClick(shelfActionListener, uncountedShelfResult, view));
                buttonLayout.addView(button);
            }
        }

        private static void onButtonClick(ShelfActionListener shelfActionListener, UncountedShelfResponse.UncountedShelfResult uncountedShelfResult, View view) {
            if (ClickThrottle.isThrottled()) {
                return;
            }
            // With no listener, or a tag that is not an Integer, the tap is ignored.
            if (shelfActionListener == null || !(view.getTag() instanceof Integer)) {
                return;
            }

            int type = UnboxGuard.unboxInteger((Integer) view.getTag());
            // Only types 1 and 12 are handled, and each passes on the shelf number of the result
            // bound with the button.
            switch (type) {
                case 1:
                    shelfActionListener.onShelfAction(uncountedShelfResult.shelf_number);
                    break;
                case 12:
                    shelfActionListener.onShelfDetail(uncountedShelfResult.shelf_number);
                    break;
                default:
                    break;
            }

        }
    }
}
