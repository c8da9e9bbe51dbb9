/*
 * Displays light devices in the same numbered, newest-first layout as the bind list. A delete tap
 * only forwards the device string to an OnDeleteListener and does nothing else. The list can be
 * swapped wholesale with setDevices, read live through getDevices, prefixed in batches, or trimmed
 * one entry at a time. None of these calls notifies the RecyclerView, so the caller must refresh
 * it after a change.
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

import java.util.ArrayList;
import java.util.List;

public class LightBindAdapter extends RecyclerView.Adapter {
    public static int TYPE_ONE = 10;
    public static int TYPE_TWO = 20;
    public static int TYPE_THREE = 30;

    private OnDeleteListener deleteListener;
    /**
     * setDevices can replace this with the caller's own list, and getDevices hands it out, so
     * outside edits appear on the next bind.
     */
    private List<String> devices = new ArrayList<>();

    public interface OnDeleteListener{
        void onDelete(String device);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder{
        TextView indexView;
        TextView nameView;
        ImageView deleteView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            indexView = itemView.findViewById(R.id.tv_index);
            nameView = itemView.findViewById(R.id.tv_name);
            deleteView = itemView.findViewById(R.id.delete_light);
        }

        public void bind(String item, int position){

            // With 4 devices, position 0 shows "4" and position 3 shows "1".
            NullSafeOps.safeSetText(indexView, "" + (getItemCount() - position));
            NullSafeOps.safeSetText(nameView, item);
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a listener, a delete tap does nothing.
                    if (deleteListener != null) {
                        deleteListener.onDelete(item);
                    }
                }
            });
        }
    }

    public LightBindAdapter(OnDeleteListener listener){
        deleteListener = listener;
    }

    @Override
    public int getItemCount() {
        // A hot patch may supply the result instead
        PatchResult patchResult = EfixPatchProxy.dispatch(this, 2339);
        if (patchResult.isPatched) {
            return (Integer) patchResult.result;
        }
        // Falls back to the list size when no patch handles the call.
        return NullSafeOps.safeListSize(devices);
    }

    public ItemViewHolder createItemView(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_light_bind_item, parent, false);
        return new ItemViewHolder(itemView);
    }

    public void bindItem(ItemViewHolder holder, int position){
        // Binding is skipped for a position beyond the list.
        if (NullSafeOps.safeListSize(devices) > position) {
            holder.bind(NullSafeOps.safeListGet(devices, position), position);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getDevices() {
        return devices;
    }
    // 添加数据到第一位
    public void addDevicesToFront(List<String> newData){
        if (newData != null) {
            // The new items keep their order ahead of the old ones: [A] plus [X, Y] becomes [X, Y,
            // A]. A null list is ignored.
            devices.addAll(0, newData);
        }
    }

    public void setDevices(List<String> devices){
        if (devices != null) {
            // Adopts the caller's list by reference; a null argument keeps the current list.
            this.devices = devices;
        }
    }

    public void removeDevice(String device){
        // A patch that handles the call replaces the whole removal.
        if (EfixPatchProxy.dispatchWithArg(device, this, 2343).isPatched) {
            return;
        }
        if (!TextUtils.isEmpty(device)) {
            // The size is read again on each pass. Only the first match is removed, and the method
            // returns right after it, so no index shifts during the loop.
            for (int i = 0; i < NullSafeOps.safeListSize(this.devices); i++) {
                String d = NullSafeOps.safeListGet(this.devices, i);
                if (d != null && NullSafeOps.safeStringEquals(d, device)) {
                    this.devices.remove(i);
                    return;
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder uVar, int i) {
        // The cast assumes the holder was made by this adapter's onCreateViewHolder.
        bindItem((ItemViewHolder) uVar, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemView(viewGroup, i);
    }
}
