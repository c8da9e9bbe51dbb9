/*
 * Groups scanned waybill results by customer and shows them in a bottom sheet, one row per
 * customer group. addResult and setResults send each entity through addToGroup. addToGroup either
 * appends the entity to a group whose ordinary mobile number matches or opens a new group. Both
 * methods then report the flattened waybill total to the sheet layout and redraw. Each row is
 * bound by PopSignItemViewHolder, which gets the group object itself, so deletions inside a row
 * shrink the same scanResults lists that getItems later flattens.
 */
package com.valdanor.station.rural_scan_component.pop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.rural_scan_component.bottomsheet.BottomSheetAdapter;
import com.valdanor.station.rural_scan_component.entity.RuralCustomerInfo;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.rural_scan_component.pop.entity.PopSignScanInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PopSignBottomSheetAdapter extends BottomSheetAdapter {
    private Context context;
    /**
     * Handed unchanged to every bound row; the adapter itself never calls any of its methods.
     */
    private PopSignListener listener;

    public PopSignBottomSheetAdapter(PopSignListener listener) {
        this.listener = listener;
    }

    public interface PopSignListener {
        /**
         * 数据变化通知
         */
        void onDataChanged();

        /**
         * 客户选择通知
         *
         * @param mobile 客户手机号
         */
        void onCustomerSelected(String mobile);

        /**
         * 计数变化通知
         *
         * @param position 当前位置
         */
        void onCountChanged(int position);
    }

    /**
     * One entry per customer group, in first-seen order. Adapter positions index this list, not
     * individual waybills.
     */
    private List<PopSignScanInfo> customerGroups = new ArrayList<>();

    /**
     * Creates the list on first use, so every group built by addToGroup has a non-null
     * scanResults, which getItems relies on when it calls addAll.
     */
    private void addEntityToGroup(PopSignScanInfo group, ScanResultItemEntity entity) {
        if (group.scanResults == null) {
            group.scanResults = new ArrayList<>();
        }
        group.scanResults.add(entity);
    }

    private void addToGroup(ScanResultItemEntity entity) {
        // A null entity, or one without a customer list, is dropped and never shown.
        if (entity == null || entity.customerInfoList == null) {
            return;
        }

        boolean foundGroup = false;

        Iterator<PopSignScanInfo> iterator = NullSafeOps.safeListIterator(customerGroups);
        while (iterator.hasNext()) {
            PopSignScanInfo group = iterator.next();
            String groupCustomerMobile = group.customerInfo != null ? group.customerInfo.customerMobile : null;
            RuralCustomerInfo customerInfoItem = null;
            String entityCustomerMobile = null;
            if (NullSafeOps.safeListSize(entity.customerInfoList) > 0) {
                customerInfoItem = NullSafeOps.safeListGet(entity.customerInfoList, 0);
                entityCustomerMobile = customerInfoItem == null ? null : customerInfoItem.customerMobile;
            }
            // Only the entity's first customer entry is compared. A match needs a non-empty mobile
            // equal to the group's and a mobileType of 0, so an entity whose mobileType is above
            // zero never merges and always gets a group of its own.
            if (!TextUtils.isEmpty(entityCustomerMobile)
                    && TextUtils.equals(entityCustomerMobile, groupCustomerMobile)
                    && customerInfoItem.mobileType == 0) {
                // The count is overwritten, not summed: the latest entity's waitPickCount wins.
                // For example, entities reporting 3 and then 2 leave the group at 2.
                group.count = entity.waitPickCount;
                foundGroup = true;
                addEntityToGroup(group, entity);
                break;
            }
        }
        if (!foundGroup) {
            PopSignScanInfo newGroup = new PopSignScanInfo();

            newGroup.count = entity.waitPickCount;

            // With an empty customer list the new group keeps a null customerInfo. No later entity
            // can match it, because a match needs a non-empty mobile on both sides.
            if (NullSafeOps.safeListSize(entity.customerInfoList) > 0) {
                newGroup.customerInfo = NullSafeOps.safeListGet(entity.customerInfoList, 0);
            }
            addEntityToGroup(newGroup, entity);

            customerGroups.add(newGroup);
        }
    }

    /**
     * 获取所有的scanResult品
     *
     * @return 扁平的数据信息
     */
    @Override
    public List<ScanResultItemEntity> getItems() {
        // Flattens every group's scan results in group order; this size, not the group count, is
        // what onSheetOffset shows.
        List<ScanResultItemEntity> list = new ArrayList<>();
        Iterator<PopSignScanInfo> iterator = NullSafeOps.safeListIterator(customerGroups);
        while (iterator.hasNext()) {
            PopSignScanInfo popSignScanInfo = iterator.next();
            list.addAll(popSignScanInfo.scanResults);
        }
        return list;
    }

    /**
     * 添加扫描结果
     *
     * @param item 扫描结果
     */
    public void addResult(ScanResultItemEntity item) {
        addToGroup(item);
        // The sheet layout may be absent. The offset is the flattened waybill count, so two groups
        // holding 3 and 1 waybills report 4.
        if (getSheetLayout() != null) {
            getSheetLayout().onSheetOffset(NullSafeOps.safeListSize(getItems()));
        }

        notifyDataSetChanged();
    }

    @Override
    public void onItemAdded(Object result) {
        addResult((ScanResultItemEntity) result);
    }

    /**
     * 设置扫描结果列表
     *
     * @param results 扫描结果列表
     */
    public void setResults(List<ScanResultItemEntity> results) {
        // Rebuilds all groups from scratch in input order, applying the same merge and
        // count-overwrite rules as addResult.
        customerGroups.clear();

        Iterator<ScanResultItemEntity> iterator = NullSafeOps.safeListIterator(results);
        while (iterator.hasNext()) {
            addToGroup(iterator.next());
        }

        if (getSheetLayout() != null) {
            getSheetLayout().onSheetOffset(NullSafeOps.safeListSize(getItems()));
        }

        notifyDataSetChanged();
    }

    /**
     * 移除指定位置的项
     *
     * @param position 要移除的位置
     */
    @Override
    public void removeItemAt(int position) {
        // Position is a group index, so a valid call drops a whole customer group with all its
        // waybills. An out-of-range position is only logged.
        if (position >= 0 && position < NullSafeOps.safeListSize(customerGroups)) {
            customerGroups.remove(position);
            notifyDataSetChanged();

            if (getSheetLayout() != null) {
                getSheetLayout().onSheetOffset(NullSafeOps.safeListSize(getItems()));
            }
        } else {
            PLog.i("PopSignBottomSheetAdapter", "invalid pos: " + position);
        }
    }

    /**
     * 获取项的数量
     *
     * @return 项的数量
     */
    @Override
    public int getItemCount() {
        // One RecyclerView row per group, whereas getItems counts waybills.
        return NullSafeOps.safeListSize(customerGroups);
    }

    /**
     * 获取额外的高度
     *
     * @return 额外的高度（像素）
     */
    @Override
    public int getExtraHeight() {
        // 108 dp converted to pixels at the current screen density.
        return ScreenUtil.dip2px(108.0f);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pop_sign_bottom_view_holder, parent, false);
        return new PopSignItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Passes the group object itself, so the row edits the live scanResults list rather than a
        // copy.
        if (holder instanceof PopSignItemViewHolder) {
            ((PopSignItemViewHolder) holder).bind(NullSafeOps.safeListGet(customerGroups, position), listener, position);
        }
    }
}
