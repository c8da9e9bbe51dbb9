/*
 * Shows ship names in a RecyclerView and reports which ship the user taps. The adapter holds the
 * current list and a search keyword, and updateList replaces both and redraws every row. Each
 * ShipViewHolder reads the keyword when it binds, so the first match in a name is colored. Taps go
 * to the ShipSelectListener set through setListener; it is read at click time, so it can be set
 * after rows are bound.
 */
package com.valdanor.station.personal.ship;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

import java.util.ArrayList;
import java.util.List;

public class ShipListAdapter extends RecyclerView.Adapter<ShipListAdapter.ShipViewHolder> {

    private List<ShipListResponse.ShipInfo> shipList;
    private ShipSelectDialog.ShipSelectListener listener;
    /**
     * Empty means no highlighting; every holder reads it at bind time through the inner class.
     */
    private String keyword;

    public ShipListAdapter() {
        shipList = new ArrayList<>();
        keyword = "";
    }

    /**
     * Shows a full list with no highlight, because it clears the keyword to "".
     */
    public void setShipList(List<ShipListResponse.ShipInfo> shipList) {
        this.updateList(shipList, "");
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(shipList);
    }

    public void updateList(List<ShipListResponse.ShipInfo> shipList, String keyword) {
        this.keyword = keyword;
        // Keeps the caller's list reference rather than a copy, so later changes to that list show
        // up on the next bind.
        this.shipList = shipList;
        notifyDataSetChanged();
    }

    public void setListener(ShipSelectDialog.ShipSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public ShipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_ship_item, parent, false);
        return new ShipViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ShipViewHolder holder, int position) {
        // Skips binding when the position is past the end of the list, which leaves the holder's
        // previous content in place.
        if (position < NullSafeOps.safeListSize(shipList)) {
            holder.bind(NullSafeOps.safeListGet(shipList, position));
        }
    }

    public class ShipViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;

        public ShipViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
        }

        public void bind(ShipListResponse.ShipInfo shipInfo) {
            // With no keyword the plain name is shown; otherwise the name is wrapped in a span
            // builder so part of it can be colored.
            if (TextUtils.isEmpty(keyword)) {
                NullSafeOps.safeSetText(nameView, shipInfo.shipName);
            } else {
                try {
                    if (!TextUtils.isEmpty(shipInfo.shipName)) {
                        SpannableStringBuilder builder = new SpannableStringBuilder(shipInfo.shipName);
                        // indexOf is case-sensitive and finds only the first occurrence; e.g. the
                        // name "Blue Ship Ship" with the keyword "Ship" colors characters 5 to 9
                        // only.
                        int index = shipInfo.shipName.indexOf(keyword);
                        if (index != -1) {
                            // 高亮显示
                            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#E53B43")),
                                    index, index + keyword.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        }
                        nameView.setText(builder);
                    }
                } catch (Exception e) {
                    // Failures while styling are only logged, so one bad name does not stop the
                    // list from binding.
                    PLog.e("ShipListAdapter", Log.getStackTraceString(e));
                }
            }
            // The listener is set again on every bind, so a recycled row reports the item it now
            // shows and not the one it showed before.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onShipSelected(shipInfo);
                    }
                }
            });
        }
    }
}
