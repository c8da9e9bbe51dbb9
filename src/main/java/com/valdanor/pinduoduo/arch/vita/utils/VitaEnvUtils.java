package com.valdanor.pinduoduo.arch.vita.utils;

import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

public class VitaEnvUtils {
    public static String getEnvString() {
        VitaClient.Env env = VitaContext.getVitaProvider().vitaClientEnv();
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
        VitaClient.Env env = VitaContext.getVitaProvider().vitaClientEnv();
        switch (env) {
            case HTJ_TEST:
            case ONLINE_TEST:
                return "test";
            default:
                return "prod";
        }
    }

    public static boolean isTest() {
        VitaClient.Env env = VitaContext.getVitaProvider().vitaClientEnv();
        switch (env) {
            case HTJ_TEST:
            case ONLINE_TEST:
                return true;
            default:
                return false;
        }
    }

    public static boolean isHTJ() {
        VitaClient.Env env = VitaContext.getVitaProvider().vitaClientEnv();
        switch (env) {
            case HTJ_TEST:
            case HTJ_PROD:
                return true;
            default:
                return false;
        }
    }
}
