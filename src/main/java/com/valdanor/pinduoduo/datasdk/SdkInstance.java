/*
 * Keeps one SdkInstance per identifier in a static map and gives each one lazily created message,
 * conversation, group and group-member stores bound to that identifier. Each store is built on
 * first request, using the application context fetched from the router-provided open point
 * service. Identifiers are never removed from the map, and release only clears the conversation
 * store's data.
 */
package com.valdanor.pinduoduo.datasdk;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.service.ISDKOpenPointService;
import com.valdanor.pinduoduo.datasdk.service.GroupMemberStore;
import com.valdanor.pinduoduo.datasdk.service.ConversationStore;
import com.valdanor.pinduoduo.datasdk.service.GroupStore;
import com.valdanor.pinduoduo.datasdk.service.MessageStore;
import com.valdanor.pinduoduo.datasdk.service.impl.ConversationServiceImpl;
import com.valdanor.pinduoduo.datasdk.service.impl.GroupMemberServiceImpl;
import com.valdanor.pinduoduo.datasdk.service.impl.GroupServiceImpl;
import com.valdanor.pinduoduo.datasdk.service.impl.MessageServiceImpl;
import com.valdanor.router.Router;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SdkInstance {
    // One instance per identifier
    private static volatile Map<String, SdkInstance> instances = new ConcurrentHashMap<>();

    private String identifier;

    /**
     * Each store field stays null until its getter first runs; release reads the conversation
     * field directly, so it does not force that store to be created.
     */
    private volatile MessageStore messageSyncService = null;
    private volatile ConversationStore conversationSyncService = null;
    private volatile GroupStore groupSyncService = null;
    private volatile GroupMemberStore userSyncService = null;

    private SdkInstance(String name) {
        this.identifier = name;
    }

    /**
     * The class-level lock makes the containsKey check and the put a single step, so two threads
     * asking for the same new name get the same object; an unknown name always creates and stores
     * a new instance.
     */
    public synchronized static SdkInstance getInstance(String name) {
        if (instances.containsKey(name)) {
            return (SdkInstance) NullSafeOps.safeMapGet(instances, name);
        }
        SdkInstance instance = new SdkInstance(name);
        NullSafeOps.safeMapPut(instances, name, instance);
        return instance;
    }

    /**
     * The instance lock stops two first callers from building two stores; the open point service
     * must already be registered, since its context is read here.
     */
    public synchronized ConversationStore getConversationSyncService() {
        if (conversationSyncService == null) {
            conversationSyncService = new ConversationServiceImpl(getOpenPointService().getApplicationContext(), identifier);
        }
        return conversationSyncService;
    }

    public synchronized MessageStore getMessageSyncService() {
        if (messageSyncService == null) {
            messageSyncService = new MessageServiceImpl(getOpenPointService().getApplicationContext(), identifier);
        }
        return messageSyncService;
    }

    public synchronized GroupStore getGroupSyncService() {
        if(groupSyncService==null){
            groupSyncService = new GroupServiceImpl(getOpenPointService().getApplicationContext(),identifier);
        }
        return groupSyncService;
    }

    public synchronized GroupMemberStore getUserSyncService() {
        if(userSyncService ==null){
            userSyncService = new GroupMemberServiceImpl(getOpenPointService().getApplicationContext(),identifier);
        }
        return userSyncService;
    }

    /**
     * Not cached: each call resolves the service through the router again.
     */
    public ISDKOpenPointService getOpenPointService() {
        return Router.build("chat_sdk_open_point_service").getModuleService(ISDKOpenPointService.class);
    }

    public void release() {
        if (conversationSyncService != null) {
            conversationSyncService.clearAllConversations();
        }
    }
}
