/*
 * A search box with a 20-character text field, a clear button and an optional scan button that
 * asks for camera permission before opening a scan page. initViews picks a normal or elder layout
 * from an attribute, then sets up the field, hint, custom keyboard and scan button from XML
 * attributes. Both a container tap and the keyboard DONE action send the current text to
 * searchListener.onSearch. Text changes swap the clear and scan buttons and set hasScanSucceeded.
 * setHint registers a global layout listener that fits the hint to the field once it has a
 * measured width and then removes itself.
 */
package com.valdanor.station.uikit.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.KeyListenerBinder;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.uikit.keyboard.KeyboardPanel;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.uikit.util.TextDrawUtils;
import com.valdanor.toast.ToastUtil;

import java.util.Map;

public class StationSearchView extends FrameLayout implements TextWatcher {

    private ViewGroup searchContainer;
    private StationKeyboardEditText editText;
    private ImageView clearButton;
    private ImageView scanButton;
    private SearchListener searchListener;
    /**
     * Read from attribute index 5; together with AppInfo.isPda it decides whether scanButton is
     * bound and how much width the hint gets.
     */
    private boolean scanEnabled;
    /**
     * When set, each container tap also sends a tracking event with these params; null disables
     * tracking.
     */
    private Map<String, String> eventTrackMap;
    /**
     * Set true by any text change that leaves non-empty text, whatever its source. Only the
     * constructors and setHasScanSuccessed set it back to false.
     */
    private boolean hasScanSucceeded;
    /**
     * Read from attribute index 1; it only chooses the elder layout during initViews.
     */
    private boolean elderMode;

