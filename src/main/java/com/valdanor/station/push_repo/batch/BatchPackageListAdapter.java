/*
 * Loads a list of candidate package entities into the load-more adapter. Before replacing the
 * items and signalling the change, it marks which entry is last. The bottom sheet is only stored
 * in a protected field here.
 */
package com.valdanor.station.push_repo.batch;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.scan_component.ScanBottomSheetLayout;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;

import java.util.List;

public class BatchPackageListAdapter extends LoadMoreAdapter {

    protected ScanBottomSheetLayout bottomSheet;

    public void setBottomSheet(ScanBottomSheetLayout bottomSheet) {
        this.bottomSheet = bottomSheet;
    }

    public void setPackageList(List<BatchPackageListEntity> list) {
        if (list == null) {
            return;
        }
        // 标记最后一项
        for (int i = 0; i < NullSafeOps.safeListSize(list); i++) {
            if (NullSafeOps.safeListGet(list, i) != null) {
                NullSafeOps.safeListGet(list, i).isLast = false;
                if (i == (NullSafeOps.safeListSize(list) - 1)) {
                    NullSafeOps.safeListGet(list, i).isLast = true;
                }
            }
        }
        setItems(list);
        notifyDataChanged();
    }
}
