/*
 * Teardown contract; FIXFIN is the warning text for finalization before destruct().
 */
package com.belmemex.p2ptl.destructive;

public interface IDestructive {
    public final static String FIXFIN =  "Finalizer's called before destruct(), FIXIT";
    public void destruct();
}
