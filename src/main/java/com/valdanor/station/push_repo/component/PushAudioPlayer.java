/*
 * Chooses and plays voice prompts for the push-in scan flow: OCR outcome, customer tags, OCR
 * success and push result. Each play method branches on AbUtils.isAudioPlayOpt(). When it is true,
 * AudioManager2 plays named clips; otherwise StationAudioPlayer plays them, sometimes through
 * dedicated methods. Both branches test the same conditions in the same order, so a change to one
 * must be repeated in the other. lastWpCode is the only state shared across calls, and
 * clearLastWpCode resets it.
 */
package com.valdanor.station.push_repo.component;

import android.content.Context;
import android.text.TextUtils;

import com.dorridex.station.OcrResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.utils.BizUtils;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.push_repo.entity.ExtraInfo2;
import com.valdanor.station.push_repo.entity.OcrParseEntity;
import com.valdanor.station.push_repo.entity.PrepareResponse;
import com.valdanor.station.uikit.util.AbUtils;

import java.util.List;

public class PushAudioPlayer {
    /**
     * The last wp_code clip played. It suppresses a repeat when consecutive scans carry the same
     * code.
     */
    private String lastWpCode;

    public void clearLastWpCode() {
        lastWpCode = null;
    }

    /**
     * data must be non-null. The phone prompt is chosen first, then the wp_code, fresh and wrinkle
     * clips are added; selectType 1 skips those last three. If mobileList is empty, the phone
     * prompt plays only when mobileRecognize is not 1, selectType is 1, or the device is a PDA.
     */
    public void playOcrAudio(Context context, List<OcrParseEntity> mobileList, OcrResult scanResult2, PrepareResponse.PrepareResult data, boolean needPlayWpCodeAudio, int selectType) {
        if (!AbUtils.isAudioPlayOpt()) {
            if (mobileList != null && NullSafeOps.safeListSize(mobileList) != 0) {
                // Example: a single parsed entry with an empty mobile and no floating layer asks
                // for the last four digits. The clip is "enterlast4num" or "enter_last_four"
                // depending on playCustomerNone. Lists with more entries fall through and only
                // play "mobile_un_recognized" when playCustomerNone is set.
                if (NullSafeOps.safeListSize(mobileList) == 1 && !data.showFloatingLayer && TextUtils.isEmpty(NullSafeOps.safeListGet(mobileList, 0).mobile)) {
                    StationAudioPlayer.getInstance().playByName(context, !data.playCustomerNone ? "enterlast4num" : "enter_last_four");
                } else if (data.playCustomerNone) {
                    StationAudioPlayer.getInstance().playByName(context, "mobile_un_recognized");
                }
            } else if (data.mobileRecognize != 1 || selectType == 1 || AppInfo.isPda()) {
                if (BizUtils.isPhoneUndetected(scanResult2)) {
                    PLog.i("AudioComponent", "hasNoOcrReceiverRegion");
                    StationAudioPlayer.getInstance().playByName(context, !data.playCustomerNone ? "detect_phone" : "un_detect_phone");
                } else {
                    StationAudioPlayer.getInstance().playByName(context, !data.playCustomerNone ? "enterlast4num" : "enter_last_four");
                }
            }
            BasicSettingEntity.GrayConfigDTO configDTO2 = BasicSettingManager.getGrayConfig();
            // Plays when wp_code is non-empty and needPlayWpCodeAudio holds, and either the gray
            // config sets shipAudioEveryPlay or the code differs from lastWpCode. For example, two
            // scans in a row with code "ABC" play the clip once unless that config flag is on.
            if (selectType != 1 && !TextUtils.isEmpty(data.wp_code)
                    && (configDTO2 != null && configDTO2.shipAudioEveryPlay || !TextUtils.equals(this.lastWpCode, data.wp_code)) && needPlayWpCodeAudio) {
                // Updated only when the clip actually plays, so a skipped scan does not reset the
                // repeat check.
                this.lastWpCode = data.wp_code;
                // The clip name is the lowercased wp_code itself.
                StationAudioPlayer.getInstance().playByName(context, data.wp_code.toLowerCase());
            }
            if (selectType != 1 && data.isFresh()) {
                StationAudioPlayer.getInstance().playFreshPackage(context);
            }
            if (selectType != 1) {
                OcrResult ocrResult = scanResult2;
                // Plays only when the wrinkle flag from the OCR extra info equals 1; a null scan
                // result skips it.
                if (ocrResult != null && BizUtils.getWaybillWrinkleFlag(ocrResult.extraInfo) == 1) {
                    StationAudioPlayer.getInstance().playByName(context, "waybill_wrinkle");
                }
            }
        } else {
            // Same decision tree as the branch above, played through AudioManager2.
            if (mobileList != null && NullSafeOps.safeListSize(mobileList) != 0) {
                if (NullSafeOps.safeListSize(mobileList) == 1 && !data.showFloatingLayer && TextUtils.isEmpty(NullSafeOps.safeListGet(mobileList, 0).mobile)) {
                    AudioManager2.getInstance().playByName(context, !data.playCustomerNone ? "enterlast4num" : "enter_last_four");
                } else if (data.playCustomerNone) {
                    AudioManager2.getInstance().playByName(context, "mobile_un_recognized");
                }
            } else if (data.mobileRecognize != 1 || selectType == 1 || AppInfo.isPda()) {
                if (BizUtils.isPhoneUndetected(scanResult2)) {
                    PLog.i("AudioComponent", "hasNoOcrReceiverRegion");
                    AudioManager2.getInstance().playByName(context, !data.playCustomerNone ? "detect_phone" : "un_detect_phone");
                } else {
                    AudioManager2.getInstance().playByName(context, !data.playCustomerNone ? "enterlast4num" : "enter_last_four");
                }
            }
            BasicSettingEntity.GrayConfigDTO configDTO3 = BasicSettingManager.getGrayConfig();
            if (selectType != 1 && !TextUtils.isEmpty(data.wp_code)
                    && (configDTO3 != null && configDTO3.shipAudioEveryPlay || !TextUtils.equals(this.lastWpCode, data.wp_code)) && needPlayWpCodeAudio) {
                this.lastWpCode = data.wp_code;
                AudioManager2.getInstance().playByName(context, data.wp_code.toLowerCase());
            }
            if (selectType != 1 && data.isFresh()) {
                // Here the fresh clip is played by name, where the other branch uses the dedicated
                // playFreshPackage method.
                AudioManager2.getInstance().playByName(context, "fresh_package");
            }
            if (selectType != 1) {
                OcrResult ocrResult2 = scanResult2;
                if (ocrResult2 != null && BizUtils.getWaybillWrinkleFlag(ocrResult2.extraInfo) == 1) {
                    AudioManager2.getInstance().playByName(context, "waybill_wrinkle");
                }
            }
        }
    }

