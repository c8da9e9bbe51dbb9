/*
 * Keeps, per push type, the receivers that should get inbox messages. A static SparseArray maps
 * each type to one provider, which holds an explicit list of registered instances and optionally a
 * class that is instantiated on demand through its no-arg constructor. Class-created instances
 * live in one LruCache shared by every provider. getInbox merges both sources into a fresh list,
 * and a provider is dropped from the map on unregistration once it has neither a class nor any
 * instance left.
 */
package com.valdanor.basiccomponent.titan.inbox;

import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;

import com.valdanor.basiccomponent.titan.push.InboxPushOld2NewCompat;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class InboxProvider {
    /**
     * Only four class-created instances are cached across all types; when a fifth class is used,
     * the least recently used instance is evicted and recreated on its next lookup.
     */
    private static final int CACHE_SIZE = 4;
    private static final String TAG = "InboxProvider";
    private static LruCache<Class<? extends Inbox>, Inbox> instanceCache;
    /**
     * Guards instanceCache, which is shared by all providers.
     */
    private static final Object CACHE_LOCK = new Object();
    /**
     * Read and written only inside static synchronized methods, so all access is serialized on the
     * class lock.
     */
    private static SparseArray<InboxProvider> providers = new SparseArray<>();

    private Class<? extends Inbox> inboxClazz;

    /**
     * Created lazily on the first add; stays null for providers that only have a class.
     */
    private List<Inbox> inboxes;

    public static synchronized InboxProvider getInboxProvider(int type) {
        return providers.get(type);
    }

    /**
     * Replaces any class set earlier for this type; passing null clears it so that canDelete can
     * later return true.
     */
    public static synchronized void registerClass(int type, Class<? extends Inbox> clazz) {
        InboxProvider provider = providers.get(type);
        if (provider == null) {
            provider = new InboxProvider();
            providers.put(type, provider);
        }
        provider.setInboxClazz(clazz);
    }

    /**
     * Registers locally and also passes the same inbox to InboxPushOld2NewCompat.
     */
    public static void registerInbox(int type, Inbox inbox) {
        Logger.i(TAG, "registerInbox type:%d, inbox:%s, isUseNewProto:%s", type, inbox, true);
        registerInboxInternal(type, inbox);
        InboxPushOld2NewCompat.registerInbox(type, inbox);
    }

    public static synchronized void registerInboxInternal(int type, Inbox inbox) {
        Logger.v(TAG, "registerInboxInternal type:%d, inbox:%s", type, inbox);
        if (inbox == null) {
            return;
        }

        InboxProvider provider = providers.get(type);
        if (provider == null) {
            provider = new InboxProvider();
            providers.put(type, provider);
        }
        provider.add(inbox);
    }

    public static void unregisterInbox(int type, Inbox inbox) {
        Logger.i(TAG, "registerInbox type:%d, inbox:%s, isUseNewProto:%s", type, inbox, true);
        unregisterInboxInternal(type, inbox);
        InboxPushOld2NewCompat.unregisterInbox(type, inbox);
    }

    /**
     * Removes the whole provider from the map when it has no class and no remaining instances.
     */
    public static synchronized void unregisterInboxInternal(int type, Inbox inbox) {
        Logger.v(TAG, "unregisterInboxInternal type:%d, inbox:%s", type, inbox);
        if (inbox == null) {
            return;
        }

        InboxProvider provider = providers.get(type);
        if (provider != null) {
            provider.remove(inbox);
            if (provider.canDelete()) {
                providers.remove(type);
            }
        }
    }

    /**
     * Removing first keeps at most one reference to an instance; re-adding an existing one moves
     * it to the end of the list.
     */
    public synchronized void add(Inbox inbox) {
        if (inbox == null) {
            return;
        }

        if (inboxes == null) {
            inboxes = new LinkedList<>();
        }
        remove(inbox);
        inboxes.add(inbox);
    }

    /**
     * A provider with a class is never deletable, whatever its list holds.
     */
    public synchronized boolean canDelete() {
        if (inboxClazz != null) {
            return false;
        }
        if (inboxes == null) {
            return true;
        }
        removeNullInboxes();
        return inboxes.isEmpty();
    }

    /**
     * A failed instantiation returns null and is not cached, so the next getInbox tries again.
     */
    private Inbox createInbox(Class<? extends Inbox> clazz) {
        if (clazz != null) {
            try {
                return clazz.newInstance();
            } catch (InstantiationException e) {
                Logger.e(TAG, "generateInbox InstantiationException:%s", Log.getStackTraceString(e));
            } catch (IllegalAccessException e) {
                Logger.e(TAG, "generateInbox IllegalAccessException:%s", Log.getStackTraceString(e));
            }
        }
        return null;
    }

    /**
     * Builds a new list each call, explicit instances first in registration order and the class
     * instance last, so callers can iterate it without holding this provider's lock.
     */
    public synchronized List<Inbox> getInbox() {
        List<Inbox> ret = new LinkedList<>();
        if (inboxes != null) {
            Iterator<Inbox> it = NullSafeOps.safeListIterator(inboxes);
            while (it.hasNext()) {
                Inbox inbox = it.next();
                if (inbox == null) {
                    it.remove();
                    break;
                } else if (inbox == null) {
                    it.remove();
                } else {
                    ret.add(inbox);
                }
            }
        }

        if (inboxClazz != null) {
            Inbox inbox = null;
            // Taken while this provider's monitor is held; since the cache is keyed by class,
            // types that register the same class share one instance.
            synchronized (CACHE_LOCK) {
            if (instanceCache != null) {
                inbox = instanceCache.get(inboxClazz);
            }
            if (inbox == null) {
                inbox = createInbox(inboxClazz);

                if (instanceCache == null) {
                    instanceCache = new LruCache<>(CACHE_SIZE);
                }
                // LruCache does not accept null values
                if (inbox != null) {
                    instanceCache.put(inboxClazz, inbox);
                }
            }
            }
            if (inbox != null) {
                ret.add(inbox);
            }
        }

        return ret;
    }

    private void removeNullInboxes() {
        Iterator<Inbox> it = NullSafeOps.safeListIterator(inboxes);
        while (it.hasNext()) {
            Inbox inbox = it.next();
            if (inbox == null) {
                it.remove();
            }
        }
    }

    /**
     * Matches by reference, not equals, and removes at most one matching element.
     */
    public synchronized void remove(Inbox inbox) {
        if (inbox == null) {
            return;
        }

        if (inboxes != null) {
            Iterator<Inbox> it = NullSafeOps.safeListIterator(inboxes);
            while (it.hasNext()) {
                Inbox ele = it.next();
                if (ele == null) {
                    it.remove();
                } else if (ele == null) {
                    it.remove();
                } else if (ele == inbox) {
                    it.remove();
                    break;
                }
            }
        }
    }

    public synchronized void setInboxClazz(Class<? extends Inbox> inboxClazz) {
        this.inboxClazz = inboxClazz;
    }
}
