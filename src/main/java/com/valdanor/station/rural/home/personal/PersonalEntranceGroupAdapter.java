/*
 * Outer list of the personal page's entrance groups. Each row is a titled four-column grid backed
 * by a freshly created PersonalEntranceAdapter. Before the groups are stored, setData attaches
 * matching red-dot entries to modules by scene, writing into each module's dotEntity field in
 * place. It then reapplies the last single dot given to setRedDot. Binding the last group also
 * advances the shared GoodsCountDown.
 */
package com.valdanor.station.rural.home.personal;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.biztools.commodity.util.GoodsCountDown;
import com.valdanor.station.biztools.send.RuralTabDotEntity;
import com.valdanor.station.rural.home.personal.entity.RuralPersonalResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PersonalEntranceGroupAdapter extends RecyclerView.Adapter {

    /**
     * Holds the caller's inner lists and module objects, so the dotEntity assignments made here
     * change the caller's modules too.
     */
    private List<List<RuralPersonalResponse.MineModule>> groups = new ArrayList<>();

    /**
     * Last dot passed to setRedDot, kept so it can be reapplied when setData later brings in
     * groups that did not exist yet or were replaced.
     */
    private RuralTabDotEntity.RuralTabDot redDotEntity;

    private PersonalEntranceAdapter.EntranceClickListener entranceListener;

    /**
     * Matching runs only when both lists are non-null; each module takes the first dot with a
     * non-empty scene equal to its own, and a module with no match keeps whatever dotEntity it
     * already had. Example: dots A and B both with scene "x" and a module with scene "x" gives the
     * module A.
     */
    public void setData(List<List<RuralPersonalResponse.MineModule>> data, List<RuralTabDotEntity.RuralTabDot> mineRedDots) {
        if (mineRedDots != null && data != null) {
            Iterator dataIterator = NullSafeOps.safeListIterator(data);
            while (dataIterator.hasNext()) {
                List<RuralPersonalResponse.MineModule> item = (List<RuralPersonalResponse.MineModule>) dataIterator.next();
                if (item == null) {
                    continue;
                }
                Iterator moduleIterator = NullSafeOps.safeListIterator(item);
                while (moduleIterator.hasNext()) { // 当前item的mineModule
                    RuralPersonalResponse.MineModule mineModule = (RuralPersonalResponse.MineModule) moduleIterator.next();
                    if (mineModule == null) {
                        continue;
                    }
                    Iterator dotIterator = NullSafeOps.safeListIterator(mineRedDots);
                    while (dotIterator.hasNext()) { // 当前redDot的mineRedDot
                        RuralTabDotEntity.RuralTabDot tabDot = (RuralTabDotEntity.RuralTabDot) dotIterator.next();
                        //把红点值赋值给mineModule

                        boolean check = tabDot != null && !TextUtils.isEmpty(tabDot.scene) && NullSafeOps.safeStringEquals(tabDot.scene, mineModule.scene);
                        // Breaking stops at the first match, so later dots with the same scene
                        // never override it for this module.
                        if (check) {
                            mineModule.dotEntity = tabDot;
                            break;
                        }
                    }
                }
            }

        }
        // Null data keeps the current groups, but the stored red dot below is still reapplied to
        // them.
        if (data != null) {
            groups.clear();
            groups.addAll(data);
            notifyDataSetChanged();
        }

        // Reapplying may call notifyDataSetChanged a second time when a module matches.
        if (redDotEntity != null) {
            setRedDot(redDotEntity);
        }
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(groups);
    }

    /**
     * The dot is stored even when nothing matches; the search stops at the first module across all
     * groups with the same scene, so a second module sharing that scene is not updated, and the
     * list refreshes only on a match.
     */
    public void setRedDot(RuralTabDotEntity.RuralTabDot data) {
        redDotEntity = data;
        Iterator groupIterator = NullSafeOps.safeListIterator(groups);
        while (groupIterator.hasNext()) {
            List<RuralPersonalResponse.MineModule> item = (List<RuralPersonalResponse.MineModule>) groupIterator.next();
            //把红点值赋值给mineModule
            if (item == null) {
                continue;
            }

            Iterator moduleIterator = NullSafeOps.safeListIterator(item);
            while (moduleIterator.hasNext()) {
                RuralPersonalResponse.MineModule mineModule = (RuralPersonalResponse.MineModule) moduleIterator.next();
                if (
                        mineModule != null &&
                        !TextUtils.isEmpty(mineModule.scene) &&
                        NullSafeOps.safeStringEquals(mineModule.scene, data.scene)
                ) {
                    mineModule.dotEntity = data;
                    Logger.i("PersonalEntranceAdapterV2", "setRedDot");
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * The listener is read only in onBindViewHolder, so rows already bound keep the old one until
     * they are rebound.
     */
    public void setClickListener(PersonalEntranceAdapter.EntranceClickListener listener) {
        this.entranceListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position < 0 || position >= NullSafeOps.safeListSize(groups)) {
            return;
        }

        List<RuralPersonalResponse.MineModule> mineModules = NullSafeOps.safeListGet(groups, position);
        if (holder instanceof EntranceGroupViewHolder) {
            ((EntranceGroupViewHolder) holder).bind(mineModules, entranceListener);
        }
        //绑定最后一组时推进商品倒计时
        if (position == NullSafeOps.safeListSize(groups) - 1) {
            // This also runs whenever the last row is rebound, for example after each
            // notifyDataSetChanged, so it can advance more than once per data load.
            GoodsCountDown.getInstance().countDown();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mine_module_item, parent, false);
        return new EntranceGroupViewHolder(view);
    }

    static class EntranceGroupViewHolder extends RecyclerView.ViewHolder {
        public EntranceGroupViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * A null or empty group returns early and leaves the previous grid and title on the
         * recycled row; otherwise a new layout manager and adapter are built each time, so no grid
         * state carries over between groups.
         */
        public void bind(List<RuralPersonalResponse.MineModule> mineModules, PersonalEntranceAdapter.EntranceClickListener listener) {
            if (mineModules == null || mineModules.isEmpty()) {
                return;
            }
            RecyclerView entrances = itemView.findViewById(R.id.rv_mine_module);
            // Four entrances per grid row.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(itemView.getContext(), 4);
            entrances.setLayoutManager(gridLayoutManager);
            PersonalEntranceAdapter personalEntranceAdapter = new PersonalEntranceAdapter();
            entrances.setAdapter(personalEntranceAdapter);
            personalEntranceAdapter.setData(mineModules, listener);
            TextView groupTitle = itemView.findViewById(R.id.tv_group_name);
            // The group title comes from the first module's groupName; the groupName of the other
            // modules is not read.
            RuralPersonalResponse.MineModule mine = NullSafeOps.safeListGet(mineModules, 0);
            if (mine != null) {
                NullSafeOps.safeSetText(groupTitle, mine.groupName);
            }
        }
    }
}
