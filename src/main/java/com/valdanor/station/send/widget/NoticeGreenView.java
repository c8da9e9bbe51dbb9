/*
 * Compound LinearLayout that inflates a notice layout into itself and exposes the title text, icon
 * visibility and content-area click handler through setters.
 */
package com.valdanor.station.send.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

public class NoticeGreenView extends LinearLayout  {
    private View contentView;
    private TextView titleView;
    private ImageView iconView;

    public NoticeGreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public NoticeGreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Passing this with attachToRoot true makes the inflated layout a child of this view, so
        // the lookups below search that subtree.
        View view = LayoutInflater.from(context).inflate(R.layout.notice_green_style_layout, this,true);
        contentView = view.findViewById(R.id.content_layout);
        iconView = view.findViewById(R.id.notice_icon);
        titleView = view.findViewById(R.id.tv_title_text_view);
    }

    public void setNotice(String title,int icon_visible){
        // icon_visible is passed as a visibility value for the icon view.
        NullSafeOps.safeSetImageVisibility(iconView, icon_visible);
        NullSafeOps.safeSetText(titleView, title);
    }

    public void setOnContentClickLitener(OnClickListener onContentClickLitener) {
        // Only the inner content layout gets the listener, not this whole view.
        contentView.setOnClickListener(onContentClickLitener);
    }

}