    /**
     * item must be non-null. Every matching tag plays in a fixed order: new, VIP, recommend,
     * temporary, check-mobile, then virtual number. Several clips can fire for one item.
     */
    public void playCustomerTags(Context context, OcrParseEntity item, boolean isTemp) {
        if (AbUtils.isAudioPlayOpt()) {
            if (item.isNewCustomer()) {
                AudioManager2.getInstance().playByName(context, "new_customer");
            }
            if (item.isSpecialCustomer()) {
                AudioManager2.getInstance().playByName(context, "vip_customer");
            }
            if (item.isRecommend()) {
                AudioManager2.getInstance().playByName(context, "recommend_customer");
            }
            if (isTemp) {
                AudioManager2.getInstance().playByName(context, "temporary_customer");
            }
            if (item.remindCheckMobile) {
                AudioManager2.getInstance().playByName(context, "focus_mobile");
            }
            // A mobileType of "2" is compared as a string and triggers the "virtual_number" clip.
            if (NullSafeOps.safeStringEquals("2", item.mobileType)) {
                AudioManager2.getInstance().playByName(context, "virtual_number");
                return;
            }
            return;
        }
        if (item.isNewCustomer()) {
            StationAudioPlayer.getInstance().playNewCustomer(context);
        }
        if (item.isSpecialCustomer()) {
            StationAudioPlayer.getInstance().playVipCustomer(context);
        }
        if (item.isRecommend()) {
            StationAudioPlayer.getInstance().playByName(context, "recommend_customer");
        }
        if (isTemp) {
            StationAudioPlayer.getInstance().playByName(context, "temporary_customer");
        }
        if (item.remindCheckMobile) {
            StationAudioPlayer.getInstance().playByName(context, "focus_mobile");
        }
        if (NullSafeOps.safeStringEquals("2", item.mobileType)) {
            StationAudioPlayer.getInstance().playByName(context, "virtual_number");
        }
    }

