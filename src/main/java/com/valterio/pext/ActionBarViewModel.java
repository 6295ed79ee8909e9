/*
 * Holds an action bar title, subtitle and two flags that default to shown and back-navigable; the
 * int constructor resolves a string resource through the application context.
 */
package com.valterio.pext;

public class ActionBarViewModel extends SimpleViewModel {
    public interface Provider extends SimpleViewModel.Provider {
        ActionBarViewModel getActionBarViewModel();
    }
    
	public String title;
	public String subtitle;
	
	public boolean showActionBar = true;
	public boolean canNavigateBack = true;
	
	public ActionBarViewModel() { }
	
	public ActionBarViewModel(String _title) {
		this();
		this.title = _title;
	}
	
	public ActionBarViewModel(int title) {
		this();
		this.title = Application.getDefaultApplicationContext().getString(title);
	}
}
