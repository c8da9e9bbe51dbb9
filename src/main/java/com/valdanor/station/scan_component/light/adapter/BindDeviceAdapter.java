/*
 * Shows a list of device identifiers with the newest first, numbers the rows from the count down
 * to 1, and on a row's delete tap asks for confirmation in a StandardNormalDialog before calling
 * LightRequestUtils.operateBind for that single device. The list changes only through addDevice
 * and removeDevice, and neither calls a notify method, so the RecyclerView shows a change only
 * after the caller notifies it. Results of the unbind request go to the OperateBindCallback given
 * to the constructor.
 */
package com.valdanor.station.scan_component.light.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.scan_component.light.LightRequestUtils;
import com.valdanor.station.scan_component.light.OperateBindCallback;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;

import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class BindDeviceAdapter extends RecyclerView.Adapter {
    /**
     * Index 0 holds the most recently added device, because addDevice inserts at the front.
     */
    List<String> devices = new ArrayList<>();
    private OperateBindCallback listener;

    public class BindViewHolder extends RecyclerView.ViewHolder{
        TextView indexView;
        TextView nameView;
        ImageView deleteView;

        public BindViewHolder(View itemView) {
            super(itemView);
            indexView = itemView.findViewById(R.id.tv_index);
            nameView = itemView.findViewById(R.id.tv_name);
            deleteView = itemView.findViewById(R.id.delete_light);
        }

        public void bind(String device, int position){
            // Rows are numbered from the top down: with 3 devices, position 0 shows "3" and
            // position 2 shows "1".
            NullSafeOps.safeSetText(indexView, "" + (getItemCount() - position));
            NullSafeOps.safeSetText(nameView, device);
            // A new listener is set on every bind, so a recycled holder always acts on the device
            // it currently shows.
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StandardNormalDialog standardNormalDialog = new StandardNormalDialog();
                    standardNormalDialog.setContent("确认要解绑吗？", "解绑该灯条后，站点将不可使用该灯条", "解绑","取消");
                    standardNormalDialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                        @Override
                        public boolean onConfirm() {
                            List<String> devicesToBind = new ArrayList<>();
                            devicesToBind.add(device);
                            // The single device is wrapped in a list for operateBind, sent with
                            // operation code 20, and the outcome goes to the adapter's listener.
                            LightRequestUtils.operateBind(BindViewHolder.this.itemView.getContext(), devicesToBind, 20, listener);
                            return true;
                        }
                    });
                    // The cast requires the item view's context to be a FragmentActivity; any
                    // other context throws ClassCastException.
                    standardNormalDialog.show(((FragmentActivity) BindViewHolder.this.itemView.getContext()).getSupportFragmentManager(), "deleteDevice");
                }
            });
        }
    }

    public BindDeviceAdapter(OperateBindCallback listener){
        this.listener  = listener;
    }

    @Override
    public int getItemCount() {
        // A hot patch may supply the result instead
        PatchResult patchResult = EfixPatchProxy.dispatch(this, 2316);
        if (patchResult.isPatched) {
            return (Integer) patchResult.result;
        }
        // Falls back to the size of the device list when no patch handles the call.
        return NullSafeOps.safeListSize(devices);
    }

    public BindViewHolder createItemView(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_light_bind_item, parent, false);
        return new BindViewHolder(itemView);
    }

    public void bindItem(BindViewHolder holder, int position){
        // A position past the end of the list skips binding and leaves the holder's earlier
        // content on screen.
        if (NullSafeOps.safeListSize(devices) > position) {
            holder.bind(NullSafeOps.safeListGet(devices, position), position);
        }
    }

    /**
     * Null or empty names are ignored. Each existing device keeps its number: with [B, A] showing
     * 2 and 1, adding C gives [C, B, A] showing 3, 2, 1.
     */
    public void addDevice(String newDevice){
        if (!TextUtils.isEmpty(newDevice)){
            NullSafeOps.safeListAdd(devices, 0, newDevice);
        }
    }

    /**
     * Removes only the first equal entry. Rows above it renumber: [C, B, A] showing 3, 2, 1
     * becomes [C, A] showing 2, 1.
     */
    public void removeDevice(String device){
        if (!TextUtils.isEmpty(device)){
            devices.remove(device);
        }
    }

    /**
     * The cast assumes the holder came from onCreateViewHolder of this adapter.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder uVar, int i) {
        bindItem((BindViewHolder) uVar, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemView(viewGroup, i);
    }
}
