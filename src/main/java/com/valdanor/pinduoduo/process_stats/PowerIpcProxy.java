/*
 * Calling-side wrapper around one remote ConMainInterface binder, tagged with processName for
 * logging. connect registers a death recipient and stores the service. Each query then checks
 * isConnected, sends a numbered runAction or getMemoryInfo, and parses the returned string back
 * into numbers, lists or maps. The service field is the shared state: it is cleared when the
 * binder dies or a call throws DeadObjectException, and until connect succeeds again each query
 * returns its fallback (0, false, an empty list or null).
 */
package com.valdanor.pinduoduo.process_stats;

import android.os.DeadObjectException;
import android.os.Debug;
import android.os.IBinder;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.power.base.cpu.TaskRecord;
import com.valdanor.pinduoduo.process_stats.counter.ProcCounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class PowerIpcProxy {
    /**
     * Null whenever not connected; isConnected is only a null test on this field.
     */
    private ConMainInterface service;
    private final String processName;

    public PowerIpcProxy(String processName) {
        this.processName = processName;
    }

    private void handleException(Exception e) {
        // Only a dead remote clears the connection; other failures, such as a parse error, keep
        // it.
        if (e instanceof DeadObjectException) {
            service = null;
        }
    }

    public boolean connect(IBinder obj) {
        try {
            // Linked before the service is stored: if the binder is already dead, linkToDeath
            // throws, the catch returns false and service is left unchanged.
            obj.linkToDeath(new IBinder.DeathRecipient() {
                final IBinder binder;

                {
                    // Keeps the linked binder so binderDied can unlink this same recipient.
                    binder = obj;
                }

                @Override
                public void binderDied() {
                    // Clearing service makes each query return its fallback until connect is
                    // called again.
                    service = null;
                    Logger.i("PowerIpc.Proxy", processName + " binder die!");
                    try {
                        binder.unlinkToDeath(this, 0);
                    } catch (Exception e) {
                        Logger.e("PowerIpc.Proxy", e);
                    }
                }
            }, 0);
            service = ConMainInterface.Stub.asInterface(obj);
            return true;
        } catch (Exception e) {
            Logger.e("PowerIpc.Proxy", processName + " binder disconnect failed !", e);
            return false;
        }
    }

    public boolean isConnected() {
        return null != service;
    }

    public long getProcCpuTime() {
        try {
            if (isConnected()) {
                String result = service.runAction(1);
                if (!TextUtils.isEmpty(result)) {
                    // A non-numeric reply throws NumberFormatException, which the catch turns into
                    // the 0 fallback.
                    return Long.parseLong(result);
                }
            }
        } catch (Exception e) {
            handleException(e);
            Logger.e("PowerIpc.Proxy", processName + ", failed to get ProcCpuTime!", e);
        }
        return 0L;
    }

    public List<long[]> getCpuClusterSteps() {
        // Starts empty, so a failure or an empty reply yields an empty list rather than null.
        List<long[]> result = new ArrayList<>();
        try {
            if (isConnected()) {
                String data = service.runAction(11);
                if (!TextUtils.isEmpty(data)) {
                    result = JSONFormatUtils.fromJson2List(data, long[].class);
                }
            }
        } catch (Exception e) {
            handleException(e);
            Logger.e("PowerIpc.Proxy", processName + ", failed to get CpuClusterSteps!", e);
        }
        return result;
    }

    public boolean isLiveState() {
        // Only the process whose name equals the app package is asked; any other process is
        // reported as not live without an IPC call.
        if (!TextUtils.equals(AppBuildConfig.packageName, processName)) {
            return false;
        }
        try {
            if (isConnected()) {
                String result = service.runAction(2);
                if (!TextUtils.isEmpty(result)) {
                    // Boolean.parseBoolean is true only for "true", ignoring case, so any other
                    // reply means not live.
                    return Boolean.parseBoolean(result);
                }
            }
        } catch (Exception e) {
            handleException(e);
            Logger.e("PowerIpc.Proxy", processName + ", failed to get live state!", e);
        }
        return false;
    }

    public List<TaskRecord> getTaskStats() {
        try {
            if (isConnected()) {
                String statsInfo = service.runAction(3);
                if (TextUtils.isEmpty(statsInfo)) {
                    // An empty reply gives null, while a connected call whose elements all fail to
                    // parse gives an empty list.
                    return null;
                }
                JSONArray jsonList = new JSONArray(statsInfo);
                List<TaskRecord> stats = new ArrayList<>();
                for (int idx = 0; idx < jsonList.length(); ++idx) {
                    TaskRecord record = TaskRecord.fromJson(jsonList.getJSONObject(idx));
                    // Elements that TaskRecord.fromJson rejects with null are skipped instead of
                    // failing the whole list.
                    if (null != record) {
                        stats.add(record);
                    }
                }
                return stats;
            }
        } catch (Exception e) {
            handleException(e);
            Logger.e("PowerIpc.Proxy", processName + ", failed to get task stats!", e);
        }
        return null;
    }

    public void startStatsTasks() {
        try {
            if (isConnected()) {
                // The reply is ignored; the remote only switches its tracing state.
                service.runAction(7);
            }
        } catch (Exception e) {
            handleException(e);
            Logger.e("PowerIpc.Proxy", processName + ", failed to start stats tasks!", e);
        }
    }

    public void stopStatsTasks() {
        try {
            if (isConnected()) {
                service.runAction(8);
            }
        } catch (Exception e) {
            handleException(e);
            Logger.e("PowerIpc.Proxy", processName + ", failed to stop stats tasks!", e);
        }
    }

    Debug.MemoryInfo getMemoryInfo() {
        try {
            if (isConnected()) {
                // Can still return null when the remote wrote a 0 presence flag.
                return service.getMemoryInfo();
            }
        } catch (Exception e) {
            handleException(e);
            Logger.e("PowerIpc.Proxy", processName + ", failed to get memory info!", e);
        }
        return null;
    }

    public Map<String, String> getCurrentPage() {
        try {
            if (isConnected()) {
                String pageInfo = service.runAction(9);
                if (TextUtils.isEmpty(pageInfo)) {
                    return null;
                }
                JSONObject jsonMap = new JSONObject(pageInfo);
                Iterator<String> keys = jsonMap.keys();
                Map<String, String> pageMap = new HashMap<>();
                while (keys.hasNext()) {
                    String key = String.valueOf(keys.next());
                    // Values are stored as their string form, with "" as the fallback for a
                    // missing value.
                    pageMap.put(key, jsonMap.optString(key, ""));
                }
                return pageMap;
            }
        } catch (Exception e) {
            handleException(e);
            Logger.e("PowerIpc.Proxy", processName + ", failed to get cur page!", e);
        }
        return null;
    }

    public Map<String, Long> getPageCpuTimes() {
        // Checked before the try, unlike the other queries, but with the same null result.
        if (!isConnected()) {
            return null;
        }

        try {
            String mecoPages = service.runAction(6);
            if (TextUtils.isEmpty(mecoPages)) {
                return null;
            }
            JSONArray jsonList = new JSONArray(mecoPages);
            Map<String, Long> pages = new HashMap<>();
            for (int idx = 0; idx < jsonList.length(); ++idx) {
                ProcCounter counter = ProcCounter.fromJson(jsonList.getJSONObject(idx));
                if (null != counter) {
                    // Duplicate page names are summed: entries {a, 3} and {a, 4} give a=7.
                    Long time = (Long) NullSafeOps.safeMapGet(pages, counter.name);
                    pages.put(counter.name, (time == null) ? counter.count : (time + counter.count));
                }
            }
            return pages;
        } catch (Exception e) {
            handleException(e);
            Logger.e("PowerIpc.Proxy", processName + ", failed to get page cpu time!", e);
        }

        return null;
    }
}
