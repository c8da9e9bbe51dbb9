/*
 * Contract for managing keyed player components: listeners are told of additions and removals, the
 * order can be set with a comparator, and visits pass each component to a Notifier.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.event2;

import java.util.Comparator;

public interface EventSource {
    interface ComponentListener {
        void onComponentAdded(String key, PlayerListener component);

        void onComponentRemoved(String key, PlayerListener component);
    }

    interface ComponentFilter {
        boolean accept(PlayerListener component);
    }

    interface Notifier {

        void visit(PlayerListener component);

    }

    void addListener(ComponentListener listener);

    void removeListener(ComponentListener listener);

    void addComponent(String key, PlayerListener component);

    void sortComponents(Comparator<PlayerListener> comparator);

    void visitAll(Notifier notifier);

    void clear();
}
