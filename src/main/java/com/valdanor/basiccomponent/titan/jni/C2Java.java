/*
 * Routes calls from the native Titan layer (the private static methods here) to the single
 * ICallBack registered through setCallBack. When no callback is set, each method returns a fixed
 * fallback instead: false, 0, an empty string, null or a map. Most methods copy the shared static
 * field into a local before checking it and calling it. Exceptions are caught, logged, and most
 * are passed on as a small labelled map to reportError, so a failing callback does not throw back
 * into the native caller. Some methods reshape native input first: ';'-joined address pairs become
 * a LongLinkInfo, '#'/'@' strings become a map, and push JSON becomes biz lists. SendHttpRequest
 * runs the other way: it sends an HTTP request through the app delegate and returns the outcome
 * with TitanLogic.onHttpResponse.
 */
package com.valdanor.basiccomponent.titan.jni;

import android.text.TextUtils;
import android.util.Log;

import com.valdanor.basiccomponent.nova.NovaWrapper;
import com.valdanor.basiccomponent.titan.ITitanAppDelegate;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.LongLinkInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanAppInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanError;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizList;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushProfile;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanTaskReportStructure;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanUriResponse;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * C++到java 的回调，
 *
 */
public class C2Java {
    private static final String TAG = "Titan.C2Java";
    /**
     * The one shared target for all forwarded events; it stays null until setCallBack is called,
     * and each method that uses it checks for null and returns its fallback.
     */
    private static ICallBack callBack = null;

    /**
     * Implemented by the app to receive the forwarded events. The forwarding methods below pass
     * arguments by position, so their parameter names need not match the names declared here.
     */
    public interface ICallBack {
        /**
         * longLinkInfo is always a new non-null object, but its four address fields stay unset
         * when the native address text does not have the expected shape.
         */
        void ReportConnectStatus(String host, int longlinkStatus, int longlinkCreateErrorCode, LongLinkInfo longLinkInfo);

        void ReportChannelState(long channelId, String longlinkHost, int longlinkStatus, LongLinkInfo info);

        boolean OnTitanReportMulticast(String host);

        /**
         * multiPushBizList is the non-null result of converting the native push JSON, and the
         * boolean returned here goes straight back to the native caller.
         */
        boolean OnTitanPush(String host, HashMap<Integer, TitanPushBizList> multiPushBizList);

        boolean OnMulticastData(String data);

        void OnRefreshMulticastGroupList();

        void OnTitanReportPush(TitanPushProfile pushProfile);

        /**
         * Receives copies made on the Java side rather than the native objects; error may be null,
         * and resp is null unless the native status code was positive.
         */
        int OnTitanTaskEnd(long packageId, TitanError error, TitanUriResponse resp);

        void ReportTitanSession(String netType, int isWap, int successRequsets,
                                int failRequsets, String netState, int testInt, int testInt2);

        void ReportTitanTask(String taskName, boolean b, String apn, String host, long sequenceID, boolean isWap);

        void ReportTask(String taskStat);

        void ReportTitanProfile(int type, String reportjsonStr, boolean isMMTask);

        /**
         * extraInfo is built from the '#'-separated 'key@value' items that ReportErrorLog parses;
         * items that do not split into exactly one key and one value are left out.
         */
        void ReportErrorLog(Map<String, String> extraInfo);

        void OnCommonScheduleInfo(String host);

        String GetAppFilePath();

        TitanAppInfo GetTitanAppInfo();

        HashMap<String, String> GetCustomHeaders();

        TitanDowngradeConfig GetDowngradeConfig();


        void ReportLongLinkIP(int ip, int port, String errorMsg,
                              int errorType, int isMMTaskStr);

        void ReportSession(int errType, int errCode, String url,
                           int uploadDataLen, int uploadReceiveLen);

        void OnTitanError(TitanError error);

        void PrepareSessionConfig();

