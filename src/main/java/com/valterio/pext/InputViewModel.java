/*
 * View-model flags for whether an input shows or hides initially and on resume, hidden by default,
 * plus a provider interface.
 */
package com.valterio.pext;

public class InputViewModel extends SimpleViewModel {
    public boolean showInitially;
    public boolean hideInitially = true;
    public boolean showOnResume;
    public boolean hideOnResume = true;

    public interface Provider extends SimpleViewModel.Provider {
        InputViewModel getInputViewModel();
    }
}
