/*
 * Eagerly created singleton root domain. It joins under a given parent domain with fixed
 * DomainInfo and sends enable or disable events to every domain in instances. Its group ID is
 * derived from the parent group's ID and the info's seed, so repeated joins under the same parent
 * target the same group.
 */
package com.belmemex.p2ptl.domain;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.fetch.ReplicaCache;
import com.belmemex.p2ptl.discovery.DiscoveryUtils;
import com.belmemex.p2ptl.error.TLErrMessage;
import com.belmemex.p2ptl.security.DomainInfo;

import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.protocol.PeerGroupAdvertisement;

public final class PrimaryDomain extends Domain {
    // singleton
    private static PrimaryDomain instance = new PrimaryDomain();

    private PrimaryDomain() {
    }

    public static PrimaryDomain getInstance() {
        return instance;
    }

    /**
     * Joins the primary domain inside the given parent domain.
     *
     * @param        peer
     *              parent domain
     * @throws Exception
     *
     */
    public void join(IDomain peer) throws Exception {
        if (isJoined) {
            return;
        }


        PeerGroupID                 groupID             = null;
        PeerGroupAdvertisement      advertisement       = null;

        TLErrMessage.throwNullPointerException(peer);

        // hardcoded reserved name
        {
            char[] chars = {'d','o','m','a','i','n','s','r','o','o','t'};
            char[] password = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};

            domainInfo = new DomainInfo("Primary Domain", chars, password,
                    "ACPD");
        }
        
        this.parentDomain = peer;
        // for local and remote advertisement of the
        // collaborative domain
        groupID = IDFactory.newPeerGroupID(parentDomain.getPeerGroup().getPeerGroupID(), super.domainInfo.getSeed());
        Logger.trace(this, "PDID: " + groupID);
        // Threshold 1 allows up to three cache reads and one 5-second sleep before the search
        // gives up with null.
        advertisement = DiscoveryUtils.discover(groupID, parentDomain, 1);

        create(groupID, advertisement);

        isJoined = sign();
    }

    /**
     * Sends the enabled or disabled state event to all domains.
     */
    public synchronized boolean enable(boolean isToEnable) {
        Domain                      domain         = null;
        int                         index          = 0;
        DomainStateEvent            event           = null;

        if (isToEnable) {
            if (!isEnabled()) {
                // Replica ask times are reset only on a disabled-to-enabled change.
                ReplicaCache.resetAllAskMillis();
            }
            // One event object serves all domains, and its domain field is rewritten before each
            // delivery, so a listener that keeps the event later sees the last domain.
            event = new DomainStateEvent(null, DomainStateEvent.ENABLED);
            for (; index < instances.size(); index++) {
                domain = (Domain) instances.get(index);

                event.domain = domain;

                // Each domain is connected to its rendezvous before its listeners hear it is
                // enabled, from the first instance to the last.
                domain.connectToRendezVous();
                domain.stateEvent(event);
            }
        }else {
            event = new DomainStateEvent(null, DomainStateEvent.DISABLED);

            // shutdown in reverse release domain - teamA, teamB then root's domain
            for (index = instances.size() - 1; index >= 0; index--) {
                domain = (Domain) instances.get(index);

                event.domain = domain;
                domain.stateEvent(event);
            }
        }

        // When enabling, index ends at size, so 3 domains give true and none gives false. When
        // disabling, index always ends at -1, so the result is always true.
        return isToEnable && index > 0 || !isToEnable && index < 0;
    }
}
