package com.valdanor.station.msg.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The message list's row for a list with no message (vh_msg_empty_item): its text is the
 * layout's own.
 */
public class MsgViewHolder extends RecyclerView.ViewHolder {

    public MsgViewHolder(View itemView) {
        super(itemView);
    }

    public void bind() {
        itemView.setVisibility(View.VISIBLE);
    }
}
