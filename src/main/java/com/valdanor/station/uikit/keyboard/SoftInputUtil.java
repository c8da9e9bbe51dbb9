/*
 * Switches EditText fields between the system soft keyboard and the custom keyboard. The enable
 * and disable helpers set setShowSoftInputOnFocus through reflection. isSoftInputVisible measures
 * the input-method window height. bindSearchKeyboard uses that check, the custom keyboard's state
 * and the filter view's search type to pick a keyboard, and for search type 5 installs a touch
 * listener that re-applies the choice on each press.
 */
package com.valdanor.station.uikit.keyboard;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.valdanor.pinduoduo.basekit.util.KeyboardUtil;
import com.valdanor.station.uikit.widgets.StationSearchFilterView;

import java.lang.reflect.Method;

/**
 * 系统键盘控制
 */
public class SoftInputUtil {
    /**
     * 禁用软键盘弹出
     */
    public static void disableSoftInput(EditText view) {
        try {
            // Reflection errors are printed and swallowed, so the field keeps its previous
            // soft-input setting.
            Method method = EditText.class.getMethod(
                    "setShowSoftInputOnFocus", boolean.class);
            method.setAccessible(true);
            method.invoke(view, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * enable a view to make soft input is available
     */
    public static void enableSoftInput(EditText view) {
        try {
            // Same lookup as disableSoftInput, passing true.
            Method method = EditText.class.getMethod(
                    "setShowSoftInputOnFocus", boolean.class);
            method.setAccessible(true);
            method.invoke(view, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 系统软键盘是否已显示
     *
     * @param context Context
     * @return true显示, false: 未显示
     */
    public static boolean isSoftInputVisible(Context context) {
        if (context == null) return false;
        int mSoftInputHeight = 0;
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService("input_method");
            // The height is read reflectively; if the lookup or the call fails, the height stays 0
            // and the method reports not visible.
            Method method = InputMethodManager.class.getMethod("getInputMethodWindowVisibleHeight");
            mSoftInputHeight = (int) method.invoke(imm);
        } catch (Exception e) {
        }
        return mSoftInputHeight > 0;
    }

    /**
     * 绑定SearchKeyboard
     *
     * @param filterView 搜索过滤控件
     * @param editText   输入框
     */
    public static void bindSearchKeyboard(StationSearchFilterView filterView, StationKeyboardEditText editText) {
        // Does nothing while the filter is hidden or after any panel's done button has been
        // tapped.
        if (filterView.getVisibility() != View.VISIBLE || KeyboardPanel.doneClicked) {
            return;
        }
        Context context = filterView.getContext();
        // Search type 5 is the only type treated as a number search here.
        boolean isNumberType = (filterView.getSearchType() == 5);
        // Only switches when some keyboard is already up: true moves to the system keyboard, false
        // to the custom one.
        if (editText.isKeyboardShowing() || isSoftInputVisible(context)) {
            editText.toggleKeyboard(isNumberType);
        }
        if (isNumberType) {
            //输入框点击事件
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The type is re-read on each press because the filter's search type can
                        // change after binding.
                        switch (filterView.getSearchType()) {
                            case 5:
                                KeyboardUtil.hideSoftInput(context, editText);
                                // Hiding before showing makes the system keyboard reappear even if
                                // it was already considered open.
                                KeyboardUtil.showSoftInput(context, editText);
                                break;
                            default:
                                // Switches to the custom keyboard; toggleKeyboard(false) acts only
                                // when that keyboard is not already showing.
                                editText.toggleKeyboard(false);
                                break;
                        }
                    }
                    // Returning false lets the EditText still take focus and place the cursor.
                    return false;
                }
            });
        }
    }
}
