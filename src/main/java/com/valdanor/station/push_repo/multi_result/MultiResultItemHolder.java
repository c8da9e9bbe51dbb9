/*
 * Renders one OCR phone candidate row and turns user actions on it into changes on the bound
 * OcrParseEntity or into calls on the adapter's listener. bind runs its parts in a fixed order:
 * selection, customer info, then the SMS-proxy decision, which the floating tip and the SMS switch
 * both read, and finally the phone field and the delete button. The phone field starts read-only,
 * showing a red-marked number split into groups. When confidenceType is 2, an edit icon lets the
 * user focus the field, and losing focus validates the typed number and writes it back. Most steps
 * first hand the call to a patch proxy, which can cut it short.
 */
package com.valdanor.station.push_repo.multi_result;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.KeyboardUtil;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.push_repo.entity.OcrParseEntity;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.toast.ToastUtil;

import java.util.Iterator;
import java.util.List;

public class MultiResultItemHolder extends RecyclerView.ViewHolder {
    private View containerView;
    private View selectBox;
    private TextView mobileDescView;
    private EditText mobileEdit;
    private View editButton;
    private View deleteButton;
    private TextView customerNameView;
    private TextView addressView;
    private TextView addressOverflowView;
    private TextView floatingTipView;
    private View dividerView;
    private View smsProxyLayout;
    private Switch smsProxySwitch;
    private TextView smsProxyTipView;
    private MultiResultAdapter.OnItemActionListener listener;
    /**
     * The watcher is kept so the next bind on this recycled view can detach it before adding its
     * own.
     */
    private TextWatcher mobileWatcher;

    public MultiResultItemHolder(View itemView, MultiResultAdapter.OnItemActionListener listener) {
        super(itemView);
        // If the proxy intercepts, none of the view fields are looked up, and all of them stay
        // null.
        if (EfixPatchProxy.proxyTwoArgs(itemView, listener, this, 1383).intercepted) {
            return;
        }
        containerView = itemView.findViewById(R.id.ll_container);
        selectBox = itemView.findViewById(R.id.select_icon);
        mobileDescView = itemView.findViewById(R.id.tv_mobile_desc);
        floatingTipView = itemView.findViewById(R.id.tv_floating_tip);
        mobileEdit = itemView.findViewById(R.id.et_mobile_edit);
        if (mobileEdit != null) {
            mobileEdit.getPaint().setFakeBoldText(true);
            if (AppInfo.isPda()) {
                // On PDA devices mobileDescView is used without a null check, so the layout must
                // contain it whenever mobileEdit exists.
                ViewGroup.LayoutParams paramsCardNum = mobileDescView.getLayoutParams();
                paramsCardNum.width = ScreenUtil.dip2px(68);
                mobileDescView.setLayoutParams(paramsCardNum);
                // 提高手机号字号
                mobileEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
            }
        }
        deleteButton = itemView.findViewById(R.id.tv_delete_selection);
        editButton = itemView.findViewById(R.id.tv_mobile_edit_icon);
        customerNameView = itemView.findViewById(R.id.tv_receiver);
        addressView = itemView.findViewById(R.id.tv_address);
        addressOverflowView = itemView.findViewById(R.id.tv_address_overflow);
        dividerView = itemView.findViewById(R.id.line_divide);
        smsProxyLayout = itemView.findViewById(R.id.ll_sms_proxy);
        smsProxySwitch = itemView.findViewById(R.id.switch_sms_proxy);
        smsProxyTipView = itemView.findViewById(R.id.tv_sms_proxy_tip);
        this.listener = listener;
    }

