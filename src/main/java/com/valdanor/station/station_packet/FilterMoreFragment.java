/*
 * Shows a full-screen dialog of parcel filter choices and hands the chosen values to a
 * caller-supplied callback. The caller sets elder mode, extra params, the filter conditions with a
 * start and end time, and the result listener before the view is created. setFilterData copies the
 * current selections out of the conditions into one string field per filter, where "-1" means
 * nothing chosen. While the dialog is open, the adapter reports picks through onSelect, the time
 * range through b and an index through c, and the reset button restores defaults. Confirm, close
 * and back all run slideOut, but only confirm makes the animation's end pass a FilterMoreResult to
 * the listener.
 */
package com.valdanor.station.station_packet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.bigkoo.pickerview.a_2;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.station_packet.entity.FilterStringEntity;
import com.valdanor.station.station_packet.entity.FilterConditions;
import com.valdanor.station.station_packet.filter_more.FilterMoreAdapter;
import com.valdanor.station.station_packet.filter_more.FilterMoreResult;
import com.valdanor.station.station_packet.filter_more.OnFilterSelectListener;
import com.valdanor.station.station_packet.filter_more.OnResultCallback;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as the selection listener for its own adapter and as the receiver of the b and c
 * callbacks, so all picks end up in this fragment's fields.
 */
public class FilterMoreFragment extends DialogFragment implements a_2, OnFilterSelectListener {

    /**
     * Slides in when the view is created and is the view moved by slideOut when closing.
     */
    private ViewGroup panel;
    private FilterMoreAdapter filterAdapter;
    private RecyclerView recyclerView;
    private TextView resetButton;
    private TextView confirmButton;
    private OnResultCallback resultListener;
    /**
     * Stored as given and passed to the adapter in initRecyclerView, so it must be set before the
     * view is created to take effect.
     */
    private Map<String, String> paramMap;
    private boolean elderMode;
    private ObjectAnimator slideAnimator;
    private FilterConditions filterData;
    /**
     * Each value field below holds one filter's selected value, or "-1" for none, and all of them
     * are copied into the result at animation end.
     */
    private String stayDaysValue;
    private String typeValue;
    private String onlineSettlementValue;
    private String wpCodeValue;
    private String inCabinetTimeValue;
    private String endTime;
    private String startTime;
    private String sortFieldValue;
    private String temporaryMobileStatusValue;
    private String imageStatusValue;
    private String mobileTypeValue;
    private String smsTransferTypeValue;
    private String chaosValue;
    /**
     * Set only by confirm and cleared only at animation end, so a close or back press dismisses
     * without calling the listener.
     */
    private boolean callbackPending;
    protected Animator.AnimatorListener animationListener;
    /**
     * Changed only by c and by reset, and sent in the result alongside the filter values.
     */
    private int selectedIndex;

