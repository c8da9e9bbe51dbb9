/*
 * Binds search-result package entities to rows of a multitype RecyclerView list. The adapter
 * creates holders from a normal or elder layout and binds each one with its package type and event
 * listener. The holder fills tags, status, pickup code, highlighted name and waybill text and the
 * buttons, then places the check box by tab type. Row clicks go to the listener as an item action,
 * a selection toggle capped by a shared counter, or a privacy reveal that fetches unmasked data
 * over the network. Mask, elder-mode and tracking settings are passed in when a holder is created,
 * so they reach only holders created after they are set.
 */
package com.valdanor.station.station_package_common.view;


import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.date.DateUtil;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.BannerStyleEntity;
import com.valdanor.station.entity.BasePackageEntity;
import com.valdanor.station.entity.SearchItemEntity;
import com.valdanor.station.entity.packages.SensitiveDataResponse;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.network.packageapi.PackageApi;
import com.valdanor.station.station_package_common.PackageActionListener;
import com.valdanor.station.station_package_common.PackageEventListener;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.util.TagViewUtils;
import com.valdanor.station.uikit.util.ViewBgUtil;
import com.valdanor.station.uikit.widgets.BaseViewHolder;
import com.valdanor.station.uikit.widgets.TagContainer;
import com.valdanor.station.uikit.widgets.label.LabelLayoutV2;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.drakeet.multitype.ItemViewBinder;

public class SearchItemAdapter extends ItemViewBinder {
  /**
   * Shared by every adapter and holder in the process. In this file it is only read, as the count
   * checked against maxSelectCount.
   */
  public static int selectedCount = 0;
  /**
   * Read once, when the class loads, from the station_base.select_size config key, with 50 as the
   * fallback value.
   */
  public static final int maxSelectCount = NumberUtils2.parseIntOrDefault(Configuration.getInstance().getConfiguration("station_base.select_size", "50"), 50);
  private static final int EDGE_MARGIN_SMALL = ScreenUtil.dip2px(12f);
  /**
   * 相对于item的边框距离
   */
  private static final int EDGE_MARGIN = ScreenUtil.dip2px(16f);
  private static final int INNER_MARGIN = ScreenUtil.dip2px(6f);
  /**
   * 相对于item的边框距离
   */
  private static final int CHECK_BOX_EDGE_MARGIN = ScreenUtil.dip2px(44f);
  private static final int CHECK_BOX_EDGE_MARGIN_LARGE = ScreenUtil.dip2px(48f);

  /**
   * Passed as tabType on every bind, so all rows of one adapter share the same tab behavior.
   */
  int packageType;
  FragmentActivity activity;
  PackageEventListener listener;
  Map<String, String> trackParams;

  private int itemWidth;
  private boolean maskEnabled = false;

  public SearchItemAdapter(FragmentActivity activity, PackageEventListener listener, int packageType, int itemW) {
    this.activity = activity;
    this.listener = listener;
    this.packageType = packageType;
    this.itemWidth = itemW;
  }

  @Override
  protected void onBindViewHolder(RecyclerView.ViewHolder holder, Object data) {
    bindHolder((SearchItemHolder) holder, (SearchItemEntity) data);
  }

