/*
 * Callback receiving a batch of advertisements as a raw Enumeration.
 */
package com.belmemex.p2ptl.domain;

import java.util.Enumeration;

public interface IDiscoveryListener {
        public void handle( Enumeration advertisements);
}
