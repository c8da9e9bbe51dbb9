/*
 * Keeps the module's config listeners in one process-wide singleton. Per-key listeners for config
 * changes, experiment keys and simple callbacks live in maps from key to lists of (flag, listener)
 * pairs, where the flag is the boolean passed at registration. Global, stat, cvv and long-range
 * listeners and simple callbacks sit in plain lists guarded by the instance monitor. Per-key
 * operations lock the map only long enough to find or create a key's list, then lock that list
 * alone, so the two locks are never held together. Readers of per-key lists get copies, while the
 * plain-list getters return the internal lists themselves.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.config.ConfigChangeListener;
import com.valdanor.pinduoduo.arch.config.CvvChangeListener;
import com.valdanor.pinduoduo.arch.config.ExpKeyChangeListener;
import com.valdanor.pinduoduo.arch.config.GlobalListener;
import com.valdanor.pinduoduo.arch.config.LongRangeListener;
import com.valdanor.pinduoduo.arch.config.SimpleCallback;
import com.valdanor.pinduoduo.arch.config.StatChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ListenerManager {
    private static volatile ListenerManager instance;
    private final List<CvvChangeListener> cvvListeners;
    private final List<GlobalListener> globalListeners;
    private final List<LongRangeListener> longRangeListeners;
    /**
     * Package-private, so other classes in this package can reach the map directly; such code has
     * to lock the map and then each list the same way the methods here do.
     */
    final Map<String, List<Pair<Boolean, ExpKeyChangeListener>>> expKeyListeners = new HashMap();
    /**
     * Only read in this class, through getSimpleCallbackListeners; no method here adds entries.
     */
    final Map<String, List<Pair<Boolean, SimpleCallback>>> simpleCallbackListeners = new HashMap();
    final Map<String, List<Pair<Boolean, ConfigChangeListener>>> configListeners = new HashMap();
    private final List<SimpleCallback> simpleCallbacks = new ArrayList();
    private final List<StatChangeListener> statListeners = new ArrayList();

    public static ListenerManager getInstance() {
        if (instance == null) {
            synchronized (ListenerManager.class) {
                if (instance == null) {
                    instance = new ListenerManager();
                }
            }
        }
        return instance;
    }

    private ListenerManager() {
        this.cvvListeners = new ArrayList();
        this.globalListeners = new ArrayList();
        this.longRangeListeners = new ArrayList();
    }

    /**
     * Adds listener under key or updates its flag. Returns false for a null listener or when an
     * equal listener already holds the same flag, and true when the listener was added or its flag
     * changed. Example: (k, true, L) on an empty key adds and returns true; repeating it returns
     * false; then (k, false, L) replaces the pair and returns true.
     */
    public boolean registerExpKeyListener(String key, boolean now, ExpKeyChangeListener listener) {
        if (listener == null) {
            Logger.w("PinRC.ListenerManager", "registerExpKeyChangeListener listener is null");
            return false;
        }
        // 0: not registered yet, 1: already registered with the same flag, 2: flag updated
        int listenerState = 0;
        List<Pair<Boolean, ExpKeyChangeListener>> oldList = null;
        synchronized (this.expKeyListeners) {
            oldList = (List<Pair<Boolean, ExpKeyChangeListener>>) NullSafeOps.safeMapGet(this.expKeyListeners, key);
            if (oldList == null) {
                oldList = new ArrayList<>();
                // A key's list is created once and never taken out of the map in this class, so
                // the list fetched here stays the one other callers see after the map lock is
                // released.
                NullSafeOps.safeMapPut(this.expKeyListeners, key, oldList);
            }
        }
        synchronized (oldList) {
            ListIterator<Pair<Boolean, ExpKeyChangeListener>> it = oldList.listIterator();
            // The scan does not stop at the first match, so every pair holding an equal listener
            // gets the new flag, and listenerState reflects the last match.
            while (true) {
                if (it.hasNext()) {
                    Pair<Boolean, ExpKeyChangeListener> p = it.next();
                    if (((ExpKeyChangeListener) p.second).equals(listener)) {
                        if (now != UnboxGuard.unboxBoolean((Boolean) p.first)) {
                            listenerState = 2;
                            it.set(new Pair<>(Boolean.valueOf(now), listener));
                        } else {
                            listenerState = 1;
                        }
                    }
                } else {
                    break;
                }
            }
            if (listenerState == 0) {
                oldList.add(new Pair<>(Boolean.valueOf(now), listener));
            }
        }
        return listenerState != 1;
    }

    /**
     * A null listener clears every listener for the key and returns true only if the list was
     * non-empty; otherwise all pairs holding an equal listener are removed and the result says
     * whether any was. An unknown key returns false, and an emptied list stays in the map.
     */
    public boolean removeExpKeyListener(String key, ExpKeyChangeListener listener) {
        List<Pair<Boolean, ExpKeyChangeListener>> expListenerList = null;
        synchronized (this.expKeyListeners) {
            expListenerList = (List<Pair<Boolean, ExpKeyChangeListener>>) NullSafeOps.safeMapGet(this.expKeyListeners, key);
        }
        boolean res = false;
        if (expListenerList != null) {
            synchronized (expListenerList) {
                if (listener == null) {
                    if (!expListenerList.isEmpty()) {
                        res = true;
                    }
                    expListenerList.clear();
                } else {
                    Iterator<Pair<Boolean, ExpKeyChangeListener>> it = NullSafeOps.safeListIterator(expListenerList);
                    while (it.hasNext()) {
                        // Iterator.remove keeps the scan valid while several equal entries are
                        // deleted.
                        if (((ExpKeyChangeListener) it.next().second).equals(listener)) {
                            it.remove();
                            res = true;
                        }
                    }
                }
            }
        }
        return res;
    }

    public List<Pair<Boolean, ExpKeyChangeListener>> getExpKeyListeners(String key) {
        List<Pair<Boolean, ExpKeyChangeListener>> oldList;
        synchronized (this.expKeyListeners) {
            oldList = (List<Pair<Boolean, ExpKeyChangeListener>>) NullSafeOps.safeMapGet(this.expKeyListeners, key);
        }
        // An unknown key yields the immutable empty list, not null.
        List<Pair<Boolean, ExpKeyChangeListener>> listeners = Collections.emptyList();
        if (oldList != null) {
            synchronized (oldList) {
                // A snapshot taken under the list's lock, so later registrations and removals do
                // not change what the caller iterates.
                listeners = new ArrayList<>(oldList);
            }
        }
        return listeners;
    }

    public List<Pair<Boolean, SimpleCallback>> getSimpleCallbackListeners(String key) {
        List<Pair<Boolean, SimpleCallback>> oldList;
        synchronized (this.simpleCallbackListeners) {
            oldList = (List<Pair<Boolean, SimpleCallback>>) NullSafeOps.safeMapGet(this.simpleCallbackListeners, key);
        }
        List<Pair<Boolean, SimpleCallback>> listeners = Collections.emptyList();
        if (oldList != null) {
            synchronized (oldList) {
                listeners = new ArrayList<>(oldList);
            }
        }
        return listeners;
    }

    /**
     * Same add-or-update rules and return values as registerExpKeyListener, applied to
     * configListeners.
     */
    public boolean registerListener(String key, boolean now, ConfigChangeListener listener) {
        if (listener == null) {
            Logger.w("PinRC.ListenerManager", "registerListener listener is null");
            return false;
        }
        List<Pair<Boolean, ConfigChangeListener>> oldList = null;
        synchronized (this.configListeners) {
            oldList = (List<Pair<Boolean, ConfigChangeListener>>) NullSafeOps.safeMapGet(this.configListeners, key);
            if (oldList == null) {
                oldList = new ArrayList<>();
                NullSafeOps.safeMapPut(this.configListeners, key, oldList);
            }
        }
        // 0: not registered yet, 1: already registered with the same flag, 2: flag updated
        int listenerState = 0;
        synchronized (oldList) {
            ListIterator<Pair<Boolean, ConfigChangeListener>> it = oldList.listIterator();
            while (true) {
                if (it.hasNext()) {
                    Pair<Boolean, ConfigChangeListener> p = it.next();
                    if (((ConfigChangeListener) p.second).equals(listener)) {
                        if (now != UnboxGuard.unboxBoolean((Boolean) p.first)) {
                            listenerState = 2;
                            it.set(new Pair<>(Boolean.valueOf(now), listener));
                        } else {
                            listenerState = 1;
                        }
                    }
                } else {
                    break;
                }
            }
            if (listenerState == 0) {
                oldList.add(new Pair<>(Boolean.valueOf(now), listener));
            }
        }
        return listenerState != 1;
    }

    /**
     * Null is ignored here, while removeStatListener passes its argument straight to List.remove,
     * which drops only the first equal element.
     */
    public synchronized void addStatListener(StatChangeListener listener) {
        if (listener != null) {
            this.statListeners.add(listener);
        }
    }

    public synchronized void removeStatListener(StatChangeListener listener) {
        this.statListeners.remove(listener);
    }

    /**
     * Returns the internal list itself, not a copy; the lock covers only the return, not the
     * caller's later iteration.
     */
    public synchronized List<StatChangeListener> getStatListeners() {
        return this.statListeners;
    }

    /**
     * Same null handling as addStatListener.
     */
    public synchronized void addCvvListener(CvvChangeListener listener) {
        if (listener != null) {
            this.cvvListeners.add(listener);
        }
    }

    public synchronized void removeCvvListener(CvvChangeListener listener) {
        this.cvvListeners.remove(listener);
    }

    public synchronized List<CvvChangeListener> getCvvListeners() {
        return this.cvvListeners;
    }

    public synchronized List<LongRangeListener> getLongRangeListeners() {
        return this.longRangeListeners;
    }

    /**
     * Unlike the stat and cvv adders, this adds null as well; none of the three adders checks for
     * duplicates.
     */
    public synchronized void addGlobalListener(GlobalListener listener) {
        this.globalListeners.add(listener);
    }

    public synchronized void removeGlobalListener(GlobalListener listener) {
        this.globalListeners.remove(listener);
    }

    /**
     * Mirrors removeExpKeyListener for configListeners: null clears the key's list, otherwise
     * equal listeners are removed, and the result reports whether anything was removed.
     */
    public boolean removeListener(String key, ConfigChangeListener listener) {
        List<Pair<Boolean, ConfigChangeListener>> configListenerList = null;
        synchronized (this.configListeners) {
            configListenerList = (List<Pair<Boolean, ConfigChangeListener>>) NullSafeOps.safeMapGet(this.configListeners, key);
        }
        boolean res = false;
        if (configListenerList != null) {
            synchronized (configListenerList) {
                if (listener == null) {
                    if (!configListenerList.isEmpty()) {
                        res = true;
                    }
                    configListenerList.clear();
                } else {
                    Iterator<Pair<Boolean, ConfigChangeListener>> it = NullSafeOps.safeListIterator(configListenerList);
                    while (it.hasNext()) {
                        if (((ConfigChangeListener) it.next().second).equals(listener)) {
                            it.remove();
                            res = true;
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Returns a copy, as getExpKeyListeners does; the Boolean in each pair is the flag given at
     * registration.
     */
    public List<Pair<Boolean, ConfigChangeListener>> getConfigListeners(String key) {
        List<Pair<Boolean, ConfigChangeListener>> oldList;
        synchronized (this.configListeners) {
            oldList = (List<Pair<Boolean, ConfigChangeListener>>) NullSafeOps.safeMapGet(this.configListeners, key);
        }
        List<Pair<Boolean, ConfigChangeListener>> listeners = Collections.emptyList();
        if (oldList != null) {
            synchronized (oldList) {
                listeners = new ArrayList<>(oldList);
            }
        }
        return listeners;
    }

    public synchronized List<GlobalListener> getGlobalListeners() {
        return this.globalListeners;
    }

    /**
     * Internal list, no copy; nothing in this class adds to it.
     */
    public synchronized List<SimpleCallback> getSimpleCallbacks() {
        return this.simpleCallbacks;
    }
}
