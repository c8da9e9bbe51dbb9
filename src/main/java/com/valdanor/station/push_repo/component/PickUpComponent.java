/*
 * Connects a shelf-code field, a pickup-code field and a hint label to the pickup request. Edits
 * to the shelf field are debounced on the UI thread, or sent at once after a programmatic write,
 * before submitShelfCode calls requestPickUp. The pickup code that comes back is split between the
 * hint and the pickup field. Call applyPreCheckResult first: it sets the shelfCode, canEditPickup
 * and canModifyShelf flags that later methods read, and it attaches the pickup field's edit
 * watcher. lastDisplayedCode and userEdited track whether the pickup field still holds what
 * showPickUpNumber wrote.
 */
package com.valdanor.station.push_repo.component;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.functional.KeyListenerBinder;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.station.push_repo.entity.PickUpNumEntity;
import com.valdanor.station.push_repo.helper.BillInfoCache;
import com.valdanor.station.push_repo.service.PushRequestService;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.toast.ToastUtil;

/**
 * 取件码输入组件
 * 封装货架号输入框、取件码输入框、提示文字及相关逻辑。
 * 通过 {@link PickUpListener} 获取请求参数和完成回调。
 */
public class PickUpComponent {

    private static final String TAG = "PickUpComponent";

    private Context context;
    private ImageView scanButton;
    private StationKeyboardEditText shelfInput;
    private StationKeyboardEditText pickupInput;
    private TextView hintView;
    private EditTextWithDelete deleteInput;
    private PickUpListener listener;

    /**
     * Shelf number from the pre-check result; when non-empty, submitShelfCode sends the typed
     * shelf text without validating it, and showShelfCode ignores scanned codes.
     */
    private String shelfCode;
    private boolean canEditPickup;
    private boolean canModifyShelf;
    
    /**
     * One-shot flag set just before a programmatic setText, so the next shelf edit is submitted at
     * once instead of debounced; it starts true, so the first edit is never delayed.
     */
    private boolean ignoreTextChange;
    /**
     * textChangeCount counts shelf edits scheduled in the current burst and readyRequestCount
     * counts delayed tasks that have run; only the task that catches up submits.
     */
    private int textChangeCount;
    private int readyRequestCount;
    /**
     * Last code accepted by applyShelfCode, used to drop repeats until resetInput clears it.
     */
    private String lastRequestedCode = "";

    // 用于识别"当前显示内容是本地代码写入的，还是用户手动编辑的"
    private String lastDisplayedCode = "";
    private boolean userEdited = false;
    
    /**
     * When true, the cached shelf number is neither restored in applyPreCheckResult nor written in
     * saveShelfCode.
     */
    private boolean skipSaveOnExit  = false;

    public interface PickUpListener {
        String getStationId();
        String getOperatorId();
        void onPickUpFinished();
    }

