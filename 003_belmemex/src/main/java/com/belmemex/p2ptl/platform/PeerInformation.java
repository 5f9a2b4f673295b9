/*
 * Holds a peer's name and pid; the name is fixed at construction while the pid can be replaced, as
 * KnownPeers.update does.
 */
package com.belmemex.p2ptl.platform;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.error.TLErrMessage;

/**
 * Peer information.
 *
 */

public class PeerInformation {

    private String name = null;
    private String pid = null;

    public PeerInformation (String name, String pid) {
        // Both values must be non-null here, though setPid later accepts any value, null included.
        TLErrMessage.throwNullPointerException(pid);
        TLErrMessage.throwNullPointerException(name);

        Logger.trace (this, "NEW PI, NAME|PID: " + name + "|" + pid);

        this.name = name;
        this.pid = pid;
    }

    public String getName (){
        return name;
    }

    public String getPid () {
        return pid;
    }

    public void setPid (String pid){
        this.pid = pid;
    }

    public StringBuffer dump () {
        StringBuffer sb = new StringBuffer();
        // Produces two tab-indented lines, NAME then PID, each ending in a newline.
        sb.append ("\tNAME: ").append (name).append ('\n');
        sb.append ("\tPID: ").append (pid).append('\n');

        return sb;
    }
}
