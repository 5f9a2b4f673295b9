package com.belmemex.workplace.services;

public class DSLifecycleEvent {
    private boolean locallyChanged;
    private IDynamicSpaceAdapter dsAdapter;

    DSLifecycleEvent(IDynamicSpaceAdapter dsAdapter) {
        this(dsAdapter, true);
    }

    DSLifecycleEvent(IDynamicSpaceAdapter dsAdapter, boolean locallyChanged) {
        this.dsAdapter = dsAdapter;
        this.locallyChanged = locallyChanged;
    }

    public IDynamicSpaceAdapter getDSAdapter() {
        return dsAdapter;
    }

    /**
     * When Dynamic Space changed by synchronization then it returns <code>false</code>
     * In other cases returns <code>true</code>
     * @return boolean
     */
    public boolean isLocallyChanged() {
        return locallyChanged;
    }
}
