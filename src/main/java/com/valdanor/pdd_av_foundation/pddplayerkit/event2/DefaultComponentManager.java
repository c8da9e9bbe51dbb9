/*
 * Keeps a player's components, keyed by string, in both a map and an ordered list, and tells
 * registered ComponentListeners when one is added or removed. Every public operation locks on this
 * manager, so adding, sorting, visiting and clearing do not interleave. Adding sets the key and
 * manager, calls onAttach, stores the component and then notifies listeners. Visits and clear walk
 * the list, whose order sortComponents can change.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.event2;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DefaultComponentManager implements EventSource {

    private ComponentStore registry;
    private Map<String, PlayerListener> components = new ConcurrentHashMap<>(16);
    /**
     * Keeps insertion order until sortComponents reorders it; visits and clear walk this list, not
     * the map.
     */
    private List<PlayerListener> componentList = Collections.synchronizedList(new ArrayList<PlayerListener>());
    private List<ComponentListener> listeners = new CopyOnWriteArrayList<>();

    public DefaultComponentManager() {
        this(null);
    }

    public DefaultComponentManager(ComponentStore reg) {
        // A null store is replaced by a new one, so registry is never null after construction.
        if (reg == null) {
            registry = new ComponentStore();
        } else {
            registry = reg;
        }
    }

    /**
     * The component must extend BasePlayer, because its key is set through that class's
     * package-private setter; any other PlayerListener throws ClassCastException. Reusing a key
     * replaces the map entry but appends the component to the list again, leaving both in the
     * list.
     */
    private void attachComponent(String key, PlayerListener component) {

        ((BasePlayer) component).setKey(key);
        component.setManager(this);
        component.onAttach();
        SafeCalls.put(components, key, component);
        componentList.add(component);
        notifyAdded(key, component);
    }

    private void detachComponent(String key, PlayerListener component) {
        notifyRemoved(key, component);
        component.onDetach();
    }

    @Override
    public void addListener(ComponentListener l) {
        synchronized (this) {
            // A listener already present is ignored, so each one hears an event once.
            if (listeners.contains(l)) {
                return;
            }
            listeners.add(l);
        }
    }

    @Override
    public void removeListener(ComponentListener l) {
        synchronized (this) {
            listeners.remove(l);
        }
    }

    @Override
    public void addComponent(String key, PlayerListener component) {
        synchronized (this) {
            attachComponent(key, component);
        }
    }

    @Override
    public void sortComponents(Comparator<PlayerListener> comparator) {
        synchronized (this) {
            Collections.sort(componentList, comparator);
        }
    }

    @Override
    public void visitAll(Notifier notifier) {

        synchronized (this) {
            visitFiltered(null, notifier);
        }

    }

    @Override
    public void clear() {
        synchronized (this) {
            Iterator<PlayerListener> i = SafeCalls.iterator(componentList);
            while (i.hasNext()) {
                PlayerListener component = i.next();
                // Listeners hear of each removal before that component's onDetach runs, the
                // reverse of attach, where onAttach precedes the add notification.
                detachComponent(component.getKey(), component);
            }
            componentList.clear();
            components.clear();
        }
    }

    void notifyAdded(String key, PlayerListener component) {
        // Java monitors are re-entrant, so this lock is taken again without blocking when called
        // from addComponent or clear.
        synchronized (this) {

            for (Iterator<ComponentListener> i = SafeCalls.iterator(listeners); i.hasNext(); ) {
                ComponentListener listener = i.next();
                listener.onComponentAdded(key, component);
            }
        }

    }

    void notifyRemoved(String key, PlayerListener component) {

        synchronized (this) {

            for (Iterator<ComponentListener> i = SafeCalls.iterator(listeners); i.hasNext(); ) {
                ComponentListener listener = i.next();
                listener.onComponentRemoved(key, component);
            }
        }

    }

    // a null filter visits every component
    public void visitFiltered(ComponentFilter filter, Notifier notifier) {

        synchronized (this) {
            for (Iterator<PlayerListener> i = SafeCalls.iterator(componentList); i.hasNext(); ) {
                PlayerListener component = i.next();
                // With components A, B, C in list order and a filter accepting only B, the
                // notifier visits B alone; a null filter visits A, B, C.
                if (filter != null && !filter.accept(component)) {
                    continue;
                }
                notifier.visit(component);
            }
        }

    }
}
