/*
 * Callback receiving each advertisement Discovery wraps in a ResourceEvent.
 */
package com.belmemex.p2ptl.discovery;

public interface IResourceListener {
    public void handle( ResourceEvent event);
}