  @Override
  protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
    return createHolder(inflater, parent);
  }

  /**
   * Captured only when a holder is created, so existing holders keep their old value until they
   * are recreated.
   */
  public void setMaskEnabled(boolean maskEnabled) {
    this.maskEnabled = maskEnabled;
  }


  private boolean elderMode;

  /**
   * Chooses the elder or normal row layout and is also forwarded to the label layout and the tag
   * rendering.
   */
  public void setElderMode(boolean elderMode) {
    this.elderMode = elderMode;
  }

  public void setTrackParams(Map<String, String> trackParams) {
    this.trackParams = trackParams;
  }

  protected SearchItemHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
    // Inflates with the parent's context and attachToRoot false, as RecyclerView attaches row
    // views itself.
    View view = LayoutInflater.from(parent.getContext()).inflate(elderMode?R.layout.view_search_item_elder:R.layout.view_search_item, parent, false);
    return new SearchItemHolder(view, activity, this.trackParams, itemWidth, maskEnabled, elderMode);
  }

  protected void bindHolder(SearchItemHolder holder, SearchItemEntity item) {
    holder.bindItem(item, packageType, listener);
  }

  public static class SearchItemHolder extends BaseViewHolder {

    private final FragmentActivity activity;
    private final boolean maskEnabled;
    private boolean elderMode;
    /**
     * The entity currently bound. batchListener reads it, and revealPrivacy compares against it to
     * ignore responses for a recycled row.
     */
    SearchItemEntity item;
    PackageEventListener listener;
    int tabType;
    private TextView nameView, waybillView, statusView, remarkView, timeView, pickupCodeView, wpNameView;
    private TagContainer firstTagContainer, secondTagContainer;
    private View divider1, divider2;
    private ViewGroup buttonContainer, selectContainer, topContainer, actionContainer;
    private ImageView revealIcon, checkBox;
    private LabelLayoutV2 labelLayout;
    private Map<String, String> trackParams;
    /**
     * One handler per holder. It reports button results back through batchListener for whichever
     * item is bound at that time.
     */
    PackageLabelHandler buttonCallback;
    private int itemWidth;
    private Context context;

    public SearchItemHolder(View itemView, FragmentActivity activity, Map<String, String> trackParams, int itemW, boolean maskEnabled, boolean elderMode) {
      super(itemView);
      this.activity = activity;
      this.context = itemView.getContext();
      statusView = (TextView) getCachedView(R.id.tv_status);
      timeView = (TextView) getCachedView(R.id.tv_time);
      remarkView = (TextView) getCachedView(R.id.tv_remark);
      firstTagContainer = (TagContainer) getCachedView(R.id.ll_first_tags);
      secondTagContainer = (TagContainer) getCachedView(R.id.ll_second_tags);
      nameView = (TextView) getCachedView(R.id.tv_name);
      revealIcon = (ImageView) getCachedView(R.id.iv_reveal_privacy);
      waybillView = (TextView) getCachedView(R.id.tv_waybill_code);
      wpNameView = (TextView) getCachedView(R.id.tv_wp_name);
      labelLayout = (LabelLayoutV2) getView(R.id.fl_btn_layout);
      labelLayout.setNeedElderMode(elderMode);
      pickupCodeView = (TextView) getCachedView(R.id.tv_pickup_code);
      selectContainer = (ViewGroup) getCachedView(R.id.fl_check_container);
      checkBox = (ImageView) getCachedView(R.id.iv_check_box);
      buttonContainer = (ViewGroup) getCachedView(R.id.ll_btn_list);
      topContainer = (ViewGroup) getCachedView(R.id.ll_top_info);
      actionContainer = (ViewGroup) getCachedView(R.id.fl_action_container);
      divider1 = getCachedView(R.id.v_divider1);
      divider2 = getCachedView(R.id.v_divider2);
      buttonCallback = new PackageLabelHandler(activity);
      // batchListener is a field initializer, which runs right after super(), so it is already
      // non-null here.
      buttonCallback.setPackageListener(batchListener);
      this.trackParams = trackParams;
      this.itemWidth = itemW;
      this.maskEnabled = maskEnabled;
      this.elderMode = elderMode;
    }

    /**
     * Translates label-button results into listener calls keyed by the bound item's package id.
     * Both fields are filled by bindItem.
     */
    private PackageActionListener batchListener = new PackageActionListener() {
      @Override
      public void onPositionChanged(int newStatus) {
        if (listener != null && item != null) {
          listener.onStatus(item.getPackageId(), newStatus);
        }
      }

      @Override
      public void onRefresh() {
        listener.onMessage(item.getPackageId());
      }
    };

    /**
     * Colors the last occurrence of highLightStr. For example, content SF1234561234 with 1234
     * finds index 8 and colors characters 8 to 11. With no match (-1), the plain string is shown
     * without a span.
     */
    private static void setHighlightText(TextView view, String content, String highLightStr, boolean needHighLight) {
      if (!needHighLight) {
        NullSafeOps.safeSetText(view, content);
        return;
      }
      SpannableString spannableString = new SpannableString(content);
      int startIndex = NullSafeOps.safeStringLastIndexOf(content, highLightStr);
      if (startIndex > -1) {
        ForegroundColorSpan orangeSpan = new ForegroundColorSpan(0xffe53b43);
        int length = NullSafeOps.safeStringLength(highLightStr);
        spannableString.setSpan(orangeSpan, startIndex, startIndex + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      NullSafeOps.safeSetText(view, spannableString);
    }

    /**
     * Row 0 and row 1 of the tag lists fill the two containers. A row that is empty hides its
     * container entirely.
     */
    private void bindTags(SearchItemEntity packageEntity) {
      List<List<BannerStyleEntity>> tagLists = packageEntity.getTagListList();
      List<BannerStyleEntity> firstRow = NullSafeOps.safeListGet(tagLists, 0);
      List<BannerStyleEntity> secondRow = NullSafeOps.safeListGet(tagLists, 1);
      if (firstRow.isEmpty()) {
        firstTagContainer.setVisibility(View.GONE);
      } else {
        TagViewUtils.fillTagViews(firstTagContainer, firstRow, maskEnabled, elderMode);
        firstTagContainer.setVisibility(View.VISIBLE);
      }
      if (secondRow.isEmpty()) {
        secondTagContainer.setVisibility(View.GONE);
      } else {
        TagViewUtils.fillTagViews(secondTagContainer, secondRow, maskEnabled, elderMode);
        secondTagContainer.setVisibility(View.VISIBLE);
      }
    }


    /**
     * Acts as a toggle. If the icon is selected (revealed), the masked text is restored from the
     * entity with no network call. Otherwise the unmasked data is requested, and the icon is
     * selected only after a successful response.
     */
    private void revealPrivacy(SearchItemEntity item) {
      boolean selected = revealIcon.isSelected();
      if (selected) {
        revealIcon.setSelected(false);
        setHighlightText(nameView, item.getMobile() + " " + item.getCustomerName(), item.highLightTailString, item.highLight == 1);
        setHighlightText(waybillView, item.getWaybillCode(), item.highLightTailString, item.highLight == 2);
      } else {
        PackageApi.reverseSensitiveData(item.getPackageId(), 1, new JsonCallback<SensitiveDataResponse>() {

          @Override
          public void onFailure(int code, String error) {
            super.onFailure(code, error);
            ToastUtil.showTextCentered(error);
          }

          @Override
          public void onSuccess(int code, SensitiveDataResponse result) {
            handleResponse(code, (SensitiveDataResponse) result);
          }

          public void handleResponse(int code, SensitiveDataResponse response) {
            // The base success handling runs first, before any null or success checks on the
            // response.
            super.onSuccess(code, response);
            if (response == null) {
              return;
            }
            if (response.result != null && response.success) {
              String mobile = response.result.mobile;
              if (!TextUtils.isEmpty(mobile)) {
                // An empty field keeps whatever real value the entity already had.
                item.setRealPhone(mobile);
              }
              if (!TextUtils.isEmpty(response.result.customerName)) {
                item.setRealName(response.result.customerName);
              }
              if (!TextUtils.isEmpty(response.result.waybillCode)) {
                item.setRealWaybillCode(response.result.waybillCode);
              }
              // The real values are already saved on the entity. If the holder has since been
              // rebound to another entity, its views are left alone.
              if (SearchItemHolder.this.item != item) {
                return;
              }
              revealIcon.setSelected(true);
              setHighlightText(nameView, item.getRealPhone() + " " + item.getRealName(), item.highLightTailString, item.highLight == 1);
              setHighlightText(waybillView, item.getRealWaybillCode(), item.highLightTailString, item.highLight == 2);
            } else {
              ToastUtil.showTextCentered(response.errorMsg);
              PLog.e("PackageHolder", response.errorMsg + "");
            }
          }
        });
      }
    }

    /**
     * Throttled, and only tab types 1, 2 and 3 forward the action, together with the row's current
     * adapter position.
     */
    private void onActionClick(int tabType, PackageEventListener listener, SearchItemEntity item, View v) {
      if (ClickThrottle.isThrottled()) {
        return;
      }
      if (tabType == 1
              || tabType == 3
              || tabType == 2) {
        listener.onItemAction(item, getAdapterPosition());
      }
    }

    private void onCheckClick(int tabType, SearchItemEntity item, PackageEventListener listener, View v) {
      if (ClickThrottle.isThrottled()) {
        return;
      }
      // The check box's enabled state comes from the entity's isCanOut during binding, so rows
      // that cannot go out ignore taps.
      if (!checkBox.isEnabled()) {
        return;
      }
      boolean selected = !checkBox.isSelected();
      // The cap applies only for tab type 1 with batch SMS off. For example, with the limit at 50
      // and selectedCount at 50, selecting shows a toast, while deselecting still works because
      // selected is false.
      if (tabType == 1 && !AbUtils.isBatchSms()) {
        if (selected && selectedCount >= maxSelectCount) {
          ToastUtil.showInActivity(activity, "单次最多选中" + SearchItemAdapter.maxSelectCount + "个包裹");
        } else {
          checkBox.setSelected(selected);
          item.setSelect(selected);
          listener.onItemSelected(item);
        }
      } else {
        checkBox.setSelected(selected);
        item.setSelect(selected);
        listener.onItemSelected(item);
      }
      // For tab type 1 rows that are not batch-out, a check tap also fires the item action, even
      // when the cap blocked the selection.
      if (tabType == 1 && !item.isBatchOut()) {
        listener.onItemAction(item, getAdapterPosition());
      }
    }

    @Override
    public void bindData(Object entityObj) {
      SearchItemEntity packageEntity = (SearchItemEntity) entityObj;
      bindDefault(packageEntity);
    }

    public void bindDefault(SearchItemEntity packageEntity) {
      super.bindData(packageEntity);
      this.bindItem(packageEntity, -1, null);
    }

    public void bindItem(SearchItemEntity entity, int tabType, PackageEventListener listener) {
      // A row without a listener or a positive tab type is hidden and keeps its previous item, tab
      // type and listener.
      if (listener == null || tabType <= 0) {
        NullSafeOps.safeSetVisibility(itemView, View.GONE);
        return;
      }

      this.item = entity;
      this.tabType = tabType;
      this.listener = listener;
      NullSafeOps.safeSetVisibility(itemView, View.VISIBLE);

      bindTags(entity);

      NullSafeOps.safeSetText(statusView, entity.getWaybillStatusDesc());
      statusView.setTextColor(ColorParser.parseColorOrDefault(entity.getWaybillStatusColor(), 0xff151516));

      // The check box is hidden first, and the branches below show it again where needed.
      NullSafeOps.safeSetImageVisibility(checkBox, View.GONE);
      if (entity.getBtn_list() == null || NullSafeOps.safeListSize(entity.getBtn_list()) == 0) {
        buttonContainer.setVisibility(View.GONE);
      } else {
        buttonContainer.setVisibility(View.VISIBLE);
      }
      // Batch-out rows hide the buttons even when the list is non-empty, though the buttons are
      // still laid out below.
      if(entity.isBatchOut()){
        buttonContainer.setVisibility(View.GONE);
      }
      // The label layout gets the item width minus 24dp to arrange its buttons in.
      labelLayout.layoutButtons(entity.getBtn_list(), entity, buttonCallback, trackParams,
          itemWidth - ScreenUtil.dip2px(24f), false);

      ConstraintLayout.LayoutParams topContainerParam = (ConstraintLayout.LayoutParams) topContainer
              .getLayoutParams();
      ViewGroup.MarginLayoutParams actionParam = (
          ViewGroup.MarginLayoutParams) actionContainer.getLayoutParams();

      ConstraintLayout.LayoutParams divider2Param = (ConstraintLayout.LayoutParams) divider2
          .getLayoutParams();
      LinearLayout.LayoutParams divider1Param = (LinearLayout.LayoutParams) divider1
          .getLayoutParams();
      // Tab type 3, or tab type 1 with batch-out, shows the check box with a 44dp inset. Plain tab
      // type 1 hides it with a 16dp inset. Any other positive type falls into the last branch,
      // which matches the first. On a 360dp-wide screen the name width limit becomes 236dp or
      // 264dp.
      if (tabType == 3 || (tabType == 1 && entity.isBatchOut())) {
        NullSafeOps.safeSetImageVisibility(checkBox, View.VISIBLE);
        checkBox.setEnabled(entity.isCanOut());
        checkBox.setSelected(entity.isSelect());

        topContainerParam.leftMargin = CHECK_BOX_EDGE_MARGIN;
        actionParam.leftMargin = CHECK_BOX_EDGE_MARGIN;

        nameView.setMaxWidth(ScreenUtil.getDisplayWidthV2(context) - CHECK_BOX_EDGE_MARGIN - ScreenUtil.dip2px(80f));
        divider1Param.leftMargin = CHECK_BOX_EDGE_MARGIN;
        divider2Param.leftMargin = CHECK_BOX_EDGE_MARGIN;
      } else if(tabType == 1) {

        NullSafeOps.safeSetImageVisibility(checkBox, View.GONE);
        // Clears the selected and disabled states a recycled holder may carry over from another
        // item.
        checkBox.setSelected(false);
        checkBox.setEnabled(true);
        topContainerParam.leftMargin = EDGE_MARGIN;
        actionParam.leftMargin = EDGE_MARGIN;
        nameView.setMaxWidth(ScreenUtil.getDisplayWidthV2(context) - EDGE_MARGIN - ScreenUtil.dip2px(80f));
        divider1Param.leftMargin = EDGE_MARGIN;
        divider2Param.leftMargin = EDGE_MARGIN;
      }else {
        NullSafeOps.safeSetImageVisibility(checkBox, View.VISIBLE);
        checkBox.setEnabled(entity.isCanOut());
        checkBox.setSelected(entity.isSelect());

        topContainerParam.leftMargin = CHECK_BOX_EDGE_MARGIN;
        actionParam.leftMargin = CHECK_BOX_EDGE_MARGIN;

        nameView.setMaxWidth(ScreenUtil.getDisplayWidthV2(context) - CHECK_BOX_EDGE_MARGIN - ScreenUtil.dip2px(80f));
        divider1Param.leftMargin = CHECK_BOX_EDGE_MARGIN;
        divider2Param.leftMargin = CHECK_BOX_EDGE_MARGIN;
      }
      listener.shouldIntercept();

      // The params were changed in place, and setting them back makes each view lay out again with
      // the new margins.
      topContainer.setLayoutParams(topContainerParam);
      actionContainer.setLayoutParams(actionParam);
      divider1.setLayoutParams(divider1Param);
      divider2.setLayoutParams(divider2Param);

      NullSafeOps.safeSetText(timeView, DateUtil.getOrderTime(entity.getTime()));

      boolean hasRemark = !TextUtils.isEmpty(entity.getRemark());
      // An empty or null remark hides the view; otherwise the remark is shown after a fixed
      // prefix.
      remarkView.setVisibility(hasRemark ? View.VISIBLE : View.GONE);
      if (hasRemark) {
        NullSafeOps.safeSetText(remarkView, "备注:" + entity.getRemark());
      }

      NullSafeOps.safeSetText(pickupCodeView, entity.getPickupCode());
      if (entity.getPickUpColor() != null) {
        BasePackageEntity.PickUpColor pickUpColor = entity.getPickUpColor();
        ViewBgUtil.applyTextStyle(pickupCodeView, pickUpColor.textColor, pickUpColor.backgroundColor, pickUpColor.borderColor, pickUpColor.textStyle);
      }
      setHighlightText(waybillView, entity.getWaybillCode(), entity.highLightTailString, entity.highLight == 2);

      NullSafeOps.safeSetText(wpNameView, entity.getWpName());


      // The listeners are replaced on every bind, so the lambdas capture this entity, tab type and
      // listener instead of those from earlier binds.
      selectContainer.setOnClickListener(v -> onCheckClick(tabType, entity, listener, v));
      actionContainer.setOnClickListener(v -> onActionClick(tabType, listener, entity, v));

      setHighlightText(nameView, entity.getMobile() + " " + entity.getCustomerName(), entity.highLightTailString, entity.highLight == 1);
      // Every bind starts in the masked state, so a recycled row never keeps the previous item's
      // revealed data.
      revealIcon.setSelected(false);
      revealIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (ClickThrottle.isThrottled()) {
            return;
          }
          revealPrivacy(entity);

          // The event is sent on every tap that passes the throttle, for both reveal and hide,
          // with the waybill status as an extra parameter.
          Map<String, String> tracker = new HashMap<>();
          NullSafeOps.safeMapPut(tracker, "waybill_status", entity.getWaybillStatus() + "");
          EventTracker.track("6363913", trackParams, tracker, true);
        }
      });
    }
  }

}
