package com.valterio.pext;

/**
 * Lets an observer expose a manager that collects remove callbacks and runs them all at once; the
 * Fragment variant also requires onDetach.
 */
public interface AutoremovableObserver {
    public interface Fragment extends AutoremovableObserver {
        public void onDetach();
    }

    public interface RemoveListener {
        public void remove();
    }

    public interface AutoremoveManager {
        public void notifyListeners();

        public void addRemoveListener(RemoveListener listener);
    }

    public AutoremoveManager getAutoRemoveManager();
}
