/*
 * Compares the real waybill code with the scanned one and shows both on a MultiCodeLayer,
 * reporting the outcome through a ResultCallback. diffIndexes finds the positions of the scanned
 * code that differ, and buildItems wraps the two codes into CodeItems with those positions as
 * highlights. show wires the layer's listeners before attaching it to the container. A choice
 * reports TYPE_RESULT_OCR with the code; manual input and dismissal report
 * TYPE_RESULT_MANUAL_INPUT with null.
 */
package com.valdanor.station.scan_component.multiOcrCode;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dorridex.station.OcrResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.station.functional.ConsumerUtil;

import java.util.ArrayList;
import java.util.List;

public class CodeDiffHelper {

    // Positions where the codes differ, compared over the shorter one; null when more than six
    public static List<Integer> diffIndexes(String s1, String s2) {
        int length1 = NullSafeOps.safeStringLength(s1);
        int length2 = NullSafeOps.safeStringLength(s2);

        // The shorter string is walked and the longer one supplies the comparison and any tail; on
        // equal lengths s1 is walked.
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

        for (int i = 0; i < NullSafeOps.safeStringLength(src); i++) {
            // Single-character substrings are compared; compare is never shorter than src, so each
            // i has a partner character in it.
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

        // The returned positions always index into s2. When s2 is the longer or equal one, its
        // tail counts as changed. When s2 is shorter, s1's tail is left out because s2 has no such
        // positions, so "ABCDE" against "ABXD" gives [2].
        if (length2 >= length1) {
            return limitIndexes(allIndexes);
        }
        return limitIndexes(indexes);
    }

    private static List<Integer> limitIndexes(List<Integer> changes) {
        // More than six differences returns null, which renders as no highlight at all; six or
        // fewer pass through unchanged.
        if (NullSafeOps.safeListSize(changes) > 6) {
            changes = null;
        }
        return changes;
    }

    /**
     * Only the second item, the scanned code, carries highlights; neither item starts selected.
     */
    public static List<CodeItem> buildItems(String realCode, String scanCode) {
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

    public static void show(
            ViewGroup dialogContainer,
            MultiCodeLayer layer,
            OcrResult result,
            String scanCode,
            ResultCallback callback
    ) {
        layer.setResultSelectedListener(new MultiCodeLayer.ResultSelectedListener() {
            @Override
            public void onCodeSelected(CodeItem item) {
                PLog.i("MultiCodeLayerUtils", "user choose code: " + item.code);
                callback.onResult(ResultCallback.TYPE_RESULT_OCR, item.code);
            }

            @Override
            public void onManualInput() {
                PLog.i("MultiCodeLayerUtils", "manualCodeInput");
                callback.onResult(ResultCallback.TYPE_RESULT_MANUAL_INPUT, null);
            }
        });
        // The layer is detached from any earlier parent before it is added again, since a view can
        // have only one parent.
        ConsumerUtil.acceptOnUiThread(layer, layer1 -> {
            if (layer1.getParent() != null) {
                ((ViewGroup) layer1.getParent()).removeView(layer);
            }
            layer.setData(buildItems(result.waybillCode, scanCode));
            layer.setDismissCallback(() -> notifyDismiss(callback));
            if (dialogContainer != null) {
                // With a null container the layer still gets its data and callbacks but is never
                // shown.
                dialogContainer.addView(layer1);
                layer1.setVisibility(View.VISIBLE);
            }
        });
    }

    private static void notifyDismiss(ResultCallback callback) {
        callback.onResult(ResultCallback.TYPE_RESULT_MANUAL_INPUT, null);
    }

}
