/*
 * Holds one process-wide ITitanNetLog sink for network metrics. The singleton is built on the
 * first getInstance call. Its constructor keeps a sink that is already set, or tries to
 * instantiate realTitanNetLogClass by reflection, and falls back to a no-op sink when that class
 * is unset or its instantiation fails. setiTitanNetLog can swap the sink at any time, and
 * getITitanNetLog returns whichever sink was set last.
 */
package com.valdanor.basiccomponent.titan.util;

import com.valdanor.core.log.Logger;

public class TitanNetLogger {

    /**
     * Class the constructor instantiates through its no-arg constructor; it is read only once,
     * when the singleton is first built.
     */
    private static Class<? extends ITitanNetLog> realTitanNetLogClass;
    private static ITitanNetLog titanNetLog;

    /**
     * If setiTitanNetLog ran before the first getInstance, that sink is kept and no reflection
     * happens.
     */
    private TitanNetLogger() {
        ITitanNetLog tmp = null;
        if (titanNetLog == null) {
            try {
                if (realTitanNetLogClass != null) {
                    tmp = realTitanNetLogClass.newInstance();
                    if (tmp != null) {
                        Logger.i("TitanNetLog", "realTitanNetLogClass reflect success");
                    } else {
                        Logger.i("TitanNetLog", "realTitanNetLogClass reflect failed");
                    }
                } else {
                    Logger.i("TitanNetLog", "realTitanNetLogClass empty");
                }
            } catch (Exception e) {
                Logger.i("TitanNetLog", e.toString());
            } finally {
                if (tmp == null) {
                    Logger.i("TitanNetLog", "default iTitanNetLog");
                    // No-op sink: every record call is dropped, so callers of getITitanNetLog need
                    // no null check after construction.
                    tmp = new ITitanNetLog() {
                        public void recordTitanPush(String msg, long costTime) {
                        }

                        public void recordTitanPing(long duration) {
                        }

                        public void recordTitanConnect() {
                        }

                        public void recordTitanApiInfo(String t, long outTotalTime, long outBackgroudTime, long outRequestSerializeTime, String desc) {
                        }

                        public void recordTitanInnerInfo(String t, long pushTotalTime, long dncTotalTime, long reqTotalTime) {
                        }

                        public void recordTitanConnectInfo(long start, long total, String extStr) {
                        }

                        public void recordTitanHttpDnsInfo(String msg) {
                        }

                        public void recordGslbNetInfo(String type, long depTime, long errCode, long pingTime) {
                        }
                    };
                }
                titanNetLog = tmp;
            }
        } else {
            Logger.i("TitanNetLog", "iTitanNetLog not null");
        }
    }

    public static TitanNetLogger getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Writes the static field directly, without going through the singleton. Calling it before
     * getInstance makes the constructor keep this value.
     */
    public static void setiTitanNetLog(ITitanNetLog iTitanNetLog) {
        titanNetLog = iTitanNetLog;
    }

    public ITitanNetLog getITitanNetLog() {
        return titanNetLog;
    }

    public interface ITitanNetLog {
        void recordGslbNetInfo(String type, long depTime, long errCode,
                               long pingTime);

        void recordTitanApiInfo(String t, long outTotalTime, long outBackgroudTime, long outRequestSerializeTime,
                                String desc);

        void recordTitanConnect();

        void recordTitanConnectInfo(long start, long total, String extStr);

        void recordTitanHttpDnsInfo(String msg);

        void recordTitanInnerInfo(String t, long pushTotalTime, long dncTotalTime, long reqTotalTime);

        void recordTitanPing(long duration);

        void recordTitanPush(String msg, long costTime);
    }

    /**
     * Holder idiom: INSTANCE is created, and the constructor runs, on the first getInstance call.
     * Class initialization makes this happen once.
     */
    private static class InstanceHolder {
        private static final TitanNetLogger INSTANCE = new TitanNetLogger();

        private InstanceHolder() {
        }
    }
}