    public PickUpComponent(Context context,
                           StationKeyboardEditText shelfInput,
                           ImageView scanButton,
                           StationKeyboardEditText pickupInput,
                           EditTextWithDelete deleteInput,
                           TextView hintView,
                           PickUpListener listener,boolean skipSaveOnExit) {
        this.context = context;
        this.shelfInput = shelfInput;
        this.scanButton = scanButton;
        this.pickupInput = pickupInput;
        this.hintView = hintView;
        this.deleteInput = deleteInput;
        this.listener = listener;
        this.skipSaveOnExit = skipSaveOnExit;
        this.ignoreTextChange = true;

        int delay = MobileValidator.getInputDelay();
        this.shelfInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // A zero or negative delay disables debouncing, so every edit submits immediately.
                if (ignoreTextChange || delay <= 0) {
                    ignoreTextChange = false;
                    submitShelfCode();
                    return;
                }

                // Example: three edits within the delay set textChangeCount to 3; the first two
                // tasks see readyRequestCount 1 and 2, which are below 3, and return; the third
                // submits and resets both counters to 0.
                textChangeCount++;

                ThreadPool.getInstance().uiTaskDelay(
                        ThreadBiz.Tool,
                        "PushRepoActivity#afterTextChanged",
                        new Runnable() {
                            @Override
                            public void run() {
                                readyRequestCount++;
                                PLog.i(TAG, "shelfReadyRequestCount, "
                                        + readyRequestCount
                                        + ", shelfTextChangedCount, "
                                        + textChangeCount);
                                if (readyRequestCount < textChangeCount) {
                                    return;
                                }
                                submitShelfCode();
                                readyRequestCount = 0;
                                textChangeCount = 0;
                            }
                        },
                        delay
                );
            }
        });

        if (this.scanButton != null) {
            this.scanButton.setOnClickListener(v -> onShelfScanClicked(context, v));
        }
        this.shelfInput.setRawInputType(34);
        this.shelfInput.setCustomFocusChangeListener((view, hasFocus) -> onShelfFocusChanged(shelfInput, view, hasFocus));
        KeyListenerBinder.bind(
                this.shelfInput,
                (view, actionId, event) -> onEditorAction(deleteInput, shelfInput, view, actionId, event)
        );
    }

    private void submitShelfCode() {
        // Nothing is sent until the delete-input field has text and a listener exists to supply
        // the station and operator ids.
        if (TextUtils.isEmpty(deleteInput.getCurrentText()) || listener == null) {
            return;
        }
        String shelfCode = shelfInput.getText() == null ? "" : shelfInput.getText().toString();
        PLog.i(TAG, "shelfCode, " + shelfCode);

        // The text typed in the shelf field goes first and the delete-input text second, in
        // requestPickUp's argument order.
        if (!TextUtils.isEmpty(this.shelfCode)) {
            requestPickUp(shelfCode,
                    deleteInput.getCurrentText(),
                    listener.getStationId(),
                    listener.getOperatorId());
        } else {
            if (MobileValidator.isValidShelfCode(shelfCode)) {
                requestPickUp(shelfCode,
                        deleteInput.getCurrentText(),
                        listener.getStationId(),
                        listener.getOperatorId());
            }
        }
    }

    /**
     * Writes a scanned shelf code only when pre-check gave no fixed shelf number; setting
     * ignoreTextChange makes the watcher submit it without waiting for the delay.
     */
    private void showShelfCode(String shelfCode, PushAudioPlayer player) {
        if (TextUtils.isEmpty(this.shelfCode)) {
            PLog.i(TAG, "getResult shelfCode." + shelfCode);
            ignoreTextChange = true;
            shelfInput.setText(shelfCode);
            player.playOcrSuccess(this.context, true);
        }
    }

    private void onPickupFocusChanged(View view, boolean hasFocus) {
        this.pickupInput.setCursorVisible(hasFocus);
    }

    /**
     * Only the Done action is handled: it sends the request when the delete-input field is filled
     * and the shelf text is longer than 2 characters, then returns false; every other action
     * returns true.
     */
    private boolean onEditorAction(EditTextWithDelete deleteInput, StationKeyboardEditText shelfInput, TextView textView, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE: {
                if (TextUtils.isEmpty(deleteInput.getCurrentText())) {
                    return false;
                }
                String shelfCode = shelfInput.getText() == null ? "" : shelfInput.getText().toString();
                if (NullSafeOps.safeStringLength(shelfCode) > 2 &&
                        listener != null) {
                    requestPickUp(shelfCode,
                            deleteInput.getCurrentText(),
                            listener.getStationId(),
                            listener.getOperatorId());
                }
                return false;
            }
            default:
                return true;
        }
    }

    private static void onShelfFocusChanged(StationKeyboardEditText shelfInput, View view, boolean hasFocus) {
        shelfInput.setCursorVisible(hasFocus);
    }

    /**
     * Opens the scan page in shelf mode; request code 600 lets the host activity recognise the
     * result when it returns.
     */
    private static void onShelfScanClicked(Context context, View view) {
        PLog.i(TAG, "shelfScan");
        Bundle bundle = new Bundle();
        bundle.putInt("scanMode", 1);
        bundle.putBoolean("scanShelf", true);
        Router.build("scan_capture").with(bundle).requestCode(600).go(context);
    }

    /**
     * 提交取件请求
     */
    public void requestPickUp(String code, String shelfCode, String stationId, String operatorId) {
        // The context must be a BaseStationActivity, a FragmentActivity and an Activity, because
        // the callbacks cast it to each of these.
        PushRequestService.pickUp(code, shelfCode, stationId, operatorId,
                new JsonCallback<PickUpNumEntity>() {
                    // Hides the mask before anything else; a null entity returns early without
                    // notifying the listener. Any non-null entity shows its toast and calls
                    // onPickUpFinished, whether or not success is set.
                    public void handleResult(int code, PickUpNumEntity entity) {
                        super.onSuccess(code, entity);
                        ((BaseStationActivity) context).hideMask();
                        if (entity == null) {
                            return;
                        }

                        GlobalToastUtils.show(entity, (FragmentActivity) context);

                        if (entity.success) {
                            PickUpNumEntity.PickUpResult pickUpResult = entity.getResult();
                            if (pickUpResult != null) {
                                String pickupCodeResult = pickUpResult.pickupCode;
                                int pickupCodeFixedLength = pickUpResult.fixedLength;
                                showPickUpNumber(pickupCodeResult, pickupCodeFixedLength);
                            }
                        }

                        if (listener != null) {
                            listener.onPickUpFinished();
                        }
                    }

                    @Override
                    public void onFailure(int code, String reason) {
                        // A failure only shows the reason as a toast; the mask is not hidden here
                        // and onPickUpFinished is not called.
                        super.onFailure(code, reason);
                        ToastUtil.showInActivity((Activity) context, reason);
                    }

                    @Override
                    public void onSuccess(int code, PickUpNumEntity o) {
                        // Success goes through handleResult, which calls super.onSuccess itself.
                        handleResult(code, (PickUpNumEntity) o);
                    }
                }
        );
    }

    /**
     * 处理扫码返回的货架号
     */
    public void onShelfCodeReceived(String shelfCodeResult) {
        if (shelfCodeResult != null) {
            PLog.i(TAG, "onActivityResult shelfCode." + shelfCodeResult);
            // Set before setText so that the watcher submits the scanned shelf code immediately.
            ignoreTextChange = true;
            shelfInput.setText(shelfCodeResult);
        }
    }

    /**
     * 应用预检结果，初始化取件码/货架输入框状态
     */
    public void applyPreCheckResult(BasicSettingEntity.PreCheckResultDTO result, boolean needIdentifyBill) {
        // A null result leaves every flag at its default, so the pickup field gets no watcher and
        // the shelf field keeps its current focus state.
        if (result == null) {
            return;
        }

        shelfCode = result.shelfNumber;
        canEditPickup = result.canModify;
        canModifyShelf = result.allowModifyShelfNumber;

        if (canEditPickup) {
            pickupInput.setEnabled(true);
            pickupInput.setEnableCustomKeyboard(true);
            pickupInput.setCustomFocusChangeListener((view, hasFocus) -> onPickupFocusChanged(view, hasFocus));
            pickupInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // showPickUpNumber stores lastDisplayedCode before it writes the text, so its
                    // own writes match here; any other text counts as a user edit.
                    if (!TextUtils.equals(s.toString(), lastDisplayedCode)) {
                        userEdited = true;
                    }
                }
            });
        } else {
            // With no key listener the field cannot be typed into; a tap only explains that this
            // pickup-code mode cannot be changed.
            pickupInput.setKeyListener(null);
            pickupInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtil.showInActivity((Activity) context, "该取件码模式无法修改取件码");
                }
            });
        }

        if (!canModifyShelf) {
            shelfInput.setFocusable(false);
            shelfInput.setFocusableInTouchMode(false);
            // Writing the fixed shelf number fires the shelf watcher, which may send a request if
            // the delete-input field already has text.
            shelfInput.setText(shelfCode);
            PLog.i(TAG, "can not modify ShelfCode." + shelfCode);
        } else {
            if (needIdentifyBill && scanButton != null) {
                NullSafeOps.safeSetImageVisibility(scanButton, View.VISIBLE);
            }
            shelfInput.setFocusable(true);
            shelfInput.setFocusableInTouchMode(true);
            shelfInput.setEnableCustomKeyboard(true);
            String currentShelf = shelfInput.getText() == null ? "" : shelfInput.getText().toString();
            if (TextUtils.isEmpty(currentShelf)) {
                // 货架号为空时恢复上次保存的货架号
                if(!skipSaveOnExit){
                    shelfInput.setText(BillInfoCache.lastBillKey);
                }
            }
            PLog.i(TAG, "can modify ShelfCode." + BillInfoCache.lastBillKey);
        }
        PLog.i(TAG, "mEditPickupNumber: " + canEditPickup + " mCanModifyShelfNumber: " + canModifyShelf);
    }
    
    /**
     * Returns true for any non-empty code, including a repeat that is ignored, and false only for
     * an empty one; the display runs on the UI thread.
     */
    public boolean applyShelfCode(String shelfCode,PushAudioPlayer  player){
        if (!TextUtils.isEmpty(shelfCode)) {
            if (TextUtils.equals(lastRequestedCode, shelfCode)) {
                return true;
            }
            lastRequestedCode = shelfCode;
            ((Activity)context).runOnUiThread(() -> showShelfCode(shelfCode,player));
            return true;
        }
        return false;
    }

    /**
     * 展示取件码，后段显示在输入框，前段显示在提示文字
     */
    public void showPickUpNumber(String pickupCode, int fixedLength) {
        // Example: code "AB1234" with fixedLength 2 on an editable field puts "AB" in the hint and
        // "1234" in the input; with fixedLength 0, or a read-only field, the whole code goes in
        // the input and the hint is cleared.
        if(TextUtils.isEmpty(pickupCode)){
            return;
        }

        String pickup;
        if (fixedLength != 0 && canEditPickup) {
            pickup = SafeOperations.safeSubstring(pickupCode, fixedLength);
            String hint = SafeOperations.safeSubstringRange(pickupCode, 0, fixedLength);
            NullSafeOps.safeSetText(hintView, hint);
        } else {
            pickup = pickupCode;
            NullSafeOps.safeSetText(hintView, "");
        }
        // Both assignments come before setText so that the pickup watcher sees this text as
        // written by the code, not by the user.
        lastDisplayedCode = pickup;
        userEdited = false;
        pickupInput.setText(pickup);
    }

    public boolean isUserEdited() {
        return userEdited;
    }

    /**
     * Clearing lastRequestedCode lets applyShelfCode accept the same shelf code again.
     */
    public void resetInput() {
        lastDisplayedCode = "";
        userEdited = false;
        lastRequestedCode = "";
        pickupInput.setText("");
        NullSafeOps.safeSetText(hintView, "");
    }

    public void saveShelfCode() {
        if(skipSaveOnExit){
            return;
        }

        String shelfCode = shelfInput.getText() == null ? "" : shelfInput.getText().toString();
        // Only a code that passes shelf validation replaces the shared cached value; an invalid or
        // empty field leaves the previous value.
        if (MobileValidator.isValidShelfCode(shelfCode)) {
            BillInfoCache.lastBillKey = shelfCode;
        }
    }


}
