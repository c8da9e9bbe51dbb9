/*
 * Provides a search field with a clear button, a search button and an optional scan icon, and
 * passes the typed text to an OnSearchListener. initView inflates the layout, wires the listeners
 * and reads the styled attributes for the hint, scan icon visibility and custom keyboard. setHint
 * then shrinks the hint text to fit once the field has been laid out. A search starts either from
 * the throttled search button, which also sends a tracking event, or from the keyboard's done
 * action. As a TextWatcher the view shows the clear button only while there is text, and it sets
 * scanSuccessed once any non-empty text appears.
 */
package com.valdanor.station.rural.foundation.search;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.KeyListenerBinder;
import com.valdanor.station.rural.foundation.Utils.RuralBaseUtils;
import com.valdanor.station.uikit.util.TextDrawUtils;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;

import java.util.Map;

/**
 * 带扫码入口的搜索栏控件
 */
public class RuralStationSearchView extends FrameLayout implements TextWatcher {
    private OnSearchListener searchListener;
    private StationKeyboardEditText searchEditText;
    private View clearButton;
    private ImageView scanIcon;
    /**
     * Passed to RuralBaseUtils.openScanPage when the scan icon is clicked; callers change it
     * through setScanScene.
     */
    private int scanScene = 1;
    private TextView searchButton;
    //搜索时事件埋点
    private Map<String,String> eventTrackMap;

    /**
     * When true, showHintBubble skips fitting. Its starting value comes from styled attribute 0,
     * so a layout can turn off the first fit.
     */
    public boolean hintShown = false;

    /**
     * Set after the first fit, so that setHint knows to clear hintShown and let every later hint
     * be fitted too.
     */
    private boolean hintFitted = false;

    //输入框是否出现过非空内容
    private boolean scanSuccessed = false;

    public RuralStationSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public RuralStationSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(final Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.rural_station_view_search, this, true);
        searchButton = findViewById(R.id.tv_search);
        searchEditText = findViewById(R.id.et_input);
        // With state saving off, the framework does not restore the field's text when the view is
        // recreated.
        searchEditText.setSaveEnabled(false);

