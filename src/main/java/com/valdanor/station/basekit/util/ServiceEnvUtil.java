/*
 * Builds the scheme, hosts and URLs the app calls from a static env value, which stays 0 until
 * setEnv stores another. Every public method except getEnv first passes its arguments and efixTag
 * to h.a, and when the returned object's a field is true it returns that object's b field instead
 * of running its own body. Env values below 2 select the main hosts, while getBaseUrl and
 * getHost(false) reach getMdkdHost. startupConfig is opened in the static initializer, so
 * isLogEnabled needs no setup call first.
 */
package com.valdanor.station.basekit.util;

import com.android.efix.b;
import com.android.efix.h;
import com.android.efix.i;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.kv.StoreManager;
import com.valdanor.core.kv.StoreFactory;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ServiceEnvUtil {

    // hotfix hook: when a patch handles the call, its result replaces the method body
    public static b efixTag;
    public static StoreFactory.Store startupConfig;
    /**
     * Read through getEnv; the ENV annotation on setEnv is kept only in source, so no range of
     * values is checked at run time.
     */
    private static int env;

    @Retention(RetentionPolicy.SOURCE)
    @interface ENV {

    }

    static {
        // Opened when the class initialises, so it is ready before any method can read it.
        startupConfig = StoreManager.getInstance().getStore("pap_station_startup", true);
    }

    public static void setEnv(@ENV int newEnv) {
        if (h.a(new Object[]{new Integer(newEnv)}, null, efixTag, true, 1130).a) {
            return;
        }
        env = newEnv;
        PLog.i("App.ServiceEnvUtil", "evn:" + env);
    }

    public static boolean isLogEnabled() {
        i patchResult = h.a(new Object[0], null, efixTag, true, 1133);
        // Falls back to the stored "log" flag, which is false when that key is absent.
        return patchResult.a ? ((Boolean) patchResult.b).booleanValue() : startupConfig.getBoolean("log", false);
    }

    public static int getEnv() {
        return env;
    }

    public static String getBaseUrl() {
        i patchResult = h.a(new Object[0], null, efixTag, true, 1136);
        if (patchResult.a) {
            return (String) patchResult.b;
        }
        String mdkdHost = getEnv() < 2 ? "station-api.main.example" : getMdkdHost();
        return getScheme() + mdkdHost;
    }

    public static String getHost(boolean useMainHost) {
        i patchResult = h.a(new Object[]{new Byte(useMainHost ? (byte) 1 : (byte) 0)}, null, efixTag, true, 1138);
        if (patchResult.a) {
            return (String) patchResult.b;
        }
        if (useMainHost) {
            return "station-api.main.example";
        }
        return getMdkdHost();
    }

    public static String getApiUrl() {
        i patchResult = h.a(new Object[0], null, efixTag, true, 1141);
        return patchResult.a ? (String) patchResult.b : getEnv() < 2 ? "https://api.main.example" : "https://apiv2.alt.example";
    }

    public static String getApiDomain() {
        i patchResult = h.a(new Object[0], null, efixTag, true, 1142);
        return patchResult.a ? (String) patchResult.b : getEnv() < 2 ? "api.main.example" : "apiv2.alt.example";
    }

    public static String getFileDomain() {
        i patchResult = h.a(new Object[0], null, efixTag, true, 1143);
        if (patchResult.a) {
            return (String) patchResult.b;
        }
        // Only env 2 selects the alt file domain; env 3 gets the main file domain here, although
        // getBaseUrl would use getMdkdHost for it.
        if (getEnv() == 2) {
            return "file.alt.example";
        }
        return "file.main.example";
    }

    public static String getLogisticsUrl() {
        i patchResult = h.a(new Object[0], null, efixTag, true, 1147);
        // For env 2 the URL is built from getLogisticsHost, so whatever that method returns also
        // changes this result.
        return patchResult.a ? (String) patchResult.b : getEnv() == 2 ? "https://".concat(getLogisticsHost()) : "https://station.main.example";
    }

    public static String getMdkdHost() {
        i patchResult = h.a(new Object[0], null, efixTag, true, 1151);
        return patchResult.a ? (String) patchResult.b : "station-api.al".concat("t.ex").concat("amp").concat("le");
    }

    public static String getOrionHost() {
        i patchResult = h.a(new Object[0], null, efixTag, true, 1154);
        return patchResult.a ? (String) patchResult.b : "ops-api.in".concat("ner.ex").concat("amp").concat("le");
    }

    public static String getLogisticsHost() {
        i patchResult = h.a(new Object[0], null, efixTag, true, 1155);
        return patchResult.a ? (String) patchResult.b : "depot.in".concat("ner.ex").concat("amp").concat("le");
    }

    private static String getScheme() {
        return "https://";
    }
}
