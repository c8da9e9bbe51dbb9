/*
 * Parses and validates an 18-character config version string. Its fixed slices are read as app
 * number (0–3), environment digit (3), formatted app version (4–10) and config version (10 to
 * end). The static isValidCv checks work on raw strings before any parser is built, while the
 * instance accessors slice lazily and cache each field. Ordering between two values goes through
 * compare, which ranks by app version first and config version second, both parsed as integers.
 */
package com.valdanor.pinduoduo.arch.config.mango.util;

import android.text.TextUtils;

import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

public class CvParser {
    private static final String TAG = "RemoteConfig.CvParser";
    /**
     * Holds the trimmed input, or "0" when the input is null; "0" has length 1 and so never passes
     * isValidCv.
     */
    private final String cv;

    private static final int CV_LENGTH = 18;

    private String appNumber;
    private String env;
    private String appVer;
    private String configVer;

    public CvParser(String cv) {
        if (cv != null) {
            this.cv = SafeCalls.trim(cv);
        } else {
            this.cv = "0";
        }
    }

    public static CvParser empty() {
        return new CvParser("0");
    }

    public boolean isValid() {
        return isValidCv(this.cv);
    }

    /**
     * Passes only if the length is exactly 18 and the environment digit at index 3 matches the
     * build: a prod build rejects "0", and a non-prod build accepts only "0". For example, a prod
     * build given a cv whose fourth character is "1" passes this step.
     */
    public static boolean isValidCv(String cv) {

        // 1. 长度是否符合
        if (SafeCalls.length(cv) != CV_LENGTH) {
            b_2.b(TAG, "Invalid cv. wrong length " + cv);
            return false;
        }

        boolean isProd = Foundation.instance().environment().isProd();
        // 2. 当前包和服务下发的配置的环境是否符合；
        if ((isProd && isTestingCv(cv)) || (!isProd && !isTestingCv(cv))) {
            b_2.c(TAG, "Invalid cv %s. InCompatible env, Cur prod is Prod? %s", cv, String.valueOf(isProd));
            return false;
        }

        return true;
    }

    /**
     * Runs the base checks first, so a wrong length or environment fails before the app version is
     * compared; with checkAppVer false this behaves like the one-argument form.
     */
    public static boolean isValidCv(String cv, boolean checkAppVer) {
        // 1. 检测基本规则
        if (!isValidCv(cv)) return false;

        // 2. 检测配置中记录的版本和本地版本是否以相同
        if (checkAppVer) {
            boolean valid = isValidAppVer(cv);
            if (!valid ) {
                b_2.c(TAG, "Invalid CV. app version not match. Cv:" + cv + "; appVer: " + MUtils.getFormat2AppVersion());
            }
            return valid;
        }
        return true;
    }

    private static boolean isValidAppVer(String cv) {
        // Compares the six characters at 4–10 with MUtils.getFormat2AppVersion() as strings, so
        // "060100" and "60100" do not match.
        return Objects.equals(SafeCalls.substring(cv, 4, 10), MUtils.getFormat2AppVersion());
    }

    private static boolean isTestingCv(String cv) {
        return isTestingEnv(SafeCalls.substring(cv, 3, 4));
    }

    private static boolean isTestingEnv(String env) {
        return Objects.equals(env, "0");
    }


    /**
     * 获取应用编号
     */
    public String appNumber() {
        // The check is for empty rather than null, so an empty slice is computed again on every
        // call.
        if (TextUtils.isEmpty(appNumber)) {
            appNumber = SafeCalls.substring(this.cv, 0, 3);
        }
        return appNumber;
    }

    /**
     * 是否是测试环境的配置
     *
     * @return 是否是测试环境的配置
     */
    public boolean isTesting() {
        if (TextUtils.isEmpty(env)) {
            env = SafeCalls.substring(this.cv, 3, 4);
        }
        return isTestingEnv(env);
    }

    /**
     * 获取格式化后的应用版本号
     *
     * @return 格式化后的应用版本号
     */
    public String appVer() {
        if (TextUtils.isEmpty(appVer)) {
            appVer = SafeCalls.substring(this.cv, 4, 10);
        }
        return appVer;
    }

    /**
     * 获取配置的版本号
     *
     * @return 配置的版本号
     */
    public String configVer() {
        if (TextUtils.isEmpty(configVer)) {
            configVer = SafeCalls.substring(this.cv, 10);
        }
        return configVer;
    }


    public String rawCv() {
        return cv;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (obj instanceof CvParser) {
            CvParser that = (CvParser) obj;
            // Both equality and hashCode use the trimmed string, so parsers built from " X " and
            // "X" are equal and hash alike.
            return TextUtils.equals(this.cv, that.rawCv());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return SafeCalls.stringHashCode(this.cv);
    }

    /**
     * The comparison is strictly greater: equal app and config versions return false. Example: app
     * versions 60100 and 60100 tie, so config versions 5 and 3 decide and the result is true. For
     * a valid cv the config slice has eight digits, at most 99999999, which fits in an int.
     */
    public boolean compare(CvParser with) {
        int appVer = asInt(this.appVer());
        int withAppVer = asInt(with.appVer());

        if (appVer > withAppVer) return true;

        if (appVer == withAppVer) {
            int configVer = asInt(this.configVer());
            int withConfigVer = asInt(with.configVer());
            return configVer > withConfigVer;
        }

        return false;
    }

    /**
     * 比较两个cv值的大小。 left &gt; right? right 无效时视为 left 更大
     */
    public static boolean compare(String left, String right) {
        // Left must be non-empty and valid, including the environment check, or the result is
        // false whatever right is; an invalid or empty right alone makes left win.
        if (!TextUtils.isEmpty(left) && isValidCv(left)) {
            if (TextUtils.isEmpty(right) || !isValidCv(right)) return true;
            return new CvParser(left).compare(new CvParser(right));
        }

        return false;
    }

    /**
     * Empty or unparseable slices count as 0, so a malformed version never throws and sorts below
     * any positive version.
     */
    private int asInt(String number) {
        if (TextUtils.isEmpty(number)) return 0;
        try {
            return Integer.parseInt(number);
        } catch (Throwable throwable) {
            b_2.e(TAG, "asInt error: " + number);
            return 0;
        }
    }
}
