package com.valdanor.station.rural_scan_component.pop.dialog;

import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.rural.foundation.entity.SignerListEntity;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The signer picker of the rural sign screens (PopSignActivity, scene 1) and the take task list
 * (RuralTakeTaskHolder, scene 2, for the selected count of parcels): one row per signer of the
 * station's signer list, with its reminder; a tap hands the signer's name to the listener and
 * closes the picker.
 */
public class SignerListDialog extends StationBaseDialog {

    public interface SignerSelectListener {
        void onSignerSelected(String signer);
    }

    private final List<SignerListEntity.SignerInfo> signers = new ArrayList<>();
    private SignerSelectListener listener;
    private int scene;
    private int count;

    public void setData(List<SignerListEntity.SignerInfo> signerInfoList, SignerSelectListener listener, int scene, int count) {
        signers.clear();
        if (signerInfoList != null) {
            signers.addAll(signerInfoList);
        }
        this.listener = listener;
        this.scene = scene;
        this.count = count;
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        View root = inflater.inflate(R.layout.rural_signer_list_dialog, container, false);
        NullSafeOps.safeSetText((TextView) root.findViewById(R.id.tv_signer_title),
                scene == 2 && count > 0 ? "选择签收人（" + count + "件）" : "选择签收人");
        root.findViewById(R.id.iv_signer_close).setOnClickListener(v -> dismissAllowingStateLoss());
        LinearLayout list = root.findViewById(R.id.ll_signer_list);
        for (SignerListEntity.SignerInfo info : signers) {
            if (info == null) {
                continue;
            }
            View row = inflater.inflate(R.layout.rural_signer_list_item, list, false);
            NullSafeOps.safeSetText((TextView) row.findViewById(R.id.tv_signer_name), info.signer);
            NullSafeOps.safeSetText((TextView) row.findViewById(R.id.tv_signer_remind), info.remind);
            row.setOnClickListener(v -> onSignerClick(info.signer));
            list.addView(row);
        }
        NullSafeOps.safeSetVisibility(root.findViewById(R.id.tv_signer_empty), signers.isEmpty() ? View.VISIBLE : View.GONE);
        return root;
    }

    private void onSignerClick(String signer) {
        if (listener != null) {
            listener.onSignerSelected(signer);
        }
        dismissAllowingStateLoss();
    }
}
