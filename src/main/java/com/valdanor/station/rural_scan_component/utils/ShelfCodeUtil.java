/*
 * Parses, compares and reacts to scanned shelf codes. A shelf code is split on dash-like
 * characters into a shelf number and an optional level number, and parseShelfCode and isSameShelf
 * work on that two-part form. promptShelfCodeChange ties these together. It checks a scan against
 * a PickCodeRule's regex and compares the split parts with the rule's current pick-code list. When
 * they differ, it writes the new parts into that list, shows a confirm dialog, and on confirm
 * posts the list to the change-shelf endpoint. Listener calls come in order: onStart, then
 * onConfirm2 or onCancel, and after the request onRuleUpdated (when a rule comes back) and
 * onFinish.
 */
package com.valdanor.station.rural_scan_component.utils;

import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural_scan_component.entity.PickCodeRule;
import com.valdanor.station.rural_scan_component.entity.ShelfCodeEntity;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInPickCodeResponse;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.functional.MobileValidator;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 货架编码
 */
public class ShelfCodeUtil {

    /**
     * 是否是标准货架编码
     *
     * @param shelfCode 货架编码
     * @return is
     */
    public static boolean isShelfCode(String shelfCode) {
        // The shared pattern is compiled on every call. shelfCode must be non-null, because unlike
        // matchesRegex no exception is caught here.
        Pattern p = Pattern.compile(MobileValidator.shelfCodeRegex());
        Matcher match = p.matcher(shelfCode);
        // matches() needs the whole string to fit the pattern, not just a substring of it.
        return match.matches();
    }

    /**
     * 扫码顺序规则正则表达式匹配
     * @param shelfCode 货架编码
     * @param regex 正则表达式
     * @return 匹配结果
     */
    public static boolean matchesRegex(String shelfCode, String regex) {
        // An invalid rule regex or a null shelfCode raises an exception that is logged and
        // reported as no match, so callers only ever see false.
        try {
            Pattern p = Pattern.compile(regex);
            Matcher match = p.matcher(shelfCode);
            return match.matches();
        } catch (Exception ex) {
            PLog.i("ShelfCodeUtil", "error: " + NullSafeOps.safeGetMessage(ex));
            return false;
        }
    }

    /**
     * 按横线切割货架编码
     *
     * @param shelfCode 货架编码
     * @return String[]
     */
    public static String[] splitShelfCode(String shelfCode) {
        // The pattern accepts any of five dash characters with optional whitespace on both sides,
        // so "A1 - 03" splits into "A1" and "03".
        String shelfSeg[] = NullSafeOps.safeStringSplit(shelfCode, "(\\s*)(－|-|–|ー|—)(\\s*)"); //货架
        return shelfSeg;
    }

    /**
     * 封装货架编码
     *
     * @param shelfCode 货架编码
     * @return ShelfCodeEntity
     */
    public static ShelfCodeEntity parseShelfCode(String shelfCode) {
        String shelfSeg[] = NullSafeOps.safeStringSplit(shelfCode, "(\\s*)(－|-|–|ー|—)(\\s*)"); //货架
        // Starts from empty strings so callers never get null parts. A code that splits into more
        // than two segments leaves both fields empty.
        ShelfCodeEntity shelf = new ShelfCodeEntity("", "");
        if (shelfSeg != null && shelfSeg.length >= 1) {
            if (shelfSeg.length == 1) {
                //只有格口编号
                shelf.shelfNum = shelfSeg[0];
                shelf.levelNum = "";
            }
            if (shelfSeg.length == 2) {
                //货架编号+格口编号
                shelf.shelfNum = shelfSeg[0];
                shelf.levelNum = shelfSeg[1];
            }
        }
        return shelf;
    }


    /**
     * 判断上一次是否同一个货架编号
     * @param shelf  当前货架编号
     * @param lastShelf 上次货架编号
     * @return boolean
     */
    public static boolean isSameShelf(ShelfCodeEntity shelf, ShelfCodeEntity lastShelf) {
        // When neither side has a level, only shelf numbers are compared; otherwise both parts
        // must match, so ("A","1") against ("A","") differs. Both arguments must be non-null.
        if (TextUtils.isEmpty(shelf.levelNum)
                && TextUtils.isEmpty(lastShelf.levelNum)) {
            return TextUtils.equals(shelf.shelfNum, lastShelf.shelfNum);
        } else {
            return TextUtils.equals(shelf.shelfNum, lastShelf.shelfNum)
                    && TextUtils.equals(shelf.levelNum, lastShelf.levelNum);
        }
    }

