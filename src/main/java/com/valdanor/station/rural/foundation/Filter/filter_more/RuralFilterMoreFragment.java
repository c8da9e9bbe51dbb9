/*
 * Full-screen dialog for picking values of eight list filters, reported only on confirm. The
 * caller hands in a FilterDataStore and params before showing it; setFilterData also reads each
 * key's current choice into the string fields. onSelected overwrites the matching field when a key
 * and value are reported, and resetFilters clears them. Confirm, close and back all run
 * dismissWithAnimation, and when its slide-out ends the dialog is dismissed and, after confirm
 * only, callback receives a FilterSelection built from the fields.
 */
package com.valdanor.station.rural.foundation.Filter.filter_more;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.rural.foundation.Filter.FilterParams;
import com.valdanor.station.rural.foundation.Filter.RuralFilterStringEntity;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RuralFilterMoreFragment extends DialogFragment implements FilterSelectListener, FilterMarker {
  private ViewGroup container;
  private RecyclerView recyclerView;
  private MoreFilterAdapter adapter;
  private TextView confirmButton;
  private TextView resetButton;
  private FilterStatusListener callback;
  /**
   * Each key's options; replaced by setFilterData and read by setupRecyclerView when the view is
   * created.
   */
  private FilterDataStore filterData = new FilterDataStore();
  private Map<String, String> params;
  /**
   * Each field holds one key's chosen code, "-1" meaning none; retentionDays may hold several
   * codes joined by commas.
   */
  private String retentionDays = "-1";
  private String trackOrderType = "-1";
  private String printTag = "-1";
  private String pickCodeType = "-1";
  private String receiverMobileEmpty = "-1";
  private String packageProperty = "-1";
  private String smsTransferTag = "-1";
  private String mixedScan = "-1";
  /**
   * Kept so later dismiss requests can see an exit animation already running.
   */
  private ObjectAnimator slideAnimator;
  /**
   * Set only by confirm and cleared when reported, so close or back dismisses without calling
   * callback.
   */
  private boolean pendingConfirm = false;

  public RuralFilterMoreFragment() {
    if (EfixPatchProxy.invoke1(this, 1483).handled) {
      return;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (EfixPatchProxy.invoke2(savedInstanceState, this, 1487).handled) {
      return;
    }
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_TITLE, R.style.app_search_full_screen);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(getActivity(), getTheme()) {
      @Override
      public boolean dispatchKeyEvent(KeyEvent event) {
        // Key code 4 is KEYCODE_BACK; consuming it makes back play the exit animation instead of
        // closing at once.
        if (event.getKeyCode() == 4) {
          dismissWithAnimation();
          return true;
        } else {
          return super.dispatchKeyEvent(event);
        }
      }
    };

    Window window = dialog.getWindow();
    if (window != null) {
      // Not-touch-modal lets touches outside the window's bounds pass to windows behind it.
      window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
          WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
      window.setLayout(
          WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.MATCH_PARENT
      );
      window.setGravity(Gravity.TOP);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // The system-bar flag is required for setStatusBarColor to take effect; both exist only
        // from Lollipop on.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.pop_filter_bg_dialog));
      }
      // Keeps the layout from resizing or panning when a soft keyboard appears.
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    PatchResult patchResult = EfixPatchProxy.invoke4(inflater, container, savedInstanceState, this, 1490);
    if (patchResult.handled) {
      return (View) patchResult.result;
    }
    return inflater.inflate(R.layout.rural_activity_filter_more, container, false);
  }

  @Override
  public void onDestroy() {
    if (EfixPatchProxy.invoke1(this, 1503).handled) {
      return;
    }
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    if (EfixPatchProxy.invoke1(this, 1500).handled) {
      return;
    }
    super.onDestroyView();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    if (EfixPatchProxy.invoke3(view, savedInstanceState, this, 1494).handled) {
      return;
    }
    super.onViewCreated(view, savedInstanceState);
    // Must run first, since setupRecyclerView uses the list and buttons it looks up.
    bindViews(view);
    setupRecyclerView();

    // Content slides in while the window's decor view fades in separately.
    if (container != null) {
      Animation slideInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rural_filter_dialog_in);
      container.startAnimation(slideInAnim);
    }

    if (getDialog().getWindow() != null) {
      Animation fadeInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rural_filter_dialog_bg_in);
      getDialog().getWindow().getDecorView().startAnimation(fadeInAnim);
    }
  }

  private void bindViews(View view) {
    container = view.findViewById(R.id.filter_more_view);
    View closeBtn = view.findViewById(R.id.close_view);
    RuralFilterMoreFragment fragment = this;
    closeBtn.setOnClickListener(clickView -> fragment.onCloseClick(clickView));
    recyclerView = view.findViewById(R.id.clue_filter_recycler_view);
    resetButton = view.findViewById(R.id.tv_btn_reset);
    confirmButton = view.findViewById(R.id.tv_btn_complete);
  }

  private void setupRecyclerView() {
    adapter = new MoreFilterAdapter(this);
    adapter.setListener(this);
    // params and the store are read here once, so setParams and setFilterData belong before the
    // view is created.
    adapter.setParams(params);
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
    adapter.setFilterData(filterData, getFragmentManager());
    RuralFilterMoreFragment fragment = this;
    confirmButton.setOnClickListener(clickView -> fragment.onConfirmClick(clickView));
    resetButton.setOnClickListener(clickView -> fragment.onResetClick(clickView));
  }

  /**
   * Reads the current selection back from the store for every filter key.
   */
  private void restoreSelection() {
    // retention_days reads all selected codes comma-joined; every other key takes the first
    // selected option's code, "-1" when none.
    retentionDays = getSelectedValue("retention_days", true);
    trackOrderType = getSelectedValue("track_order_type", false);
    printTag = getSelectedValue("print_tag", false);
    pickCodeType = getSelectedValue("pick_code_type", false);
    receiverMobileEmpty = getSelectedValue("receiver_mobile_is_empty", false);
    packageProperty = getSelectedValue("package_property", false);
    smsTransferTag = getSelectedValue("sms_transfer_tag", false);
    mixedScan = getSelectedValue("mixed_scan", false);
  }

  /**
   * Selects only the option at selectIndex and clears the rest; an index outside the list clears
   * all.
   */
  private void selectOption(String key, int selectIndex) {
    List<RuralFilterStringEntity> options = filterData.getItems(key);
    for (int i = 0; i < NullSafeOps.safeListSize(options); i++) {
      RuralFilterStringEntity entity = NullSafeOps.safeListGet(options, i);
      if (entity != null) {
        entity.setSelect(i == selectIndex);
      }
    }
  }

  private String getSelectedValue(String key, boolean isMultiSelect) {
    List<RuralFilterStringEntity> options = filterData.getItems(key);

    if (isMultiSelect) {
      return FilterParams.joinSelectedCodes(options);
    } else {
      // Single mode: the first selected option wins even if more are flagged.
      Iterator iterator = NullSafeOps.safeListIterator(options);
      while (iterator.hasNext()) {
        RuralFilterStringEntity entity = (RuralFilterStringEntity) iterator.next();
        if (entity != null && entity.isSelect()) {
          return entity.getCode();
        }
      }
      return "-1";
    }
  }

  private void onResetClick(View view) {
    if (ClickThrottle.isThrottled()) {
      return;
    }
    resetFilters();
  }

  private void onConfirmClick(View view) {
    if (ClickThrottle.isThrottled()) {
      return;
    }
    // Set before dismissing because the report happens in the animation end listener, not here.
    pendingConfirm = true;
    dismissWithAnimation();
  }

  private void onCloseClick(View view) {
    dismissWithAnimation();
  }

  /**
   * Only the fields are updated from the new store; the adapter keeps the store it was given.
   */
  public void setFilterData(FilterDataStore store) {
    filterData = store;
    restoreSelection();
  }

  /**
   * Fields go back to "-1" while each list marks its first option, the one FilterParams treats as
   * default; the adapter refreshes only once the view exists.
   */
  public void resetFilters() {
    retentionDays = "-1";
    trackOrderType = "-1";
    printTag = "-1";
    pickCodeType = "-1";
    receiverMobileEmpty = "-1";
    packageProperty = "-1";
    smsTransferTag = "-1";
    mixedScan = "-1";
    selectOption("retention_days", 0);
    selectOption("track_order_type", 0);
    selectOption("print_tag", 0);
    selectOption("pick_code_type", 0);
    selectOption("receiver_mobile_is_empty", 0);
    selectOption("package_property", 0);
    selectOption("sms_transfer_tag", 0);
    selectOption("mixed_scan", 0);
    if (adapter != null) {
      adapter.setFilterData(filterData, getFragmentManager());
    }
  }

  public void dismissWithAnimation() {
    // Does nothing once detached, and ignores calls while a slide-out runs so dismissal happens
    // once.
    if (!isAdded()) {
      return;
    }

    if (slideAnimator != null && slideAnimator.isRunning()) {
      return;
    }

    // Distance is 0.65 of display height; on a 2000-pixel display the content moves 1300 pixels
    // along x over 250 ms.
    int distance = (int) (ScreenUtil.getDisplayHeight(getActivity()) * 0.65);
    slideAnimator = ObjectAnimator.ofFloat(container, "translationX", 0.0F, distance);
    slideAnimator.setDuration(250L).addListener(animationListener);
    slideAnimator.start();

    if (getDialog().getWindow() != null) {
      ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(getDialog().getWindow().getDecorView(), "alpha", 1.0F, 0.0F);
      alphaAnimator.setDuration(250L);
      alphaAnimator.start();
    }
  }

  public void setCallback(FilterStatusListener listener) {
    callback = listener;
  }

  @Override
  public void onSelected(String key, String value) {
    byte bcode = -1;
    // The hash picks a branch and the equals check confirms it, so only these eight exact keys
    // map; any other key leaves bcode at -1 and no field changes.
    switch (NullSafeOps.safeStringHashCode(key)) {
      case -1796635896:
        if (NullSafeOps.safeStringEquals(key, "print_tag")) {
          bcode = 1;
        }
        break;
      case -1330161409:
        if (NullSafeOps.safeStringEquals(key, "track_order_type")) {
          bcode = 2;
        }
        break;
      case -1023587922:
        if (NullSafeOps.safeStringEquals(key, "package_property")) {
          bcode = 5;
        }
        break;
      case 276143724:
        if (NullSafeOps.safeStringEquals(key, "sms_transfer_tag")) {
          bcode = 6;
        }
        break;
      case 332281921:
        if (NullSafeOps.safeStringEquals(key, "mixed_scan")) {
          bcode = 7;
        }
        break;
      case 1042533294:
        if (NullSafeOps.safeStringEquals(key, "pick_code_type")) {
          bcode = 3;
        }
        break;
      case 1544391896:
        if (NullSafeOps.safeStringEquals(key, "retention_days")) {
          bcode = 0;
        }
        break;
      case 1571727013:
        if (NullSafeOps.safeStringEquals(key, "receiver_mobile_is_empty")) {
          bcode = 4;
        }
        break;
      default:
        break;
    }

    // Each slot number names one field; the value is stored as given.
    switch (bcode) {
      case 0:
        retentionDays = value;
        break;
      case 1:
        printTag = value;
        break;
      case 2:
        trackOrderType = value;
        break;
      case 3:
        pickCodeType = value;
        break;
      case 4:
        receiverMobileEmpty = value;
        break;
      case 5:
        packageProperty = value;
        break;
      case 6:
        smsTransferTag = value;
        break;
      case 7:
        mixedScan = value;
    }
  }

  public void setParams(Map<String, String> params) {
    this.params = params;
  }

  /**
   * Runs when the slide-out ends; dismissAllowingStateLoss avoids an exception if the host state
   * was already saved.
   */
  protected Animator.AnimatorListener animationListener = new AnimatorListenerAdapter() {
    @Override
    public void onAnimationEnd(Animator animation) {
      dismissAllowingStateLoss();
      if (pendingConfirm && callback != null) {
        // Cleared before reporting so a later animation end cannot report the same choice twice.
        pendingConfirm = false;
        // Arguments start with printTag, then retentionDays, and must stay in step with
        // FilterSelection's constructor.
        callback.onStatusChanged(new FilterSelection(printTag, retentionDays, trackOrderType, pickCodeType, receiverMobileEmpty, packageProperty, smsTransferTag, mixedScan));
      }
    }
  };
}
