/*
 * A protocol dialog showing a title, a scrollable body with highlighted phrases and an agree
 * button. setData must run before the view is created, because bindViews copies the stored texts
 * into the views. The agree button closes it unless a callback's shouldDismiss returns false; the
 * close icon closes it and then calls onConfirm, and back presses are refused.
 */
package com.valdanor.station.biztools.dialog;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.biztools.send.SendPageResponse;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.List;

public class ProtocolDialog extends StationBaseDialog {
	/**
	 * 回调接口
	 */
	public interface VisitCallback {
		/**
		 * Decides whether an agree tap closes the dialog; onConfirm runs after the close icon
		 * dismisses it and does nothing by default.
		 */
		boolean shouldDismiss();
		default void onConfirm() {

		}
	}

	private TextView titleView;
	private TextView contentView;
	private TextView agreeView;
	protected View confirmView;

	private String titleText;
	private SpannableStringBuilder contentText;
	private String agreeText;
	private VisitCallback callback;


	private void bindViews(View root) {
		titleView = root.findViewById(R.id.tv_protocol_title);
		contentView = root.findViewById(R.id.tv_protocol_content);
		agreeView = root.findViewById(R.id.tv_protocol_agree);
		confirmView = root.findViewById(R.id.iv_close);
		NullSafeOps.safeSetText(this.titleView, this.titleText);
		NullSafeOps.safeSetText(this.contentView, this.contentText);
		// Lets a long body scroll inside its TextView.
		this.contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
		NullSafeOps.safeSetText(this.agreeView, this.agreeText);
		this.agreeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Throttled so a fast double tap acts once; without a callback, every agree tap
				// closes the dialog.
				if (!ClickThrottle.isThrottled()) {
					if (ProtocolDialog.this.callback != null) {
						if (ProtocolDialog.this.callback.shouldDismiss()) {
							ProtocolDialog.this.dismissAllowingStateLoss();
						}
					} else {
						ProtocolDialog.this.dismissAllowingStateLoss();
					}

				}
			}
		});
		this.confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!ClickThrottle.isThrottled()) {
					// Dismisses first, then calls onConfirm.
					ProtocolDialog.this.dismissAllowingStateLoss();
					if (ProtocolDialog.this.callback != null) {
						ProtocolDialog.this.callback.onConfirm();
					}
				}
			}
		});
	}

	public void setData(SendPageResponse.SendPageResult.PopupInfo popupData, ProtocolDialog.VisitCallback callbackNew) {
		List<String> contents = popupData.highlightContentList;
		SpannableStringBuilder text = new SpannableStringBuilder();
		text.append(popupData.content);

		try {
			// Each highlight marks only its first occurrence in content, e.g. "terms" in "Read the
			// terms now" spans 9 to 14. A highlight that is not found gives start -1, setSpan
			// throws, and the catch logs it and skips the remaining items; a null list ends the
			// same way.
			for(int i = 0; i < contents.size(); ++i) {
				String itemSpan = contents.get(i);
				int start = popupData.content.indexOf(itemSpan);
				int end = start + itemSpan.length();
				text.setSpan(new ForegroundColorSpan(Color.parseColor("#E53B43")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} catch (Exception e) {
			PLog.e("ProtocolDialog", Log.getStackTraceString(e));
		}

		// The texts are only stored here; they reach the views when initView runs bindViews.
		this.titleText = popupData.title;
		this.contentText = text;
		this.agreeText = popupData.confirmText;
		this.callback = callbackNew;
	}

	@Override
	public boolean canBackPressed() {
		// Reports that back presses are not allowed for this dialog.
		return false;
	}

	@Override
	public View initView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.dialog_protocol, container, false);
		this.bindViews(view);
		return view;
	}
}
