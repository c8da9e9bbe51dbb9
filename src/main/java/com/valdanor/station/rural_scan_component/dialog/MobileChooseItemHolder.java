/*
 * Binds one RuralCustomerInfo into a list row: name, an address split into a three-character
 * prefix and a suffix, an optional floating tip, a selection checkbox and a phone number shown in
 * an EditText. bind resets every view a recycled row may have changed and wires click handlers to
 * the adapter's OnCustomerSelectListener. It also attaches a fresh TextWatcher that copies the
 * field's text into info.curText. The number field stays non-focusable until the edit button,
 * shown only when confidenceType is 2, calls focusEdit. Focus changes then run onEditFocusChanged,
 * which saves a valid number into info and redraws the field through bindMobileText: raw with a
 * cursor while editing, grouped and highlighted otherwise.
 */
package com.valdanor.station.rural_scan_component.dialog;

import android.app.Activity;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.KeyboardUtil;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.station.rural_scan_component.entity.RuralCustomerInfo;
import com.valdanor.toast.ToastUtil;

import java.util.Iterator;
import java.util.List;

public class MobileChooseItemHolder extends RecyclerView.ViewHolder {
    private EditText mobileEdit;
    private TextView mobileDescView;
    private TextView floatingTipView;
    private TextView nameView;
    private View checkBox;
    private View selectArea;
    private View editButton;
    private View deleteButton;
    private ConstraintLayout contentLayout;
    private View topDivider;
    private TextView addressView;
    private TextView addressSuffixView;
    private View addressDivider;
    /**
     * Kept across binds so the next bind can detach it; otherwise a recycled row would keep
     * writing into an earlier customer's info.
     */
    private TextWatcher mobileWatcher;

    /**
     * Looks up every child view once; the fake-bold paint on mobileEdit stays set for the life of
     * the holder.
     */
    public MobileChooseItemHolder(View itemView) {
        super(itemView);
        selectArea = itemView.findViewById(R.id.aqi);
        checkBox = itemView.findViewById(R.id.bmd);
        mobileDescView = (TextView) itemView.findViewById(R.id.duj);
        floatingTipView = (TextView) itemView.findViewById(R.id.dli);
        mobileEdit = (EditText) itemView.findViewById(R.id.duk);
        mobileEdit.getPaint().setFakeBoldText(true);
        nameView = (TextView) itemView.findViewById(R.id.dtq);
        editButton = itemView.findViewById(R.id.a5h);
        deleteButton = itemView.findViewById(R.id.a5g);
        contentLayout = (ConstraintLayout) itemView.findViewById(R.id.cbr);
        topDivider = itemView.findViewById(R.id.bye);
        addressView = (TextView) itemView.findViewById(R.id.dsj);
        addressSuffixView = (TextView) itemView.findViewById(R.id.dsk);
        addressDivider = itemView.findViewById(R.id.b_x);
    }

