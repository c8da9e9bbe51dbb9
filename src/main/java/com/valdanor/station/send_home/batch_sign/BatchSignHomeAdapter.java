/*
 * Shows batch-sign packages as vertical rows, one row per group, and each row holds a horizontal
 * strip of photo tiles run by a nested BatchSignSingleAdapter. setData replaces the groups and
 * their names, which are read at the same index, and stores a callback that is passed to the
 * strip, the select-all box and the modify-waybill dialog. Binding a row counts the group's
 * non-environment items for the count label, sets the select-all box from every item's checked
 * flag, and shows a time parsed from the group name. The constructor's type decides whether rows
 * offer the modify-waybill button.
 */
package com.valdanor.station.send_home.batch_sign;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.amui.flexibleview.FlexibleTextView;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.station.send_home.SendHomeData;
import com.valdanor.station.send_home.batch_sign.modify_waybill.ModifyWaybillDialog;
import com.valdanor.station.uikit.RightOffsetDecoration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BatchSignHomeAdapter extends RecyclerView.Adapter {

    /**
     * Each inner list is one group of packages, and getItemCount is the number of groups;
     * groupNames is read at the same position.
     */
    private List<List<SendHomeData.PackageItem>> groups;
    private List<String> groupNames;
    private BatchSignSingleAdapter.BatchSignCallback listener;
    /**
     * Fixed for the adapter's lifetime: 1 shows the modify-waybill button on every row, and any
     * other value hides it.
     */
    private final int type;

    public BatchSignHomeAdapter(int type) {
        groups = new ArrayList <>();
        groupNames = new ArrayList <>();
        this.type = type;
    }

    public void setData(List<List<SendHomeData.PackageItem>> groups, List<String> names, BatchSignSingleAdapter.BatchSignCallback listener) {
        // The listener is stored even when either list is null, and in that case the groups and
        // names already shown stay as they are.
        this.listener = listener;
        if (groups == null || names == null) {
            return;
        }
        groupNames.clear();
        groupNames.addAll(names);
        this.groups.clear();
        this.groups.addAll(groups);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.batch_sign_home_view_holder, viewGroup, false);
        return new HomeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (i < 0 || i >= NullSafeOps.safeListSize(groups)) {
            return;
        }
        List<SendHomeData.PackageItem> group = NullSafeOps.safeListGet(groups, i);
        if (holder instanceof HomeViewHolder) {
            ((HomeViewHolder) holder).bindGroup(group, NullSafeOps.safeListGet(groupNames, i), listener);
        }
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(groups);
    }

    /**
     * Built once per row view: the horizontal list, its 8dp right spacing and its adapter are set
     * up here and reused by every later bindGroup, which only swaps the data.
     */
    class HomeViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recyclerView;
        BatchSignSingleAdapter adapter;
        FlexibleTextView modifyWaybillView;

        public HomeViewHolder(View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.rv_single);
            recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            RecyclerView.ItemDecoration mDecorator = new RightOffsetDecoration(ScreenUtil.dip2px(8F));
            recyclerView.addItemDecoration(mDecorator);
            adapter = new BatchSignSingleAdapter();
            recyclerView.setAdapter(adapter);
            modifyWaybillView = itemView.findViewById(R.id.tv_modify_waybill);
        }

        public void bindGroup(List<SendHomeData.PackageItem> group, String groupName, BatchSignSingleAdapter.BatchSignCallback listener) {
            // A null or empty group returns before any view is touched.
            if (group == null || NullSafeOps.safeListSize(group) == 0) {
                return;
            }
            // Items whose env flag is false are the waybills, and they feed both the count label
            // and the modify-waybill dialog. For example, a group with one environment photo and
            // two waybills shows a count of 2 and passes those two to the dialog. Null items are
            // skipped.
            List<SendHomeData.PackageItem> nonEnvList = new ArrayList<>();
            int waybillTotal = 0;
            Iterator iterator = NullSafeOps.safeListIterator(group);
            while (iterator.hasNext()) {
                SendHomeData.PackageItem item = (SendHomeData.PackageItem) iterator.next();
                if (item == null) {
                    continue;
                }
                if (!item.env) {
                    waybillTotal++;
                    nonEnvList.add(item);
                }
            }
            ImageView selectAllImage = itemView.findViewById(R.id.check_all_iv);
            // The box is checked only when every item is selected.
            boolean isAllSelected = true;
            // Null items are ignored, so a group whose entries are all null starts with the box
            // checked.
            Iterator selectIterator = NullSafeOps.safeListIterator(group);
            while (selectIterator.hasNext()) {
                SendHomeData.PackageItem item = (SendHomeData.PackageItem) selectIterator.next();
                if (item != null && !item.isChecked()) {
                    isAllSelected = false;
                }
            }
            selectAllImage.setSelected(isAllSelected);
            selectAllImage.setOnClickListener(view -> {
                // The toggle reads the box's current selected state, not the items, then writes
                // the new checked value into every non-null item, environment items included.
                if (selectAllImage.isSelected()) {
                    selectAllImage.setSelected(false);
                    Iterator itemIterator = NullSafeOps.safeListIterator(group);
                    while (itemIterator.hasNext()) {
                        SendHomeData.PackageItem item = (SendHomeData.PackageItem) itemIterator.next();
                        if (item != null) {
                            item.setChecked(false);
                        }
                    }
                } else {
                    selectAllImage.setSelected(true);
                    Iterator itemIterator = NullSafeOps.safeListIterator(group);
                    while (itemIterator.hasNext()) {
                        SendHomeData.PackageItem item = (SendHomeData.PackageItem) itemIterator.next();
                        if (item != null) {
                            item.setChecked(true);
                        }
                    }
                }
                // The items are changed in place, and onDataChanged is how the owner learns that
                // the selection moved.
                if (listener != null) {
                    listener.onDataChanged();
                }
            });
            TextView timeTextView = itemView.findViewById(R.id.tv_time);
            // The group name is parsed as a number and divided by 1000 before formatting, so a
            // name of "90000" is formatted from 90.
            NullSafeOps.setText(timeTextView, DateTimeUtil.formatTime(SafeCalls.parseLongSafely(groupName) / 1000));
            TextView countTextView = itemView.findViewById(R.id.tv_count);
            NullSafeOps.setText(countTextView, "面单数：" + waybillTotal);
            // The strip gets the whole group, environment items included, unlike the count label
            // and the dialog.
            adapter.setData(group, listener);
            if (type == 1) {
                modifyWaybillView.setVisibility(View.VISIBLE);
                modifyWaybillView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A click within 500 ms of the last throttled click is logged and dropped,
                        // so a quick double tap opens one dialog.
                        if (ClickThrottle.isThrottledWithin(500L)) {
                            PLog.i("BatchSignUploadAdapterV2", "mTvModifyWaybill fast click ");
                            return;
                        }
                        ModifyWaybillDialog dialog = new ModifyWaybillDialog();
                        dialog.setListener(listener);
                        dialog.setPackageItems(nonEnvList);
                        // The row's context is cast to FragmentActivity to reach its fragment
                        // manager, so the list must sit in such an activity.
                        dialog.show(((FragmentActivity) itemView.getContext()).getSupportFragmentManager(), "ModifyWaybillDialog");
                    }
                });
            } else {
                modifyWaybillView.setVisibility(View.GONE);
            }
        }
    }
}
