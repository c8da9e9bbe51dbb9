/*
 * Shows a dialog built from a PopUpInfo: a title, up to two action buttons, one image and a
 * vertical list of typed content rows. setSendInfo must be called before the view is created,
 * because initView renders the stored info only once. It does so through renderInfo, which fills
 * the title, binds buttons with bindButton and builds a new ItemAdapter whose ItemViewHolder draws
 * each row by its contentType. A button click may post to an API through sendAction, which reports
 * success to the SendCallback, and may also navigate to a link. A button with a countdown stays
 * disabled until the countdown resets, and the info's forbidReturn flag decides whether back
 * presses close the dialog.
 */
package com.valdanor.station.send.dialog;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.send.entity.PopUpInfo;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station.uikit.util.TextSpanUtils;
import com.valdanor.station.uikit.widgets.CountDownTextView;
import com.valdanor.station.uikit.widgets.TimeRangeCallback;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SendTextAndPicDialog extends StationBaseDialog {
	protected ImageView closeButton;
	protected CountDownTextView primaryButton, secondaryButton;
	private PopUpInfo sendInfo;
	private RecyclerView itemList;
	private ItemAdapter itemAdapter;
	private TextView hintText;
	private ImageView picFrame;
	private ImageView picView;
	private SendCallback sendCallback;
	private View actionContainer;
	/**
	 * Copied from PopUpInfo.forbidReturn in renderInfo; while true, canBackPressed returns false.
	 * It stays false until info is rendered.
	 */
	private boolean blockBack;

	public SendTextAndPicDialog() {
		// When the patch proxy reports the call handled, the constructor returns before setting
		// blockBack, so the field keeps its Java default, which is also false.
		if (EfixPatchProxy.patch(this, 2621).handled) {
			return;
		}
		blockBack = false;
	}

	/**
	 * Fills every part of the dialog from info. It needs initView to have looked up the views
	 * first, since hintText, the buttons and itemList are used directly.
	 */
	private void renderInfo(PopUpInfo info) {
		blockBack = info.forbidReturn;
		if (!TextUtils.isEmpty(info.title)) {
			hintText.setVisibility(View.VISIBLE);
			NullSafeOps.safeSetText(hintText, info.title);
		} else {
			hintText.setVisibility(View.GONE);
		}
		// The button area starts hidden and is shown only when the list holds at least one button.
		NullSafeOps.safeSetVisibility(actionContainer, View.GONE);
		List<PopUpInfo.PopUpButton> buttonList = info.buttonList;
		if (buttonList != null && NullSafeOps.safeListSize(buttonList) != 0) {
			NullSafeOps.safeSetVisibility(actionContainer, View.VISIBLE);
			// A single button goes into the secondary slot, which gets a 12dp left margin; the
			// primary slot is left as the layout defines it.
			if (NullSafeOps.safeListSize(buttonList) == 1) {
				PopUpInfo.PopUpButton singleButton = NullSafeOps.safeListGet(buttonList, 0);
				if (singleButton != null) {
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) secondaryButton.getLayoutParams();
					layoutParams.leftMargin = ScreenUtil.dip2px(12);
					secondaryButton.setLayoutParams(layoutParams);
					bindButton(secondaryButton, singleButton);
				}
			} else if (NullSafeOps.safeListSize(buttonList) < 3) {
				PopUpInfo.PopUpButton primary = NullSafeOps.safeListGet(buttonList, 0);
				if (primary != null) {
					bindButton(primaryButton, primary);
				}
				if (NullSafeOps.safeListSize(buttonList) > 1) {
					secondaryButton.setVisibility(View.VISIBLE);
					PopUpInfo.PopUpButton secondary = NullSafeOps.safeListGet(buttonList, 1);
					if (secondary != null) {
						bindButton(secondaryButton, secondary);
					}
				} else {
					secondaryButton.setVisibility(View.GONE);
				}
			}
		}
		// Both image views are hidden first, so they appear only if the content list has an image
		// item.
		NullSafeOps.safeSetImageVisibility(picView, View.GONE);
		NullSafeOps.safeSetImageVisibility(picFrame, View.GONE);
		List<PopUpInfo.PopUpContent> contentList = info.contentList;
		if (contentList != null) {
			Iterator<PopUpInfo.PopUpContent> it = NullSafeOps.safeListIterator(contentList);
			// Only the first contentType 3 item becomes the image; the loop stops there, and any
			// later image items appear only as hidden list rows.
			while (true) {
				if (!it.hasNext()) {
					break;
				}
				PopUpInfo.PopUpContent item = it.next();
				if (item != null && item.contentType == 3) {
					NullSafeOps.safeSetImageVisibility(picView, View.VISIBLE);
					if (AbTest.isTrue("ab_iv_adapt_wh_51600", true)) {
						// A custom size applies only when the width is within 1..260 and the
						// height within 1..300. For example, 200 by 150 becomes dip2px(200) by
						// dip2px(150), while a width of 0 or 400 keeps the layout's size. The
						// scale type is set in either case while the flag is on.
						if (item.width > 0 && item.width <= 260 && item.height > 0 && item.height <= 300) {
							picView.getLayoutParams().width = ScreenUtil.dip2px(item.width);
							picView.getLayoutParams().height = ScreenUtil.dip2px(item.height);
						}
						picView.setScaleType(ImageView.ScaleType.FIT_START);
					}
					NullSafeOps.safeSetImageVisibility(picFrame, View.VISIBLE);
					GlideUtils.with(getContext()).load(item.imgUrl).into(picView);
					// Tapping the image closes the dialog, then routes to the item's link.
					picView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissAllowingStateLoss();
							RouteNavigator.getInstance().navigateByUrl(getContext(), item.link);
						}
					});
					break;
				}
			}
		}
		// The whole content list, including the image item, feeds the adapter, and ItemViewHolder
		// hides type 3 rows. Each render replaces any earlier adapter, and layout manager
		// orientation 1 is vertical.
		List<PopUpInfo.PopUpContent> contentList2 = info.contentList;
		if (contentList2 != null) {
			ItemAdapter itemAdapter2 = new ItemAdapter();
			this.itemAdapter = itemAdapter2;
			itemAdapter2.setItems(contentList2);
			itemList.setAdapter(this.itemAdapter);
			itemList.setLayoutManager(new LinearLayoutManager(getContext(), 1, false));
		}
	}

	/**
	 * Sets up the label, click handling and optional countdown for one button. The label changes
	 * only when buttonText is non-empty; otherwise the view keeps its layout text and visibility.
	 */
	private void bindButton(final CountDownTextView view, final PopUpInfo.PopUpButton button) {
		if (!TextUtils.isEmpty(button.buttonText)) {
			view.setVisibility(View.VISIBLE);
			view.setText(button.buttonText);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A throttled click is ignored entirely, including the dismiss.
				if (!ClickThrottle.isThrottled()) {
					// Action 1 only dismisses. Actions 2 and 3 first post to buttonApi and then
					// route to buttonLink, each only when non-empty. Any other action value also
					// just dismisses, so every unthrottled click ends by dismissing the dialog.
					if (button.action != 1) {
						if (button.action == 2 || button.action == 3) {
							if (!TextUtils.isEmpty(button.buttonApi)) {
								sendAction(button.buttonApi);
							}
							if (!TextUtils.isEmpty(button.buttonLink)) {
								RouteNavigator.getInstance().navigateByUrl(getContext(), button.buttonLink);
							}
						}
					}
					dismissAllowingStateLoss();
				}
			}
		});
		// Captured before the countdown color is applied, so onReset can restore the original
		// color.
		final int originColor = view.getCurrentTextColor();
		// A positive buttonCountdownTime, in seconds, disables the button and runs a countdown
		// with a one-second tick, ending at the current time plus that many seconds in
		// milliseconds. For example, 5 ends 5000 ms after now.
		if (button.buttonCountdownTime > 0) {
			view.setCountDownListener(new TimeRangeCallback() {
				@Override
				public void onReset() {
					// When the countdown resets, the button becomes clickable again and gets back
					// its original color and plain text.
					super.onReset();
					view.setEnabled(true);
					view.setTextColor(originColor);
					view.setText(button.buttonText);
				}

				@Override
				public void onRangeSelected(long startTimestamp, long endTimestamp) {
					super.onRangeSelected(startTimestamp, endTimestamp);
					// Shows the button text followed by the whole seconds left, found by rounding
					// the millisecond difference of the two timestamps. For example, a 4600 ms
					// difference gives 5, so a button labelled OK shows OK5s.
					view.setText(SafeCalls.formatSafely(button.buttonText + "%ds", Integer.valueOf(Math.round(((float) (startTimestamp - endTimestamp)) / 1000.0f))));
				}
			});
			view.setTextColor(ColorParser.parseColor("#F7C4C6"));
			view.startWithInterval(TimeStamp.getRealLocalTimeV2() + (((long) button.buttonCountdownTime) * 1000), 1000L);
			view.setEnabled(false);
		}
	}

	/**
	 * Handler for the close button; throttled taps are ignored.
	 */
	private void onCloseClicked(View view) {
		if (!ClickThrottle.isThrottled()) {
			dismissAllowingStateLoss();
		}
	}

	@Override
	public boolean canBackPressed() {
		return !this.blockBack;
	}

	/**
	 * Posts an empty form to url. A failure is logged and its message shown as a toast. Only a
	 * non-null response whose success flag is true notifies sendCallback, and only when one is
	 * set; other responses are just logged.
	 */
	public void sendAction(String url) {
		RequestUtil.postForm(url, null, new HashMap<>(), new JsonCallback<StationBaseHttpEntity>() {
			@Override
			public void onFailure(int code, String errorMsg) {
				PLog.i("SendNotifyDialog", "code=" + code + ",errorMsg:" + errorMsg);
				ToastUtil.showWithContext(getContext(), errorMsg);
			}

			// Runs the superclass success handling before it checks the response.
			public void handleSuccess(int code, StationBaseHttpEntity response) {
				super.onSuccess(code, response);
				if (response == null) {
					PLog.i("SendTextAndPicDialog", "response is null");
					return;
				}
				if (response.success) {
					ConsumerUtil.acceptIfNonNull(sendCallback, callback -> callback.onSent());
					PLog.i("SendTextAndPicDialog", "response success");
					return;
				}
				PLog.i("SendTextAndPicDialog", response.errorMsg);
			}

			@Override
			public void onSuccess(int code, StationBaseHttpEntity response) {
				handleSuccess(code, response);
			}
		});
	}

	public void setSendInfo(PopUpInfo sendInfo2) {
		this.sendInfo = sendInfo2;
	}

	/**
	 * Inflates the layout and looks up every view renderInfo needs, then renders sendInfo if
	 * setSendInfo was already called. Info set after this point is not drawn.
	 */
	@Override
	public View initView(LayoutInflater inflater, ViewGroup group) {
		View view = inflater.inflate(R.layout.layout_send_text_and_pic_dialog, group);
		this.hintText = (TextView) view.findViewById(R.id.tv_hint_top);
		this.picFrame = (ImageView) view.findViewById(R.id.iv_pic_frame);
		this.picView = (ImageView) view.findViewById(R.id.item_iv);
		this.actionContainer = view.findViewById(R.id.cl_action_container);
		this.primaryButton = (CountDownTextView) view.findViewById(R.id.send_to_back_tv);
		this.secondaryButton = (CountDownTextView) view.findViewById(R.id.send_total_tv);
		this.itemList = (RecyclerView) view.findViewById(R.id.rv_items);
		this.closeButton = (ImageView) view.findViewById(R.id.close_iv);
		this.closeButton.setOnClickListener(v -> onCloseClicked(v));
		if (this.sendInfo != null) {
			renderInfo(this.sendInfo);
		}
		// On PDA devices, while the flag is on, the title gets a 14dp top margin and the close
		// button a 12dp bottom margin.
		if (AbTest.isTrue("fix_pda_send_dialog_51600", true) && AppInfo.isPda()) {
			View closeTitle = view.findViewById(R.id.cl_title);
			ViewGroup.MarginLayoutParams closeTitleLayoutParams = (ViewGroup.MarginLayoutParams) closeTitle.getLayoutParams();
			closeTitleLayoutParams.topMargin = ScreenUtil.dip2px(14);
			closeTitle.setLayoutParams(closeTitleLayoutParams);
			ViewGroup.MarginLayoutParams closeButtonLayoutParams = (ViewGroup.MarginLayoutParams) this.closeButton.getLayoutParams();
			closeButtonLayoutParams.bottomMargin = ScreenUtil.dip2px(12);
			this.closeButton.setLayoutParams(closeButtonLayoutParams);
		}
		return view;
	}

	/**
	 * Keeps its own copy of the content list, so later changes to the caller's list have no effect
	 * until setItems runs again.
	 */
	private class ItemAdapter extends RecyclerView.Adapter {
		private List<PopUpInfo.PopUpContent> items = new ArrayList<>();

		/**
		 * Replaces the contents and redraws all rows. A null list would throw from addAll;
		 * renderInfo only passes non-null lists.
		 */
		void setItems(List<PopUpInfo.PopUpContent> items2) {
			this.items.clear();
			this.items.addAll(items2);
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			// Every row uses the same view type, so holders are recycled across content types.
			return 1;
		}

		public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
			return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_text_and_pic_dialog_item, parent, false));
		}

		public void bindHolder(ItemViewHolder holder, int position) {
			// Binds only positions that fall inside the list.
			if (NullSafeOps.safeListSize(this.items) > position) {
				holder.bindItem(NullSafeOps.safeListGet(this.items, position));
			}
		}

		@Override
		public int getItemCount() {
			// Returns the patch result when the proxy handles the call, otherwise the list size.
			PatchResult patchResult = EfixPatchProxy.patch(this, 2597);
			return patchResult.handled ? ((Integer) patchResult.result).intValue() : NullSafeOps.safeListSize(this.items);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
			bindHolder((ItemViewHolder) viewHolder, i);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			return createHolder(viewGroup, i);
		}
	}

	private class ItemViewHolder extends RecyclerView.ViewHolder {
		private final TextView contentText;

		public ItemViewHolder(View itemView) {
			super(itemView);
			this.contentText = (TextView) itemView.findViewById(R.id.tv_item_text);
		}

		/**
		 * Resets visibility, the click listener and the colors first, because a recycled holder
		 * may still carry settings from another content type.
		 */
		public void bindItem(PopUpInfo.PopUpContent content) {
			NullSafeOps.safeSetVisibility(itemView, View.VISIBLE);
			this.contentText.setVisibility(View.GONE);
			this.contentText.setOnClickListener(null);
			this.contentText.setTextColor(-16777216);
			this.contentText.setBackgroundColor(-1);
			// While the flag is on, alignment 1 and 2 set fixed gravity values; any other value
			// leaves the gravity the view already had.
			if (AbTest.isTrue("ab_fix_alignment_51600", true)) {
				if (content.alignment == 1) {
					this.contentText.setGravity(3);
				} else if (content.alignment == 2) {
					this.contentText.setGravity(17);
				}
			}
			// Type 1 shows the text with the first occurrence of highlight marked. The mark is a
			// tappable link span when the flag is on and link is non-empty, and a colored span
			// otherwise. For example, text "Call 123 now" with highlight "123" gives start 5 and
			// end 8, while a highlight not found in the text leaves it plain. An exception while
			// marking is logged, and the text is still set.
			if (content.contentType == 1) {
				this.contentText.setVisibility(View.VISIBLE);
				this.contentText.setTextColor(ColorParser.parseColor("#58595B"));
				SpannableString phoneText = new SpannableString(content.text);
				try {
					if (!TextUtils.isEmpty(content.text) && !TextUtils.isEmpty(content.highlight)) {
						int startIndex = content.text.indexOf(content.highlight);
						int endIndex = content.highlight.length() + startIndex;
						if (startIndex != -1) {
							if (AbTest.isTrue("ab_use_link_type_one_50900", true) && !TextUtils.isEmpty(content.link)) {
								phoneText.setSpan(new TextSpanUtils.LinkSpan(getContext(), content.link), startIndex, endIndex, 33);
								this.contentText.setMovementMethod(LinkMovementMethod.getInstance());
							} else {
								phoneText.setSpan(new ForegroundColorSpan(Color.parseColor("#E53B43")), startIndex, endIndex, 33);
							}
						}
					}
				} catch (Exception e) {
					PLog.e("SendTextAndPicDialog", Log.getStackTraceString(e));
				}
				NullSafeOps.safeSetText(this.contentText, phoneText);
			} else if (content.contentType == 2) {
				this.contentText.setVisibility(View.VISIBLE);
				NullSafeOps.safeSetText(this.contentText, content.text);
				// Type 2 navigates to its link when the row text is clicked.
				this.contentText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RouteNavigator.getInstance().navigateByUrl(getContext(), content.link);
					}
				});
			} else if (content.contentType == 3) {
				// image content is shown above the list, so its row is hidden
				NullSafeOps.safeSetVisibility(itemView, View.GONE);
			} else if (content.contentType == 4) {
				// Type 4 enlarges characters to 30dip starting at fixed index 4, covering as many
				// characters as the whole text has digits. For example, "Left25 box" has digits
				// "25", so indices 4 and 5 are enlarged. The span is skipped when it would run
				// past the end of the text.
				this.contentText.setVisibility(View.VISIBLE);
				this.contentText.setTextColor(-1754301);
				this.contentText.setBackgroundResource(R.drawable.hint_bg);
				SpannableString quantityString = new SpannableString(content.text);
				Matcher m = Pattern.compile("[^0-9]").matcher(content.text);
				String quantity = NullSafeOps.safeStringTrim(m.replaceAll(""));
				int quantityEnd = NullSafeOps.safeStringLength(quantity) + 4;
				if (quantityEnd <= content.text.length()) {
					quantityString.setSpan(new AbsoluteSizeSpan(30, true), 4, quantityEnd, 33);
				}
				NullSafeOps.safeSetText(this.contentText, quantityString);
			} else if (content.contentType == 5) {
				// Types 5 and 6 both show plain text in the same color; type 6 adds its own
				// background and a 16 dip text size.
				this.contentText.setVisibility(View.VISIBLE);
				this.contentText.setTextColor(1610612736);
				NullSafeOps.safeSetText(this.contentText, content.text);
			} else if (content.contentType == 6) {
				this.contentText.setVisibility(View.VISIBLE);
				this.contentText.setTextColor(1610612736);
				NullSafeOps.safeSetText(this.contentText, content.text);
				this.contentText.setBackgroundResource(R.drawable.type_6_bg);
				this.contentText.setTextSize(1, 16.0f);
			} else if (content.contentType != 7) {
				this.contentText.setVisibility(View.VISIBLE);
				NullSafeOps.safeSetText(this.contentText, content.text);
			}
		}
	}
}
