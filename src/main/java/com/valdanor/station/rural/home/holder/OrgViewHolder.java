/*
 * Binds one organization row in a selectable list: it marks the row selected when the value from
 * DeviceInfoStore.loadDeviceId equals the org's code, shows the org name, hides the divider on the
 * last row and sends clicks to the selection listener.
 */
package com.valdanor.station.rural.home.holder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvetor.android.common.useragent.DeviceInfoStore;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.rural.foundation.entity.OrgInfo;
import com.valdanor.station.rural.home.OrgSelectFragment;

public class OrgViewHolder extends RecyclerView.ViewHolder {

    public OrgViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * A null listener turns the click into a no-op.
     */
    private static void notifyOrgSelected(OrgSelectFragment.OnOrgSelectedListener listener, OrgInfo org, View v){
        if (listener != null) {
            listener.onOrgSelected(org);
        }
    }

    /**
     * A null org returns before touching any view, so a recycled row keeps whatever the previous
     * bind left on screen.
     */
    public void bind(final OrgInfo org, boolean isLast, OrgSelectFragment.OnOrgSelectedListener listener) {
        if (org == null) {
            return;
        }

        ImageView ivSelected = itemView.findViewById(R.id.iv_selected);
        String deviceId = DeviceInfoStore.loadDeviceId();
        boolean isSelected = TextUtils.equals(deviceId, org.orgCode);
        ivSelected.setSelected(isSelected);

        TextView tvOrgName = itemView.findViewById(R.id.tv_org_name);
        NullSafeOps.safeSetText(tvOrgName, org.orgName);

        View divider = itemView.findViewById(R.id.v_org_divider);
        NullSafeOps.safeSetVisibility(divider, isLast ? View.GONE : View.VISIBLE);

        // The lambda captures this bind's org and listener, so each rebind replaces the earlier
        // click target.
        itemView.setOnClickListener(v -> notifyOrgSelected(listener, org, v));


    }

}
