/*
 * Shows the channel list in a dialog backed by ChannelListAdapter, forwarding the picked channel
 * to a caller-supplied listener and closing itself. setData must run before the view is created,
 * because initView hands channelData to the adapter only once; selectionListener is read at
 * selection time. Cancel, close and selection all dismiss with state loss allowed.
 */
package com.valdanor.station.personal.monitor.dialog;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.personal.monitor.entity.ChannelListEntity;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

public class ChannelListDialog extends StationBaseDialog {
    private RecyclerView channelList;
    private ChannelListEntity.ChannelListResult channelData;
    private ChannelListAdapter.OnChannelSelectedListener selectionListener;

    private void onCancelClicked(View v) {
        dismissAllowingStateLoss();
    }

    private void onCloseClicked(View v) {
        dismissAllowingStateLoss();
    }

    public void setData(ChannelListEntity.ChannelListResult channelData, ChannelListAdapter.OnChannelSelectedListener selectionListener) {
        this.channelData = channelData;
        this.selectionListener = selectionListener;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View layout = inflater.inflate(R.layout.dialog_channel_list, container, false);
        layout.findViewById(R.id.btn_close).setOnClickListener(this::onCloseClicked);
        layout.findViewById(R.id.tv_cancel).setOnClickListener(this::onCancelClicked);
        channelList = layout.findViewById(R.id.rv_channel_list);
        channelList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // 12dp spacing above the first item and below every item
        channelList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Example: the first row gets 12dp above and 12dp below, later rows only 12dp
                // below, so rows sit 12dp apart with the same margin at the top.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = ScreenUtil.dip2px(12.0F);
                }
                outRect.bottom = ScreenUtil.dip2px(12.0F);
            }
        });
        ChannelListAdapter adapter = new ChannelListAdapter();
        adapter.setData(channelData, new ChannelListAdapter.OnChannelSelectedListener() {
            @Override
            public void onChannelSelected(ChannelListEntity.ChannelInfo channelInfo) {
                // A null listener is skipped, but the dialog still dismisses after any selection.
                ConsumerUtil.acceptIfNonNull(selectionListener, listener -> listener.onChannelSelected(channelInfo));
                dismissAllowingStateLoss();
            }
        });
        channelList.setAdapter(adapter);
        return layout;
    }
}