        /**
         * When no callback is set, the forwarder answers in its place with every non-empty key
         * mapped to an empty string.
         */
        HashMap<String, String> GetPreLinkShardKeyInfo(String[] shardKeys);

        void DoMulticastSync(String host, String signal, byte[] syncCookies);

        void OnExtensionInfo(int extensionType, String extensionInfo);
    }


    /**
     * Logs before the null check, so the event shows up in logs even when no callback is
     * registered; all five values are then forwarded unchanged.
     */
    private static void ReportSession(int errType, int errCode, String url,
                                      int uploadDataLen, int uploadReceiveLen) {
        Logger.v(TAG, "ReportSession java, error(%d, %d), ip:%s, port:%d, cost:%d", errType, errCode, url, uploadDataLen, uploadReceiveLen);
        try {
            // Reading the field once means the null check and the call use the same instance, even
            // if setCallBack replaces it in between.
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "ReportSession callback is null");
                return;
            }
            tmpCallBack.ReportSession(errType, errCode, url, uploadDataLen, uploadReceiveLen);

        } catch (Exception e) {
            // The catch keeps an exception from the app's callback away from the native caller;
            // the failure is logged and summed up in a map with the method name under 'c2java' and
            // the exception text under 'exeption'.
            Logger.e(TAG, "jni callback e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "ReportSession");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }
    }

    /**
     * Logs first, then forwards the five values in the same order; the interface's parameter names
     * differ, but the values arrive by position.
     */
    private static void ReportLongLinkIP(int errType, int errCode, String ip, int port, int rtt) {
        Logger.v(TAG, "ReportLongLinkIP java, error(%d, %d), ip:%s, port:%d, rtt:%d", errType, errCode, ip, port, rtt);
        try {
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "ReportLongLinkIP callback is null");
                return;
            }
            tmpCallBack.ReportLongLinkIP(errType, errCode, ip, port, rtt);

        } catch (Exception e) {
            Logger.e(TAG, "jni callback e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "ReportLongLinkIP");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }
    }

    /**
     * Does not log before the null check, unlike ReportSession; all seven values go through by
     * position.
     */
    private static void ReportTitanSession(String host, int errType, int errCode,
                                           int cost, String ip, int send, int receive) {
        try {
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "ReportTitanSession , but callback is null");
                return;
            }
            tmpCallBack.ReportTitanSession(host, errType, errCode, cost, ip, send, receive);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback ReportTitanSession e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "ReportTitanSession");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }

    }

    /**
     * Same pattern as ReportTitanTask's neighbours: null check, positional forwarding, and error
     * reporting through the catch block.
     */
    private static void ReportTitanTask(String taskName, boolean isGateway, String ip,
                                        String tag, long cost, boolean ret) {
        try {
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            tmpCallBack.ReportTitanTask(taskName, isGateway, ip, tag, cost, ret);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback ReportTitanTask e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "ReportTitanTask");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }

    }

    private static void ReportConnectStatus(String errTyID, int errCodeID, int httpStatusID, String hostID) {
        try {
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            LongLinkInfo longLinkInfo = new LongLinkInfo();
            // A null hostID throws NullPointerException here; the catch block takes it, so the
            // callback is not called for that event.
            String[] phrases = hostID.split(";");
            String[] localIpPort = null;
            String[] remoteIpPort = null;
            // Any other shape leaves all four fields unset but still forwards the empty
            // LongLinkInfo: a missing ';', a third ';' part, or an IPv6 address whose extra ':'
            // gives more than two parts.
            if (phrases.length == 2) {
                localIpPort = phrases[0].split(":");
                remoteIpPort = phrases[1].split(":");
                if (localIpPort.length == 2 && remoteIpPort.length == 2) {
                    longLinkInfo.localIP = localIpPort[0];
                    longLinkInfo.localPort = localIpPort[1];
                    longLinkInfo.remoteIP = remoteIpPort[0];
                    longLinkInfo.remotePort = remoteIpPort[1];
                }
            }
            // By position, errTyID fills the callback's host parameter and errCodeID and
            // httpStatusID fill the two int parameters.
            tmpCallBack.ReportConnectStatus(errTyID, errCodeID, httpStatusID, longLinkInfo);
        } catch (Exception e) {
            Logger.e(TAG, "e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "ReportConnectStatus");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }
    }
    
    
    /**
     * Parses the address text the same way as ReportConnectStatus, but reads it from extral; the
     * channel event is logged before the callback is checked.
     */
    private static void ReportChannelState(long channelId, String host, int longlinkStatus, String extral) {
        try {
            Logger.i(TAG, "C2Java ReportChannelState:%d, host:%s, longlinkStatus:%d", channelId, host, longlinkStatus);
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            LongLinkInfo longLinkInfo = new LongLinkInfo();
            // A null extral throws here, and the event is dropped through the catch block.
            String[] phrases = extral.split(";");
            String[] localIpPort = null;
            String[] remoteIpPort = null;
            if (phrases.length == 2) {
                localIpPort = phrases[0].split(":");
                remoteIpPort = phrases[1].split(":");
                if (localIpPort.length == 2 && remoteIpPort.length == 2) {
                    longLinkInfo.localIP = localIpPort[0];
                    longLinkInfo.localPort = localIpPort[1];
                    longLinkInfo.remoteIP = remoteIpPort[0];
                    longLinkInfo.remotePort = remoteIpPort[1];
                }
            }
            tmpCallBack.ReportChannelState(channelId, host, longlinkStatus, longLinkInfo);
        } catch (Exception e) {
            Logger.e(TAG, "e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "ReportChannelState");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }
    }

    /**
     * Returns false when no callback is set, when jsonStr is null or empty, when conversion gives
     * null, or on any exception; otherwise it returns the callback's own answer.
     */
    private static boolean OnTitanPush(String host, String jsonStr) {
        try {
            Logger.i(TAG, "OnTitanPush host:%s jsonStr:%s", host, jsonStr);
            if (C2Java.callBack == null) {
                Logger.e(TAG, "OnTitanPush but callback is null, jsonStr:%s", jsonStr);
                return false;
            }
            if (TextUtils.isEmpty(jsonStr)) {
                Logger.e(TAG, "OnTitanPush but jsonStr is empty");
                return false;
            }
            // The conversion runs before the callback sees anything, so the callback always gets a
            // non-null map.
            HashMap<Integer, TitanPushBizList> multBizList = TitanUtil.convertJniSerializePushToPushResp(jsonStr);
            if (multBizList == null) {
                Logger.e(TAG, "OnTitanPush convert pushResp error, jsonStr:%s", jsonStr);
                return false;
            }
            return C2Java.callBack.OnTitanPush(host, multBizList);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback OnTitanPush e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "OnTitanPush");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
            return false;
        }
    }


    /**
     * Forwards the native TitanError object itself, whereas OnTitanTaskEnd passes a copy.
     */
    private static void OnTitanError(TitanError error) {
        try {
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "OnTitanError , but callback is null");
                return;
            }
            tmpCallBack.OnTitanError(error);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback OnTitanError e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "OnTitanError");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }
    }

    /**
     * Returns the callback's int result, or 0 when no callback is set or an exception is caught.
     */
    private static int OnTitanTaskEnd(long tasklisteneID, TitanError error, TitanUriResponse resp) {
        try {
            if (C2Java.callBack == null) {
                Logger.e(TAG, "OnTitanTaskEnd taskId:%d, but callback is null", tasklisteneID);
                return 0;
            }

            // 以下为java 新建对象
            TitanError javaError = null;
            if (error != null) {
                // A new TitanError built from the five fields means the callback gets a
                // Java-created object, not the one passed in.
                javaError = new TitanError(error.errorType, error.errorCode, error.errorMsg, error.hasSend, error.sendState);
            }

            TitanUriResponse javaResp = null;
            // A response whose statusCode is 0 or negative is replaced by null, e.g. 200 is copied
            // but 0 is not.
            if (resp != null && resp.statusCode > 0) {
                javaResp = new TitanUriResponse();
                javaResp.statusCode = resp.statusCode;
                if (resp.body != null) {
                    // The body is copied into a new array of the same length; a null body stays
                    // null in the copy.
                    javaResp.body = new byte[resp.body.length];
                    System.arraycopy(resp.body, 0, javaResp.body, 0, resp.body.length);
                }
                if (resp.headers != null) {
                    // The headers go into a new HashMap with the same entries, so changes to the
                    // map do not reach resp.headers; the key and value strings themselves are
                    // shared.
                    javaResp.headers = new HashMap<>(resp.headers);
                }
            }
            return C2Java.callBack.OnTitanTaskEnd(tasklisteneID, javaError, javaResp);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback OnTitanTaskEnd e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "OnTitanTaskEnd");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }
        return 0;

    }

    /**
     * Returns an empty string when no callback is set or it throws; otherwise the callback's own
     * value is passed through as is.
     */
    private static String GetAppFilePath() {
        try {
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "callback is null");
                return "";
            }
            return tmpCallBack.GetAppFilePath();
        } catch (Exception e) {
            Logger.e(TAG, "jni callback  e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "GetAppFilePath");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);    
        }
        return "";
    }

    /**
     * Returns null when no callback is set, but a new empty map when the callback throws.
     */
    private static HashMap<String, String> GetCustomHeaders() {
        try {
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "callback is null");
                return null;
            }
            return tmpCallBack.GetCustomHeaders();
        } catch (Exception e) {
            Logger.e(TAG, "jni callback GetCustomHeaders e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "GetCustomHeaders");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);    
        }
        // Reached only after an exception, because both other paths return earlier.
        return new HashMap<String, String>();
    }

    /**
     * A failure here is only logged and not sent to reportError, unlike the other forwarders; the
     * result is null in either case.
     */
    private static TitanAppInfo GetTitanAppInfo() {
        try {
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "GetTitanAppInfo , but callback is null");
                return null;
            }
            return tmpCallBack.GetTitanAppInfo();
        } catch (Exception e) {
            Logger.e(TAG, "jni callback GetTitanAppInfo e:%s", Log.getStackTraceString(e));      
        }
        return null;
    }


    /**
     * 入参为以 "#" 分隔的 "key@value" 项
     */
    private static void ReportErrorLog(String infoID) {
        // Logging uses string concatenation, so a null infoID prints as 'null'; the split below
        // then throws and the catch block takes over.
        Logger.i(TAG, "ReportErrorLog, info:" + infoID);
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            // For example, 'a@1#b@2#c' gives {a=1, b=2} and logs 'c' as a bad item; a repeated key
            // later in the string overwrites the earlier value.
            String[] valuesList = infoID.split("#");

            int listLen = valuesList.length;

            String[] keyValues;
            for (int index = 0; index < listLen; ++index) {
                keyValues = valuesList[index].split("@");
                // An item whose value itself has an '@' splits into three or more parts and is
                // dropped. An empty item is dropped too, and so is an item like 'a@', which split
                // trims to one part.
                if (keyValues.length == 2) {
                    map.put(keyValues[0], keyValues[1]);
                } else {
                    Logger.e(TAG, "error fomat, item:" + valuesList[index]);
                }
            }
            tmpCallBack.ReportErrorLog(map);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback  e:%s", Log.getStackTraceString(e));
            // The parsed map is replaced, not extended, so the error report holds only the method
            // name and the exception text.
            map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "ReportErrorLog");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }

    }

    /**
     * Types 101 through 107 go to NovaWrapper's delegate and never reach ICallBack; every other
     * type is forwarded to the callback unchanged.
     */
    private static void ReportTitanProfile(int type, String reportjsonStr, boolean isMMTaskStr) {
        try {
            if (type == 101 || type == 102 || type == 103 || type == 104 || type == 105 || type == 106 || type == 107) {
                // For those types, a null or empty reportjsonStr is silently ignored, and the
                // method still returns before the callback code.
                if (!TextUtils.isEmpty(reportjsonStr)) {
                    // Parsing and the delegate call run on a background thread, so the native
                    // caller does not wait for them. Errors there must be caught inside the
                    // Runnable, because the outer catch has already returned by then.
                    ThreadRegistry.dispatchToBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The Runnable can capture type and reportjsonStr because neither
                                // is reassigned in this method.
                                TitanTaskReportStructure nuvaProfile = JSONFormatUtils.fromJson(reportjsonStr, TitanTaskReportStructure.class);
                                // A null parse result is skipped without any log entry.
                                if (null != nuvaProfile) {
                                    NovaWrapper.getDelegate().ReportNovaProfile(type, nuvaProfile.tags, nuvaProfile.fileds, nuvaProfile.values);
                                }
                            } catch (Throwable throwable) {
                                Logger.e(TAG, "ReportTitanProfile:json:parse:error:%s", SafeCalls.describe(throwable));
                            }
                        }
                    });
                }
                return;
            }
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "ReportTitanProfile , but callback is null");
                return;
            }
            tmpCallBack.ReportTitanProfile(type, reportjsonStr, isMMTaskStr);

        } catch (Exception e) {
            Logger.e(TAG, "jni callback ReportTitanProfile e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "ReportTitanProfile");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }

    }

    /**
     * backupIp is forwarded as the callback's host argument without any parsing.
     */
    private static void OnCommonScheduleInfo(String backupIp) {
        try {
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            tmpCallBack.OnCommonScheduleInfo(backupIp);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback OnCommonScheduleInfo e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "OnCommonScheduleInfo");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }
    }

    /**
     * Returns null when no callback is set, when it throws, or when it returns null itself, so
     * callers cannot tell these cases apart.
     */
    private static TitanDowngradeConfig GetDowngradeConfig() {
        try {
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "callback is null");
                return null;
            }
            return tmpCallBack.GetDowngradeConfig();
        } catch (Exception e) {
            Logger.e(TAG, "jni callback GetDowngradeConfig e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "GetDowngradeConfig");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }
        return null;
    }

    /**
     * Takes no input and returns nothing; it only forwards the call, using the usual null check
     * and error report.
     */
    private static void PrepareSessionConfig() {
        try {
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            tmpCallBack.PrepareSessionConfig();
        } catch (Exception e) {
            Logger.e(TAG, "jni callback e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "PrepareSessionConfig");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }
    }

    private static HashMap<String, String> GetPreLinkShardKeyInfo(String[] shardKeys) {
        // result starts as an empty map, so an exception before the callback returns still gives a
        // non-null map.
        HashMap<String, String> result = new HashMap<String, String>();
        try {
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "GetPreLinkShardKeyInfo callback is null!");
                if (null != shardKeys) {
                    // Fallback answer: each non-empty key maps to an empty string, e.g. ['a', '',
                    // null, 'b'] gives {a=, b=}; a null array gives an empty map.
                    for (String shardkey : shardKeys) {
                        if (!TextUtils.isEmpty(shardkey)) {
                            result.put(shardkey, "");
                        }
                    }
                }
                return result;
            }
            // The callback's map replaces the default entirely, so a null from the callback is
            // returned as null.
            result = tmpCallBack.GetPreLinkShardKeyInfo(shardKeys);
            Logger.i(TAG, "GetPreLinkShardKeyInfo:%s", result);
            return result;
        } catch (Exception e) {
            Logger.e(TAG, "jni callback  e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "GetPreLinkShardKeyInfo");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }
        // Reached only after an exception; it returns the empty default if the callback threw,
        // because the assignment never finished.
        return result;
    }

    /**
     * syncCookies is passed on as the same array reference and is not copied.
     */
    private static void DoMulticastSync(String host, String signalKey, byte[] syncCookies) {
        try {
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            tmpCallBack.DoMulticastSync(host, signalKey, syncCookies);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback DoMulticastSync e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "DoMulticastSync");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }
    }

    /**
     * Returns the callback's boolean, or false when no callback is set or it throws.
     */
    private static boolean OnMulticastData(String multicastData) {
        try {
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "callback is null");
                return false;
            }
            return tmpCallBack.OnMulticastData(multicastData);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback OnMulticastData e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "OnMulticastData");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }
        return false;
    }

    /**
     * Takes no arguments; it only forwards the call, using the usual null check and error report.
     */
    private static void OnRefreshMulticastGroupList() {
        try {
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            tmpCallBack.OnRefreshMulticastGroupList();
        } catch (Exception e) {
            Logger.e(TAG, "jni callback OnRefreshMulticastGroupList e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "OnRefreshMulticastGroupList");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }
    }

    /**
     * Returns false when no callback is set or an exception is caught; otherwise it returns the
     * callback's answer.
     */
    private static boolean OnTitanReportMulticast(String appendInfoStr) {
        try {
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "callback is null");
                return false;
            }
            return tmpCallBack.OnTitanReportMulticast(appendInfoStr);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback OnTitanReportMulticast e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "DoMulticastSync");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }
        return false;
    }

    /**
     * taskStat is forwarded unparsed; any structure in it is left to the callback.
     */
    private static void ReportTask(String taskStat) {
        try {
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            tmpCallBack.ReportTask(taskStat);

        } catch (Exception e) {
            Logger.e(TAG, "jni callback ReportTask e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "ReportTask");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }
    }

    /**
     * Goes to the NTP service delegate on Titan's app delegate instead of the shared callback, so
     * it does not depend on setCallBack. A null anywhere in that chain would throw
     * NullPointerException, which the catch below logs and reports.
     */
    private static void ReportNativeTimestampGap(long gap, long netCost) {
        Logger.d(TAG, "ReportNativeTimestampGap:gap:%d, netCost:%d", gap, netCost);
        try {
            Titan.getAppDelegate().getNTPServiceDelegate().reportNativeTimestampGap(gap, netCost);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "ReportNativeTimestampGap");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }
    }

    /**
     * Forwards both values unchanged, using the usual null check and error report.
     */
    private static void OnExtensionInfo(int extensionType, String appendInfo) {
        try {
            ICallBack tmpCallBack = C2Java.callBack;
            if (tmpCallBack == null) {
                Logger.e(TAG, "callback is null");
                return;
            }
            tmpCallBack.OnExtensionInfo(extensionType, appendInfo);
        } catch (Exception e) {
            Logger.e(TAG, "jni callback OnExtensionInfo e:%s", Log.getStackTraceString(e));
            HashMap<String, String> map = new HashMap<String, String>();
            SafeCalls.put(map, "c2java", "OnExtensionInfo");
            SafeCalls.put(map, "exeption", e.toString());
            reportError(map);
        }
    }

    /**
     * Sends an HTTP request for native code and reports the result through
     * TitanLogic.onHttpResponse, keyed by id. An empty url or method, or a method that is not
     * allowed, ends the call with no onHttpResponse at all.
     */
    private static void SendHttpRequest(long id, String method, String requestUrl, String headerStr, byte[] body) {
        Logger.i(TAG, "SendHttpRequest id:%d, url:%s", id, requestUrl);
        if (TextUtils.isEmpty(requestUrl)) {
            Logger.e(TAG, "SendHttpRequest but url is emtpy");
            return;
        }
        if (TextUtils.isEmpty(method)) {
            Logger.e(TAG, "SendHttpRequest but method is emtpy, use post");
            return;
        }
        final HashMap<String, String> headers = new HashMap<String, String>();
        final String url = requestUrl;
        if (!TextUtils.isEmpty(headerStr)) {
            // Headers arrive as 'name::::value' entries joined by ';;;;', e.g. 'A::::1;;;;B::::2'
            // gives {A=1, B=2}; an entry that does not split into exactly two parts is skipped
            // with a warning.
            String[] headerArr = SafeCalls.split(headerStr, ";;;;");
            for (String header : headerArr) {
                String[] entry = SafeCalls.split(header, "::::");
                if (entry != null && entry.length == 2) {
                    SafeCalls.putEntry(headers, entry[0], entry[1]);
                } else {
                    Logger.w(TAG, "id:%d, url:%s, header split error, headerStr:%s", id, url, headerStr);
                }
            }
        } else {
            Logger.i(TAG, "headerStr is empty");
        }
        // A POST with no body, or an empty one, only logs a warning and is still sent.
        if ((body == null || body.length <= 0) && SafeCalls.stringEqualsIgnoreCase(method, "POST")) {
            Logger.w(TAG, "id:%d, url:%s, POST but no body.", id, url);
        }
        // requestId and url are final copies so the anonymous callback below can capture them.
        final long requestId = id;
        // Upper-casing first makes the method check case-insensitive, so 'get' is accepted as GET.
        method = method.toUpperCase();
        // Only GET, POST, OPTION and PUT are accepted; any other method, such as DELETE, ends the
        // call here with no response to native.
        if (!SafeCalls.stringEquals(method, "GET")
                && !SafeCalls.stringEquals(method, "POST")
                && !SafeCalls.stringEquals(method, "OPTION")
                && !SafeCalls.stringEquals(method, "PUT")) {
            Logger.e(TAG, "invalid method:%s", method);
            return;
        }
        Titan.getAppDelegate().getHttpRequestDelegate().sendHttpRequest(method, url, headers, body, null, new ITitanAppDelegate.IHttpRequestCallback() {
            @Override
            public void onFailure(Exception e) {
                Logger.e(TAG, "id:%d ,url:%s", requestId, url);
                // A failure before any response is reported with status -1 and no headers or body;
                // -2 is used separately, when passing on a real response throws.
                TitanLogic.onHttpResponse(requestId, -1, null, null);
            }

            @Override
            public void onResponse(int statusCode, Map<String, String> headers, byte[] body) {
                Logger.i(TAG, "id:%d, url:%s,satusCode:%d responseHeaders:%s",
                        requestId, url, statusCode, (headers != null ? headers.toString() : null));
                StringBuilder headersBuilder = new StringBuilder();
                // Response headers are encoded back into the '::::'/';;;;' form, e.g. {A=1}
                // becomes 'A::::1;;;;' with a trailing separator; entries with an empty or null
                // key or value are left out.
                if (headers != null) {
                    for (String key : headers.keySet()) {
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty((String) SafeCalls.get(headers, key))) {
                            headersBuilder.append(key).append("::::").append((String) SafeCalls.get(headers, key)).append(";;;;");
                        }
                    }
                } else {
                    Logger.e(TAG, "onResponse  headers is null");
                }
                try {
                    TitanLogic.onHttpResponse(requestId, statusCode, headersBuilder.toString(), body);
                } catch (UnsatisfiedLinkError error) {
                    Logger.w(TAG, "id:%d, url:%s, onResponse e:%s",
                            requestId, url, Log.getStackTraceString(error));
                } catch (Exception e) {
                    Logger.w(TAG, "id:%d, url:%s, onResponse e:%s, tid:%d",
                            requestId, url, Log.getStackTraceString(e), Thread.currentThread().getId());
                    // Status -2 tells native that passing on the real response failed; if this
                    // second call also throws, the exception leaves onResponse.
                    TitanLogic.onHttpResponse(requestId, -2, null, null);
                }
            }
        });
    }

    /**
     * Only writes the map to the error log; nothing else is done with it.
     */
    private static void reportError(Map<String, String> dataMap) {
        Logger.e(TAG, "dataMap:%s", dataMap == null ? "null" : dataMap.toString());
    }

    /**
     * Replaces the shared target for all later calls; passing null makes each callback-based
     * method return its fallback.
     */
    public static void setCallBack(ICallBack cb) {
        C2Java.callBack = cb;
    }

}
