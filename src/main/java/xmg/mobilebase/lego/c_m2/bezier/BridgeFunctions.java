/*
 * Static bridge functions that a script VM calls with a VMState and an array of argument
 * registers, each returning a VMTValue, which is undefined for calls made only for their side
 * effect. They convert arguments to Java strings, numbers or JSON through ValueConverter and pass
 * the work on to the host from LegoDependency.getHost(), to the current LegoContext, or to a
 * key-value provider, then wrap any result back into a VMTValue. Key-value stores travel through
 * the script as wrapped Java objects: getMmkvProvider or getMmkvById hands one out, and the store
 * calls read it back from their first register. Keyboard callbacks are tied together by the
 * integer ID that addKeyboardListener returns and removeKeyboardListener takes. In debug mode
 * several calls also append a line to the VM log.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.lego.dependency.IMMKVProvider;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.dependency.LegoHost;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.PerfTracker2;
import com.valdanor.pinduoduo.lego.v8.context.SharedMemoryStorage;
import com.valdanor.pinduoduo.lego.v8.report.DebugRegistry;

import java.util.Map;

import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.ValueConverter;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;
import xmg.mobilebase.lego.utils.KeyboardMonitorHelper;

/**
 * 基础桥接函数
 */
public class BridgeFunctions {

    // ========== MMKV ==========

    /**
     * 对 MMKV 实例调用 apply()
     */
    public static VMTValue applyKv(VMState vm, VMTValue[] regs) {
        // The first register must hold an IMMKVProvider, such as the one getMmkvProvider wraps.
        // Any other object makes this cast throw ClassCastException.
        IMMKVProvider provider = (IMMKVProvider) regs[0].getObject(vm);
        provider.apply();
        return VMTValue.undefined(vm);
    }

    /**
     * 对 MMKV 实例调用 commit()，返回提交结果
     */
    public static VMTValue commitKv(VMState vm, VMTValue[] regs) {
        IMMKVProvider provider = (IMMKVProvider) regs[0].getObject(vm);
        // Unlike applyKv, the provider's commit result is returned to the script as a boolean.
        boolean result = provider.commit();
        return VMTValue.fromBoolean(vm, result);
    }

    // ========== ContextInfo ==========

    /**
     * 返回上下文信息
     */
    public static VMTValue getContextInfo(VMState vm, VMTValue[] regs) {
        LegoContext context = vm.getContext();
        return VMTValue.fromInt(vm, context.getContextInfo());
    }

    // ========== 系统信息 ==========

    /**
     * 通过宿主获取系统信息
     */
    public static VMTValue getSystemInfo(VMState vm, VMTValue[] regs) {
        // The value returned is the host's local time as a long, not a structured info object.
        return VMTValue.fromLong(vm, LegoDependency.getHost().getLocalTime());
    }

    // ========== 键盘监听 ==========

    /**
     * 初始化键盘监听 + 注册回调
     */
    public static VMTValue addKeyboardListener(VMState vm, VMTValue[] regs) {
        LegoContext context = vm.getContext();

        if (regs == null) {
            context.getLogger().e("CM2Custom", "keyboardAddListener args is null");
            return VMTValue.undefined(vm);
        }

        // This null check comes after the null-argument log above, which still reaches through
        // context. Without a context nothing is set up and the result is undefined.
        if (context == null) {
            return VMTValue.undefined(vm);
        }
        // Listening is switched on and the monitor is set up before the callback is checked. So a
        // null first register still turns listening on, but the call returns undefined.
        context.setKeyboardListening(true);
        KeyboardMonitorHelper.init(context);

        VMTValue callbackVal = regs[0]; // callback 参数
        if (callbackVal != null && context.getDataRegistry() != null) {
            // The callback is stored as a node in the data registry, and the integer the registry
            // returns is the handle that removeKeyboardListener takes. Without a registry,
            // listening stays on but no handle is returned.
            int instance = context.getDataRegistry().register(ValueConverter.toNode(vm, callbackVal));
            // 返回 instance ID，移除监听时传回
            return VMTValue.fromInt(vm, instance);
        }

        return VMTValue.undefined(vm);
    }

