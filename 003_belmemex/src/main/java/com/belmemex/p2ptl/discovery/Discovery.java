/*
 * Wraps a domain's JXTA discovery service for asynchronous remote searches. listen sends a query
 * with this object as the callback, and discoveryEvent turns each returned advertisement into a
 * ResourceEvent for the listener given at construction. The domain and listener are shared state
 * that destruct clears after it calls interrupt. After destruct, listen and interrupt can no
 * longer reach the domain. finalize logs a warning when destruct was not called first.
 */
package com.belmemex.p2ptl.discovery;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.error.TLErrMessage;

import java.util.Enumeration;

import net.jxta.discovery.DiscoveryEvent;
import net.jxta.discovery.DiscoveryListener;
import net.jxta.discovery.DiscoveryService;
import net.jxta.document.Advertisement;
import net.jxta.peergroup.PeerGroup;
import net.jxta.protocol.DiscoveryResponseMsg;

public class Discovery implements DiscoveryListener, IDestructive  {
    protected IDomain               domain                      = null;
    protected IResourceListener     listener                    = null;

    /**
     * Discovery type codes for peer, peer group and generic advertisements, taken from
     * DiscoveryService.
     */
    public final static int PEER_TYPE                       = DiscoveryService.PEER;
    public final static int DOMAIN_TYPE                     = DiscoveryService.GROUP;
    public final static int RESOURCE_TYPE                   = DiscoveryService.ADV;

    /**
     * Rejects a null domain, a null listener and a domain without a peer group, since listen and
     * interrupt both go through domain.getPeerGroup().
     */
    public  Discovery(IDomain domain, IResourceListener listener) {
        TLErrMessage.throwNullPointerException(domain);
        TLErrMessage.throwNullPointerException(listener);
        TLErrMessage.throwNullPointerException(domain.getPeerGroup());

        this.domain     = domain;
        this.listener   = listener;
    }

    public void destruct() {
        // domain doubles as the destructed flag, so a second call does nothing.
        if (domain != null) {
            interrupt();

            domain      = null;
            listener    = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (domain != null) {
            Logger.warning(this, "finalize() of " + ((Object)this).toString());
        }
        destruct();
        super.finalize();
    }

    /**
     * Each response arrives in discoveryEvent; threshold caps how many advertisements each
     * responding peer returns.
     */
    public void listen(String advertisementType, int discoveryType, String attribute, String value, int threshold) {
        PeerGroup                   pg = domain.getPeerGroup();
        DiscoveryService            discoveryService  = pg.getDiscoveryService();

        discoveryService.getRemoteAdvertisements(advertisementType, discoveryType, attribute, value, threshold, this);
    }

    public boolean interrupt() {
        return domain.getPeerGroup().getDiscoveryService().removeDiscoveryListener(this);
    }

    /**
     * Null elements are skipped. An exception from one advertisement or from the listener is
     * logged, and the loop goes on with the next element.
     */
    public void discoveryEvent(DiscoveryEvent event) {
        DiscoveryResponseMsg        message         = event.getResponse();
        Advertisement               advertisement   = null;
        ResourceEvent               resourceEvent   = null;
        Enumeration                 adverts         = message.getAdvertisements();

        if (adverts != null) {
            while (adverts.hasMoreElements()) {
                try {
                    advertisement = (Advertisement) adverts.nextElement();

                    if (advertisement == null) {
                        continue;
                    }

                    resourceEvent = new ResourceEvent(domain, advertisement);
                    listener.handle(resourceEvent);

                }catch(Exception exception) {
                    Logger.error(this, exception);
                }
            }
        }
    }

}
