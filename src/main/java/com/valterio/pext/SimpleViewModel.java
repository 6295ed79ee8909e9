/*
 * Gives a base view model that keeps a list of invalidate listeners and calls each one, in the
 * order added, when invalidate is called with the provider that triggered it.
 */
package com.valterio.pext;

import com.google.common.collect.Lists;

import java.util.List;

public class SimpleViewModel {

    /**
     * Marker type with no methods, passed through to listeners so they can tell which provider
     * invalidated the model.
     */
    public interface Provider {

    }

    public interface InvalidateListener<T extends SimpleViewModel> {
        public void onInvalidate(Provider provider, T viewModel);
    }

    private List<InvalidateListener> invalidateListeners = Lists.newArrayList();

    public void addViewModelInvalidateListener(InvalidateListener listener) {
        // A listener already in the list is not added again, so it is called at most once per
        // invalidate.
        if (!invalidateListeners.contains(listener))
            invalidateListeners.add(listener);
    }

    public void removeViewModelInvalidateListener(InvalidateListener listener) {
        invalidateListeners.remove(listener);
    }

    public void invalidate(Provider provider) {
        // Iterates the live list, so a listener must not add or remove listeners from inside
        // onInvalidate.
        for (InvalidateListener listener : invalidateListeners) {
            listener.onInvalidate(provider, this);
        }
    }

}
