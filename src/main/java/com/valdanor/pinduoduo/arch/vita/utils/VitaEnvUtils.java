/*
 * Maps the delegate's current Environment2 value to the strings and flags other code uses:
 * HTJ_TEST gives "DEVTEST", HTJ_PROD "DEVPROD", ONLINE_TEST "TEST", anything else "PROD". Each
 * method reads the environment anew, and a null environment throws NullPointerException at the
 * switch.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.valdanor.pinduoduo.arch.vita.client.ComponentApi;
import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

public class VitaEnvUtils {
    public static String getEnvString() {
        ComponentApi.Environment2 env = VitaContext.getDelegate().getEnvironment();
        switch (env) {
            case HTJ_TEST:
                return "DEVTEST";
            case HTJ_PROD:
                return "DEVPROD";
            case ONLINE_TEST:
                return "TEST";
            default:
                return "PROD";
        }
    }

    public static String getEnvType(){
        ComponentApi.Environment2 env = VitaContext.getDelegate().getEnvironment();
        // HTJ_PROD falls to "prod" here, so "test" means HTJ_TEST or ONLINE_TEST, the same set
        // isTest accepts.
        switch (env) {
            case HTJ_TEST:
            case ONLINE_TEST:
                return "test";
            default:
                return "prod";
        }
    }

    public static boolean isTest() {
        ComponentApi.Environment2 env = VitaContext.getDelegate().getEnvironment();
        switch (env) {
            case HTJ_TEST:
            case ONLINE_TEST:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for both HTJ values, whether test or prod.
     */
    public static boolean isHTJ() {
        ComponentApi.Environment2 env = VitaContext.getDelegate().getEnvironment();
        switch (env) {
            case HTJ_TEST:
            case HTJ_PROD:
                return true;
            default:
                return false;
        }
    }
}
