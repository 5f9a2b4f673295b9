/*
 * Keeps a process-wide cache of PeerInformation entries keyed by peer name, reached through one
 * eagerly created instance. put stores or replaces an entry, get looks one up, update combines
 * them to insert or refresh a pid, and dump renders every entry.
 */
package com.belmemex.p2ptl.platform;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.error.TLErrMessage;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Remote peer names cache.
 */

public class KnownPeers {
    
    private static KnownPeers instance = new KnownPeers();
    /**
     * Keys are peer names and values PeerInformation; Hashtable synchronizes each single get or
     * put.
     */
    private Hashtable knownPeers = new Hashtable(10);

    private KnownPeers() {}

    public static KnownPeers getInstance (){
        return instance;
    }

    public PeerInformation get (String codeName) {
        TLErrMessage.throwNullPointerException(codeName);

        PeerInformation pi = null;
        Object obj = knownPeers.get(codeName);
        if (obj != null && obj instanceof PeerInformation) {
            pi = (PeerInformation) obj;
            Logger.trace (this, "PI's found: " + pi.dump());
        }

        return pi;
    }
    
    public PeerInformation put (PeerInformation pi) {
        TLErrMessage.throwNullPointerException(pi);
        TLErrMessage.throwNullPointerException(pi.getName());

        PeerInformation piOld = null;
        // An entry with an equal name replaces the old one, which is returned, or null when the
        // name was new.
        Object obj = knownPeers.put (pi.getName(), pi);

        Logger.trace (this, "ADDED NEW PI: " + pi.dump());

        if (obj != null && obj instanceof PeerInformation) {
            piOld = (PeerInformation) obj;
        }

        return piOld;
    }

    public void update (String name, String pid) {
        PeerInformation pi = get (name);
        if (pi != null) {
            String oldPid = pi.getPid();
            // A null pid never overwrites a stored non-null one: stored "p1" updated with null
            // stays "p1", updated with "p2" becomes "p2".
            if (oldPid == null || (pid != null && !oldPid.equals(pid))) {
                pi.setPid(pid);
            }
        } else {
            // For an unknown name a null pid throws NullPointerException, because the
            // PeerInformation constructor rejects it.
            put (new PeerInformation (name, pid));
        }
    }

    public StringBuffer dump () {
        StringBuffer sb = new StringBuffer(128);
        sb.append (new String ("KNOWN PEERS:\n"));

        PeerInformation pi = null;
        Enumeration knownPI = knownPeers.elements();
        while (knownPI.hasMoreElements ()) {
            pi = (PeerInformation) knownPI.nextElement();
            sb.append (pi.dump()).append('\n');
        }

        return sb;
    }
}
