/*
 * Static lookups of JXTA advertisements for peers, peer groups and pipes in a domain's discovery
 * service. The name, group and generic searches go through the six-argument discover. It reads the
 * local cache, optionally sends remote queries to rendezvous peers, and polls the cache again with
 * a fixed sleep between tries. Remote results are never read directly, only after they land in the
 * local cache. The name-based peer searches try the net peer domain first and the primary domain
 * second, both taken from TransportLayer.
 */
package com.belmemex.p2ptl.discovery;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.domain.IDomain;

import java.io.IOException;
import java.util.Enumeration;

import net.jxta.discovery.DiscoveryService;
import net.jxta.document.Advertisement;
import net.jxta.peer.PeerID;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.protocol.PeerAdvertisement;
import net.jxta.protocol.PeerGroupAdvertisement;
import net.jxta.protocol.PipeAdvertisement;

public final class DiscoveryUtils {
    private final static Log log = LogService.getLog(DiscoveryUtils.class);
    public static final String TAG_GID = "GID";
    /**
     * Milliseconds waited after each remote query before the cache is read again.
     */
    private static final int SLEEP_FOR_TURN = 5000;

    private DiscoveryUtils() { }

    /**
     * Reads only the local cache, matching the peer ID's string on the PID attribute. It returns
     * the first match if that is a PeerAdvertisement. No match, or a logged IOException, gives
     * null.
     */
    public static PeerAdvertisement discover (IDomain domain, PeerID id)
    {if (log.isDebugEnabled()) {
            log.debug("Discover Peer: " + (id + "|" + domain.getName()));
        }
        PeerAdvertisement               pa              = null;
        Advertisement                   advertisement   = null;
        Enumeration                     advertisements  = null;
        DiscoveryService                discoveryService = domain.getPeerGroup().getDiscoveryService();
        try {
            advertisements = discoveryService.getLocalAdvertisements(Discovery.PEER_TYPE, "PID",
                    id.toString());
            if (advertisements.hasMoreElements()) {
                advertisement = (Advertisement) advertisements.nextElement();

                if (log.isDebugEnabled()) {
                    log.debug("Discovered: " + advertisement.getAdvType());
                }

                if (advertisement instanceof PeerAdvertisement) {
                    pa = (PeerAdvertisement) advertisement;
                }
            }
        }catch(IOException exception) {
            Logger.error(DiscoveryUtils.class, exception);
        }
        return pa;
    }

    /**
     * The domain argument appears only in the debug message; the search runs in the net peer
     * domain, then in the primary domain, each with the given threshold. Example: with threshold
     * 2, a connected domain that finds nothing costs four cache reads and 10 seconds of sleep, so
     * the worst case waits about 20 seconds.
     */
    public static PeerAdvertisement discover (IDomain domain, String peerName, int threshould) throws InterruptedException {

        if (log.isDebugEnabled()) {
            log.debug("Discover Peer: " + (peerName + "|" + domain.getName()));
        }

        PeerAdvertisement               pa              = null;
        Advertisement                   advertisement   = null;

        advertisement = discover (TransportLayer.getInstance().getNetPeerDomain(), Discovery.PEER_TYPE, "Name",
                peerName, threshould);

        if (advertisement == null){
            advertisement = discover (TransportLayer.getInstance().getPrimaryDomain(), Discovery.PEER_TYPE, "Name",
                        peerName, threshould);

            if(advertisement == null){
                log.debug("discover(Name) - Can NOT DISCOVER in Primary domain peer: " + peerName);
            }else{
                log.debug("discover(Name) - Peer IS DISCOVERED in Primary domain peer: " + peerName);
            }
        }
        if(advertisement == null){
            return null;
        }else{
            pa = (PeerAdvertisement) advertisement;
        }
        return pa;
    }

    /**
     * Passes threshold 0 and turns off the first local-then-remote step. In each domain the loop
     * does one cache read and breaks before any remote query, so only advertisements already
     * cached are found, with no sleep.
     */
    public static PeerAdvertisement discoverByName (IDomain domain, String peerName ) throws InterruptedException {

        if (log.isDebugEnabled()) {
            log.debug("Discover Peer: " + (peerName + "|" + domain.getName()));
        }

        PeerAdvertisement               pa              = null;
        Advertisement                   advertisement   = null;

        advertisement = discover (TransportLayer.getInstance().getNetPeerDomain(), Discovery.PEER_TYPE, "Name",
                peerName, 0 , false);

        if (advertisement == null){
            advertisement = discover (TransportLayer.getInstance().getPrimaryDomain(), Discovery.PEER_TYPE, "Name",
                        peerName, 0 , false);

            if(advertisement == null){
                log.debug("discoverByName - Can NOT DISCOVER in Primary domain peer: " + peerName);
            }else{
                log.debug("discoverByName - Peer IS DISCOVERED in Primary domain peer: " + peerName);
            }
        }
        if(advertisement == null){
            return null;
        }else{
            pa = (PeerAdvertisement) advertisement;
        }
        return pa;
    }

