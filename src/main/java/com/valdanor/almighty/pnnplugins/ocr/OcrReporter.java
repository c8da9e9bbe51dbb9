/*
 * Collects per-run OCR metrics and sends one report for each detection result. The detector sets
 * the fixed fields during init: type, model and framework versions, group id, fp16 support and
 * config tags. It calls markStart before each run and recordResult when a native result code is
 * read. recordResult updates the counters and window state, and reportOnce then builds string,
 * long and float maps for the client reporter. mapResultCode folds bank-card codes into 4 or 5 and
 * leaves other types' codes unchanged.
 */
package com.valdanor.almighty.pnnplugins.ocr;

import android.os.Build;
import android.os.SystemClock;

import com.valdanor.almighty.client.AlmightyFacade;
import com.valdanor.almighty.core.AlmightyClient;
import com.valdanor.almighty.util.StringUtils;
import com.valdanor.almighty.ocr.bean.OcrType;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class OcrReporter {
    /**
     * Runs that take longer than this many milliseconds, one minute, are not reported.
     */
    private static final long EXCEPTION_TIME = 60000;
    private static final String TAG = "Almighty.AlmightyOcrReporter";
    private int configureTag;
    private int secondConfigureTag;
    private int successCount;
    private long firstTime;
    private long windowStartTime;
    private long firstSuccessTime;
    private long lastFailTime;
    private String groupId;
    private int modelVersion;
    private int frameworkVersion;
    private long startTime;
    private long endTime;
    private int lastResult;
    private int runCount;
    private int exceptionCount;
    private int exceptionFlag;
    private int maxResult;
    private String supportFp16;
    private boolean reportEnabled;
    private OcrType type;
    private int resultFlag;
    private String cpuAbi;
    private String timeZoneId;
    private String engineInfo;
    private String debugInfo;
    private Map<String, String> extraTags;
    private ReportHost host;

    /**
     * The CPU ABI and time zone are captured once, when the reporter is constructed.
     */
    public OcrReporter() {
        this.reportEnabled = false;
        this.type = OcrType.GENERAL;
        this.resultFlag = 0;
        this.cpuAbi = Build.CPU_ABI;
        this.timeZoneId = TimeZone.getDefault().getID();
        this.engineInfo = "";
        this.debugInfo = "";
        this.extraTags = new HashMap();
    }


    /**
     * The cost is endTime minus startTime: 1000 and 1250 give 250 ms, reported as both DetectCost
     * and RecognizeTime, while a gap over 60000 ms skips the report. CpuArch is added only for
     * bank cards and ends in _fp16 only when supportFp16 parses to 1.
     */
    private void reportOnce(int pnnResult) {
        boolean exceptionTime = isExceptionTime(endTime - startTime);
        if (exceptionTime) {
            Logger.w(TAG, "reportOnce isExceptionTime:%d", (endTime - startTime));
            return;
        }
        HashMap tags = new HashMap();
        NullSafeOps.safeMapPut(tags, "EventId", String.valueOf(2));
        NullSafeOps.safeMapPut(tags, "Type", String.valueOf(type.value));
        NullSafeOps.safeMapPut(tags, "ConfigureTag", String.valueOf(configureTag));
        NullSafeOps.safeMapPut(tags, "SecondConfigureTag", String.valueOf(secondConfigureTag));
        NullSafeOps.safeMapPut(tags, "Result", String.valueOf(pnnResult));
        if (type == OcrType.BANK_CARD) {
            String cpuArchTag;
            if (StringUtils.isEmpty(supportFp16)) {
                cpuArchTag = cpuAbi + "_fp32";
            } else {
                cpuArchTag = cpuAbi + (SafeCalls.parseInt(supportFp16) == 1 ? "_fp16" : "_fp32");
            }
            NullSafeOps.safeMapPut(tags, "CpuArch",cpuArchTag);
        }
        NullSafeOps.safeMapPut(tags, "GroupId",groupIdFor(type));
        HashMap longMap = new HashMap();
        NullSafeOps.safeMapPut(longMap, "FrameworkVersion",(long)(frameworkVersion));
        NullSafeOps.safeMapPut(longMap, "ModelVersion",(long)(modelVersion));
        HashMap floatMap = new HashMap();
        float cost = (float) (endTime - startTime);
        NullSafeOps.safeMapPut(floatMap, "DetectCost",cost);
        NullSafeOps.safeMapPut(floatMap, "RecognizeTime",cost);
        Logger.i(TAG, "reportOnce, tags:%s, longMap:%s, floatMap:%s", tags, longMap, floatMap);
        reportPmm(tags, null, longMap, floatMap);
    }

    private boolean isExceptionTime(long useTime) {
        return useTime > EXCEPTION_TIME;
    }

    /**
     * Returns the group id set during init, or an empty string when none was set.
     */
    private String groupIdFor(OcrType ocrTpye) {
        String result;
        String gId = groupId;
        if (gId == null) {
            result = "";
        } else {
            result = gId;
        }
        return result;
    }

    /**
     * Nothing is sent when no client is available; reportOnce always passes null for the blob tag
     * map.
     */
    private void reportPmm(Map<String,String> stringTags, Map<String,String> blobTags, Map<String,Long> longMap, Map<String,Float> floatMap) {
        AlmightyClient almClient = AlmightyFacade.getAlmightyClient();
        if (almClient == null) {
            return;
        }
        almClient.getReporter().reportPMM(10680L, stringTags, blobTags, longMap, floatMap);
    }

    /**
     * Code 1 counts as neither normal nor abnormal. For bank cards every other code up to 160 is
     * normal and anything above 160 is abnormal; for other types only 5 is normal and only 4 is
     * abnormal.
     */
    private boolean isNormalResult(int pnnResult) {
        boolean result = false;
        if (pnnResult == 1) {
            return false;
        }
        if (type == OcrType.BANK_CARD) {
            if (pnnResult <= 160) {
                result = true;
            }
            return result;
        } else if (pnnResult == 5) {
            result = true;
        }
        return result;
    }

    private boolean isAbnormalResult(int pnnResult) {
        boolean result = false;
        if (pnnResult == 1) {
            return false;
        }
        if (type == OcrType.BANK_CARD) {
            if (pnnResult > 160) {
                result = true;
            }
            return result;
        } else if (pnnResult == 4) {
            result = true;
        }
        return result;
    }

    public void setType(OcrType value) {
        type = value;
    }

    public void setConfigureTag(int value) {
        configureTag = value;
    }

    public void setSecondConfigureTag(int value) {
        secondConfigureTag = value;
    }

    public void setSupportFp16(String value) {
        supportFp16 = value;
    }

    public void setModelVersion(int value) {
        modelVersion = value;
    }

    public void setFrameworkVersion(int value) {
        frameworkVersion = value;
    }

    public void setDebugInfo(String value) {
        debugInfo = value;
    }

    public void setHost(ReportHost value) {
        host = value;
    }

    public void setEngineInfo(String value) {
        engineInfo = value;
    }

    public void putExtraTag(String key, String value) {
        NullSafeOps.safeMapPut(extraTags, key, value);
    }

    public void markStart() {
        this.startTime = SystemClock.elapsedRealtime();
    }

    /**
     * A normal code closes the window once more than 500 ms have passed since the last non-normal
     * code. Any other code, including 1, opens a window at this run's start if none is open,
     * increments successCount and refreshes lastFailTime; code 1 also stamps firstSuccessTime.
     */
    public void recordResult(int pnnResult) {
        this.endTime = SystemClock.elapsedRealtime();
        if (isNormalResult(pnnResult)) {
            if (this.lastFailTime != -1 && SystemClock.elapsedRealtime() - this.lastFailTime > 500L) {
                windowStartTime = 0;
                this.lastFailTime = -1;
            }
        } else {
            if (this.firstTime == 0) {
                this.firstTime = startTime;
            }
            if (this.windowStartTime == 0) {
                this.windowStartTime = this.startTime;
            }
            successCount++;
            lastFailTime = SystemClock.elapsedRealtime();
            if (pnnResult == 1) {
                this.firstSuccessTime = SystemClock.elapsedRealtime();
            }
        }
        lastResult = pnnResult;
        if (type == OcrType.BANK_CARD) {
            // maxResult locks at 1 once a 1 is seen and otherwise keeps the largest code, so the
            // sequence 120, 150, 1, 200 leaves it at 1.
            if (maxResult != 1) {
                this.maxResult = pnnResult == 1 || pnnResult > this.maxResult ? pnnResult : maxResult;

            }
            // Code 110 adds to the exception count and sets the flag for this run only.
            if (pnnResult == 110) {
                exceptionCount++;
                exceptionFlag = 1;
            } else {
                exceptionFlag = 0;
            }
            runCount++;
        }
        reportOnce(pnnResult);
    }

    /**
     * For bank cards, codes above 160 map to 4, other codes up to 160 map to 5, and 1 stays 1. For
     * other types the output always equals the input, because only 4 and 5 are reclassified and
     * each maps to itself.
     */
    public int mapResultCode(int pnnResult) {
        int result;
        if (isAbnormalResult(pnnResult)) {
            result = 4;
        } else {
            result = isNormalResult(pnnResult) ? 5 : pnnResult;
        }
        return result;
    }

    public void setGroupId(String value) {
        groupId = value;
    }

    /**
     * Marker interface with no methods; the detector passes itself in through setHost.
     */
    public interface ReportHost {

    }
}
