/*
 * Adapter for the icon grid inside one personal-page group. setData copies the modules into the
 * adapter's own list and stores the click listener. Each bind resets the badge views and then
 * shows at most one kind of badge. The choice depends on the module's dotEntity, its scene and its
 * own redPoint flag. Clicks first pass a shared throttle. They then go to the listener or, when
 * none is set, open the module's linkUrl through RouteNavigator.
 */
package com.valdanor.station.rural.home.personal;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.rural.home.personal.entity.RuralPersonalResponse;

import java.util.ArrayList;
import java.util.List;

public class PersonalEntranceAdapter extends RecyclerView.Adapter {

    /**
     * Owned by the adapter: setData copies references in, so later structural changes to the
     * caller's list are not seen until the next setData.
     */
    private List<RuralPersonalResponse.MineModule> entrances = new ArrayList<>();
    private PersonalEntranceAdapter.EntranceClickListener clickListener;

    /**
     * Null data is ignored completely, so the listener is not updated either; an empty list clears
     * the grid.
     */
    public void setData(List<RuralPersonalResponse.MineModule> data, PersonalEntranceAdapter.EntranceClickListener listener) {
        if (data == null) {
            return;
        }
        this.clickListener = listener;
        entrances.clear();
        entrances.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(entrances);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Guards against positions outside the current list, returning without binding.
        if(position < 0 || position >=NullSafeOps.safeListSize(entrances)){
            return;
        }
        RuralPersonalResponse.MineModule mine = NullSafeOps.safeListGet(entrances,position);
        if(holder instanceof PersonalEntranceAdapter.EntranceViewHolder){
            ((EntranceViewHolder) holder).bind(mine, clickListener);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rural_personal_entrance_item,parent,false);
        return new EntranceViewHolder(view);
    }

    static class EntranceViewHolder extends RecyclerView.ViewHolder{
        public EntranceViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * The throttle is checked before anything else, so a tap inside the throttle window is
         * dropped whether or not a listener exists; navigation uses the row's own context.
         */
        private void onEntranceClick(PersonalEntranceAdapter.EntranceClickListener listener, RuralPersonalResponse.MineModule mineModule, View view) {
            if (ClickThrottle.isThrottled()) {
                return;
            }

            if (listener != null) {
                listener.clickEvent(mineModule);
            } else {
                RouteNavigator.getInstance().navigateByUrl(itemView.getContext(), mineModule.linkUrl);
            }
        }

        /**
         * A null module returns early, leaving the recycled row's previous icon, title and badges
         * in place.
         */
        public void bind(RuralPersonalResponse.MineModule mineModule, PersonalEntranceAdapter.EntranceClickListener listener){
            if(mineModule == null){
                return;
            }
            ImageView imageView = itemView.findViewById(R.id.iv_icon);
            TextView entranceTitle = itemView.findViewById(R.id.tv_name);
            View redPoint = itemView.findViewById(R.id.v_red_point);
            TextView textRedPoint = itemView.findViewById(R.id.tv_red_text_point);
            TextView tvTips = itemView.findViewById(R.id.tv_tips);
            GlideUtils.with(imageView.getContext()).load(mineModule.icon).into(imageView);
            NullSafeOps.safeSetText(entranceTitle, mineModule.desc);

            ImageView tipsIconView = itemView.findViewById(R.id.iv_tips_icon);

            //复位
            NullSafeOps.safeSetVisibility(redPoint, View.GONE);
            // All badge views are hidden before the branches below run because holders are reused;
            // without this a badge from an earlier module would stay visible on a row whose module
            // has none.
            NullSafeOps.safeSetImageVisibility(tipsIconView, View.GONE);
            textRedPoint.setVisibility(View.GONE);
            tvTips.setVisibility(View.GONE);

            //展示红点
            if (mineModule.dotEntity != null) {
                // The official customer service scene only ever shows the text tip and ignores the
                // show and redPointShow flags; an empty transientText leaves every badge hidden.
                if(NullSafeOps.safeStringEquals("officialCustomerService",mineModule.scene)){
                    if(!TextUtils.isEmpty(mineModule.dotEntity.transientText)){
                        NullSafeOps.safeSetText(tvTips, mineModule.dotEntity.transientText);
                        tvTips.setVisibility(View.VISIBLE);
                    }
                } else if (mineModule.dotEntity.show) {
                    if (mineModule.dotEntity.redPointShow ) {
                        NullSafeOps.safeSetVisibility(redPoint,View.VISIBLE);
                    } else if (!TextUtils.isEmpty(mineModule.dotEntity.textRedPoint)) {
                        textRedPoint.setVisibility(View.VISIBLE);
                        NullSafeOps.safeSetText(textRedPoint, mineModule.dotEntity.textRedPoint);
                    }

                }
            } else {
                // With no dotEntity attached, the module's own redPoint flag alone decides the
                // dot.
                NullSafeOps.safeSetVisibility(redPoint, mineModule.redPoint ? View.VISIBLE : View.GONE);
            }
            // The listener captured here is the one passed to this bind, so a later setData with a
            // new listener only takes effect after rebinding.
            itemView.setOnClickListener(v -> onEntranceClick(listener, mineModule, v));
        }
    }

    /**
     * When supplied, this callback replaces the default linkUrl navigation rather than running
     * alongside it.
     */
    public interface EntranceClickListener {
        void clickEvent(RuralPersonalResponse.MineModule mineModule);
    }
}
