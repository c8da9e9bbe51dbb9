/*
 * Rebuilds a LinearLayout's children as one CommunicateItemView per non-null record, in list
 * order, and then hides the divider of the last view it added.
 */
package com.valdanor.station.communicated.binding;

import android.widget.LinearLayout;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.communicated.entities.ContractCardEntity;
import com.valdanor.station.communicated.view.CommunicateItemView;

import java.util.Iterator;
import java.util.List;

public class CommunicateListBinder {
    public static void bindCommunicates(LinearLayout linearLayout, List<ContractCardEntity.Communicate> list) {
        // A null or empty list clears the row's previous records.
        if (linearLayout == null) {
            return;
        }
        linearLayout.removeAllViews();
        if (list == null) {
            return;
        }
        // Holds the most recently added view; null records are skipped, so this can be an earlier
        // record than the list's last element.
        CommunicateItemView communicateItemView = null;
        Iterator it = NullSafeOps.safeListIterator(list);
        while (it.hasNext()) {
            ContractCardEntity.Communicate communicate = (ContractCardEntity.Communicate) it.next();
            if (communicate != null) {
                communicateItemView = new CommunicateItemView(linearLayout.getContext());
                communicateItemView.setData(communicate);
                linearLayout.addView(communicateItemView);
            }
        }
        // Stays null if every record was null, in which case there is no divider to hide.
        if (communicateItemView != null) {
            communicateItemView.hideDivider();
        }
    }
}
