package com.valdanor.pinduoduo.event;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.event.center.EventDispatcher2;
import com.valdanor.pinduoduo.event.entity.Event;

import java.util.HashMap;
import java.util.Map;

public class EventManager {

    private static class SingletonHolder {
        private static EventManager instance = new EventManager();
    }

    public static EventManager getInstance() {
        return SingletonHolder.instance;
    }

    public void sendDefault(Event event) {
        sendTo(null, event);
    }

    public void sendTo(String url, Event event) {
        EventDispatcher2.getInstance().send(url, event);
    }

    public Context getContext() {
        // Throws NullPointerException if no handler was created or set.
        return EventHub.getHandler().application;
    }

    public static EventBuilder newBuilder() {
        return new EventBuilder();
    }

    public static class EventBuilder {
        private Map<String, String> params;
        private Map<String, String> extraParams;
        private String url;
        private boolean immediate = false;
        private boolean persist = true;

        public EventBuilder() {
            // Initial capacity 32 leaves room for common params merged in later without rehashing.
            params = new HashMap<>(32);
        }

        public EventBuilder setOp(String op) {
            NullSafeOps.safeMapPut(params, "op", op);
            return this;
        }

        /**
         * 快捷设置， op=click
         */
        public EventBuilder opClick() {
            NullSafeOps.safeMapPut(params, "op", "click");
            return this;
        }

        /**
         * 快捷设置，op=impr
         */
        public EventBuilder opImpression() {
            NullSafeOps.safeMapPut(params, "op", "impr");
            return this;
        }

        /**
         * 快捷设置，op=pv
         */
        public EventBuilder opPageView() {
            NullSafeOps.safeMapPut(params, "op", "pv");
            return this;
        }

        public EventBuilder setSubOp(String subOp) {
            NullSafeOps.safeMapPut(params, "sub_op", subOp);
            return this;
        }

        /**
         * 是否立即发送，默认是不立即发送
         */
        public EventBuilder setImmediate(boolean immediate) {
            this.immediate = immediate;
            return this;
        }

        /**
         * 是否持久化，默认是持久化
         */
        public EventBuilder setPersist(boolean persist) {
            this.persist = persist;
            return this;
        }

        /**
         * 单个参数定义，key为空时忽略
         */
        public EventBuilder addParam(String key, String value) {
            if (!TextUtils.isEmpty(key)) {
                NullSafeOps.safeMapPut(params, key, value);
            }
            return this;
        }

        /**
         * 批量参数定义
         */
        public EventBuilder addParams(Map<String, String> batchParams) {
            if (batchParams != null) {
                // Unlike addParam, empty keys and existing entries are not filtered; later values
                // overwrite earlier ones, including op.
                params.putAll(batchParams);
            }
            return this;
        }

        /**
         * 批量扩展参数定义
         */
        public EventBuilder setExtraParams(Map<String, String> param) {
            // Stored by reference, not copied.
            this.extraParams = param;
            return this;
        }

        /**
         * URL
         */
        public EventBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * The builder's own params map goes into the Event, so reusing the builder after send
         * changes that event's data.
         */
        public void send() {
            Event event = new Event(params, immediate, persist, extraParams);
            // An empty url makes the dispatcher resolve one from the event itself.
            if (!TextUtils.isEmpty(url)) {
                EventManager.getInstance().sendTo(url, event);
            } else {
                EventManager.getInstance().sendDefault(event);
            }
        }
    }


}
