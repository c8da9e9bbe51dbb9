/*
 * Decides whether a scan result needs the code-choice layer and, if so, shows it and relays the
 * user's answer through a ResultCallback. showForResult checks the result, showLayer creates the
 * layer once and reuses it, show installs the selection listener, and attachLayer puts the layer
 * into the container through acceptOnUiThread. The codeSelected flag is reset on each show and set
 * when a code is chosen, which keeps the dismissal that follows a choice from also reporting
 * manual input.
 */
package com.valdanor.station.scan_component.multiOcrCode;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dorridex.station.OcrResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.utils.BizUtils;
import com.valdanor.station.common.appinfo.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class MultiCodeController {

    /**
     * Created on the first showLayer and kept for later shows.
     */
    private MultiCodeLayer layer;

    private boolean codeSelected;

    private void showLayer(ViewGroup dialogContainer, Context context, OcrResult result,
                           String scanCode, ResultCallback callback) {
        if (layer == null) {
            layer = new MultiCodeLayer(context);
        }
        show(dialogContainer, result, scanCode, callback);
    }

    /**
     * Returns null for more than six positions, which leaves the scanned code without highlights.
     */
    private List<Integer> limitIndexes(List<Integer> changes) {
        if (NullSafeOps.safeListSize(changes) > 6) {
            changes = null;
        }
        return changes;
    }

    private void attachLayer(
            OcrResult result,
            String scanCode,
            ResultCallback callback,
            ViewGroup dialogContainer,
            MultiCodeLayer layer
    ) {
        // The layer is detached from any earlier parent first, so addView below does not fail on a
        // view that already has one.
        if (layer.getParent() != null) {
            ((ViewGroup) layer.getParent()).removeView(this.layer);
        }
        this.layer.setData(buildItems(result.waybillCode, scanCode));
        // The layer's confirm button calls onCodeSelected and then dismisses, so this callback
        // runs after every choice; the flag stops it from reporting manual input then.
        this.layer.setDismissCallback(() -> {
            if (!codeSelected) {
                notifyDismiss(callback);
            }
        });
        if (dialogContainer != null) {
            dialogContainer.addView(layer);
            layer.setVisibility(View.VISIBLE);
        }
    }

    private static void notifyDismiss(ResultCallback callback) {
        callback.onResult(ResultCallback.TYPE_RESULT_MANUAL_INPUT, null);
    }

    public void showForResult(
            Context context,
            ViewGroup dialogContainer,
            ScanResult2 scanResult,
            ResultCallback callback
    ) {
        // The layer is shown only when there is an OCR result, AppInfo.isPda() holds and the
        // waybill code read from extraInfo is non-empty; the scan result is then marked valid.
        OcrResult ocrResult = scanResult.ocrResult;
        if (ocrResult != null) {
            PLog.i("MultiCodeLayerUtils", "ocrResult != null");
            String scanCode = BizUtils.getWaybillCode(ocrResult.extraInfo);
            if (AppInfo.isPda() && !TextUtils.isEmpty(scanCode)) {
                PLog.i("MultiCodeLayerUtils", "abDiffCodeLayer: true");
                scanResult.valid = true;
                showLayer(dialogContainer, context, ocrResult, scanCode, callback);
                return;
            }
        }

        // Every other case reports TYPE_RESULT_RETURN with no code at once.
        callback.onResult(ResultCallback.TYPE_RESULT_RETURN, null);
    }

    public void dismiss() {
        MultiCodeLayer layer1 = this.layer;
        // Only a layer that is attached to a parent is dismissed, so the dismiss callback does not
        // fire for a layer that is not showing.
        if (layer1 != null && layer1.getParent() != null) {
            layer.dismiss();
        }
    }

    // Positions where the codes differ, compared over the shorter one; null when more than six
    public List<Integer> diffIndexes(String s1, String s2) {
        int length1 = NullSafeOps.safeStringLength(s1);
        int length2 = NullSafeOps.safeStringLength(s2);

        String src, compare;
        if (length2 < length1) {
            src = s2;
            compare = s1;
        } else {
            src = s1;
            compare = s2;
        }

        List<Integer> indexes = new ArrayList<>();
        List<Integer> allIndexes = new ArrayList<>();

        // This is the same walk as CodeDiffHelper.diffIndexes: the tail of the longer string
        // counts as changed only when s2 is the longer or equal one. Example: "ABCD" against
        // "ABXDE" gives [2, 4].
        for (int i = 0; i < NullSafeOps.safeStringLength(src); i++) {
            if (!TextUtils.equals(SafeOperations.safeSubstringRange(src, i, i + 1), SafeOperations.safeSubstringRange(compare, i, i + 1))) {
                indexes.add(i);
                allIndexes.add(i);
            }
            // handle extra tail
            if (i == NullSafeOps.safeStringLength(src) - 1) {
                for (int ii = i + 1; ii < NullSafeOps.safeStringLength(compare); ii++) {
                    allIndexes.add(ii);
                }
            }
        }

        if (length2 >= length1) {
            return limitIndexes(allIndexes);
        }
        return limitIndexes(indexes);
    }

    public void show(
            ViewGroup dialogContainer,
            OcrResult result,
            String scanCode,
            ResultCallback callback
    ) {
        // Reset before each showing, so a choice from an earlier showing does not suppress this
        // one's dismiss report.
        codeSelected = false;
        if (this.layer != null) {
            layer.setResultSelectedListener(new MultiCodeLayer.ResultSelectedListener() {
                @Override
                public void onCodeSelected(CodeItem item) {
                    PLog.i("MultiCodeLayerUtils", "user choose code: " + item.code);
                    codeSelected = true;
                    callback.onResult(ResultCallback.TYPE_RESULT_OCR, item.code);
                }

                @Override
                public void onManualInput() {
                    PLog.i("MultiCodeLayerUtils", "manualCodeInput");
                    callback.onResult(ResultCallback.TYPE_RESULT_MANUAL_INPUT, null);
                }
            });
        }

        // acceptOnUiThread is given this.layer, which attachLayer receives as its layer argument.
        ConsumerUtil.acceptOnUiThread(this.layer, layer -> attachLayer(result, scanCode, callback, dialogContainer, layer));

    }
    /**
     * The first item is the real code without highlights; the second is the scanned code with its
     * differing positions.
     */
    public List<CodeItem> buildItems(String realCode, String scanCode) {
        List<Integer> diffIndex = diffIndexes(realCode, scanCode);
        CodeItem item1 = new CodeItem();
        item1.code = realCode;

        CodeItem item2 = new CodeItem();
        item2.code = scanCode;
        item2.highlightIndexes = diffIndex;

        List<CodeItem> items = new ArrayList<>();
        items.add(item1);
        items.add(item2);
        return items;
    }



}
