/*
 * Shows a list of strings as tappable rows in a drop-down popup and reports the tapped row's list
 * index to a consumer. The constructor sets up a fixed-width, wrap-content window from the layout
 * and keeps its row container. showItems then adds the rows and shows the popup in one call.
 */
package com.valdanor.station.send.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.IntentSender;

import java.util.List;

public class SendUsagePopup extends PopupWindow {
	private Context context;
	private ViewGroup itemContainer;

	public SendUsagePopup(Context context) {
		super(context);
		this.context = context;
		setAnimationStyle(0);
		setWidth(ScreenUtil.dip2px(160));
		setClippingEnabled(false);
		setHeight(-2);
		View rootView = LayoutInflater.from(context).inflate(R.layout.station_send_usage_window, (ViewGroup) null);
		this.itemContainer = (ViewGroup) rootView.findViewById(R.id.item_container);
		setContentView(rootView);
		// The transparent background, together with outside touch and focus, lets a tap outside
		// the popup or the back key dismiss it.
		setBackgroundDrawable(new ColorDrawable(0));
		setOutsideTouchable(true);
		setFocusable(true);
	}

	/**
	 * Rows are appended without removing earlier ones, so calling this twice on one instance shows
	 * both sets. An empty string gets no row but keeps its index: for [A, "", B], tapping B
	 * reports 2. Each tap passes the index to consumer and then dismisses the popup.
	 */
	public void showItems(View parent, List<String> items, ValueConsumer<Integer> consumer) {
		TextView textView;
		ViewGroup.MarginLayoutParams divideParams;
		for (int i = 0; i < NullSafeOps.safeListSize(items); i++) {
			String item = NullSafeOps.safeListGet(items, i);
			if (!TextUtils.isEmpty(item)) {
				TextView textView2 = new TextView(this.context);
				NullSafeOps.safeSetText(textView2, item);
				textView2.setTextSize(1, 14.0f);
				textView2.setTextColor(-15395562);
				textView2.setGravity(17);
				textView2.setSingleLine(true);
				Integer index = Integer.valueOf(i);
				textView = textView2;
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						consumer.accept(index);
						dismiss();
					}
				});
				ViewGroup.MarginLayoutParams tvLP = new ViewGroup.MarginLayoutParams(-1, ScreenUtil.dip2px(44));
				tvLP.rightMargin = ScreenUtil.dip2px(0.0f);
				tvLP.leftMargin = ScreenUtil.dip2px(0.0f);
				this.itemContainer.addView(textView, tvLP);
				// A 0.5dp divider, inset 15dp on each side, follows every row except the one at
				// the last list position.
				if (i != NullSafeOps.safeListSize(items) - 1) {
					View divider = new View(this.context);
					divider.setBackgroundColor(218103808);
					divideParams = new ViewGroup.MarginLayoutParams(-1, ScreenUtil.dip2px(0.5f));
					divideParams.leftMargin = ScreenUtil.dip2px(15.0f);
					divideParams.rightMargin = divideParams.leftMargin;
					this.itemContainer.addView(divider, divideParams);
				}
			}
		}
		IntentSender.showDropDownWithGravity(this, parent, ScreenUtil.dip2px(8.0f), ScreenUtil.dip2px(-8.0f), 85);
	}
}
