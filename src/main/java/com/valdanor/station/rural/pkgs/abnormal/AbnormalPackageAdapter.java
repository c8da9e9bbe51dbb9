/*
 * Binds AbnormalPackageItem rows for a multitype list. onCreateViewHolder inflates the row layout
 * and builds an AbnormalPackageViewHolder with this binder's settings. onBindViewHolder casts the
 * holder and the data and hands the item to the holder's bindEntity.
 */
package com.valdanor.station.rural.pkgs.abnormal;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.station.R;
import me.drakeet.multitype.ItemViewBinder;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.rural.pkgs.abnormal.entity.AbnormalPackageItem;

import java.util.Map;

public class AbnormalPackageAdapter extends ItemViewBinder {
    private final FragmentActivity activity;
    private final int pageType;
    private Map<String, String> labelMap;
    private boolean actionEnabled;
    private ResultCallback<AbnormalPackageItem> clickListener;

    /**
     * pageType, actionEnabled and clickListener are read whenever a holder is created, so every
     * holder from one binder shares the same mode and the same listener.
     */
    public AbnormalPackageAdapter(FragmentActivity activity, int pageType, boolean actionEnabled,
                                  ResultCallback<AbnormalPackageItem> clickListener) {
        this.activity = activity;
        this.pageType = pageType;
        this.actionEnabled = actionEnabled;
        this.clickListener = clickListener;
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, Object data) {
        bindHolder((AbnormalPackageViewHolder) holder, (AbnormalPackageItem) data);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createHolder(inflater, parent);
    }

    protected AbnormalPackageViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rural_abnormal_item, parent, false);
        return new AbnormalPackageViewHolder(view, labelMap, pageType, actionEnabled, clickListener);
    }

    protected void bindHolder(AbnormalPackageViewHolder holder, AbnormalPackageItem entity) {
        holder.bindEntity(entity);
    }
}
