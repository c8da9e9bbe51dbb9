/*
 * Shows a share panel as a dialog with one item per share channel, plus controls that close it.
 * The constructor fills the channel list, and initView inflates the layout and builds the items
 * from that list. Tapping an item passes its channel id to the share callback and then dismisses.
 * Changes to the list only appear in views built after them.
 */
package com.valdanor.station.uikit.widgets;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvetor.android.common.util.BarUtils;
import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.widget.ImagePressStateView;
import com.valdanor.station.R;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 分享面板
 */
public class ShareDialog extends StationBaseDialog implements View.OnClickListener {
    /**
     * Order here is the order of the items shown; only channels present when initView runs are
     * displayed.
     */
    private List<ShareChannel> channels;
    private ResultCallback<Integer> shareCallback;

    private View cancelView;
    private View confirmView;
    private ViewGroup channelContainer;

    public ShareDialog() {
        // When the proxy reports the call as intercepted, the rest of the constructor is skipped
        // and the list is not created.
        if (EfixPatchProxy.invoke1(this, 2981).intercepted) {
            return;
        }
        channels = new ArrayList<>();
        // The third argument is the id given to the share callback when this item is tapped.
        channels.add(new ShareChannel("微信", R.drawable.share_icon_wx, 1));
        channels.add(new ShareChannel("复制链接", R.drawable.share_icon_copy_url, 23));
    }

    private void bindViews(View root) {
        cancelView = root.findViewById(R.id.cancel_btn);
        cancelView.setOnClickListener(this);

        // The confirm button and the clear layout only dismiss the dialog; see onClick.
        confirmView = root.findViewById(R.id.clear_bt);
        confirmView.setOnClickListener(this);
        root.findViewById(R.id.clear_layout).setOnClickListener(this);

        channelContainer = (ViewGroup) root.findViewById(R.id.channel_ll);
        // Cleared first, so rebuilding does not duplicate items.
        channelContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(root.getContext());
        Iterator iterator = SafeCalls.iterator(channels);
        while (iterator.hasNext()) {
            ShareChannel oCha = (ShareChannel) iterator.next();
            // Null entries are skipped and get no item.
            if (oCha == null) {
                continue;
            }
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.share_channel_item, null);

            TextView textView = (TextView) view.findViewById(R.id.label_textview);
            SafeCalls.setText(textView, oCha.label);

            ImagePressStateView imagePressStateView = (ImagePressStateView) view.findViewById(R.id.pressable_image_view);
            imagePressStateView.setImageResource(oCha.iconRes);

            view.setTag(oCha);
            view.setOnClickListener(this);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Weight 1 on each item splits the row's width evenly across the channels.
            layoutParams.weight = 1f;
            view.setLayoutParams(layoutParams);
            // This listener replaces the one set above, so a tap on an item reports its channel
            // and then dismisses.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (shareCallback != null) {
                        shareCallback.accept(oCha.channelId);
                    }
                    dismiss();
                }
            });

            channelContainer.addView(view);
        }
    }

    public void removeFirstChannel() {
        // Must be called before the view is built to affect the panel. On an empty list, remove(0)
        // throws IndexOutOfBoundsException.
        channels.remove(0);
    }

    /**
     * Returns this so it can be chained; with a null callback, tapping an item only dismisses.
     */
    public ShareDialog setShareCallback(ResultCallback<Integer> shareCallback) {
        this.shareCallback = shareCallback;
        return this;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.share_popup_window, container, false);
        bindViews(root);
        return root;
    }

    @Override
    public void onClick(View v) {
        // Only the three close controls are handled here; channel items use their own listeners.
        switch (v.getId()) {
            case R.id.cancel_btn:
            case R.id.clear_bt:
            case R.id.clear_layout:
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (EfixPatchProxy.invoke2(savedInstanceState, this, 2987).intercepted) {
            return;
        }
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE is applied together with the dialog's theme, before the dialog is
        // created.
        setStyle(STYLE_NO_TITLE, R.style.shareDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // The same style resource is used for the window animations, and the status bar is
            // made transparent while the dialog is shown.
            window.setWindowAnimations(R.style.shareDialog);
            BarUtils.setStatusBarColor(window, Color.TRANSPARENT);
        }
        return dialog;
    }

    private static class ShareChannel {
        public String label;
        public int iconRes;
        public int channelId;

        ShareChannel(String label, int iconRes, int channelId) {
            this.label = label;
            this.iconRes = iconRes;
            this.channelId = channelId;
        }
    }
}
