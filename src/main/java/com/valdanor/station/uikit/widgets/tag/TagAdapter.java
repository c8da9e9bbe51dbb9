/*
 * RecyclerView adapter that shows a list of BannerStyleEntity tags, inflating tag_text_item for
 * each row and binding it through TagViewHolder. setTags replaces the held list by copying the
 * given items into it. createHolder and bindHolder do the work, and the RecyclerView overrides
 * only delegate to them.
 */
package com.valdanor.station.uikit.widgets.tag;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.entity.BannerStyleEntity;

import java.util.ArrayList;
import java.util.List;

public class TagAdapter extends RecyclerView.Adapter {
    private List<BannerStyleEntity> tags;

    public TagAdapter() {
        // When EfixPatchProxy reports the call intercepted, the constructor returns before the
        // list is created.
        if (EfixPatchProxy.check(this, 2990).intercepted) {
            return;
        }
        tags = new ArrayList<>();
    }

    @NonNull
    public TagViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_text_item, parent, false);
        return new TagViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // When the check is intercepted, the patch's result is returned in place of the list size.
        PatchResult patchResult = EfixPatchProxy.check(this, 2991);
        if (patchResult.intercepted) {
            return (Integer) patchResult.result;
        }
        return NullSafeOps.safeListSize(tags);
    }


    public void bindHolder(@NonNull TagViewHolder holder, int position) {
        BannerStyleEntity entity = NullSafeOps.safeListGet(tags, position);
        holder.bindTag(entity);
    }

    public void setTags(List<BannerStyleEntity> tags) {
        // The old items are cleared first, so a null argument leaves the adapter empty.
        this.tags.clear();
        if (tags != null) {
            this.tags.addAll(tags);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only TagViewHolder instances.
        bindHolder((TagViewHolder) holder, position);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


}