    /**
     * 移除键盘监听：传入 instance 时移除对应监听，无参数时移除全部
     */
    public static VMTValue removeKeyboardListener(VMState vm, VMTValue[] regs) {
        LegoContext context = vm.getContext();
        // With no arguments every registered callback is dropped. Otherwise only the one whose ID
        // is in the first register is dropped. A missing registry makes either branch do nothing.
        if (regs == null || regs.length <= 0) {
            if (context.getDataRegistry() != null) {
                context.getDataRegistry().unregisterAll();
            }
        } else {
            VMTValue instance = regs[0];
            if (context.getDataRegistry() != null) {
                context.getDataRegistry().unregister(instance.asInt());
            }
        }
        return VMTValue.undefined(vm);
    }

    // ========== SSR 预加载 ==========

    /**
     * 通过宿主预加载 ssrApi
     */
    public static VMTValue preloadLds(VMState vm, VMTValue[] regs) {
        // With no arguments nothing is preloaded and the host is not called.
        if (ValueConverter.lengthOf(regs) < 1) {
            return VMTValue.undefined(vm);
        }
        String ssrApi = regs[0].asString();

        if (vm.isDebug()) {
            vm.getLogs().appendLog(vm, "[preloadLDS] ssrApi:" + ssrApi);
        }

        LegoDependency.getHost().preloadLds(ssrApi);

        return VMTValue.undefined(vm);
    }

    // ========== 性能统计 ==========

    /**
     * 获取性能信息
     * options 作为字符串参数传入，如 "cpu", "mem", "battery", "isRestored"
     */
    public static VMTValue getPerformanceStats(VMState vm, VMTValue[] regs) {
        String type = "all";
        if (ValueConverter.lengthOf(regs) > 0) {
            // A string argument (type -2) picks the option. Any type other than 0 or -2 sets type
            // to null, which makes the call return undefined below. For example, a number argument
            // yields undefined, while a missing argument yields all four fields.
            if (regs[0].getType() != 0) {
                if (regs[0].getType() == -2) {
                    type = regs[0].asString();
                } else {
                    type = null;
                }
            }
            // 类型为 0 时保持默认 "all"
        }

        if (type == null) {
            return VMTValue.undefined(vm);
        }
        try {
            JSONObject result = new JSONObject();

            LegoHost host = LegoDependency.getHost();

            // "all" fills the four keys, and each single option fills only its own key. For
            // example, "cpu" gives {cpu: value}, while an unknown string such as "gpu" gives {}.
            switch (type) {
                case "all":
                    result.put("cpu", host.getPerfMetricValue());
                    result.put("mem", host.getPerfExtras());
                    result.put("battery", host.getPerfDetails());
                    result.put("isRestored", vm.getContext().isRestored());
                    break;
                case "cpu":
                    result.put("cpu", host.getPerfMetricValue());
                    break;
                case "mem":
                    result.put("mem", host.getPerfExtras());
                    break;
                case "battery":
                    result.put("battery", host.getPerfDetails());
                    break;
                case "isRestored":
                    result.put("isRestored", vm.getContext().isRestored());
                    break;
                default:
                    // 未知 type：返回空对象
                    break;
            }

            // The JSON object becomes a script object. Any exception thrown while building it is
            // printed and turned into undefined.
            return ValueConverter.fromJava(vm, result);

        } catch (Exception e) {
            e.printStackTrace();
            return VMTValue.undefined(vm);
        }
    }


    // ========== 打开协议 ==========

    /**
     * void openScheme(scheme)
     */
    public static VMTValue openScheme(VMState vm, VMTValue[] regs) {
        // Null or empty schemes open nothing. A scheme without the fixed prefix gets the prefix
        // put in front, so "goods?id=1" becomes that prefix followed by "goods?id=1". A scheme
        // that already starts with the prefix is used unchanged.
        String scheme = regs[0].asString();

        if (!TextUtils.isEmpty(scheme)) {
            if (!scheme.startsWith("example://app.example/")) {
                scheme = "example://app.example/" + scheme;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));

            LegoContext context = vm.getContext();
            // When the underlying Android context is not an Activity, an extra flag is added to
            // the intent before startActivity. An Activity context starts it without the flag.
            if (!(context.getContext() instanceof Activity)) {
                intent.addFlags(268435456);
            }
            context.getContext().startActivity(intent);
        }

