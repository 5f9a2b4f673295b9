/*
 * Implements each lifecycle callback with an empty body, so a subclass overrides only the events
 * it needs.
 */
package com.belmemex.workplace.services;

public class DSLifecycleAdapter implements IDSLifecycleListener {

    public void processClose(DSLifecycleEvent event) {
    }

    public void processCreate(DSLifecycleEvent event) {
    }

    public void processDelete(DSLifecycleEvent event) {
    }

    public void processUpdate(DSLifecycleEvent event) {
    }

}
