/*
 * Holds the views of a list footer row, found by id in the constructor, and supplies the footer's
 * no-more text. A view missing from the inflated layout stays null; only actionView is checked
 * before use. The action text gets a color state list built by ColorStateUtils from four color
 * resources.
 */
package com.valdanor.pinduoduo.app_base_ui.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.util.ColorStateUtils;
import com.valdanor.station.R;

import java.lang.ref.WeakReference;

public class FooterViewHolder extends RecyclerView.ViewHolder {

    public View footerView;

    public ImageView iconView;
    public TextView textView;

    /**
     * The icon and text views are also stored in the public fields right after wrapping, and those
     * strong references keep the views reachable while the holder lives.
     */
    private WeakReference<ImageView> iconRef;
    private WeakReference<TextView> textRef;

    public LinearLayout footerLayout;

    public TextView titleView;
    public TextView actionView;

    private String noMoreText;
    public TextView subtitleView;

    public FooterViewHolder(View view) {
        super(view);
        footerView = view.findViewById(2131362343);
        iconRef = new WeakReference<ImageView>((ImageView) view.findViewById(2131362816));
        iconView = iconRef.get();
        textRef = new WeakReference<TextView>((TextView) view.findViewById(2131362817));
        textView = textRef.get();
        subtitleView = (TextView) view.findViewById(2131362344);
        footerLayout = (LinearLayout) view.findViewById(2131362717);
        titleView = (TextView) view.findViewById(2131363475);
        actionView = (TextView) view.findViewById(2131363476);
        if (actionView != null) {
            // 从根view获取context
            Context context = view.getContext();
            actionView.setTextColor(ColorStateUtils.createColorStateList(context,
                    R.color.app_base_ui_btn_outline_word_unpress_color,
                    R.color.app_base_ui_btn_outline_word_press_color,
                    R.color.white,
                    R.color.app_base_ui_btn_outline_word_disabled_color));
        }
    }

    /**
     * Loaded from itemView's context on the first call and cached; an empty cached value is loaded
     * again.
     */
    public String getNoMoreText() {
        if (TextUtils.isEmpty(noMoreText)) {
            noMoreText = itemView.getContext().getString(R.string.app_base_ui_no_more_goods);
        }
        return noMoreText;
    }
}
