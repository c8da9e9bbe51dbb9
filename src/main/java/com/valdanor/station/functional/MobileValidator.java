package com.valdanor.station.functional;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;

import java.util.regex.Pattern;

/**
 * Checks of what the operator types or scans: mainland mobile numbers (11 digits, 1 then 3-9),
 * shelf codes (a shelf number, optionally a dash and a level, such as "B7" or "2B-41"; the rural
 * pages' shelfCodeRegex needs the dash and level), and waybill codes
 * (letters, digits and dashes, 6 to 40 long); and dialling a number.
 */
public class MobileValidator {
    private static final String TAG = "Station.MobileValidator";
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final String SHELF_CODE_REGEX = "^[A-Za-z0-9]+(\\s*)(－|-|–|ー|—)(\\s*)[A-Za-z0-9]+$";
    private static final Pattern SHELF_CODE = Pattern.compile("^[A-Za-z0-9]+((\\s*)(－|-|–|ー|—)(\\s*)[A-Za-z0-9]+)?$");
    private static final Pattern WAYBILL_CODE = Pattern.compile("^[A-Za-z0-9-]{6,40}$");
    /**
     * How long typing in a code field has to pause before the code is sent, in ms.
     */
    private static final int INPUT_DELAY_MS = 500;

    public static boolean isValid(String mobile) {
        return !TextUtils.isEmpty(mobile) && MOBILE.matcher(mobile.trim()).matches();
    }

    public static boolean isValidMobile(String mobile) {
        return isValid(mobile);
    }

    public static boolean isMobile(String mobile) {
        return isValid(mobile);
    }

    public static boolean isMobileNumber(String mobile) {
        return isValid(mobile);
    }

    public static String shelfCodeRegex() {
        return SHELF_CODE_REGEX;
    }

    public static boolean isValidShelfCode(String shelfCode) {
        return !TextUtils.isEmpty(shelfCode) && SHELF_CODE.matcher(shelfCode.trim()).matches();
    }

    public static boolean isValidWaybillCode(String code) {
        return !TextUtils.isEmpty(code) && WAYBILL_CODE.matcher(code.trim()).matches();
    }

    public static int getInputDelay() {
        return INPUT_DELAY_MS;
    }

    /**
     * Opens the dialler with the number filled in; the operator places the call.
     */
    public static void dial(Context context, String phone) {
        if (context == null || TextUtils.isEmpty(phone)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim()));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PLog.e(TAG, "no dialler: " + e);
        }
    }

    public static void callPhone(Context context, String phone) {
        dial(context, phone);
    }
}
