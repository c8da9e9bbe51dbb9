/*
 * Holds the views of a load-more footer row, looked up by resource id in the constructor. The code
 * that writes to container or originPriceView checks for null first, and the message text goes
 * through NullSafeOps.safeSetText. The original-price text gets a ColorStateList built from four
 * color resources, with white standing for the focused state. The footer message is kept in
 * loadMoreText: it is written together with the message view, and an empty value is replaced by a
 * default when read back.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

import java.lang.ref.WeakReference;

public class LoadMoreViewHolder extends RecyclerView.ViewHolder {
    private FrameLayout container;
    public View dividerView;

    public ImageView iconView;
    private WeakReference<ImageView> iconRef;
    public TextView messageView;
    public TextView titleView;
    private WeakReference<TextView> titleRef;

    private String loadMoreText;

    public LinearLayout actionLayout;

    public TextView priceView;
    public TextView originPriceView;

    public LoadMoreViewHolder(View view) {
        super(view);

        container = (FrameLayout) view.findViewById(2131362342);
        dividerView = view.findViewById(2131362343);

        iconRef = new WeakReference<>((ImageView) view.findViewById(2131362816));
        // The referent is read right away into a public field, so iconView keeps the view
        // reachable like the other fields; the same holds for titleView below.
        iconView = iconRef.get();
        titleRef = new WeakReference<>((TextView) view.findViewById(2131362817));
        titleView = titleRef.get();
        messageView = (TextView) view.findViewById(2131362344);

        actionLayout = (LinearLayout) view.findViewById(2131362717);
        priceView = (TextView) view.findViewById(2131363475);
        originPriceView = (TextView) view.findViewById(2131363476);

        // Guarded because the layout may lack this view, in which case findViewById returns null.
        if (originPriceView != null) {
            originPriceView.setTextColor(buildTextColor(view.getContext(),
                    R.color.lego_app_base_ui_btn_outline_word_unpress_color,
                    R.color.lego_app_base_ui_btn_outline_word_press_color,
                    R.color.white,
                    R.color.lego_app_base_ui_btn_outline_word_disabled_color));
        }
    }

    /**
     * ColorStateList uses the first state set that matches, so the order of the arrays is the
     * priority. Pressed and enabled gives the pressed color. Enabled and focused gives the enabled
     * color. Enabled alone gives the normal color. Focused without enabled gives the enabled
     * color. Any other state gives the disabled color.
     */
    private static ColorStateList buildTextColor(Context context, int normal, int pressed, int enabled, int disable) {
        int nColor = context.getResources().getColor(normal);
        int pColor = context.getResources().getColor(pressed);
        int eColor = context.getResources().getColor(enabled);
        int dColor = context.getResources().getColor(disable);
        // Each color lines up with the state set at the same index below, which is why eColor and
        // dColor each appear twice.
        int[] colors = new int[]{pColor, eColor, nColor, eColor, dColor, dColor};

        int[][] states = new int[6][];
        states[0] = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
        states[1] = new int[]{android.R.attr.state_enabled, android.R.attr.state_focused};
        states[2] = new int[]{android.R.attr.state_enabled};
        states[3] = new int[]{android.R.attr.state_focused};
        states[4] = new int[]{android.R.attr.state_window_focused};
        // An empty state set matches every state, so this entry is the fallback and must stay
        // last.
        states[5] = new int[]{};

        return new ColorStateList(states, colors);
    }


    public void setContainerColor(int color) {
        if (container != null) {
            container.setBackgroundColor(color);
        }
    }

    /**
     * A null or empty text is replaced by the built-in default and stored, so later reads return
     * the same value.
     */
    public String getLoadMoreText() {
        if (TextUtils.isEmpty(loadMoreText)) {
            loadMoreText = "没有更多商品了";
        }
        return loadMoreText;
    }

    public void setLoadMoreText(String loadMoreText) {
        this.loadMoreText = loadMoreText;
        // The text is stored for getLoadMoreText and also pushed to the message view.
        NullSafeOps.safeSetText(messageView, loadMoreText);
    }
}
