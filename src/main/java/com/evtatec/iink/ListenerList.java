/*
 * Keeps a listener list whose add, remove and toArray hold the object's lock, while forEach
 * iterates a snapshot outside the lock. Callbacks run by forEach may therefore add or remove
 * listeners without disturbing the iteration in progress.
 */
package com.evtatec.iink;

import java.util.ArrayList;

class ListenerList<T> {

    interface Consumer<T> {
        void accept(T consumed);
    }

    private ArrayList<T> listeners = new ArrayList<>();

    public ListenerList() {
    }

    public final synchronized void add(T listener) {
        if (listener == null) {
            throw new IllegalArgumentException("`listener` is null");
        }

        listeners.add(listener);
    }

    public final synchronized void remove(T listener) {
        if (listener == null) {
            throw new IllegalArgumentException("`listener` is null");
        }

        final int listenersSize = listeners.size();
        for (int i = 0; i < listenersSize; i++) {
            // Matching is by identity, not equals, and only the first occurrence is removed: a
            // listener added twice must be removed twice, and removing an absent one does nothing.
            if (listeners.get(i) == listener) {
                listeners.remove(i);
                break;
            }
        }
    }

    public final synchronized T[] toArray() {
        return (T[]) listeners.toArray();
    }

    public final void forEach(Consumer<T> consumer) {
        T[] listeners = toArray();
        for (T listener : listeners) {
            consumer.accept(listener);
        }
    }
}
