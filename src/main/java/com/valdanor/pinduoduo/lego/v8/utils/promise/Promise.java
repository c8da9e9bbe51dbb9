/*
 * A small promise that runs on the caller's thread. create runs the executor at once, and the
 * promise settles a single time, from pending to resolved with a value or to rejected with a
 * reason. then wraps a new promise around chainCallbacks: while the source is pending, callbacks
 * are queued; once it has settled, they run immediately. Settling runs the queued callbacks
 * synchronously and then discards both lists. resolvePromise adopts the state of a promise passed
 * as a value, and all gathers many results into a list in input order.
 */
package com.valdanor.pinduoduo.lego.v8.utils.promise;

import android.util.SparseArray;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Promise {

    /**
     * The only transitions are from pending to resolved or to rejected. doResolve and doReject
     * ignore every later settle attempt.
     */
    public enum PromiseState {
        LePromiseStatePending,
        LePromiseStateResolved,
        LePromiseStateRejected
    }

    private PromiseState state = Promise.PromiseState.LePromiseStatePending;
    private Object value;
    private Object reason;
    /**
     * Queues exist only while pending. clearCallbacks sets both to null on settle, so addCallbacks
     * is reached only for pending promises.
     */
    private List<PromiseCallback> resolveCallbacks = new LinkedList<>();
    private List<PromiseCallback> rejectCallbacks = new LinkedList<>();

    /**
     * Package-private, so outside code obtains instances through create and the static factories.
     */
    Promise() {
    }

    public static Promise create(PromiseExecutor executor) {
        // A null executor gives a null promise rather than a pending one.
        if (executor == null) return null;
        Promise promise = new Promise();
        executor.run(promise);
        return promise;
    }

    private static void rejectWith(Object value, Promise self) {
        self.reject(value);
    }

    private static void resolveWith(Object value, Promise self) {
        self.resolve(value);
    }

    /**
     * Stores each value under its input index and resolves once every slot is filled. For example,
     * with three inputs settling in the order 2, 0, 1, the third arrival completes the store and
     * toList emits the values in index order 0, 1, 2.
     */
    private static void collectResult(SparseArray store, int index, List objects, Promise self, Object value) {
        store.put(index, value);
        if (store.size() == NullSafeOps.safeListSize(objects)) {
            self.resolve(Promise.toList(store));
        }
    }

    /**
     * Plain elements are wrapped by resolved(), so they count as already resolved and are stored
     * during this loop. The first rejection rejects the aggregate, and any result after that is
     * ignored because the promise has already settled.
     */
    private static void resolveAll(List objects, Promise self) {
        SparseArray store = new SparseArray(NullSafeOps.safeListSize(objects));
        for (int i = 0; i < NullSafeOps.safeListSize(objects); i++) {
            int finalI = i;
            resolved(NullSafeOps.safeListGet(objects, i))
                    .handle(value -> collectResult(store, finalI, objects, self, value), self::reject);
        }
    }

    /**
     * Adapts a consumer into a transform that returns null. The chained promise then resolves with
     * null.
     */
    private static Object consumeAndReturnNullAlt(PromiseCallback consumer, Object value) {
        consumer.invoke(value);
        return null;
    }

    private static Object consumeAndReturnNull(PromiseCallback consumer, Object value) {
        consumer.invoke(value);
        return null;
    }


    private void chainCallbacks(PromiseTransform onResolveTransform, PromiseTransform onRejectTransform, Promise resultPromise) {
        PromiseCallback resolveCallback = value -> handleResolved(onResolveTransform, resultPromise, value);
        PromiseCallback rejectCallback = value -> handleRejected(onRejectTransform, resultPromise, value);

        // The comments in this branch say "return", but nothing is returned here. The result
        // promise is settled through the callbacks, either later or right now.
        if (this.state == Promise.PromiseState.LePromiseStatePending) {
            // pending, add all callbacks and return pending promise to allow more callback.
            addCallbacks(resolveCallback, rejectCallback);
        } else if (this.state == Promise.PromiseState.LePromiseStateResolved) {
            // resolved, resolve new promise and return new promise.
            resolveCallback.invoke(this.value);
        } else if (this.state == Promise.PromiseState.LePromiseStateRejected) {
            // rejected, reject new promise and return new promise.
            rejectCallback.invoke(this.reason);
        }
    }

    private static void handleRejected(PromiseTransform onRejectTransform, Promise resultPromise, Object value) {
        try {
            // With no reject transform the rejection propagates unchanged. With one, its return
            // value resolves the result promise. For example, then(null, r -> "fallback") on a
            // rejected promise yields a promise resolved with "fallback".
            if (onRejectTransform == null) {
                resultPromise.reject(value);
            } else {
                Object userResult = onRejectTransform.invoke(value);
                resolvePromise(resultPromise, userResult);
            }
        } catch (Exception e) {
            resultPromise.reject(e);
        }
    }

    private static void handleResolved(PromiseTransform onResolveTransform, Promise resultPromise, Object value) {
        try {
            if (onResolveTransform == null) {
                resultPromise.resolve(value);
            } else {
                Object userResult = onResolveTransform.invoke(value);
                resolvePromise(resultPromise, userResult);
            }
        } catch (Exception e) {
            resultPromise.reject(e);
        }
    }

    public static Promise all(List<? extends Object> objects) {
        // A null or empty list gives null, not a promise resolved with an empty list.
        if (objects == null || objects.isEmpty()) {
            return null;
        }
        return create(self -> resolveAll(objects, self));
    }

    public static Promise resolved(Object obj) {
        // An existing promise is returned as the same instance, not wrapped.
        if (obj instanceof Promise) {
            return (Promise) obj;
        } else {
            return create(self -> resolveWith(obj, self));
        }
    }

    public static Promise rejected(Object value) {
        return create(self -> rejectWith(value, self));
    }

    public static void resolvePromise(Promise promise, Object value) {
        if (promise == null) return;

        // Resolving a promise with itself could never settle, so it is rejected with an
        // IllegalStateException instead.
        if (promise == value) {
            promise.doReject(new IllegalStateException("LePromise: TypeError"));
        } else if (value instanceof Promise) {
            Promise resolveOrReject = (Promise) value;
            if (resolveOrReject.getState() == Promise.PromiseState.LePromiseStatePending) {
                // Adoption: a pending inner promise forwards its eventual value or reason to the
                // outer one.
                resolveOrReject.addCallbacks(promise::doResolve, promise::doReject);
            } else if (resolveOrReject.getState() == Promise.PromiseState.LePromiseStateResolved) {
                promise.doResolve(resolveOrReject.getValue());
            } else if (resolveOrReject.getState() == Promise.PromiseState.LePromiseStateRejected) {
                promise.doReject(resolveOrReject.getReason());
            }
        } else {
            promise.doResolve(value);
        }
    }


    private void doResolve(Object result) {
        // Ignored after the first settle. The value is stored and the state updated before the
        // callbacks run, so callbacks that inspect this promise see it as resolved.
        if (this.state != Promise.PromiseState.LePromiseStatePending) return;
        this.value = result;
        this.state = Promise.PromiseState.LePromiseStateResolved;
        invokeAll(this.resolveCallbacks, this.value);
        clearCallbacks();
    }

    private void clearCallbacks() {
        this.resolveCallbacks = null;
        this.rejectCallbacks = null;
    }

    private void doReject(Object reason) {
        if (this.state != Promise.PromiseState.LePromiseStatePending) return;
        this.state = Promise.PromiseState.LePromiseStateRejected;
        this.reason = reason;
        invokeAll(this.rejectCallbacks, this.reason);
        clearCallbacks();
    }

    private static void invokeAll(List<PromiseCallback> list, Object value) {
        if (list == null) return;
        // Each callback is removed right after it runs, and the list itself is dropped once
        // invokeAll returns.
        Iterator<PromiseCallback> iterator = NullSafeOps.safeListIterator(list);
        while (iterator.hasNext()) {
            PromiseCallback callback = iterator.next();
            callback.invoke(value);
            iterator.remove();
        }
    }

    private static List toList(SparseArray store) {
        if (store == null) return null;
        List out = new ArrayList(store.size());
        for (int i = 0; i < store.size(); i++) {
            // Reads the keys 0 to size-1. This matches the store only once every index is filled,
            // which collectResult guarantees before it calls toList.
            out.add(store.get(i));
        }
        return out;
    }

    public PromiseState getState() {
        return this.state;
    }

    public boolean isRejected() {
        return this.state == Promise.PromiseState.LePromiseStateRejected;
    }

    public Object getValue() {
        return value;
    }

    public Object getReason() {
        return reason;
    }

    public void resolve(Object value) {
        // Resolving goes through resolvePromise, so a Promise argument is adopted. reject does not
        // unwrap: a Promise passed as a reason is stored as is.
        Promise.resolvePromise(this, value);
    }

    public void reject(Object reason) {
        this.doReject(reason);
    }


    protected void addCallbacks(PromiseCallback onResolve, PromiseCallback onReject) {
        this.resolveCallbacks.add(onResolve);
        this.rejectCallbacks.add(onReject);
    }

    public Promise then(PromiseTransform onResolveTransform, PromiseTransform onRejectTransform) {
        // The executor runs immediately, so a settled source settles the returned promise before
        // then returns.
        return Promise.create((resultPromise) -> Promise.this.chainCallbacks(onResolveTransform, onRejectTransform, resultPromise));
    }

    public Promise map(PromiseTransform map) {
        // Only the resolve path is transformed. Rejections pass through unchanged.
        return then(map, null);
    }

    public Promise accept(PromiseCallback consumer) {
        return handle(consumer, null);
    }

    public Promise handle(PromiseCallback onResolve, PromiseCallback onReject) {
        // Both consumers are adapted to return null. A handled rejection therefore recovers: the
        // returned promise resolves with null instead of staying rejected.
        return then(onResolve == null ? null : (value) -> consumeAndReturnNullAlt(onResolve, value),
                onReject == null ? null : (value) -> consumeAndReturnNull(onReject, value));
    }
}