        // Typed or pasted input is cut to at most 20 characters.
        searchEditText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(20)
        });
        scanIcon = findViewById(R.id.iv_scan);
        clearButton = findViewById(R.id.iv_edit_clear);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text triggers afterTextChanged, which then hides this button.
                searchEditText.setText("");
            }
        });
        searchEditText.addTextChangedListener(this);
        KeyListenerBinder.bindEditorAction(searchEditText, this::onEditorAction);
        searchEditText.requestFocus();
        searchEditText.setSaveEnabled(false);
        searchButton.setOnClickListener(this::onSearchClick);
        //如果是扫描枪则无需展示扫描图标
        if (AppInfo.isPda()) {
            // On a PDA the icon is hidden here; attribute 5, read below, can also hide it on any
            // device.
            NullSafeOps.safeSetImageVisibility(scanIcon, GONE);
        } else {
            NullSafeOps.safeSetImageVisibility(scanIcon, VISIBLE);
        }
        scanIcon.setOnClickListener(this::onScanClick);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StationSearchView);
        String hint = typedArray.getString(4);
        //扫码图标是否显示
        if (!typedArray.getBoolean(5, true)) {
            NullSafeOps.safeSetImageVisibility(scanIcon, GONE);
        }
        //是否启用自定义键盘
        boolean enableCustomKeyboard = typedArray.getBoolean(3, false);
        // An empty or missing hint attribute falls back to the fixed default text.
        if (TextUtils.isEmpty(hint)) {
            hint = "取件码/运单号/手机后四位查询";
        }
        this.hintShown=typedArray.getBoolean(0,false);
        typedArray.recycle();
        searchEditText.setEnableCustomKeyboard(enableCustomKeyboard);
        setHint(hint);
    }

    public void setHint(final String hint) {
        searchEditText.setHint(hint);
        // Example: the first fit sets both hintShown and hintFitted to true. A later setHint
        // clears hintShown here, so the new hint is fitted after the next layout.
        if (hintFitted) {
            hintShown = false;
        }
        // The listener removes itself after the next layout pass, so each hint is fitted once,
        // after the field has a measured width. It fits the hint shown then, so a hint set again
        // before that pass is the one fitted.
        searchEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                searchEditText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                showHintBubble(String.valueOf(searchEditText.getHint()));
            }
        });
    }

    private void showHintBubble(String hint) {
        if  (hintShown)return;
        // Fits the hint into the field's text width, which is the measured width minus the left
        // and right padding, passing 20 as the first argument. For example, a width of 600 with 24
        // padding on each side gives 552.
        TextDrawUtils.autoFitTextSize(20,searchEditText,hint,searchEditText.getMeasuredWidth()-searchEditText.getPaddingLeft()-searchEditText.getPaddingRight());
        hintShown=true;
        hintFitted=true;
    }


    /**
     * Replaces the default onScanClick handler, so openScanPage is no longer called from the icon.
     */
    public void setScanJumpListener(View.OnClickListener listener) {
        scanIcon.setOnClickListener(listener);
    }
    /**
     * 点击扫码按钮
     * @param view 扫码按钮view
     */
    private void onScanClick(View view) {
        // The cast requires the view's context to be a FragmentActivity; any other context throws
        // ClassCastException.
        RuralBaseUtils.openScanPage((FragmentActivity) getContext(),scanScene);
    }

    private void onSearchClick(View view) {
        // Rapid repeated clicks return here without searching or tracking.
        if (ClickThrottle.isThrottled()) return;

        String searchInput = searchEditText.getText().toString();
        if (searchListener != null) {
            searchListener.onSearch(searchInput);
        }
        // The tracking event is sent only after setEventTrackMap has supplied a non-null map. It
        // comes only from this button, not from the keyboard action.
        if (eventTrackMap != null){
            EventTracker.track("6363901", eventTrackMap, null, true);
        }
    }

    /**
     * 点击键盘上的"完成"按钮
     * @param textView 输入框view
     * @param actionId 当前action状态
     * @param keyEvent 键盘事件
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the done action searches, with no throttle and no tracking, and it returns false;
        // any other action id returns true without searching.
        if (actionId == EditorInfo.IME_ACTION_DONE) {

            String searchInput = searchEditText.getText().toString();
            if (searchListener != null) {
                searchListener.onSearch(searchInput);
            }
            return false;
        }
        return true;
    }

    /**
     * 获取输入框文本
     * @return 搜索词文本
     */
    public String getETText(){
        // Returns null instead of an empty string when the field or its text is missing.
        if (searchEditText != null && searchEditText.getText() != null) {
            return searchEditText.getText().toString();
        }
        return null;
    }

    /**
     * 获取输入框对象
     * @return 搜索框控件对象
     */
    public EditText getEtInput(){
        return searchEditText;
    }

    /**
     * 设置输入框文本
     * @param text 待搜索的内容
     */
    public void setETText(String text){
        searchEditText.setText(text);
    }

    /* ---------------------- 以下方法供调用页按需调用 -------------------------- */

    /**
     * 设置监听者
     * @param searchListener 设置searchListener
     */
    public void setSearchListener(OnSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * 设置搜索时埋点
     * @param eventTrackMap 搜索时埋点事件
     */
    public void setEventTrackMap(Map<String,String> eventTrackMap) {
        this.eventTrackMap = eventTrackMap;
    }

    /**
     * 设置键盘扫码场景
     * @param scanScene 扫码场景
     */
    public void setScanScene(int scanScene) {
        this.scanScene = scanScene;
    }

    /* ---------------------------- listener ------------------------------- */

    /**
     * 执行搜索的监听器
     */
    public interface OnSearchListener {
        void onSearch(String keyword);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This only ever sets the flag to true; it is cleared only through setHasScanSuccessed.
        if (!TextUtils.isEmpty(s)){
            scanSuccessed = true;
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        Logger.d("StationSearchView", editable.toString());
        Editable text = searchEditText.getText();
        // Reads the field rather than the Editable passed in; both hold the current text, so the
        // clear button shows for any non-empty input.
        int visibility = text != null && text.length() > 0 ? VISIBLE : GONE;
        NullSafeOps.safeSetVisibility(clearButton, visibility);
    }

    /**
     * 触发键盘显示
     */
    public void attachKeyboard(Context context) {
        if (searchEditText != null) {
            // Both keyboard calls are skipped when the field reference is null.
            searchEditText.showKeyboard(context);
        }
    }

    /**
     * 触发键盘隐藏
     */
    public void detachKeyboard(Context context) {
        if (searchEditText != null) {
            searchEditText.hideKeyboard(context);
        }
    }

    public void setHasScanSuccessed(boolean hasScanSuccessed){
        this.scanSuccessed = hasScanSuccessed;
    }

    public boolean getScanSuccssed(){
        return scanSuccessed;
    }
}