    public FilterMoreFragment() {
        // Hotfix hook: an installed patch may take over this method.
        if (EfixPatchProxy.patchNoArgs(this, 2813).intercepted) {
            return;
        }
        // When the patch hook intercepts, these defaults are skipped and filterData and the
        // listener stay null.
        filterData = new FilterConditions();
        stayDaysValue = "-1";
        typeValue = "-1";
        onlineSettlementValue = "-1";
        wpCodeValue = "-1";
        inCabinetTimeValue = "-1";
        endTime = "-1";
        startTime = "-1";
        sortFieldValue = "-1";
        temporaryMobileStatusValue = "-1";
        imageStatusValue = "-1";
        mobileTypeValue = "-1";
        smsTransferTypeValue = "-1";
        chaosValue = "-1";
        callbackPending = false;
        animationListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Dismissing with state loss allowed avoids a failure if the animation ends after
                // the host activity has saved its state.
                FilterMoreFragment.this.dismissAllowingStateLoss();
                if (callbackPending && resultListener != null) {
                    // Clearing the flag before building the result keeps a later animation end
                    // from delivering the same result twice.
                    callbackPending = false;
                    FilterMoreResult result = new FilterMoreResult(onlineSettlementValue, stayDaysValue, typeValue, wpCodeValue, inCabinetTimeValue,
                            startTime, endTime, selectedIndex, sortFieldValue, temporaryMobileStatusValue, imageStatusValue,
                            mobileTypeValue, smsTransferTypeValue, chaosValue);
                    resultListener.callback(result);
                }
            }
        };
        selectedIndex = 1;
    }

    /**
     * The close button is null-checked because a layout may lack it; the list and both bottom
     * buttons are used unchecked in initRecyclerView, so each layout must contain them.
     */
    private void bindViews(View rootView) {
        panel = rootView.findViewById(R.id.panel);
        View closeButton = rootView.findViewById(R.id.tv_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(this::onCloseClick);
        }
        recyclerView = rootView.findViewById(R.id.recycler_view);
        resetButton = rootView.findViewById(R.id.tv_reset);
        confirmButton = rootView.findViewById(R.id.tv_confirm);
    }

    private void initRecyclerView() {
        // The adapter gets elder mode, this fragment as listener and the extra params before bind,
        // so its first render already reflects them.
        filterAdapter = new FilterMoreAdapter(this);
        filterAdapter.setElderMode(elderMode);
        filterAdapter.setSelectListener(this);
        filterAdapter.setExtraParams(paramMap);
        recyclerView.setAdapter(filterAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), 1, false));
        // Renders the conditions with the current time range; resetFilters calls the same bind to
        // redraw after clearing.
        filterAdapter.bind(filterData, startTime, endTime, getFragmentManager());
        confirmButton.setOnClickListener(this::onConfirmClick);
        resetButton.setOnClickListener(this::onResetClick);
    }

    /**
     * Only stay_days_list is read as a joined value of all selected entries; each other filter
     * takes the first selected entry.
     */
    private void readArguments() {
        stayDaysValue = getSelectedValue("stay_days_list", true);
        typeValue = getSelectedValue("type", false);
        onlineSettlementValue = getSelectedValue("online_settlement", false);
        wpCodeValue = getSelectedValue("wp_code", false);
        inCabinetTimeValue = getSelectedValue("in_cabinet_time", false);
        sortFieldValue = getSelectedValue("sort_field", false);
        temporaryMobileStatusValue = getSelectedValue("temporary_mobile_status", false);
        mobileTypeValue = getSelectedValue("mobile_type", false);
        smsTransferTypeValue = getSelectedValue("sms_transfer_type", false);
        chaosValue = getSelectedValue("chaos", false);
    }

    /**
     * Marks only the entry at index as selected and clears the rest. Example: index 0 over three
     * entries gives true, false, false; an index of -1 matches no entry and clears them all.
     */
    private void selectItem(String type, int index) {
        List<FilterStringEntity> items = filterData.getFilterList(type);
        for (int i = 0; i < NullSafeOps.safeListSize(items); i++) {
            FilterStringEntity item = NullSafeOps.safeListGet(items, i);
            if (item != null) {
                item.setSelect(i == index);
            }
        }
    }

    /**
     * With joined set, the whole list goes to FilterModel2.joinSelectedValues; otherwise the scan
     * returns the value of the first selected entry and falls back to "-1" when none is selected.
     */
    private String getSelectedValue(String type, boolean joined) {
        List<FilterStringEntity> items = filterData.getFilterList(type);
        if (joined) {
            return FilterModel2.joinSelectedValues(items);
        }
        Iterator<FilterStringEntity> iterator = NullSafeOps.safeListIterator(items);
        while (iterator.hasNext()) {
            FilterStringEntity item = iterator.next();
            if (item != null && item.isSelect()) {
                return item.getValue();
            }
        }
        return "-1";
    }

    private void onResetClick(View v) {
        // Throttled so a quick double tap does not reset and rebind twice.
        if (ClickThrottle.isThrottled()) return;
        resetFilters();
    }

    private void onConfirmClick(View v) {
        if (ClickThrottle.isThrottled()) return;
        // The flag must be set before slideOut, because the listener reads it when the animation
        // ends.
        callbackPending = true;
        slideOut();
    }

    private void onCloseClick(View v) {
        // Closes without setting the pending flag, so no result is delivered.
        slideOut();
    }

    @Override
    public void b(long startMillis, long endMillis) {
        // Only positive times overwrite the stored range, so zero or negative keeps the earlier
        // value. Example: b(0, 5000) leaves startTime and sets endTime to "5000".
        if (startMillis > 0L) {
            startTime = String.valueOf(startMillis);
        }
        if (endMillis > 0L) {
            endTime = String.valueOf(endMillis);
        }
        Logger.i("FilterMoreFragment", "curStartTime == " + startTime, ", curEndTime == " + endTime);
    }

    @Override
    public void c(int index) {
        // Stored without a range check and passed as-is into the result.
        selectedIndex = index;
    }

    public void setElderMode(boolean elderMode) {
        this.elderMode = elderMode;
    }

    /**
     * Must run before the view is created, since readArguments reads selections out of the new
     * conditions and initRecyclerView binds them.
     */
    public void setFilterData(FilterConditions data, String startTime, String endTime) {
        filterData = data;
        this.startTime = startTime;
        this.endTime = endTime;
        readArguments();
    }

    /**
     * Returns most filters to "-1" but restores the time range from the conditions' own start and
     * end dates and sets both sort mode and index back to 1.
     */
    public void resetFilters() {
        stayDaysValue = "-1";
        typeValue = "-1";
        wpCodeValue = "-1";
        onlineSettlementValue = "-1";
        inCabinetTimeValue = "-1";
        startTime = filterData.getStartDate();
        endTime = filterData.getEndDate();
        filterData.sortMode = 1;
        selectedIndex = 1;
        sortFieldValue = "-1";
        temporaryMobileStatusValue = "-1";
        smsTransferTypeValue = "-1";
        chaosValue = "-1";
        imageStatusValue = "-1";
        List<FilterStringEntity> mobileTypeList = filterData.getFilterList("mobile_type");
        // Mobile type resets to the entry at the conditions' selectedIndex rather than to "-1".
        // Example: with three entries and selectedIndex 2, the third entry's value is stored and
        // that entry is marked selected; with only two entries, both the value and the list stay
        // unchanged.
        if (filterData.selectedIndex < NullSafeOps.safeListSize(mobileTypeList)) {
            mobileTypeValue = NullSafeOps.safeListGet(mobileTypeList, filterData.selectedIndex).getValue();
            selectItem("mobile_type", filterData.selectedIndex);
        }
        // Lists passed 0 get their first entry marked; lists passed -1 end up with no entry
        // selected.
        selectItem("stay_days_list", 0);
        selectItem("type", 0);
        selectItem("online_settlement", 0);
        selectItem("wp_code", 0);
        selectItem("in_cabinet_time", -1);
        selectItem("sort_field", 0);
        selectItem("temporary_mobile_status", -1);
        selectItem("sms_transfer_type", -1);
        selectItem("image_status", -1);
        selectItem("chaos", 0);
        // The adapter is null before the view is created, so a reset called early updates only the
        // data.
        if (filterAdapter != null) {
            filterAdapter.bind(filterData, startTime, endTime, getFragmentManager());
        }
    }

    /**
     * Returns early when the fragment is not attached or a slide is already running. This keeps
     * the back key, which reaches dispatchKeyEvent on both press and release, from starting a
     * second slide.
     */
    public void slideOut() {
        if (!isAdded()) return;
        if (slideAnimator != null && slideAnimator.isRunning()) return;
        // The offset is 65 percent of the display height; for a 2000-pixel display it is 1300,
        // animated from 0 over 250 ms.
        int screenHeight = (int) (ScreenUtil.getDisplayHeight(getActivity()) * 0.65);
        slideAnimator = ObjectAnimator.ofFloat(panel, "translationX", 0.0f, screenHeight);
        if (slideAnimator != null) {
            slideAnimator.setDuration(250L).addListener(animationListener);
            slideAnimator.start();
        }
        // Fades the whole window to transparent over the same 250 ms, so the backdrop and the
        // panel finish together.
        if (this.getDialog().getWindow() != null) {
            ObjectAnimator alphaFade = ObjectAnimator.ofFloat(this.getDialog().getWindow().getDecorView(), "alpha", 1.0f, 0.0f);
            alphaFade.setDuration(250L);
            alphaFade.start();
        }
    }

    public void setResultListener(OnResultCallback listener) {
        resultListener = listener;
    }

    /**
     * Maps the key to a slot, then stores the value there. Example: onSelect("wp_code", "X")
     * confirms the key with equals, becomes slot "2" and sets wpCodeValue to "X".
     */
    @Override
    public void onSelect(String type, String value) {
        // First map the key to a slot number, then store the value in that slot.
        switch (NullSafeOps.safeStringHashCode(type)) {
            case -1925989088:
                if (NullSafeOps.safeStringEquals(type, "stay_days_list")) {
                    type = "0";
                    break;
                }
                type = "-1";
                break;
            case -1313747785:
                if (NullSafeOps.safeStringEquals(type, "mobile_type")) {
                    type = "7";
                    break;
                }
                type = "-1";
                break;
            case -382874855:
                if (NullSafeOps.safeStringEquals(type, "sort_field")) {
                    type = "4";
                    break;
                }
                type = "-1";
                break;
            case -29455704:
                if (NullSafeOps.safeStringEquals(type, "sms_transfer_type")) {
                    type = "8";
                    break;
                }
                type = "-1";
                break;
            case 3575610:
                if (NullSafeOps.safeStringEquals(type, "type")) {
                    type = "1";
                    break;
                }
                type = "-1";
                break;
            case 94623616:
                if (NullSafeOps.safeStringEquals(type, "chaos")) {
                    type = "9";
                    break;
                }
                type = "-1";
                break;
            case 749598550:
                if (NullSafeOps.safeStringEquals(type, "image_status")) {
                    type = "6";
                    break;
                }
                type = "-1";
                break;
            case 1032128149:
                if (NullSafeOps.safeStringEquals(type, "online_settlement")) {
                    type = "3";
                    break;
                }
                type = "-1";
                break;
            case 1536014227:
                if (NullSafeOps.safeStringEquals(type, "wp_code")) {
                    type = "2";
                    break;
                }
                type = "-1";
                break;
            case 1925583041:
                if (NullSafeOps.safeStringEquals(type, "temporary_mobile_status")) {
                    type = "5";
                    break;
                }
                type = "-1";
                break;
            default:
                // An unknown or null key becomes "-1", which matches no slot, so the value is
                // dropped.
                type = "-1";
                break;
        }
        switch (type) {
            case "0":
                stayDaysValue = value;
                break;
            case "1":
                typeValue = value;
                break;
            case "2":
                wpCodeValue = value;
                break;
            case "3":
                onlineSettlementValue = value;
                break;
            case "4":
                sortFieldValue = value;
                break;
            case "5":
                temporaryMobileStatusValue = value;
                break;
            case "6":
                imageStatusValue = value;
                break;
            case "7":
                mobileTypeValue = value;
                break;
            case "8":
                smsTransferTypeValue = value;
                break;
            case "9":
                chaosValue = value;
                break;
        }
    }

    public void setInitialParams(Map<String, String> params) {
        paramMap = params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (EfixPatchProxy.patchOneArg(savedInstanceState, this, 2819).intercepted) {
            return;
        }

        super.onCreate(savedInstanceState);
        // Uses the full-screen search style as the theme that onCreateDialog passes to the dialog.
        setStyle(1, R.style.app_search_full_screen);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back is consumed and routed to slideOut so it plays the same exit animation as close and
        // never sends a result.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    slideOut();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };

        Window window = dialog.getWindow();
        if (window != null) {
            window.setFlags(32, 32);
            window.setLayout(-1, -1);
            window.setGravity(48);
            // Setting the status bar color needs a platform check because that window call exists
            // only from this API level on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(Integer.MIN_VALUE);
                window.setStatusBarColor(getResources().getColor(R.color.pop_filter_bg_dialog));
            }
            window.setSoftInputMode('0');
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PatchResult patchResult = EfixPatchProxy.patchThreeArgs(inflater, container, savedInstanceState, this, 2825);
        if (patchResult.intercepted) {
            return (View) patchResult.result;
        }

        // Elder mode picks the other layout, so setElderMode must be called before the view is
        // created.
        int layoutId = elderMode ? R.layout.activity_filter_more_elder : R.layout.activity_filter_more;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onDestroy() {
        if (EfixPatchProxy.patchNoArgs(this, 2849).intercepted) {
            return;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (EfixPatchProxy.patchNoArgs(this, 2844).intercepted) {
            return;
        }

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (EfixPatchProxy.patchTwoArgs(view, savedInstanceState, this, 2832).intercepted) {
            return;
        }

        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before initRecyclerView, which uses the list and both buttons
        // without null checks.
        bindViews(view);
        initRecyclerView();
        if (panel != null) {
            // Plays the entry animations for the panel and window, the counterpart of the exit
            // animations in slideOut.
            panel.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rural_filter_dialog_in));
        }
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getDecorView().startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rural_filter_dialog_bg_in));
        }
    }
}