    /**
     * Order matters. bindFloatingTip runs after bindCustomerInfo because, for user type 2, it
     * hides the name, divider and address views that bindCustomerInfo may have just shown. The SMS
     * decision is computed once and passed to both the tip and the switch so the two never
     * disagree.
     */
    public void bind(OcrParseEntity item, boolean isSingle) {
        if (EfixPatchProxy.proxyTwoArgs(item, isSingle ? (byte) 1 : (byte) 0, this, 1387).intercepted) {
            return;
        }
        // A null item leaves the row showing whatever the previous bind put there.
        if (item == null) {
            return;
        }
        bindSelection(item, isSingle);
        bindCustomerInfo(item);
        boolean hasSmsProxyLayout = shouldShowSmsProxy(item, isSingle);
        bindFloatingTip(item, hasSmsProxyLayout);
        bindSmsProxy(item, hasSmsProxyLayout);
        bindMobileEdit(item);
        bindDeleteButton(item);
    }

    private boolean shouldShowSmsProxy(OcrParseEntity item, boolean isSingle){
        PatchResult patchResult = EfixPatchProxy.proxyTwoArgs(item, isSingle ? (byte) 1 : (byte) 0, this, 1395);
        if (patchResult.intercepted) {
            return (Boolean) patchResult.result;
        }
        if (smsProxyLayout == null) {
            return false;
        }
        // The switch shows only on the sole row or the selected row, and only when
        // needOpenSmsProxy equals the RECOMMEND_OPEN value. With two rows and the second one
        // selected, only the second row can show it.
        boolean selected = isSingle || item.isSelected;
        return selected && item.needOpenSmsProxy != null && UnboxGuard.unboxInteger(item.needOpenSmsProxy) == OcrParseEntity.SmsProxyOpenType.RECOMMEND_OPEN.getValue();
    }