    public StationSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        hasScanSucceeded = false;
        initViews(context, attrs);
    }

    public StationSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        hasScanSucceeded = false;
        initViews(context, attrs);
    }


    private void initViews(Context context, AttributeSet attrs) {
        int layoutId;
        String hintText;
        boolean disableAutoCustom;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StationSearchView);

        elderMode = typedArray.getBoolean(1, false);
        layoutId = elderMode ? R.layout.station_view_search_support_scan_elder : R.layout.station_view_search_support_scan;

        LayoutInflater.from(context).inflate(layoutId, this, true);

        searchContainer = findViewById(R.id.container_search);
        editText = findViewById(R.id.et_search);
        // With state saving off, the field does not restore old text when the view is recreated.
        editText.setSaveEnabled(false);
        // Input is capped at 20 characters, and the filter also truncates longer text passed to
        // setText.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        clearButton = findViewById(R.id.iv_search_clear);
        editText.addTextChangedListener(this);
        // DONE from the keyboard goes through onEditorAction to the same onSearch call as tapping
        // the container.
        KeyListenerBinder.bind(editText, this::onEditorAction);

        // setRawInputType sets the keyboard type without changing how the text is displayed.
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        editText.requestFocus();
        editText.setSaveEnabled(false);
        searchContainer.setOnClickListener(this::onSearchClicked);
        clearButton.setOnClickListener(this::onClearClicked);

        boolean isNew = typedArray.getBoolean(2, false);
        editText.setStyleNew(isNew);
        hintText = typedArray.getString(4);
        disableAutoCustom = typedArray.getBoolean(3, false);

        if (isNew) {
            // 新版界面，点支持查询姓名，统一处理文案
            hintText = "姓名/取件码/运单号/手机后四位";
        } else if (TextUtils.isEmpty(hintText)) {
            // The fallback hint is used only when the old style is active and attribute 4 is
            // empty.
            hintText = "输入取件码/运单号/手机后四位";
        }

        scanEnabled = typedArray.getBoolean(5, false);

        typedArray.recycle();

        // The custom keyboard is enabled only when attribute 3 is true and
        // KeyboardPanel.doneClicked is still false; with the attribute false it is always off.
        boolean customKeyboardDisabled = !disableAutoCustom || KeyboardPanel.doneClicked;
        editText.setEnableCustomKeyboard(!customKeyboardDisabled);

        // setHint also schedules the hint auto-fit for the next layout pass.
        setHint(hintText);

        // The scan button is looked up only when scanning is enabled and the device is not a PDA.
        // Otherwise scanButton stays null and each later scan-button update is skipped.
        if (scanEnabled && !AppInfo.isPda()) {
            scanButton = findViewById(R.id.iv_scan_btn);
        }
        if (null != scanButton) {
            NullSafeOps.safeSetImageVisibility(scanButton, VISIBLE);
            scanButton.setOnClickListener(scanClickListener);
            // The field starts empty, so the scan button shows and the clear button hides;
            // afterTextChanged swaps them from then on.
            NullSafeOps.safeSetImageVisibility(clearButton, GONE);
        }

    }

    /**
     * Repeated taps are throttled. With camera permission the scan page opens at once; without it,
     * location and camera permission are requested, and the page opens only on success and only on
     * a non-PDA device.
     */
    private final View.OnClickListener scanClickListener = new View.OnClickListener() {

        private void launchScanPage() {
            if (searchListener != null) {
                searchListener.openScanPage(getContext());
            }
        }

        @Override
        public void onClick(View view) {
            if (ClickThrottle.isThrottled()) {
                return;
            }

            if (!PermissionUtils.hasCameraPermission()) {
                PermissionUtils.requestLocationAndCamera(new PermissionManager.CallBack() {
                    @Override
                    public void onFailedCallBack() {
                        Logger.i("StationSearchView", "request permission fail");
                        ToastUtil.showTextCentered("开启相机权限才能正确使用扫码功能");
                    }

                    @Override
                    public void onSuccessCallBack() {
                        Logger.i("StationSearchView", "request permission success");
                        if (AppInfo.isPda()) {
                            return;
                        }
                        launchScanPage();

                    }
                });
                return;
            }

            launchScanPage();

        }
    };

    /**
     * 按可用宽度缩放 hint 字号，输入文字字号保持不变
     */
    private void applyHint(CharSequence hintText, int totalWidth) {
        // autoFitTextSize changes the field's own text size, so the original size is saved first
        // and restored afterwards; the fitted size survives only as an AbsoluteSizeSpan on the
        // hint. Example: original 16dip, fitted 12.7dip, so the hint is drawn at 12dip after the
        // int cast and typed text stays 16dip.
        final float originalTextSizeDip = ScreenUtil.px2dip(editText.getTextSize());
        TextDrawUtils.autoFitTextSize(20, editText, hintText.toString(), totalWidth);
        final float newTextSizeDip = ScreenUtil.px2dip(editText.getTextSize());
        final SpannableString hintStyle = new SpannableString(hintText);
        hintStyle.setSpan(new AbsoluteSizeSpan((int)newTextSizeDip, true), 0, hintStyle.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        editText.setHint(hintStyle);
        editText.setTextSize(originalTextSizeDip);
    }

    private void onClearClicked(View ignored) {
        editText.setText("");
    }

    /**
     * Empty text is still passed to onSearch; tracking is independent of whether a listener is
     * set.
     */
    private void onSearchClicked(View ignored) {
        String searchText = editText.getText().toString();

        if (null != searchListener) {
            searchListener.onSearch(searchText);
        }
        if (null != eventTrackMap) {
            EventTracker.track("6363901", eventTrackMap, null, true);
        }
    }

    /**
     * Only DONE triggers a search. The results, false for DONE and true for every other action, go
     * back through KeyListenerBinder.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String searchText = editText.getText().toString();
            if (null != searchListener) {
                searchListener.onSearch(searchText);
            }
            return false;
        }
        return true;
    }

    public void clearText() {
        editText.setText("");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing to do
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!TextUtils.isEmpty(s)) {
            hasScanSucceeded = true;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        Logger.d("StationSearchView", s.toString());
        // The clear button shows only for non-empty text and the scan button only for empty text,
        // so when scanning is bound exactly one of the two is visible.
        NullSafeOps.safeSetImageVisibility(clearButton, TextUtils.isEmpty(editText.getText().toString()) ? GONE : VISIBLE);
        if (null != scanButton) {
            NullSafeOps.safeSetImageVisibility(scanButton, s.length() > 0 ? GONE : VISIBLE);
        }
    }

    public void showCustomKeyboard(Context context) {
        if (editText != null) {
            editText.showKeyboard(context);
        }
    }

    public void hideCustomKeyboard(Context context) {
        if (editText != null) {
            editText.hideKeyboard(context);
        }
    }


    public String getETText() {
        // Null only when the field is missing; empty text gives an empty string.
        return editText != null && editText.getText() != null ? editText.getText().toString() : null;
    }

    public void setETText(String text) {
        editText.setText(text);
    }

    public EditText getEtInput() {
        return editText;
    }

    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    public boolean getScanSuccssed() {
        return hasScanSucceeded;
    }

    public void setHasScanSuccessed(boolean bool) {
        hasScanSucceeded = bool;
    }


    /**
     * Runs after each layout pass until the field has a positive inner width and a hint, then
     * sizes the hint and unregisters itself; until those hold it keeps waiting.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            CharSequence hint = editText.getHint();
            // Inner width is the measured width minus horizontal padding. Example: 300px wide with
            // 20px padding on each side gives 260.
            int totalHintWidth = editText.getMeasuredWidth() - editText.getPaddingLeft()
                    - editText.getPaddingRight();
            if (totalHintWidth > 0 && hint != null) {
                if (AbTest.isTrue("ab_search_fix_hint_5230", false)) {
                    // When scanning is off or the device is a PDA and the clear button is visible,
                    // its width and margins are added so the hint may use that space. Example: 260
                    // plus a 40px button with 8px margins gives 316. applyHint then leaves the
                    // typed text size unchanged.
                    if ((!scanEnabled || AppInfo.isPda()) && clearButton.getVisibility() == VISIBLE && clearButton.getLayoutParams() != null) {
                        MarginLayoutParams lp = (MarginLayoutParams) clearButton.getLayoutParams();
                        totalHintWidth += clearButton.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                    }
                    applyHint(hint, totalHintWidth);
                } else {
                    // Same widening, gated by AbUtils.isSearchViewScanSupported and scanEnabled
                    // only. Here the fitted size is applied directly to the field, so typed text
                    // uses it too.
                    if (AbUtils.isSearchViewScanSupported() && !scanEnabled && clearButton.getVisibility() == VISIBLE
                            && clearButton.getLayoutParams() != null) {
                        MarginLayoutParams lp = (MarginLayoutParams) clearButton.getLayoutParams();
                        totalHintWidth += clearButton.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                    }
                    TextDrawUtils.autoFitTextSize(20, editText, hint.toString(), totalHintWidth);
                }
                editText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    };

    public void setHint(String hintText) {
        editText.setHint(hintText);

        // Removing before adding keeps a single registration, so repeated setHint calls trigger
        // one fit per new hint.
        editText.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        editText.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void setEventTrackMap(Map<String, String> eventTrackMap) {
        this.eventTrackMap = eventTrackMap;
    }

    /**
     * Both methods have defaults, so implementers override only what they need. openScanPage
     * routes to super_scan_page with scene waybill_code under request code 2000, and the default
     * onSearch does nothing.
     */
    public interface SearchListener {
        /**
         * 打开扫码页
         */
        default void openScanPage(Context context) {
            Bundle args = new Bundle();
            args.putString("scene", "waybill_code");
            Router.build("super_scan_page").with(args).requestCode(2000).go(context);
        }

        /**
         * 执行搜索操作
         */
        default void onSearch(String searchText) {

        }
    }
}