        return VMTValue.undefined(vm);
    }

    // ========== 上下文值设置 ==========

    /**
     * 写入 LegoContext 的自定义数据存储
     */
    public static VMTValue putContextValue(VMState vm, VMTValue[] regs) {
        VMTValue keyVal = regs[0];
        Object key = null;
        // Only string and number keys are converted, and numeric keys go through asInt. A key of
        // any other type leaves key as null, and that null is still passed to setProperty.
        switch (keyVal.getType()) {
            case -2: // STRING
                key = keyVal.asString();
                break;
            case 2: // NUM
                key = keyVal.asInt();
                break;
        }
        // The second register is stored as a node, not as a plain Java object.
        vm.getContext().setProperty(key, ValueConverter.toNode(vm, regs[1]));
        return VMTValue.undefined(vm);
    }

    // ========== KV Boolean ==========

    /**
     * boolean getKvBoolean(key, defaultValue)
     * 从宿主获取持久化的布尔值
     */
    public static VMTValue getKvBoolean(VMState vm, VMTValue[] regs) {
        String key = regs[0].asString();
        // With only a key given, the default passed to the host is false.
        boolean defaultValue = false;
        if (regs.length >= 2) {
            defaultValue = regs[1].asBoolean();
        }
        boolean result = LegoDependency.getHost().getConfigBoolean(key, defaultValue);
        return VMTValue.fromBoolean(vm, result);
    }

    // ========== 页面通知 ==========

    /**
     * 通知页面出现
     */
    public static VMTValue notifyPageAppear(VMState vm, VMTValue[] regs) {
        if (vm.getContext() != null && vm.getContext().getDataProvider() != null) {
            // Foreground is set to true only when at least one argument is given. The argument's
            // value does not change the outcome.
            if (regs.length > 0) {
                String pageAlias = regs[0].asString();
                vm.getContext().getDataProvider().setForeground(true);
            }
        }
        return VMTValue.undefined(vm);
    }

    /**
     * 通知页面消失
     */
    public static VMTValue notifyPageDisappear(VMState vm, VMTValue[] regs) {
        if (vm.getContext() != null && vm.getContext().getDataProvider() != null) {
            // Same rule as notifyPageAppear, but the foreground flag is set to false.
            if (regs.length > 0) {
                String pageAlias = regs[0].asString();
                vm.getContext().getDataProvider().setForeground(false);
            }
        }
        return VMTValue.undefined(vm);
    }

    // ========== 页面状态更新 ==========

    /**
     * void Lego_updateState(node)
     * 更新页面状态，委托给 LegoHost
     */
    public static VMTValue updateLegoState(VMState vm, VMTValue[] regs) {
        // A null extra-data object ends the call with an error log, before the first register is
        // read.
        if (vm.getContext().getExtraData() == null) {
            vm.getContext().getLogger().e("CM2Custom", "call Lego_updateState, pageProvider is null");
            return VMTValue.undefined(vm);
        }
        VMTValue stateVal = regs[0];
        Object stateJava = ValueConverter.toJava(vm, stateVal);
        // Only a state that converts to a JSONObject reaches the host. Arrays and primitives are
        // ignored.
        if (stateJava instanceof JSONObject) {
            LegoDependency.getHost().handleDataSourceState(vm.getContext(), (JSONObject) stateJava);
        }
        return VMTValue.undefined(vm);
    }

    // ========== 性能监控 ==========

    /**
     * 通知页面加载
     */
    public static VMTValue notifyPageLoad(VMState vm, VMTValue[] regs) {
        // Both page notifications need a context and its data provider, and do nothing without
        // them. Neither one reads its arguments.
        if (vm.getContext() != null && vm.getContext().getDataProvider() != null) {
            vm.getContext().getDataProvider().recordOnload(vm.getContext());
        }
        return VMTValue.undefined(vm);
    }

    /**
     * 通知页面就绪
     */
    public static VMTValue notifyPageReady(VMState vm, VMTValue[] regs) {
        if (vm.getContext() != null && vm.getContext().getDataProvider() != null) {
            vm.getContext().getDataProvider().recordFirstScreen();
        }
        return VMTValue.undefined(vm);
    }

    // ========== custom_data ==========

    /**
     * 将 customData 通过宿主更新到页面
     */
    public static VMTValue updateCustomData(VMState vm, VMTValue[] regs) {
        Object dataObj = ValueConverter.toJava(vm, regs[0]);
        // Non-object data is ignored. Object data is dispatched to the host together with the
        // current context.
        if (dataObj instanceof JSONObject) {
            LegoDependency.getHost().dispatchJson(vm.getContext(), (JSONObject) dataObj);
        }
        return VMTValue.undefined(vm);
    }

    // ========== clickTrack ==========

    /**
     * 点击打点
     */
    public static VMTValue trackClick(VMState vm, VMTValue[] regs) {
        Object dataObj = ValueConverter.toJava(vm, regs[0]);
        // Only object data is reported. In debug mode it goes to the VM log before the report, and
        // it always goes to LegoLog after it.
        if (dataObj instanceof JSONObject) {
            if (vm.isDebug()) {
                vm.getLogs().appendLog(vm, "[clickTrack] stat_track:" + ((JSONObject) dataObj).toString());
            }
            LegoDependency.getHost().getReportListener().trackClick(vm.getContext(), (JSONObject) dataObj);
            LegoLog.info("LegoV8.El", "clickTrack: " + dataObj.toString());
        }
        return VMTValue.undefined(vm);
    }

    // ========== track ==========

    /**
     * track(data, op, subOp)
     * 业务埋点和曝光打点
     */
    public static VMTValue trackEvent(VMState vm, VMTValue[] regs) {
        Object dataObj = ValueConverter.toJava(vm, regs[0]);
        if (dataObj instanceof JSONObject) {
            // Two or more arguments make this a business event, which is sent only when op is
            // non-empty. subOp stays null unless a third argument is given. For example,
            // track(data, "buy") sends op "buy" with a null subOp, and track(data, "") sends
            // nothing.
            if (regs.length > 1) {
                String op = regs[1].asString();
                String subOp = null;
                if (regs.length > 2) {
                    subOp = regs[2].asString();
                }
                if (!TextUtils.isEmpty(op)) {
                    if (vm.isDebug()) {
                        vm.getLogs().appendLog(vm, "[track] data:" + ((JSONObject) dataObj).toString() + " op:" + op + " subOp:" + subOp);
                    }
                    LegoDependency.getHost().getReportListener().trackEvent(vm.getContext(), (JSONObject) dataObj, op, subOp);
                }
            } else {
                // A single argument makes this an impression report with no op.
                if (vm.isDebug()) {
                    vm.getLogs().appendLog(vm, "[track] data:" + ((JSONObject) dataObj).toString());
                }
                LegoDependency.getHost().getReportListener().trackImpr(vm.getContext(), (JSONObject) dataObj);
            }
        }
        return VMTValue.undefined(vm);
    }

    // ========== monitor ==========

    /**
     * monitor(data, section, tag)
     * custom 性能监控上报
     */
    public static VMTValue reportMonitor(VMState vm, VMTValue[] regs) {
        LegoContext context = vm.getContext();
        int paramLength = regs.length;
        if (context != null && context.getDataProvider() != null) {
            if (paramLength > 0) {
                Object dataObj = ValueConverter.toJava(vm, regs[0]);
                // Section is null with fewer than two arguments, and the tag defaults to 10278
                // with fewer than three. So monitor(data) reports data under that tag with no
                // section. Non-object data is dropped after the arguments are read.
                String section = paramLength > 1 ? regs[1].asString() : null;
                int tag = paramLength > 2 ? regs[2].asInt() : 10278;
                PerfTracker2 perfTracker = context.getDataProvider();
                if (dataObj instanceof JSONObject) {
                    if (vm.isDebug()) {
                        vm.getLogs().appendLog(vm, "[monitor] param:" + ((JSONObject) dataObj).toString());
                    }
                    perfTracker.reportResult(tag, section, (JSONObject) dataObj, null);
                }
            }
        }
        return VMTValue.undefined(vm);
    }

    /**
     * reportMonitorWithTag(metrics)
     */
    public static VMTValue reportMonitorWithTag(VMState vm, VMTValue[] regs) {
        LegoContext context = vm.getContext();
        // A missing context, provider or argument returns undefined before any conversion.
        if (context == null || context.getDataProvider() == null || regs == null || regs.length <= 0) {
            return VMTValue.undefined(vm);
        }
        Object metricsMap = ValueConverter.toJava(vm, regs[0]);
        PerfTracker2 perfTracker = context.getDataProvider();
        if (metricsMap instanceof JSONObject) {
            if (vm.isDebug()) {
                vm.getLogs().appendLog(vm, "[monitorWithTag] metrics:" + ((JSONObject) metricsMap).toString());
            }
            // The metrics object is passed whole to reportJson. Non-object input is ignored.
            perfTracker.reportJson((JSONObject) metricsMap);
        }
        return VMTValue.undefined(vm);
    }

    // ========== storage ==========

    /**
     * getStoredValue(defaultValue, storageKey) → string
     * 通过宿主读取存储值，键为 storageKey + "." + 第一个参数
     */
    public static VMTValue getStoredValue(VMState vm, VMTValue[] regs) {
        // The first register is not used as a fallback; its string is the key suffix. For example,
        // ("theme", "user") reads key "user.theme", and the host default "" comes back when
        // nothing is stored.
        VMTValue defaultValue = regs[0];
        String storageKey = regs[1].asString();
        String fullKey = storageKey + "." + defaultValue.asString();
        String result = LegoDependency.getHost().getConfigString(fullKey, "");
        return VMTValue.fromString(vm, result);
    }

    // ========== 内存信息 ==========

    /**
     * 获取内存使用统计
     */
    public static VMTValue getMemoryUsage(VMState vm, VMTValue[] regs) {
        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);

        long javaHeap;
        long nativeHeap;
        // From API 23 the summary stats are parsed from strings. Older versions use the private
        // dirty fields instead. Both sources give kilobytes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            javaHeap = Long.parseLong(memInfo.getMemoryStat("summary.java-heap"));
            nativeHeap = Long.parseLong(memInfo.getMemoryStat("summary.native-heap"));
        } else {
            javaHeap = memInfo.dalvikPrivateDirty;
            nativeHeap = memInfo.nativePrivateDirty;
        }

        // Kilobytes become bytes for the script. For example, java 20480 and native 10240 give
        // 30720 * 1024 = 31457280, while the log line divides each by 1024 to show 20M and 10M.
        long usedHeap = (javaHeap + nativeHeap) * 1024;
        Map<String, VMTValue> map = vm.getObjectPool().obtainMap();
        map.put("usedHeapSize", VMTValue.fromLong(vm, usedHeap));

        PLog.i("LegoV8.memory", "usedHeapSize: " + usedHeap + ", java=" + (javaHeap / 1024) + "M, native=" + (nativeHeap / 1024) + "M");

        return VMTValue.fromMap(vm, map);
    }

    // ========== 网络状态 ==========

    /**
     * int getNetworkStatus()
     * 获取网络连接状态
     */
    public static VMTValue getNetworkStatus(VMState vm, VMTValue[] regs) {
        int status;
        // Wi-Fi is checked first, so a device with both Wi-Fi and mobile data reports 1. A result
        // of 2 means mobile only, and 0 means neither.
        if (LegoDependency.getHost().isWifiConnected()) {
            status = 1;
        } else if (LegoDependency.getHost().isMobileConnected()) {
            status = 2;
        } else {
            status = 0;
        }
        return VMTValue.fromInt(vm, status);
    }

    // ========== 页面信息 ==========

    /**
     * 获取页面信息
     */
    public static VMTValue getPageInfo(VMState vm, VMTValue[] regs) {
        return VMTValue.fromLong(vm, vm.getContext().getPageInfo());
    }

    // ========== contextMap ==========

    /**
     * getContextMap()
     * contextMap 中 Number 类型转为 number，String 类型转为 string，其他忽略
     */
    public static VMTValue getContextMap(VMState vm, VMTValue[] regs) {
        Map<String, Object> contextMap = vm.getContext().getDataMap();
        Map<String, VMTValue> outerMap = vm.getObjectPool().obtainMap();
        // Numbers become floats, so an Integer 3 reads as 3.0 and large longs lose precision.
        // Strings are copied. Values of any other type are left out of the result.
        for (String key : contextMap.keySet()) {
            Object value = contextMap.get(key);
            if (value instanceof Number) {
                outerMap.put(key, VMTValue.fromFloat(vm, ((Number) value).floatValue()));
            } else if (value instanceof String) {
                outerMap.put(key, VMTValue.fromString(vm, value.toString()));
            }
        }
        return VMTValue.fromMap(vm, outerMap);
    }

    // ========== goForward ==========

    /**
     * goForward(urlParams)
     */
    public static VMTValue goForward(VMState vm, VMTValue[] regs) {
        LegoContext context = vm.getContext();
        // A null argument array is logged and ignored. Otherwise the first register is passed
        // unchanged to the host's navigation.
        if (regs == null) {
            context.getLogger().e("CM2Custom", "GoForward2Handler_execute args is null");
            return VMTValue.undefined(vm);
        }
        String urlParams = regs[0].asString();
        LegoDependency.getHost().navigateTo(context, urlParams);
        return VMTValue.undefined(vm);
    }

    // ========== MMKV store 操作 ==========

    /**
     * MMKVProvider getMmkvProvider(namespace) → provider
     */
    public static VMTValue getMmkvProvider(VMState vm, VMTValue[] regs) {
        String namespace = regs[0].asString();
        // The host creates the provider for the namespace. It is kept in DebugRegistry before
        // being wrapped as the handle that the store calls below take as their first argument.
        IMMKVProvider provider = LegoDependency.getHost().createMmkvProvider(namespace);
        DebugRegistry.getInstance().keepMMKV(provider);
        return VMTValue.fromJavaObject(vm, provider);
    }

    /**
     * getMmkvById(store_id) → provider
     */
    public static VMTValue getMmkvById(VMState vm, VMTValue[] regs) {
        String storeId = regs[0].asString();
        // This store comes from SharedMemoryStorage, keyed by the store ID, rather than from the
        // host. It is registered in DebugRegistry the same way.
        SharedMemoryStorage provider = SharedMemoryStorage.getInstance(storeId);
        DebugRegistry.getInstance().keepMMKV(provider);
        return VMTValue.fromJavaObject(vm, provider);
    }

    /**
     * getAllKeys(mmkvPtr) → string[]
     */
    public static VMTValue getAllKeys3(VMState vm, VMTValue[] regs) {
        IMMKVProvider provider = (IMMKVProvider) regs[0].getObject(vm);
        String[] allKeys = provider.getAllKeys();
        // A null key array gives undefined, while an empty array gives an empty script array.
        if (allKeys == null) {
            return VMTValue.undefined(vm);
        }
        VMTValue[] result = new VMTValue[allKeys.length];
        for (int i = 0; i < allKeys.length; i++) {
            result[i] = VMTValue.fromString(vm, allKeys[i]);
        }
        return VMTValue.fromArray(vm, result);
    }

    /**
     * boolean containsKey(mmkvPtr, key) → bool
     */
    public static VMTValue containsKey(VMState vm, VMTValue[] regs) {
        IMMKVProvider provider = (IMMKVProvider) regs[0].getObject(vm);
        String key = regs[1].asString();
        boolean result = provider.contains(key);
        return VMTValue.fromBoolean(vm, result);
    }

    /**
     * string getString(mmkvPtr, key, default?) → string
     */
    public static VMTValue getString(VMState vm, VMTValue[] regs) {
        IMMKVProvider provider = (IMMKVProvider) regs[0].getObject(vm);
        String key = regs[1].asString();
        // A third argument becomes the default for a missing key. Without it, the provider's
        // one-argument getString decides the result.
        if (regs.length > 2) {
            return VMTValue.fromString(vm, provider.getString(key, regs[2].asString()));
        }
        return VMTValue.fromString(vm, provider.getString(key));
    }

    /**
     * MMKVProvider setString(mmkvPtr, key, value)
     */
    public static VMTValue setString(VMState vm, VMTValue[] regs) {
        IMMKVProvider provider = (IMMKVProvider) regs[0].getObject(vm);
        String key = regs[1].asString();
        String value = regs[2].asString();
        // The write is recorded in DebugRegistry before it reaches the provider. The same provider
        // is then returned, so the script gets its handle back.
        DebugRegistry.getInstance().storagePutString(provider, key, value);
        provider.putString(key, value);
        return VMTValue.fromJavaObject(vm, provider);
    }

    /**
     * MMKVProvider removeKey(mmkvPtr, key)
     */
    public static VMTValue removeKey(VMState vm, VMTValue[] regs) {
        IMMKVProvider provider = (IMMKVProvider) regs[0].getObject(vm);
        String key = regs[1].asString();
        // Here the provider changes first and the removal is recorded after it. clearStore follows
        // the same order.
        provider.remove(key);
        DebugRegistry.getInstance().storageRemove(provider, key);
        return VMTValue.fromJavaObject(vm, provider);
    }

    /**
     * MMKVProvider clearStore(mmkvPtr)
     */
    public static VMTValue clearStore(VMState vm, VMTValue[] regs) {
        IMMKVProvider provider = (IMMKVProvider) regs[0].getObject(vm);
        provider.clear();
        DebugRegistry.getInstance().storageClear(provider);
        return VMTValue.fromJavaObject(vm, provider);
    }
}
