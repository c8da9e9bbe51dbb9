/*
 * Parses an 18-character config version string (cv) into fixed-position fields and orders cvs.
 * Characters 0–3 are the app number, character 3 the environment flag ('0' means testing), 4–10
 * the app version, and 10 onward the config version. A cv is valid when it has the exact length
 * and its environment flag matches the current prod or non-prod environment; optionally the app
 * version must also match the running app. Field accessors extract lazily and cache.
 */
package com.valdanor.pinduoduo.arch.config.util;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

public class CvParser {

    private static final String TAG = "Apollo.CvParser";
    private static final int CV_LENGTH = 18;
    private final String cv;
    private String env;
    private String appVer;
    private String configVer;
    private String appNumber;

    /**
     * Null becomes "0", which fails the length check, so such a parser is never valid.
     */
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
        return isValidCv(cv);
    }

    // 验证版本号的有效性
    public static boolean isValidCv(String cv) {
        if (SafeCalls.length(cv) != CV_LENGTH) {
            Logger.debug(TAG, "Invalid cv. wrong length " + cv);
            return false;
        }
        boolean isProd = Foundation.getInstance().getEnvironment().isProd();
        // Accepted only when the flags agree: a testing cv in a non-prod environment, or a
        // non-testing cv in prod.
        if (isProd && isTestingCv(cv) || !isProd && !isTestingCv(cv)) {

            Logger.info(TAG,
                    "Invalid cv %s. InCompatible env, Cur prod is Prod? %s",
                    cv, String.valueOf(isProd));
            return false;
        }
        return true;
    }

    /**
     * compareAppVer additionally requires the app-version field to equal
     * MUtils.getFormat2AppVersion().
     */
    public static boolean isValidCv(String cv, boolean compareAppVer) {
        if (!isValidCv(cv)) {
            return false;
        }
        if (compareAppVer) {
            boolean valid = isValidAppVer(cv);
            if (!valid) {
                Logger.info(TAG, "Invalid CV. app version not match. " +
                        "Cv:" + cv + "; " +
                        "appVer: " + MUtils.getFormat2AppVersion());
            }
            return valid;
        }
        return true;
    }

    private static boolean isValidAppVer(String cv) {
        return Objects.equals(SafeCalls.substring(cv, 4, 10), MUtils.getFormat2AppVersion());
    }

    private static boolean isTestingCv(String cv) {
        String env = SafeCalls.substring(cv, 3, 4);
        return isTestingEnv(env);
    }

    private static boolean isTestingEnv(String env) {
        return Objects.equals(env, "0");
    }


    /**
     * The cached value is kept only when non-empty, so an empty substring is recomputed on each
     * call.
     */
    public String appNumber() {
        if (TextUtils.isEmpty(appNumber)) {
            appNumber = SafeCalls.substring(cv, 0, 3);
        }
        return appNumber;
    }

    public boolean isTesting() {
        if (TextUtils.isEmpty(env)) {
            env = SafeCalls.substring(cv, 3, 4);
        }
        return isTestingEnv(env);
    }

    public String appVer() {
        if (TextUtils.isEmpty(appVer)) {
            appVer = SafeCalls.substring(cv, 4, 10);
        }
        return appVer;
    }

    public String configVer() {
        if (TextUtils.isEmpty(configVer)) {
            configVer = SafeCalls.substring(cv, 10);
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
            CvParser other = (CvParser) obj;
            return TextUtils.equals(cv, other.rawCv());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return SafeCalls.hashCode(cv);
    }

    /**
     * True only when this cv is strictly newer. A higher app version wins outright; for example,
     * app version 060100 beats 060000 whatever the config versions are. With equal app versions,
     * the config version must be higher, and a lower app version is false even with a larger
     * config version.
     */
    public boolean compare(CvParser o) {
        int appVer = asInt(this.appVer());
        int oAppVer = asInt(o.appVer());
        if (appVer > oAppVer) {
            return true;
        }

        if (appVer == oAppVer) {
            int configVer = asInt(this.configVer());
            int oConfVer = asInt(o.configVer());
            if (configVer > oConfVer) {
                return true;
            }
        }
        return false;
    }

    /**
     * An invalid or empty current cv is never newer; a valid current cv beats an invalid or empty
     * other.
     */
    public static boolean compare(String current, String other) {
        if (TextUtils.isEmpty(current) || !isValidCv(current)) {
            return false;
        }

        if (TextUtils.isEmpty(other) || !isValidCv(other)) {
            return true;
        }

        CvParser currentParser = new CvParser(current);
        CvParser otherParser = new CvParser(other);
        return currentParser.compare(otherParser);
    }

    /**
     * Empty or non-numeric fields count as 0, so they compare as the oldest; eight-digit config
     * versions fit in an int.
     */
    private int asInt(String number) {
        if (TextUtils.isEmpty(number)) {
            return 0;
        }

        try {
            return Integer.parseInt(number);
        } catch (Throwable t) {
            Logger.error(TAG, "asInt error: " + number);
        }

        return 0;
    }
}