    /**
     * Looks the group up in the given domain by its GID string; timeout is handed on as the retry
     * threshold. A null or non-group result logs a warning and returns null.
     */
    public static PeerGroupAdvertisement discover(PeerGroupID id, IDomain domain, int timeout) throws InterruptedException {
        if(log.isDebugEnabled()) {
            log.debug("Discover Domain: " + id);
        }
        PeerGroupAdvertisement          pga         = null;
        Advertisement                   advertisement = null;
        advertisement = discover(domain, Discovery.DOMAIN_TYPE, TAG_GID, id.toString(), timeout);
        if (advertisement instanceof PeerGroupAdvertisement) {
            pga = (PeerGroupAdvertisement) advertisement;
        }else {
            Logger.warning(DiscoveryUtils.class, "ADV's discovered: " + advertisement);
        }
        return pga;
    }

    /**
     * Returns the first locally cached generic advertisement whose Name equals pipeName, cast to
     * PipeAdvertisement. No remote query is sent, and an IOException is logged and yields null.
     */
    public static PipeAdvertisement discoverPipe(String pipeName, IDomain domain) {
        PipeAdvertisement               pipeAdvertisement   = null;
        Advertisement                   advertisement       = null;
        Enumeration                     advertisements      = null;

        DiscoveryService            discoveryService   = domain.getPeerGroup().getDiscoveryService();

        try {
            advertisements = discoveryService.getLocalAdvertisements(Discovery.RESOURCE_TYPE, "Name", pipeName);
            if (advertisements.hasMoreElements()) {

                advertisement = (Advertisement) advertisements.nextElement();

                pipeAdvertisement = (PipeAdvertisement) advertisement;
                if (log.isDebugEnabled()) {
                    log.debug("Pipe's found: " + pipeAdvertisement.getName());
                }
            }
        }catch(IOException exception) {
            Logger.error(DiscoveryUtils.class, exception);
        }

        return pipeAdvertisement;
    }

    /**
     * Same as the six-argument form, with the first local read and remote query turned on.
     */
    public static Advertisement discover (IDomain domain, int discoveryType, String attribute, String resourceName, int threshould) throws InterruptedException {
        return discover(domain, discoveryType, attribute, resourceName, threshould, true);
    }

    /**
     * A null discovery service returns null at once. When the domain is connected to a rendezvous
     * and useLocAdvn is true, the cache is read first and a remote query is sent on a miss. The
     * loop then does threshould + 1 cache reads, and between reads, while still connected, it
     * queries again and sleeps SLEEP_FOR_TURN. Example, threshould 1: read, query, sleep 5 s,
     * read, give up. InterruptedException from the sleep propagates.
     */
    public static Advertisement discover(IDomain domain, int discoveryType, String attribute, String resourceName, int threshould, boolean useLocAdvn) throws InterruptedException {
        if (log.isDebugEnabled()) {
            log.debug("Discover: DOMAIN|TYPE|ATTR|VALUE|ATTEMPTS: " + domain.getName() + "|" +
            discoveryType + "|" + attribute + "|" + resourceName + "|" + threshould);
        }

        Advertisement           adv                 = null;
        DiscoveryService        discoveryService    = domain.getPeerGroup().getDiscoveryService();
        if (discoveryService == null) {
            return null;
        }
        if (domain.isConnectedToRendezVous() && useLocAdvn) {
            adv = getLocalAdv(discoveryService, discoveryType, attribute, resourceName);
            if (adv != null) {
                return adv;
            }
            if(log.isDebugEnabled()){
                log.debug("initiate remote discovering process");
            }
            // A null peer ID sends the query through the rendezvous; threshold 1 asks each
            // responder for at most one advertisement.
            discoveryService.getRemoteAdvertisements(null, discoveryType, attribute, resourceName, 1);
        }
        // Post-decrement: the check uses the old value, so threshould 0 still runs one read and
        // leaves threshould at -1.
        while (threshould-- >= 0) {
            adv = getLocalAdv(discoveryService, discoveryType, attribute, resourceName);
            if (log.isDebugEnabled()) {
                log.debug("Get Remote Advertisements FOUND|ATTR|ABOUT|ATTEMPTS LEFT: " + (adv != null) + "|" + attribute + "|" + resourceName + "|" + threshould);
            }

            if (adv != null) {
                return adv;
            }
            // Stops when offline or after the last read, so the final read is not followed by a
            // wasted query and sleep.
            if (!domain.isConnectedToRendezVous() || threshould < 0) {
                break;
            }
            discoveryService.getRemoteAdvertisements(null, discoveryType, attribute, resourceName, 1);
            log.debug("sleep after remote adv - " + SLEEP_FOR_TURN );
            Thread.sleep(SLEEP_FOR_TURN);
        }

        Logger.warning(DiscoveryUtils.class, "Resource's not discovered: " + resourceName);
        return null;
    }

    /**
     * Returns the first cached advertisement of the type whose attribute equals resourceName. It
     * returns null when there is none, when the service is null, or when an IOException is logged.
     */
    private static Advertisement getLocalAdv(DiscoveryService discoveryService,
                                             int discoveryType, String attribute, String resourceName) {
        Advertisement               advertisement   = null;
         Enumeration                 advertisements  = null;
        try {
            if (discoveryService != null) {
                advertisements = discoveryService.getLocalAdvertisements(discoveryType, attribute, resourceName);

                if (advertisements.hasMoreElements()) {
                    advertisement = (Advertisement) advertisements.nextElement();
                    if (log.isDebugEnabled()) {
                        log.debug("Local Adv Discovered: " + advertisement.getAdvType());
                    }

                }
            }
        }catch(IOException exception) {
            Logger.error(DiscoveryUtils.class, exception);
        }
        return advertisement;
    }
}
