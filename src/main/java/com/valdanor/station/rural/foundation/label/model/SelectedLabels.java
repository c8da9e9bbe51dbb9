/*
 * Holds the selected DeliveryOrder items in one final list, plus a flag that only the one-item
 * constructor clears.
 */
package com.valdanor.station.rural.foundation.label.model;

import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;

import java.util.ArrayList;
import java.util.List;

public class SelectedLabels {
    /**
     * 修改不会触发 notify
     */
    public final List<DeliveryOrder> items = new ArrayList<>();
    /**
     * 方便判空
     */
    public transient boolean empty = true;

    public SelectedLabels() {
    }

    public SelectedLabels(DeliveryOrder initItem) {
        this.empty = false;
        items.add(initItem);
    }

    /**
     * A null list is ignored; otherwise the contents are replaced in place and empty keeps its
     * current value.
     */
    public void setItems(List<DeliveryOrder> ls) {
        if (ls == null) {
            return;
        }

        items.clear();
        items.addAll(ls);
    }

}
