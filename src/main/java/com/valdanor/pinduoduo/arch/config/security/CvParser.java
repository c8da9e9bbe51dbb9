package com.valdanor.pinduoduo.arch.config.security;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.functional.ObjectUtils;

/**
 * Description: 解析 cv 的工具类
 */
public class CvParser {

    /**
     * Trimmed text. A null input becomes "0", which fails isValidCv on its length.
     */
    private final String cvText;
    /**
     * 第 4 到 10 位，即 app 版本
     */
    private String appVersionCache;
    /**
     * 第 10 位之后的部分
     */
    private String cachedCvPrefix;

    public static CvParser empty() {
        return new CvParser("0");
    }

    public static boolean isValidCv(String cv) {
        // A valid cv is exactly 18 characters. Index 3 is the test flag, 4 to 10 is the app
        // version, and from 10 on is the rest.
        if (NullSafeOps.safeStringLength(cv) != 18) {
            Logger.d("PinRC.CvParser", "Invalid cv. wrong length " + cv);
            return false;
        }
        boolean isCurrentProd = Foundation.getInstance().getEnvironment().isProd();
        // A '0' at index 3 marks a test cv. It is accepted only outside prod, and a cv without it
        // only in prod.
        if ((isCurrentProd && hasTestFlag(cv)) ||
                (!isCurrentProd && !hasTestFlag(cv))) {
            Logger.i("PinRC.CvParser", "Invalid cv %s. InCompatible env, Cur prod is Prod? %s", cv, String.valueOf(isCurrentProd));
            return false;
        }
        return true;
    }

    /**
     * 判断 cv 是否有效
     *
     * @param cv           需要判断的cv
     * @param checkVersion 是否同时校验 cv 中的 app 版本（第 4 到 10 位）
     * @return true 合法 cv <br>
     * false 不合法 cv
     */
    public static boolean isValidCvForApp(String cv, boolean checkVersion) {
        if (!isValidCv(cv)) {
            return false;
        }
        if (checkVersion) {
            boolean appVersionMatch = matchesAppVersion(cv);
            if (!appVersionMatch) {
                Logger.i("PinRC.CvParser", "Invalid CV. app version not match. Cv:" + cv + "; appVer: " + ConfigUtils.getBuildVersionString());
            }
            return appVersionMatch;
        }
        return true;
    }

    private static boolean matchesAppVersion(String cv) {
        return ObjectUtils.equals(SafeOperations.safeSubstringRange(cv, 4, 10), ConfigUtils.getBuildVersionString());
    }

    /**
     * 是否为测试的 cv
     *
     * @param cv 未经校验的 cv
     * @return 测试的 cv
     */
    private static boolean hasTestFlag(String cv) {
        return isFlagZero(SafeOperations.safeSubstringRange(cv, 3, 4));
    }

    private static boolean isFlagZero(String flag) {
        return ObjectUtils.equals(flag, "0");
    }

    public CvParser(String cv) {
        if (cv != null) {
            this.cvText = NullSafeOps.safeStringTrim(cv);
        } else {
            this.cvText = "0";
        }
    }

    private int parseIntOrZero(String intString) {
        // Empty or unparseable text counts as 0, so a malformed cv is treated as the oldest.
        if (TextUtils.isEmpty(intString)) {
            return 0;
        }
        try {
            return Integer.parseInt(intString);
        } catch (Throwable e) {
            Logger.e("PinRC.CvParser", "asInt error: " + intString);
        }
        return 0;
    }

    public boolean checkValid() {
        return isValidCv(cvText);
    }

    public String getAppVersion() {
        // An empty result is not cached, so it is recomputed on every call.
        if (TextUtils.isEmpty(appVersionCache)) {
            appVersionCache = SafeOperations.safeSubstringRange(cvText, 4, 10);
        }
        return appVersionCache;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof CvParser) {
            CvParser cv2 = (CvParser) obj;
            return TextUtils.equals(cvText, cv2.getCvText());
        }
        return false;
    }

    public String getCvPrefix() {
        if (TextUtils.isEmpty(cachedCvPrefix)) {
            cachedCvPrefix = SafeOperations.safeSubstring(cvText, 10);
        }
        return cachedCvPrefix;
    }

    public String getCvText() {
        return cvText;
    }

    public boolean isNewerThan(CvParser newCv) {
        int appVer_1 = parseIntOrZero(getAppVersion());
        int appVer_2 = parseIntOrZero(newCv.getAppVersion());
        // The comparison is by app version first, then by the part after index 10. Equal values
        // are not newer.
        if (appVer_1 > appVer_2) {
            return true;
        } else if (appVer_1 == appVer_2) {
            int ver_1 = parseIntOrZero(getCvPrefix());
            int ver_2 = parseIntOrZero(newCv.getCvPrefix());
            return ver_1 > ver_2;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return NullSafeOps.safeStringHashCode(cvText);
    }
}