    /**
     * Plays the tags in the order new, recommend, temporary, then VIP. VIP comes last here, unlike
     * in playCustomerTags, where it plays second.
     */
    public void playCustomerTypeAudio(Context context, boolean isNewVip, boolean isGuestPkg, boolean isRecommend, boolean isLevelVip) {
        if (AbUtils.isAudioPlayOpt()) {
            if (isNewVip) {
                AudioManager2.getInstance().playByName(context, "new_customer");
            }
            if (isRecommend) {
                AudioManager2.getInstance().playByName(context, "recommend_customer");
            }
            if (isGuestPkg) {
                AudioManager2.getInstance().playByName(context, "temporary_customer");
            }
            if (isLevelVip) {
                AudioManager2.getInstance().playByName(context, "vip_customer");
                return;
            }
            return;
        }
        if (isNewVip) {
            StationAudioPlayer.getInstance().playNewCustomer(context);
        }
        if (isRecommend) {
            StationAudioPlayer.getInstance().playByName(context, "recommend_customer");
        }
        if (isGuestPkg) {
            StationAudioPlayer.getInstance().playByName(context, "temporary_customer");
        }
        if (isLevelVip) {
            StationAudioPlayer.getInstance().playVipCustomer(context);
        }
    }

    /**
     * A PDA skips the OCR-success clip but still gets the shelf-code prompt when isNeedShelfCode
     * is set.
     */
    public void playOcrSuccess(Context context, boolean isNeedShelfCode) {
        if (AbUtils.isAudioPlayOpt()) {
            if (!AppInfo.isPda()) {
                AudioManager2.getInstance().playByName(context, "ocr_success");
            }
            if (isNeedShelfCode) {
                AudioManager2.getInstance().playByName(context, "shelf_code");
                return;
            }
            return;
        }
        if (!AppInfo.isPda()) {
            StationAudioPlayer.getInstance().playOcrSuccess(context);
        }
        if (isNeedShelfCode) {
            StationAudioPlayer.getInstance().playShelfCode(context);
        }
    }

    /**
     * Nothing plays unless receivePackage is true. A sourceTag of "2" is treated like sendHome.
     * extraInfo2 is only read when receivePackage is true and sendHome is false, so it must be
     * non-null in that case.
     */
    public void playPushResult(Context context, boolean receivePackage, boolean sendHome, ExtraInfo2 extraInfo2) {
        if (AbUtils.isAudioPlayOpt()) {
            if (receivePackage) {
                if (sendHome || TextUtils.equals(extraInfo2.sourceTag, "2")) {
                    AudioManager2.getInstance().playByName(context, "send_home");
                } else {
                    AudioManager2.getInstance().playByName(context, "push_success");
                }
            }
        } else if (receivePackage) {
            if (sendHome || TextUtils.equals(extraInfo2.sourceTag, "2")) {
                StationAudioPlayer.getInstance().playSendHome(context);
            } else {
                StationAudioPlayer.getInstance().playPushSuccess(context);
            }
        }
    }
}
