/*
 * Supplies a list-backed AutoremoveManager that runs every added remove callback in the order it
 * was added.
 */
package com.valterio.pext;

import com.google.common.collect.Lists;

import java.util.List;

public class AutoremoveManagerUtil {
    private static class SimpleAutoremoveManager implements AutoremovableObserver.AutoremoveManager {
        List<AutoremovableObserver.RemoveListener> listeners = Lists.newArrayList();

        @Override
        public void addRemoveListener(AutoremovableObserver.RemoveListener listener) {
            listeners.add(listener);
        }

        /**
         * The list is never cleared, so a second call runs each callback again, and a listener
         * added twice runs twice.
         */
        @Override
        public void notifyListeners() {
            for (AutoremovableObserver.RemoveListener listener : listeners) {
                listener.remove();
            }
        }
    }

    public static AutoremovableObserver.AutoremoveManager create() {
        return new SimpleAutoremoveManager();
    }
}
