/*
 * Feeds MediaItem rows into a RecyclerView, binding each one to a video cell that shows a Glide
 * thumbnail and an mm:ss duration label. View types are 1 for a header slot, 3 for items with a
 * positive duration and 2 otherwise; types 2 and 3 share one holder. The constructor sets
 * hasHeader to false, so positions map straight to list indexes; with a header, every position
 * would shift by one. Clicks go to the registered listener with the holder's current adapter
 * position.
 */
package com.valdanor.station.rural.foundation.picture_select;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class VideoSelectAdapter extends RecyclerView.Adapter {
    private List<MediaItem> items = new ArrayList<>();
    private Context context;
    private boolean hasHeader;

    /**
     * Appends only; the caller must call notifyDataSetChanged afterwards for the list to redraw.
     */
    public void addItems(List<MediaItem> items) {
        this.items.addAll(items);
    }

    public VideoSelectAdapter(Context context) {
        this.context = context;
        hasHeader = false;
    }

    @Override
    public int getItemCount() {
        PatchResult patch = EfixPatchProxy.dispatchNoArgs(this, 1575);
        if (patch.isPatched) {
            return (Integer) patch.result;
        }
        if (items == null) {
            return 0;
        }
        // With a header, the count is one more than the number of items.
        boolean flag = hasHeader;
        int ret = NullSafeOps.safeListSize(items);
        if (flag)
            return ret + 1;
        return ret;
    }

    @Override
    public int getItemViewType(int position) {
        PatchResult patch = EfixPatchProxy.dispatchOneArg(position, this, 1573);
        if (patch.isPatched) {
            return (Integer) patch.result;
        }
        // When a header is present, position 0 is the header and later positions shift down by one
        // to index into items.
        if (hasHeader)
            if (position == 0)
                return 1;
            else
                position--;

        MediaItem item = NullSafeOps.safeListGet(items, position);
        if (item.getDuration() > 0)
            return 3;
        else
            return 2;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindItem((ItemHolder) holder, i);

    }

    /**
     * Applies the same header shift as getItemViewType: with a header, index 0 returns null and
     * index i maps to item i - 1.
     */
    public MediaItem getItem(int i) {
        if (hasHeader) {
            if (i == 0)
                return null;
            return NullSafeOps.safeListGet(items, i - 1);
        }

        return NullSafeOps.safeListGet(items, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int pos);
    }

    private OnItemClickListener clickListener;

    public ItemHolder createItemHolder(ViewGroup parent, int type) {
        // Types 2 and 3 get a video holder; any other type returns null.
        switch (type) {
            case 2:
            case 3: {
                View v = null;
                // Inflated with a null parent, so the layout params on the XML root are not
                // applied.
                v = LayoutInflater.from(this.context).inflate(R.layout.station_item_select_video, null);
                return new VideoHolder(v);
            }
        }
        return null;
    }


    public void bindItem(final ItemHolder itemHolder, int position) {

        // Type and item both come from the same position, so the header shift is applied to both
        // in the same way.
        int type = getItemViewType(position);
        MediaItem item = getItem(position);
        if (type == 2 || type == 3)
            bindVideoItem((VideoHolder) itemHolder, item);
        // The listener is read at bind time, so cells bound before setOnItemClickListener get no
        // click handler.
        if (clickListener != null) {

            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read when the tap happens, so the position reflects
                    // any shifts since the cell was bound.
                    clickListener.onItemClick(v, itemHolder.getAdapterPosition());

                }
            });
        }
    }

    private void bindVideoItem(ItemHolder holder, MediaItem item) {
        // An empty path skips binding entirely, so the recycled holder keeps what it showed
        // before.
        if (TextUtils.isEmpty(item.getPath())) return;
        if (holder instanceof VideoHolder) {
            VideoHolder videoHolder = (VideoHolder) holder;

            GlideUtils.with(holder.itemView.getContext()).
                    load(item.getPath()).
                    into(videoHolder.thumbnailView);
            String durationStr = formatDuration(item.getDuration());
            NullSafeOps.safeSetText(videoHolder.durationView, durationStr);
        }
    }

    /**
     * Formats milliseconds as minutes and seconds in UTC, so no time-zone offset is added.
     * Anything under 1000 shows "00:01", and 65000 gives "01:05"; hours are dropped, so 3661000
     * gives "01:01".
     */
    public static String formatDuration(long duration) {
        if (duration < 1000) {
            return "00:01";
        }
        Date date = new Date(duration);

        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdf.format(date);
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;

        ItemHolder(View itemView) {
            super(itemView);
            // Each holder looks up vg_container, and bindItem attaches the click listener to that
            // view.
            container = itemView.findViewById(R.id.vg_container);
        }
    }

    static class VideoHolder extends ItemHolder {
        private TextView durationView;
        private ImageView thumbnailView;

        VideoHolder(View view) {
            super(view);
            durationView = view.findViewById(R.id.tv_duration);
            thumbnailView = view.findViewById(R.id.iv_thumbnail);
        }
    }
}
