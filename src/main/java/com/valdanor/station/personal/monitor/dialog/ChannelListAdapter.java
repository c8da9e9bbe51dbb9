/*
 * Feeds a list of monitor channels into a RecyclerView, one ChannelViewHolder row per entry.
 * setData supplies the list and a selection listener. Binding fills the title, optional icon and
 * status views, and a row tap hands that row's channel to the listener. The constructor and
 * getItemCount each consult a hook first, and may return early or return the hook's value instead
 * of using the list.
 */
package com.valdanor.station.personal.monitor.dialog;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.g;
import com.android.efix.h;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.personal.monitor.entity.ChannelListEntity;

import java.util.ArrayList;
import java.util.List;

public class ChannelListAdapter extends RecyclerView.Adapter {
    private OnChannelSelectedListener listener;
    private List<ChannelListEntity.ChannelInfo> channels;

    public ChannelListAdapter() {
        // hotfix hook
        if (g.c(this, 969).a) {
            // When the hook's flag is set, the constructor returns before channels is assigned,
            // leaving it null until setData provides a list.
            return;
        }
        this.channels = new ArrayList();
    }

    /**
     * Keeps the previous list when the result or its channelList is null, but always replaces the
     * listener. Observers are not notified, so call it before the adapter is attached.
     */
    public void setData(ChannelListEntity.ChannelListResult channelListResult, OnChannelSelectedListener selectListener) {
        if (channelListResult != null && channelListResult.channelList != null) {
            this.channels = channelListResult.channelList;
        }
        this.listener = selectListener;
    }

    @Override
    public int getItemCount() {
        // hotfix hook may supply the result
        h patchResult = g.c(this, 973);
        if (patchResult.a) {
            return (Integer) patchResult.b;
        }
        return NullSafeOps.safeListSize(channels);
    }

    public ChannelViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_channel_item, parent, false);
        return new ChannelViewHolder(view);
    }

    public void bindItem(ChannelViewHolder holder, int position) {
        // Positions beyond the list are ignored, leaving the recycled row as it was.
        if (position < NullSafeOps.safeListSize(channels)) {
            holder.bindChannel(NullSafeOps.safeListGet(channels, position));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ChannelViewHolder.
        bindItem((ChannelViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public interface OnChannelSelectedListener {
        void onChannelSelected(ChannelListEntity.ChannelInfo channelInfo);
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView badgeView;
        private ImageView iconView;
        private ImageView selectedIcon;
        private LinearLayout statusLayout;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
            iconView = itemView.findViewById(R.id.iv_icon);
            selectedIcon = itemView.findViewById(R.id.iv_channel_selected);
            statusLayout = itemView.findViewById(R.id.ll_channel_offline);
            badgeView = itemView.findViewById(R.id.tv_tag);
        }

        public void bindChannel(final ChannelListEntity.ChannelInfo channel) {
            if (channel == null) {
                return;
            }
            NullSafeOps.safeSetText(titleView, channel.channelName);
            // Both branches set visibility because recycled holders may carry the previous row's
            // state.
            if (!TextUtils.isEmpty(channel.picUrl)) {
                NullSafeOps.safeSetImageVisibility(iconView, View.VISIBLE);
                GlideUtils.with(itemView.getContext()).load(channel.picUrl).into(iconView);
            } else {
                NullSafeOps.safeSetImageVisibility(iconView, View.GONE);
            }
            // Replaced on every bind, so the click reports this row's channel; the adapter's
            // listener is read when clicked, so setData can swap it.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PLog.i("SPlay.ChannelListAdapter", "deviceChannelInfoDTO: " + channel.channelId);
                    ConsumerUtil.acceptIfNonNull(listener, target -> target.onChannelSelected(channel));
                }
            });
            // When channelStatus is true, the selected icon shows, the offline layout hides and
            // the tag follows the channel's badge flag; otherwise the offline layout shows and the
            // tag is always hidden.
            if (channel.channelStatus) {
                NullSafeOps.safeSetImageVisibility(selectedIcon, View.VISIBLE);
                statusLayout.setVisibility(View.GONE);
                badgeView.setVisibility(channel.showHikCloudStorageButton ? View.VISIBLE : View.GONE);
            } else {
                NullSafeOps.safeSetImageVisibility(selectedIcon, View.GONE);
                statusLayout.setVisibility(View.VISIBLE);
                badgeView.setVisibility(View.GONE);
            }
        }
    }
}
