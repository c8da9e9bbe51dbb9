/*
 * Holds a fixed registry of push handler classes and answers per-class questions about them. The
 * static initializer runs initTitan once, filling one ordered list of class names and three maps
 * keyed by the same names: biz types, the titan-process backup flag, and the set of processes that
 * should register the handler. All lookups are static and read these containers. Callers must pass
 * names in the stored binary form, where nested classes use '$' rather than '.'.
 */
package com.valdanor.pinduoduo.titan_annotations;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TitanPushHandlerCollection {
    /**
     * Public sentinel of -1; nothing in this class reads it.
     */
    public static final int UNKNOW = -1;
    /**
     * Insertion order is kept, so callers see handlers in the order initTitan adds them.
     */
    static final List<String> titanHandlerClassNameLists;
    /**
     * Values are process-name strings; an empty set here means the handler is listed for no
     * process at all.
     */
    static final Map<String, Set<String>> pushMsgReceiveProc;
    static final Map<String, Boolean> pushProcBackUpMap;
    static final Map<String, Set<Integer>> biztypeMap;
    static{
        // The containers must exist before initTitan, which writes into them.
        titanHandlerClassNameLists = new ArrayList<>();
        pushProcBackUpMap = new HashMap<>();
        biztypeMap = new HashMap<>();
        pushMsgReceiveProc = new HashMap<>();
        initTitan();
    }
    /**
     * Returns the live list, not a copy, so a caller that changes it changes the registry for
     * everyone.
     */
    public static final List<String> getTitanPushHandlerLists() {
        return titanHandlerClassNameLists;
    }
    /**
     * Returns null both for a null name and for a name not in the table, so callers must handle
     * null rather than an empty set.
     */
    public static final Set<Integer> getBiztype(String classCanonicalName) {
        if (classCanonicalName != null && biztypeMap.containsKey(classCanonicalName)) {
            // Keys are binary names, so the canonical dotted form of a nested class, such as
            // "...MetaInfoDataCenter.VitaPullPushTitanPushHandler", misses and yields null.
            return (Set<Integer>) NullSafeOps.safeMapGet(biztypeMap, classCanonicalName);
        }
        return null;
    }
    /**
     * Each block follows the same order: append the name, put an empty biz-type set, then add to
     * that stored set, then put the backup flag, then put a process set. The put must come before
     * the get-and-add, because the add changes the set held by the map.
     */
    private static void initTitan() {

        /* com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter.VitaPullPushTitanPushHandler */
        titanHandlerClassNameLists.add("com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter$VitaPullPushTitanPushHandler");
        // Each handler in this table ends up with exactly one biz type.
        NullSafeOps.safeMapPut(biztypeMap, "com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter$VitaPullPushTitanPushHandler", new HashSet<Integer>());
        ((Set<Integer>) NullSafeOps.safeMapGet(biztypeMap, "com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter$VitaPullPushTitanPushHandler")).add(10125);
        NullSafeOps.safeMapPut(pushProcBackUpMap, "com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter$VitaPullPushTitanPushHandler", true);
        // No process name is added for this handler, so its process set stays empty and
        // registerInMainProc returns false for it.
        NullSafeOps.safeMapPut(pushMsgReceiveProc, "com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter$VitaPullPushTitanPushHandler", new HashSet<String>());

        /* com.valdanor.station.appinit.xlog.XlogUploadMsgHandler */
        titanHandlerClassNameLists.add("com.valdanor.station.appinit.xlog.XlogUploadMsgHandler");
        // The nested-class handler above uses '$'; top-level handlers like this one need no such
        // form.
        NullSafeOps.safeMapPut(biztypeMap, "com.valdanor.station.appinit.xlog.XlogUploadMsgHandler", new HashSet<Integer>());
        ((Set<Integer>) NullSafeOps.safeMapGet(biztypeMap, "com.valdanor.station.appinit.xlog.XlogUploadMsgHandler")).add(6);
        NullSafeOps.safeMapPut(pushProcBackUpMap, "com.valdanor.station.appinit.xlog.XlogUploadMsgHandler", true);
        NullSafeOps.safeMapPut(pushMsgReceiveProc, "com.valdanor.station.appinit.xlog.XlogUploadMsgHandler", new HashSet<String>());
        ((Set<String>) NullSafeOps.safeMapGet(pushMsgReceiveProc, "com.valdanor.station.appinit.xlog.XlogUploadMsgHandler")).add("MAIN");

        /* com.valdanor.station.msg.service.MsgPushHandler */
        titanHandlerClassNameLists.add("com.valdanor.station.msg.service.MsgPushHandler");
        NullSafeOps.safeMapPut(biztypeMap, "com.valdanor.station.msg.service.MsgPushHandler", new HashSet<Integer>());
        ((Set<Integer>) NullSafeOps.safeMapGet(biztypeMap, "com.valdanor.station.msg.service.MsgPushHandler")).add(270002);
        NullSafeOps.safeMapPut(pushProcBackUpMap, "com.valdanor.station.msg.service.MsgPushHandler", true);
        NullSafeOps.safeMapPut(pushMsgReceiveProc, "com.valdanor.station.msg.service.MsgPushHandler", new HashSet<String>());
        ((Set<String>) NullSafeOps.safeMapGet(pushMsgReceiveProc, "com.valdanor.station.msg.service.MsgPushHandler")).add("MAIN");

        /* com.valdanor.station.personal.chat.ChatTitanPushHandler */
        titanHandlerClassNameLists.add("com.valdanor.station.personal.chat.ChatTitanPushHandler");
        NullSafeOps.safeMapPut(biztypeMap, "com.valdanor.station.personal.chat.ChatTitanPushHandler", new HashSet<Integer>());
        ((Set<Integer>) NullSafeOps.safeMapGet(biztypeMap, "com.valdanor.station.personal.chat.ChatTitanPushHandler")).add(270011);
        NullSafeOps.safeMapPut(pushProcBackUpMap, "com.valdanor.station.personal.chat.ChatTitanPushHandler", true);
        NullSafeOps.safeMapPut(pushMsgReceiveProc, "com.valdanor.station.personal.chat.ChatTitanPushHandler", new HashSet<String>());
        ((Set<String>) NullSafeOps.safeMapGet(pushMsgReceiveProc, "com.valdanor.station.personal.chat.ChatTitanPushHandler")).add("MAIN");

        /* com.valdanor.station.push_repo.service.BizPushHandler */
        titanHandlerClassNameLists.add("com.valdanor.station.push_repo.service.BizPushHandler");
        NullSafeOps.safeMapPut(biztypeMap, "com.valdanor.station.push_repo.service.BizPushHandler", new HashSet<Integer>());
        ((Set<Integer>) NullSafeOps.safeMapGet(biztypeMap, "com.valdanor.station.push_repo.service.BizPushHandler")).add(270006);
        NullSafeOps.safeMapPut(pushProcBackUpMap, "com.valdanor.station.push_repo.service.BizPushHandler", true);
        NullSafeOps.safeMapPut(pushMsgReceiveProc, "com.valdanor.station.push_repo.service.BizPushHandler", new HashSet<String>());
        ((Set<String>) NullSafeOps.safeMapGet(pushMsgReceiveProc, "com.valdanor.station.push_repo.service.BizPushHandler")).add("MAIN");

        /* com.valdanor.station.send.SendMsgPushHandler */
        titanHandlerClassNameLists.add("com.valdanor.station.send.SendMsgPushHandler");
        NullSafeOps.safeMapPut(biztypeMap, "com.valdanor.station.send.SendMsgPushHandler", new HashSet<Integer>());
        ((Set<Integer>) NullSafeOps.safeMapGet(biztypeMap, "com.valdanor.station.send.SendMsgPushHandler")).add(270007);
        NullSafeOps.safeMapPut(pushProcBackUpMap, "com.valdanor.station.send.SendMsgPushHandler", true);
        NullSafeOps.safeMapPut(pushMsgReceiveProc, "com.valdanor.station.send.SendMsgPushHandler", new HashSet<String>());
        ((Set<String>) NullSafeOps.safeMapGet(pushMsgReceiveProc, "com.valdanor.station.send.SendMsgPushHandler")).add("MAIN");

        /* com.valdanor.station.station_command_center.CommandCenterHandler */
        titanHandlerClassNameLists.add("com.valdanor.station.station_command_center.CommandCenterHandler");
        NullSafeOps.safeMapPut(biztypeMap, "com.valdanor.station.station_command_center.CommandCenterHandler", new HashSet<Integer>());
        ((Set<Integer>) NullSafeOps.safeMapGet(biztypeMap, "com.valdanor.station.station_command_center.CommandCenterHandler")).add(270003);
        NullSafeOps.safeMapPut(pushProcBackUpMap, "com.valdanor.station.station_command_center.CommandCenterHandler", true);
        NullSafeOps.safeMapPut(pushMsgReceiveProc, "com.valdanor.station.station_command_center.CommandCenterHandler", new HashSet<String>());
        ((Set<String>) NullSafeOps.safeMapGet(pushMsgReceiveProc, "com.valdanor.station.station_command_center.CommandCenterHandler")).add("MAIN");

    }
    /**
     * Section labels are joined with no separator, so each label directly follows the previous
     * container's toString output.
     */
    public static String printDetail(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("titanHandlerClassNameLists:");
        stringBuilder.append(titanHandlerClassNameLists.toString());
        stringBuilder.append("pushProcBackUpMap:");
        stringBuilder.append(pushProcBackUpMap.toString());
        stringBuilder.append("biztypeMap:");
        stringBuilder.append(biztypeMap.toString());
        stringBuilder.append("pushMsgReceiveProc:");
        stringBuilder.append(pushMsgReceiveProc.toString());
        return stringBuilder.toString();
    }
    /**
     * Unknown or null names default to true, so an unlisted handler is registered in the main
     * process. Example: for the Vita handler, the key exists and its set is empty, so the result
     * is false. The other handlers store the literal "MAIN", so their result depends on
     * TitanPushProcess.MAIN.getName() matching that text.
     */
    public static boolean registerInMainProc(String classCanonicalName){
        if (classCanonicalName != null && pushMsgReceiveProc.containsKey(classCanonicalName)) {
            Set<String> processSet = (Set<String>) NullSafeOps.safeMapGet(pushMsgReceiveProc, classCanonicalName);
            if (processSet != null) return processSet.contains(TitanPushProcess.MAIN.getName());
        }
        return true;
    }
    /**
     * Unlike registerInMainProc, the default for null or unknown names is false. Every handler
     * listed in initTitan stores true.
     */
    public static boolean registerInTitanProc(String classCanonicalName){
        if(classCanonicalName != null && pushProcBackUpMap.containsKey(classCanonicalName)) {
            return UnboxGuard.unboxBoolean((Boolean) NullSafeOps.safeMapGet(pushProcBackUpMap, classCanonicalName));
        }
        return false;
    }
}