    /**
     * Returns with all views untouched when info is null. isSingleItem hides the checkbox and
     * divider, centres the content, and makes row taps do nothing.
     */
    public void bind(final RuralCustomerInfo info, final CustomerChooseAdapter.OnCustomerSelectListener listener, final boolean isSingleItem) {
        if (info == null) {
            return;
        }
        // A horizontalBias of 0.5 centres contentLayout between its constraints, and 0.0 pins it
        // to the start. Both branches set the margin and bias because a recycled holder may arrive
        // with either bias.
        if (isSingleItem) {
            NullSafeOps.setVisibility(topDivider, View.GONE);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
            layoutParams.leftMargin = ScreenUtil.dip2px(16);
            layoutParams.horizontalBias = 0.5f;
            contentLayout.setLayoutParams(layoutParams);
        } else {
            NullSafeOps.setVisibility(topDivider, View.VISIBLE);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
            layoutParams.leftMargin = ScreenUtil.dip2px(16);
            layoutParams.horizontalBias = 0.0f;
            contentLayout.setLayoutParams(layoutParams);
        }

        NullSafeOps.setVisibility(addressDivider, View.VISIBLE);
        NullSafeOps.setVisibility(checkBox, isSingleItem ? View.GONE : View.VISIBLE);
        checkBox.setSelected(info.isSelected);
        // Taps go through onItemClick, which ignores them in single-item mode; the checkbox only
        // reflects info.isSelected again on the next bind.
        selectArea.setOnClickListener(v -> onItemClick(listener, isSingleItem, info, v));
        // Sets the default 260dp name width; it is narrowed below when an address shares the row.
        nameView.setMaxWidth(ScreenUtil.dip2px(260));

        // An empty name also hides addressDivider, which was made visible just above.
        if (TextUtils.isEmpty(info.customerName)) {
            nameView.setVisibility(View.GONE);
            NullSafeOps.setVisibility(addressDivider, View.GONE);
        } else {
            nameView.setVisibility(View.VISIBLE);
            NullSafeOps.setText(nameView, info.customerName);
        }


        // Appends a full-width colon to the description. The else branch clears the text so a
        // recycled row does not show another customer's label.
        if (!TextUtils.isEmpty(info.mobileDesc)) {
            NullSafeOps.setText(mobileDescView, info.mobileDesc + "：");
        } else {
            NullSafeOps.setText(mobileDescView, "");
        }

        // The name is narrowed so the address fits beside it: 66dp on a PDA device and 71dp
        // otherwise.
        if (!TextUtils.isEmpty(info.customerAddress)) {
            if (AppInfo.isPda()) {
                nameView.setMaxWidth(ScreenUtil.dip2px(66));
            } else {
                nameView.setMaxWidth(ScreenUtil.dip2px(71));
            }
            addressView.setVisibility(View.VISIBLE);
            // For example, the address "ABCDE" puts "ABC" in addressView and "DE" in
            // addressSuffixView. Three or fewer characters go whole into addressView, and the
            // suffix is hidden.
            if (NullSafeOps.safeStringLength(info.customerAddress) > 3) {
                addressSuffixView.setVisibility(View.VISIBLE);

                String addressPrefix = SafeOperations.safeSubstringRange(info.customerAddress, 0, 3);
                NullSafeOps.setText(addressView, addressPrefix);

                String addressSuffix = SafeOperations.safeSubstring(info.customerAddress, 3);
                NullSafeOps.setText(addressSuffixView, addressSuffix);
            } else {
                NullSafeOps.setText(addressView, info.customerAddress);
                addressSuffixView.setVisibility(View.GONE);
            }
        } else {
            NullSafeOps.setVisibility(addressDivider, View.GONE);
            addressView.setVisibility(View.GONE);
            addressSuffixView.setVisibility(View.GONE);
        }

        // Hidden first so a recycled row drops an old tip. A non-empty tip then hides name and
        // address, and because this runs after their visibility was set, the tip wins.
        floatingTipView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(info.floatingLayerTip)) {
            NullSafeOps.setText(floatingTipView, info.floatingLayerTip);
            floatingTipView.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.GONE);
            addressView.setVisibility(View.GONE);
            addressSuffixView.setVisibility(View.GONE);
        }

        // Non-focusable by default so a tap does not open the keyboard; only focusEdit makes the
        // field focusable in touch mode.
        mobileEdit.setFocusable(false);
        mobileEdit.setFocusableInTouchMode(false);
        if (mobileWatcher != null) {
            mobileEdit.removeTextChangedListener(mobileWatcher);
        }
        // Runs before the new watcher is attached, so this first formatted text is not copied into
        // curText. Text set later on focus changes is copied, spaced form included.
        bindMobileText(mobileEdit, info, false);
        // setOnFocusChangeListener replaces the previous bind's listener, so no explicit removal
        // is needed here.
        mobileEdit.setOnFocusChangeListener((v, hasFocus) -> onEditFocusChanged(info, v, hasFocus));
        // The watcher from the previous bind is removed above, so only this bind's watcher
        // writes to the info it captured.
        mobileWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Records the text on every change, including typed digits that have not yet been
                // validated on focus loss.
                String text = mobileEdit.getText().toString();
                info.curText = text;
            }
        };
        mobileEdit.addTextChangedListener(mobileWatcher);

        // Only when confidenceType is 2 does the edit button show. Here the field becomes
        // focusable but not in touch mode, so a touch still gives it focus only through focusEdit.
        if (info.confidenceType == 2) {
            contentLayout.setClickable(true);
            mobileEdit.setFocusable(true);
            NullSafeOps.setVisibility(editButton, View.VISIBLE);
            editButton.setOnClickListener(this::focusEdit);
        } else {
            NullSafeOps.setVisibility(editButton, View.GONE);
            contentLayout.setClickable(false);
        }

        // Deletion is offered only when info.allowDel is set; the listener decides what removal
        // means.
        if (info.allowDel) {
            NullSafeOps.setVisibility(deleteButton, View.VISIBLE);
            deleteButton.setOnClickListener(v -> onDeleteClick(listener, info, v));
        } else {
            NullSafeOps.setVisibility(deleteButton, View.GONE);
        }
    }

    private static void onItemClick(CustomerChooseAdapter.OnCustomerSelectListener listener, boolean isSingleItem, RuralCustomerInfo info, View v) {
        if (listener != null && !isSingleItem) {
            PLog.i("MobileChooseItemHolder", "select item: " + info.customerMobile);
            listener.onItemSelected(info);
        }
    }

    private static void onDeleteClick(CustomerChooseAdapter.OnCustomerSelectListener listener, RuralCustomerInfo info, View v) {
        if (listener != null) {
            PLog.i("MobileChooseItemHolder", "delete item: " + info.customerMobile);
            listener.onItemDelete(info);
        }
    }

    /**
     * requestFocus triggers onEditFocusChanged with hasFocus true, which switches the field into
     * its editing form.
     */
    private void focusEdit(View v) {
        mobileEdit.setFocusable(true);
        mobileEdit.setFocusableInTouchMode(true);
        mobileEdit.requestFocus();
    }

    /**
     * On gaining focus, input is limited to 11 characters and the keyboard opens. On losing focus,
     * a number accepted by MobileValidator replaces customerMobile; a rejected one leaves it
     * unchanged and shows a toast if the context is an Activity. Either way bindMobileText then
     * redraws from customerMobile, so rejected input disappears from the field.
     */
    private void onEditFocusChanged(RuralCustomerInfo info, View v, boolean hasFocus) {
        if (hasFocus) {
            mobileEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            KeyboardUtil.showKeyboard(itemView.getContext(), itemView);
        } else {
            String edit = mobileEdit.getText().toString();
            if (MobileValidator.isValidMobile(edit)) {
                PLog.i("MobileChooseItemHolder", "edit phone number: " + edit);
                info.customerMobile = edit;
            } else if (itemView.getContext() instanceof Activity) {
                ToastUtil.showToast((Activity) itemView.getContext(), "手机号码位数不正确");
            }
            mobileEdit.setFocusable(false);
            mobileEdit.setFocusableInTouchMode(false);
            // The limit of 13 fits an 11-digit number plus its two grouping spaces, as in "138
            // 1234 5678".
            mobileEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
            KeyboardUtil.hideKeyboard(itemView.getContext(), itemView);
        }
        bindMobileText(mobileEdit, info, hasFocus);
        mobileEdit.setCursorVisible(hasFocus);
        info.isEditing = hasFocus;
        // The select area stops taking clicks while editing, so a tap cannot select the row
        // mid-edit.
        selectArea.setClickable(!hasFocus);
    }

    /**
     * The editing form shows the plain number with 8dp side padding and the cursor after the first
     * marked position. The display form shows the same text with zero padding, each marked index
     * coloured, and grouping spaces inserted.
     */
    private void bindMobileText(EditText editText, RuralCustomerInfo info, boolean hasFocus) {
        if (hasFocus) {
            editText.setPadding(ScreenUtil.dip2px(8), 0, ScreenUtil.dip2px(8), 0);
            if (!TextUtils.isEmpty(info.mobileLastFour)) {
                // For example, customerMobile "13812345678" with mobileLastFour "1234" gives
                // "13812345678-1234".
                editText.setText(info.customerMobile+"-"+info.mobileLastFour);
            } else {
                editText.setText(info.customerMobile);
            }
            List<Integer> markPositions = info.markPositions;
            // Stops when there are no mark positions or the first one is at or past the end of the
            // text. For example, markPositions [4] on "13812345678" puts the cursor at index 5.
            if (markPositions == null || NullSafeOps.safeListSize(markPositions) <= 0 || UnboxGuard.unboxInteger(NullSafeOps.safeListGet(markPositions, 0)) >= editText.length()) {
                return;
            }
            // place the cursor right after the first marked digit
            IntentSender.setSelectionSafe(editText, UnboxGuard.unboxInteger(NullSafeOps.safeListGet(info.markPositions, 0)) + 1);
        } else {
            editText.setPadding(0, 0, 0, 0);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            spannableStringBuilder.append(info.customerMobile);
            if (!TextUtils.isEmpty(info.mobileLastFour)) {
                spannableStringBuilder.append("-"+info.mobileLastFour);
            }
            if (info.markPositions != null) {
                // Each position p colours the single character [p, p+1), and positions at or past
                // the end are skipped. Flag 33 is Spanned.SPAN_EXCLUSIVE_INCLUSIVE.
                Iterator iterator = NullSafeOps.safeListIterator(info.markPositions);
                while (iterator.hasNext()) {
                    int unboxInteger = UnboxGuard.unboxInteger((Integer) iterator.next());
                    if (unboxInteger < spannableStringBuilder.length()) {
                        spannableStringBuilder.setSpan(new ForegroundColorSpan(SafeCalls.parseColorSafely("#E53B43")), unboxInteger, unboxInteger + 1, 33);
                    }
                }
            }

            // group the number as 3-4-4 digits
            if (spannableStringBuilder.length() > 3) {
                // For example, "13812345678" becomes "138 12345678" after the first insert. Index
                // 8 then falls after "138 1234", giving "138 1234 5678". Any "-1234" suffix stays
                // at the end.
                spannableStringBuilder.insert(3, " ");
            }
            if (spannableStringBuilder.length() > 8) {
                spannableStringBuilder.insert(8, " ");
            }
            editText.setText(spannableStringBuilder);
        }
    }
}