    private void bindMobileEdit(OcrParseEntity item) {
        if (EfixPatchProxy.proxyOneArg(item, this, 1401).intercepted) {
            return;
        }
        if (mobileEdit == null) {
            return;
        }
        // 输入框初始化为不可编辑状态
        mobileEdit.setFocusable(false);
        // Both focus flags are reset on every bind because a recycled view may have been left
        // editable by the previous item.
        mobileEdit.setFocusableInTouchMode(false);
        if (mobileWatcher != null) {
            // The old watcher is removed before bindMobileText calls setText; otherwise that
            // setText would write this item's text into the previous item's curText.
            mobileEdit.removeTextChangedListener(mobileWatcher);
        }
        bindMobileText(mobileEdit, item, false);
        // Each bind replaces the TextWatcher of the previous bind on a recycled EditText, so
        // only the currently bound item receives curText.
        mobileEdit.setOnFocusChangeListener((v, hasFocus) -> onMobileFocusChanged(item, v, hasFocus));
        mobileWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any later setText while this watcher is attached also lands here, including the
                // reformatting in onMobileFocusChanged, so curText can end up holding the spaced
                // display form.
                String input = mobileEdit.getText().toString();
                item.curText = input;
            }
        };
        mobileEdit.addTextChangedListener(mobileWatcher);
        // 小icon点击，获取焦点
        int confidenceType = item.confidenceType;
        // Only confidenceType 2 shows the edit icon. setFocusable(true) alone does not make the
        // field focusable in touch mode, so a tap on the field does not start editing; onEditClick
        // does that.
        if (confidenceType == 2) {
            mobileEdit.setFocusable(true);
            NullSafeOps.safeSetVisibility(editButton, View.VISIBLE);
            editButton.setOnClickListener(view -> {
                onEditClick(view);
            });
        } else {
            NullSafeOps.safeSetVisibility(editButton, View.GONE);
        }

    }

    private void bindDeleteButton(OcrParseEntity item) {
        if (EfixPatchProxy.proxyOneArg(item, this, 1402).intercepted) {
            return;
        }
        // allowDel decides whether the delete button shows; the button is used here without a null
        // check, so the layout must contain it.
        if (item.allowDel) {
            NullSafeOps.safeSetVisibility(deleteButton, View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDeleteClick(item, view);
                }
            });
        } else {
            NullSafeOps.safeSetVisibility(deleteButton, View.GONE);
        }
    }

    /**
     * When forEdit is true, the raw number is shown and the cursor is placed just after the first
     * marked digit; markPositions [4] on an 11-digit number puts the cursor at 5, and the move is
     * skipped when that index is not below the text length.
     */
    private void bindMobileText(EditText view, OcrParseEntity item, boolean forEdit) {
        if (forEdit) {
            // 编辑状态
            view.setPadding(ScreenUtil.dip2px(8), 0, ScreenUtil.dip2px(8), 0);
            view.setText(item.mobile);
            List<Integer> positions = item.markPositions;
            if (positions != null && NullSafeOps.safeListSize(positions) > 0) {
                if (UnboxGuard.unboxInteger(NullSafeOps.safeListGet(positions, 0)) < view.length()) {
                    IntentSender.setSelectionSafe(view, UnboxGuard.unboxInteger(NullSafeOps.safeListGet(item.markPositions, 0)) + 1);
                }
            }
        } else {
            view.setPadding(0, 0, 0, 0);
            // 根据提示，使用红色来标识哪几位数字需要仔细填写
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(item.mobile);
            // Spans are set on the raw digits before the spaces are inserted; the builder shifts
            // existing spans on insert, so the red marks stay on the intended digits.
            if (item.markPositions != null) {
                Iterator iterator = NullSafeOps.safeListIterator(item.markPositions);
                while (iterator.hasNext()) {
                    int position = UnboxGuard.unboxInteger((Integer) iterator.next());
                    // Marked positions at or beyond the text length are skipped, so a short number
                    // cannot cause an out-of-range span.
                    if (position < builder.length()) {
                        builder.setSpan(new ForegroundColorSpan(SafeCalls.parseColorSafely("#E53B43")), position, position + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            // 按 3-4-4 分段显示
            if (builder.length() > 3) {
                // For 13800138000, inserting at 3 gives "138 00138000", then inserting at 8 gives
                // "138 0013 8000"; numbers of 3 or fewer characters get no spaces.
                builder.insert(3, " ");
            }
            if (builder.length() > 8) {
                builder.insert(8, " ");
            }
            // For mobileType "1" or "2" with a non-empty mobileLastFour, "-" and that value are
            // appended after the grouped number.
            if (NullSafeOps.safeStringEquals("1", item.mobileType) || NullSafeOps.safeStringEquals("2", item.mobileType)) {
                if (!TextUtils.isEmpty(item.mobileLastFour)) {
                    builder.append("-").append(item.mobileLastFour);
                }
            }
            view.setText(builder);

        }
    }

    private void bindSelection(OcrParseEntity item, boolean isSingle) {
        if (EfixPatchProxy.proxyTwoArgs(item, isSingle ? (byte) 1 : (byte) 0, this, 1389).intercepted) {
            return;
        }
        // The select box is hidden when there is only one row, because getSelectedItem returns
        // that row regardless of its flag.
        NullSafeOps.safeSetVisibility(selectBox, isSingle ? View.GONE : View.VISIBLE);
        // The divider is made visible again on every bind because bindCustomerInfo and
        // bindFloatingTip may have hidden it for the previous item.
        NullSafeOps.safeSetVisibility(dividerView, View.VISIBLE);
        selectBox.setSelected(item.isSelected);
        // A tap anywhere on the row container selects the row; onMobileFocusChanged turns this off
        // while the number is being edited.
        containerView.setOnClickListener(view -> {
            onSelectClick(item, view);
        });
    }

    private void bindCustomerInfo(OcrParseEntity item) {
        if (EfixPatchProxy.proxyOneArg(item, this, 1391).intercepted) {
            return;
        }
        // 用户名
        if (TextUtils.isEmpty(item.customerName)) {
            // An empty name hides both the name view and the divider.
            customerNameView.setVisibility(View.GONE);
            NullSafeOps.safeSetVisibility(dividerView, View.GONE);

        } else {
            customerNameView.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(customerNameView, item.customerName);
        }
        // The name width is reset to 260dp on every bind, then narrowed to 66dp on PDA or 71dp
        // elsewhere when an address is present, so a recycled row never keeps the narrow width.
        customerNameView.setMaxWidth(ScreenUtil.dip2px(260));
        if (!TextUtils.isEmpty(item.mobileDesc)) {
            NullSafeOps.safeSetText(mobileDescView, item.mobileDesc + ":");
        } else {
            NullSafeOps.safeSetText(mobileDescView, "");
        }
        // 地址
        if (TextUtils.isEmpty(item.customerAddress)) {
            NullSafeOps.safeSetVisibility(dividerView, View.GONE);
            addressView.setVisibility(View.GONE);
            addressOverflowView.setVisibility(View.GONE);

        } else {
            if (AppInfo.isPda()) {
                customerNameView.setMaxWidth(ScreenUtil.dip2px(66));
            } else {
                customerNameView.setMaxWidth(ScreenUtil.dip2px(71));
            }

            addressView.setVisibility(View.VISIBLE);

            // Longer addresses are split after three characters: "ABCDEFG" shows "ABC" in
            // addressView and "DEFG" in the overflow view. Three characters or fewer go whole into
            // addressView.
            if (NullSafeOps.safeStringLength(item.customerAddress) > 3) {
                addressOverflowView.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(addressView, SafeOperations.safeSubstringRange(item.customerAddress, 0, 3));
                NullSafeOps.safeSetText(addressOverflowView, SafeOperations.safeSubstring(item.customerAddress, 3));

            } else {
                NullSafeOps.safeSetText(addressView, item.customerAddress);
                addressOverflowView.setVisibility(View.GONE);
            }
        }
    }

    private void bindFloatingTip(OcrParseEntity item, boolean hasSmsProxyLayout) {
        if (EfixPatchProxy.proxyTwoArgs(item, hasSmsProxyLayout ? (byte) 1 : (byte) 0, this, 1397).intercepted) {
            return;
        }
        // The tip is hidden first so a recycled row does not keep the previous item's tip.
        floatingTipView.setVisibility(View.GONE);
        if (TextUtils.isEmpty(item.floatingLayerTip)) {
            return;
        }
        // 展示代发短信开关时不展示浮层提示
        if (smsProxyLayout != null && hasSmsProxyLayout) {
            return;
        }
        NullSafeOps.safeSetText(floatingTipView, item.floatingLayerTip);
        floatingTipView.setVisibility(View.VISIBLE);
        // For user type 2, a shown tip takes the place of the name, divider and address views.
        if (AppSession.getInstance().getUserInfo().getUserType() == 2) {
            customerNameView.setVisibility(View.GONE);
            NullSafeOps.safeSetVisibility(dividerView, View.GONE);
            addressView.setVisibility(View.GONE);
            addressOverflowView.setVisibility(View.GONE);
        }
    }

    private void bindSmsProxy(OcrParseEntity item, boolean hasSmsProxyLayout){
        if (EfixPatchProxy.proxyTwoArgs(item, hasSmsProxyLayout ? (byte) 1 : (byte) 0, this, 1399).intercepted) {
            return;
        }
        // Without the SMS layout, item.smsProxyChecked is left as it was.
        if (smsProxyLayout == null) {
            return;
        }
        if (hasSmsProxyLayout) {
            NullSafeOps.safeSetVisibility(smsProxyLayout, View.VISIBLE);
            if (smsProxyTipView != null) {
                NullSafeOps.safeSetText(smsProxyTipView, TextUtils.isEmpty(item.openSmsProxyTips) ? "使用代发短信通知收件人取件" : item.openSmsProxyTips);
            }
            if (smsProxySwitch != null) {
                smsProxySwitch.setEnabled(true);
                //清除观察者，防止复用带来的问题
                smsProxySwitch.setOnCheckedChangeListener(null);
                // 初始化为选中状态,并设置自动选中状态
                smsProxySwitch.setChecked(true);
                // Each bind that shows the switch resets both the switch and item.smsProxyChecked
                // to true, so the item's value always matches the visible switch.
                item.smsProxyChecked = true;
                // 添加状态变更监听器
                smsProxySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    onSmsProxyChecked(item, buttonView, isChecked);
                });

            }
        } else {
            NullSafeOps.safeSetVisibility(smsProxyLayout, View.GONE);
            // 不展示时设置为 null
            item.smsProxyChecked = null;
        }
    }

    /**
     * The method is static because it needs no view state; it only copies the switch position into
     * the item for later reading.
     */
    private static void onSmsProxyChecked(OcrParseEntity item, CompoundButton buttonView, boolean isChecked) {
        if (EfixPatchProxy.proxyStaticThreeArgs(item, buttonView, isChecked ? (byte) 1 : (byte) 0, 1409).intercepted) {
            return;
        }
        PLog.i("MultiResultItemHolder", "smsProxy switch checked: " + isChecked);
        item.smsProxyChecked = isChecked;
    }

    private void onDeleteClick(OcrParseEntity item, View v) {
        if (EfixPatchProxy.proxyTwoArgs(item, v, this, 1403).intercepted) {
            return;
        }
        // Nothing happens without a listener; with one, the adapter shows its confirm dialog
        // before anything is deleted.
        if (listener != null) {
            PLog.i("MultiResultItemHolder", "delete item: " + item.mobile);
            listener.onItemDelete(item);
        }
    }

    private void onEditClick(View view) {
        if (EfixPatchProxy.proxyOneArg(view, this, 1404).intercepted) {
            return;
        }
        // Enabling both focus flags and then requesting focus fires the focus listener with
        // hasFocus true, which switches the field into edit mode.
        mobileEdit.setFocusable(true);
        mobileEdit.setFocusableInTouchMode(true);
        mobileEdit.requestFocus();
    }

    private void onMobileFocusChanged(OcrParseEntity item, View v, boolean hasFocus) {
        if (EfixPatchProxy.proxyThreeArgs(item, v, hasFocus ? (byte) 1 : (byte) 0, this, 1406).intercepted) {
            return;
        }
        // The length limit of 11 and the keyboard apply only while editing.
        if (hasFocus) {
            // 编辑时，限制一下手机号长度
            mobileEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            KeyboardUtil.showKeyboard(itemView.getContext(), itemView);
        } else {
            String input = mobileEdit.getText().toString();
            // An invalid entry leaves item.mobile unchanged, and the formatted redraw below
            // restores the old number; the toast appears only when the context is an Activity.
            if (MobileValidator.isValidMobile(input)) {
                PLog.i("MultiResultItemHolder", "edit phone number: " + input);
                item.mobile = input;
            } else {
                if (itemView.getContext() instanceof Activity) {
                    ToastUtil.showInActivity((Activity) itemView.getContext(), "手机号码位数不正确");
                }
            }
            mobileEdit.setFocusable(false);
            mobileEdit.setFocusableInTouchMode(false);
            // The display limit of 13 fits 11 digits plus the two group spaces.
            mobileEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
            // 失去焦点时收起键盘
            KeyboardUtil.hideKeyboard(itemView.getContext(), itemView);
        }
        // The field is redrawn in the mode that matches the new focus: raw digits with a cursor
        // while editing, and the grouped, marked form otherwise.
        bindMobileText(mobileEdit, item, hasFocus);
        mobileEdit.setCursorVisible(hasFocus);
        item.isEditing = hasFocus;
        // The container stops taking clicks while editing, so a tap inside the row cannot change
        // the selection mid-edit.
        containerView.setClickable(!hasFocus);
    }

    private void onSelectClick(OcrParseEntity item, View v) {
        if (EfixPatchProxy.proxyTwoArgs(item, v, this, 1412).intercepted) {
            return;
        }
        // Selection is delegated to the adapter, which clears every other flag and redraws the
        // list.
        if (listener != null) {
            PLog.i("MultiResultItemHolder", "select item: " + item.mobile);
            listener.onItemSelected(item);
        }
    }
}
