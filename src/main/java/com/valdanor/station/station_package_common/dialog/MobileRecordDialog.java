/*
 * A dialog that shows one contact number for a pickup person and dials the real number on confirm.
 * bindEntity must run before the view is created, because onViewCreated copies the stored fields
 * into the views, and the title, description and expiry line switch on whether mobileType is zero.
 * The shown number and the dialed number are separate fields, so the displayed text can differ
 * from what PhoneDialer receives.
 */
package com.valdanor.station.station_package_common.dialog;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.basekit.phone.PhoneCallChecker;
import com.valdanor.station.station_package_common.phone.PhoneDialer;
import com.valdanor.station.station_package_common.entity.MobileRecordResponse;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station_package_common.R;
import com.valdanor.toast.ToastUtil;

/**
 * Mobile 号码记录弹框
 */
public class MobileRecordDialog extends StationBaseDialog {
  protected TextView titleView;
  protected TextView contentView;
  protected TextView recordView;
  protected TextView desView;
  protected TextView contentText;
  protected TextView confirmButton;
  protected ImageView closeButton;

  private int mobileType;
  private String mobile;
  private String displayMobile;
  private String outIdentificationText;
  private String expireTime;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container) {
    View layout = inflater.inflate(R.layout.layout_mobile_record, container, false);
    initViews(layout);
    return layout;
  }

  /**
   * Copies fields only; the entity must be non-null, and later changes to it are not seen.
   */
  public void bindEntity(MobileRecordResponse.MobileRecordEntity entity) {
    this.mobileType = entity.mobileType;
    this.mobile = entity.mobile;
    this.outIdentificationText = entity.outIdentificationText;
    this.expireTime = entity.expireTime;
    this.displayMobile = entity.displayMobile;
  }

  protected void initViews(View layout) {
    titleView = layout.findViewById(R.id.tv_dialog_title);
    contentView = layout.findViewById(R.id.tv_pop_content);
    recordView = layout.findViewById(R.id.tv_mobile_record);
    desView = layout.findViewById(R.id.tv_mobile_des);
    contentText = layout.findViewById(R.id.tv_mobile_content);
    confirmButton = layout.findViewById(R.id.tv_confirm_button);
    closeButton = layout.findViewById(R.id.close);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    confirmButton.setOnClickListener((v) -> onConfirmClicked(view, v));
    closeButton.setOnClickListener(this::onCloseClicked);
    // Zero selects the privacy-number title and shows the description and expiry text; any other
    // type hides both.
    SafeCalls.setText(this.titleView, mobileType != 0 ? "可拨打以下号码联系取件人" : "可拨打隐私号联系取件人");
    desView.setVisibility(mobileType != 0 ? View.GONE : View.VISIBLE);
    contentText.setVisibility(mobileType == 0 ? View.VISIBLE : View.GONE);
    SafeCalls.setText(recordView, displayMobile);
    SafeCalls.setText(contentView, "" + outIdentificationText);

    // Without an expiry the expiry text view keeps its layout content and only a log line is
    // written.
    if (TextUtils.isEmpty(expireTime)) {
      PLog.i("MobileRecordDialog", "no expireTime");
    } else {
      // The colored span starts two characters in and covers as many characters as expireTime has.
      SpannableStringBuilder builder = new SpannableStringBuilder("" + expireTime + "前拨打，超时需重新查看号码");
      int secondColorPos = 2;
      builder.setSpan(new ForegroundColorSpan(SafeCalls.parseColor("")),
          secondColorPos, secondColorPos + SafeCalls.length(expireTime), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      SafeCalls.setText(contentText, builder);
    }
  }


  /**
   * 确认按钮点击打开电话
   *
   * @param view  view
   * @param view2 view
   */
  private void onConfirmClicked(View view, View view2) {
    // The fast-click check only decides whether the dialog is dismissed; the number check and
    // dialing below run either way.
    if (!FastClickChecker.isFastClick()) {
      dismissAllowingStateLoss();
    }
    if (!TextUtils.isEmpty(mobile)) {
      // Dialing also requires PhoneCallChecker to allow calls; otherwise, as with an empty number,
      // a toast is shown.
      if (PhoneCallChecker.canCall()) {
        // The context comes from the dialog's root view passed in from onViewCreated.
        PhoneDialer.dial(view.getContext(), mobile);
      } else {
        ToastUtil.showToast("");
      }
    } else {
      ToastUtil.showToast("");
    }
  }

  /**
   * 关闭弹框
   *
   * @param view view
   */
  private void onCloseClicked(View view) {
    dismiss();
  }


}