    /**
     * 提示用户是否更换设置货架
     *
     * @param pickCodeList 扫码结果
     * @param rule 规则
     * @param listener 监听器
     * @param fragmentManager 用于展示弹窗
     */
    public static boolean promptShelfCodeChange(String pickCodeList, final PickCodeRule rule,
            final ShelfCodeListener listener, FragmentManager fragmentManager) {
        // With no rule, or an empty ruleRegex, nothing is prompted and false is returned.
        if (rule != null && !TextUtils.isEmpty(rule.ruleRegex)) {
            if (!matchesRegex(pickCodeList, rule.ruleRegex)) {
                //扫码规则判断不匹配
                return false;
            }
            String[] pickCodeTuple;
            // Rule codes 9 and 11 keep the whole scan as one part instead of splitting it on
            // dashes.
            if (rule.ruleCode == 9
                    || rule.ruleCode == 11) {
                pickCodeTuple = new String[]{pickCodeList};
            } else {
                //切割对象
                pickCodeTuple = splitShelfCode(pickCodeList);
            }
            if (pickCodeTuple == null || pickCodeTuple.length <= 0) {
                return false;
            }
            // The builder doubles as prompt text and decision flag. If it is still empty after the
            // checks below, no dialog is shown and false is returned.
            StringBuilder promptStrBuilder = new StringBuilder();
            final List<String> pickCodes = rule.getPickCodeList();
            // With an empty pick-code list neither branch runs, so the builder stays empty and the
            // method returns false.
            if (NullSafeOps.safeListSize(pickCodes) >= 1) {
                if (pickCodeTuple.length == 1) {
                    //无横线隔开，只有格口编号
                    promptStrBuilder.append(pickCodeTuple[0]);
                    if (TextUtils.equals(promptStrBuilder.toString(),
                            NullSafeOps.safeListGet(pickCodes, 0)))
                    // 格口号相同，不需要提示，不用更换
                    {
                        return false;
                    }

                    // 扫码结果带有中括号时，去掉中括号后再判断一次
                    if (!TextUtils.isEmpty(promptStrBuilder.toString())) {
                        String tempStr = promptStrBuilder.toString();
                        //去掉 [
                        if (tempStr.contains("[")) {
                            tempStr = tempStr.replaceAll("\\[", "");
                        }
                        //去掉 ]
                        if (tempStr.contains("]")) {
                            tempStr = tempStr.replaceAll("]", "");
                        }

                        if (NullSafeOps.safeStringEquals(tempStr, NullSafeOps.safeListGet(pickCodes, 0))) {
                            return false;
                        }
                    }
                    //格口号不相同，需要提示，弹起更换
                    promptStrBuilder.setLength(0);
                    promptStrBuilder.append(pickCodeTuple[0]);
                    // The stored first part is replaced with the raw scan, brackets included, and
                    // the same raw text is shown in the prompt.
                    pickCodes.set(0, promptStrBuilder.toString());
                }
                // A scan that splits into three or more parts matches neither branch and so ends
                // with no prompt.
                if (pickCodeTuple.length == 2) {
                    //货架编号+格口编号
                    if (NullSafeOps.safeListSize(pickCodes) > 1
                            && TextUtils.equals(pickCodeTuple[0], NullSafeOps.safeListGet(pickCodes, 0))
                            && TextUtils.equals(pickCodeTuple[1], NullSafeOps.safeListGet(pickCodes, 1))) {
                        return false;
                    }
                    // 如果格口编号里面带有[，需要移除掉，还有格口编号结尾] 也需要移除掉
                    String wd = pickCodeTuple[0];
                    String rv = pickCodeTuple[1];
                    if (wd != null && wd.contains("[")) {
                        wd = wd.replaceAll("\\[", "");
                    }
                    if (rv != null && rv.contains("]")) {
                        rv = rv.replaceAll("]", "");
                    }
                    // 上面判断不通过的，这里判断下 扫码结果：[2B-41 扫码解析：[[2B-41转换为2B-41 上面判断不成立，这里需要再判断一下
                    if (NullSafeOps.safeListSize(pickCodes) > 1 && wd != null && NullSafeOps.safeStringEquals(wd, NullSafeOps.safeListGet(pickCodes, 0))
                            && rv != null && NullSafeOps.safeStringEquals(rv, NullSafeOps.safeListGet(pickCodes, 1))) {
                        return false;
                    }
                    promptStrBuilder.setLength(0);
                    // The prompt reads, for example, "2B - 41" from the raw parts. If the stored
                    // list has only one entry, only the first part is written back.
                    promptStrBuilder.append(pickCodeTuple[0]).append(" - ").append(pickCodeTuple[1]);
                    pickCodes.set(0, pickCodeTuple[0]);
                    if (NullSafeOps.safeListSize(pickCodes) > 1) {
                        pickCodes.set(1, pickCodeTuple[1]);
                    }
                }
            }
            if (TextUtils.isEmpty(promptStrBuilder.toString())) {
                return false;
            }
            // onStart fires before the dialog appears, so the listener sees it even if the user
            // then declines.
            if (listener != null) {
                listener.onStart();
            }
            StandardNormalDialog cancelEditDialog = new StandardNormalDialog();
            cancelEditDialog.setContent(null, "识别到货架码" + promptStrBuilder.toString() + "，是否更换当前设置货架", "更换", "不更换");
            cancelEditDialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                @Override
                public boolean onConfirm() {
                    // The body carries the rule code and the pick-code list as updated above. It
                    // adds seq_extra_setting_code only when the rule supplies one.
                    HashMap<String, Object> params = new HashMap<>();
                    NullSafeOps.safeMapPut(params, "sequence_rule", rule.ruleCode);
                    NullSafeOps.safeMapPut(params, "pick_code_part_list", pickCodes);
                    //添加额外配置
                    Integer settingCode = rule.getSettingCode();
                    if (settingCode != null) {
                        NullSafeOps.safeMapPut(params, "seq_extra_setting_code", settingCode);
                    }

                    // onConfirm2 runs before the request is sent; onFinish follows in both the
                    // success and the failure callback.
                    if (listener != null) {
                        listener.onConfirm2();
                    }

                    RequestUtil.postJsonMap("/logistics/codelivery/action/ocr_scan/change/shelf_number", null, params, new JsonCallback<ScanInPickCodeResponse>() {
                        @Override
                        public void onSuccess(int code, ScanInPickCodeResponse response) {
                            super.onSuccess(code, response);
                            // A null response or result is only logged but still ends with
                            // onFinish. A returned rule goes through process() before it reaches
                            // onRuleUpdated.
                            if (response == null || response.result == null) {
                                PLog.e("ShelfCodeUtil", "shelf_number result null");
                            } else {
                                PickCodeRule newRule = response.result.sequenceRule;
                                if (newRule != null) {
                                    newRule.process();
                                    if (listener != null) {
                                        listener.onRuleUpdated(newRule);
                                    }
                                }
                            }
                            if (listener != null) {
                                listener.onFinish();
                            }
                        }

                        @Override
                        public void onFailure(int code, String error) {
                            super.onFailure(code, error);
                            PLog.e("ShelfCodeUtil", "shelf_number fail:" + error);
                            if (listener != null) {
                                listener.onFinish();
                            }
                        }
                    });
                    return true;
                }

                @Override
                public void onClose() {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }

                @Override
                public boolean onCancel() {
                    if (listener != null) {
                        listener.onCancel();
                    }
                    return true;
                }
            });
            cancelEditDialog.show(fragmentManager, "ShelfCodeDialog");
            // true means a dialog was shown, not that the shelf changed; the outcome of the change
            // reaches the caller only through the listener.
            return true;
        }
        return false;
    }

    /**
     * 货架变更监听器
     */
    public interface ShelfCodeListener {

        /**
         * 规则更新时会回调该函数
         *
         * @param rule 规则
         */
        void onRuleUpdated(PickCodeRule rule);

        /**
         * 弹窗前会回调该函数
         */
        void onStart();

        /**
         * 请求完成后会回调该函数
         */
        void onFinish();

        /**
         * 点击取消会回调
         */
        void onCancel();

        /**
         * 点击确认会回调
         */
        void onConfirm2();
    }

}
