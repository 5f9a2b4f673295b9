/*
 * Carries the global space adapter that changed and whether the change was local; `GSAdapter`
 * builds both of its events with `true`.
 */
package com.belmemex.workplace.services;

public class GSLifecycleEvent {
    
    private boolean locallyChanged;
    private IGlobalSpaceAdapter gsAdapter;

    GSLifecycleEvent(IGlobalSpaceAdapter gsAdapter, boolean isLocal) {
        this.gsAdapter = gsAdapter;
        this.locallyChanged = isLocal;
    }

    public IGlobalSpaceAdapter getGSAdapter() {
        return gsAdapter;
    }
    
	public boolean isLocallyChanged() {
		return locallyChanged;
	}
}
