/*
 * Child domain (peer group) built inside a parent domain, either from name, password and principal
 * or from a peer group advertisement. Both join paths set domainInfo, build the group through
 * create and store sign()'s result in isJoined. If the parent group is neither a rendezvous nor
 * connected to one, they also register this object for the parent's rendezvous events. On
 * SUPER_CONNECT it republishes its advertisements in the parent and unregisters itself. destruct
 * removes that registration before the base teardown.
 */
package com.belmemex.p2ptl.domain;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.discovery.DiscoveryUtils;
import com.belmemex.p2ptl.error.TLErrMessage;
import com.belmemex.p2ptl.security.DomainInfo;

import java.io.IOException;

import net.jxta.discovery.DiscoveryService;
import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.protocol.PeerGroupAdvertisement;
import net.jxta.rendezvous.RendezVousService;

public class DerivedDomain extends Domain implements IRendezVousListener {

    /**
     * Constructor for {@link DerivedDomain} grouper class
     * with the {@link PrimaryDomain} as parent domain.
     */
    public DerivedDomain() {
        super(PrimaryDomain.getInstance());
    }
    /**
     * Constructor for {@link DerivedDomain} grouper class.
     *
     * @param       parentDomain
     *              instance of {@link IDomain}
     *              parent domain
     */
    public DerivedDomain(IDomain parentDomain) {
        super(parentDomain);
    }


    /**
     * Serializes the advertisement of the joined domain.
     *
     * @return      peer group advertisement as string
     */
    public String serialize( ) {

        // Only a joined domain has a group advertisement; the returned string is the form
        // OfflineDomain.deserialize parses back.
        if(!isJoined) TLErrMessage.throwIllegalStateException();
        return peerGroup.getPeerGroupAdvertisement().toString();
    }

    /**
     * Joins the domain described by the given information.
     *
     * @param       info
     *              domain's information
     * @throws      Exception
     */
    public void join(DomainInfo info) throws Exception {
        // A repeated join is ignored with a warning and keeps the first domainInfo.
        if (isJoined) {
            Logger.warning(this, "Already joined to: " + super.domainInfo.getName());
            return;
        }
        PeerGroupID             groupID                 = null;
        PeerGroupAdvertisement  advertisement           = null;

        TLErrMessage.throwNullPointerException(info);
        TLErrMessage.throwNullPointerException(info.getName());
        TLErrMessage.throwNullPointerException(info.getPassword());
        TLErrMessage.throwNullPointerException(info.getPrincipal());

        super.domainInfo    = info;

        // for local and remote advertisement of the
        // collaborative domain
        groupID = IDFactory.newPeerGroupID(domainInfo.getSeed());
        Logger.trace(this, "DDID: " + groupID);
        // The group ID comes from the seed alone, so the same info gives the same ID. With
        // threshold 0 the parent gets at most two cache reads and one remote query, with no sleep.
        // The advertisement may be null here and is passed to create as is.
        advertisement = DiscoveryUtils.discover(groupID, parentDomain, 0);

        create(groupID, advertisement);

        // The rendezvous check below runs whether or not sign() succeeded.
        isJoined = sign();

        // in the world with firewalls
        // need to know parent domain state
        {
            RendezVousService           rendezVousService       = parentDomain.getPeerGroup().getRendezVousService();
            // A parent that is neither a rendezvous nor connected to one triggers registration, so
            // handle can republish once the parent connects.
            if (!rendezVousService.isRendezVous() && !rendezVousService.isConnectedToRendezVous()) {
                Logger.warning(this, "Parent domain off-line: " + parentDomain.getName());
                parentDomain.register((IRendezVousListener)this);
            }
        }
    }

    /**
     * Joins from an advertisement already in hand, as OfflineDomain.join does. It silently returns
     * if already joined, builds domainInfo from the advertisement's name and description through
     * getInfo, and passes a null group ID to create.
     */
    protected void join(PeerGroupAdvertisement advertisement) throws Exception {
        if (isJoined) return;
        // for local and remote advertisement of the
        // collaborative domain
        TLErrMessage.throwNullPointerException(advertisement);
        TLErrMessage.throwNullPointerException(advertisement.getDescription());
        super.domainInfo = getInfo(advertisement.getName(), advertisement.getDescription());

        create(null, advertisement);

        isJoined = sign();

        // in the world with firewalls
        // need to know parent domain state
        {
            RendezVousService           rendezVousService       = parentDomain.getPeerGroup().getRendezVousService();
            if (!rendezVousService.isRendezVous() && !rendezVousService.isConnectedToRendezVous()) {
                Logger.warning(this, "Parent domain off-line: " + parentDomain.getName());
                parentDomain.register((IRendezVousListener)this);
            }
        }
    }

    /**
     * Only SUPER_CONNECT acts. Other statuses and unknown codes are ignored, so the registration
     * stays until a connect arrives.
     */
    public void handle(RendezVousEvent event) {
        Logger.trace(this, "Handle rendezvous event: " + event);
        switch(event.getStatus()) {

            case RendezVousEvent.SUPER_CONNECT: {
                republish();
                break;
            }
            case RendezVousEvent.SUPER_FAILED:
            case RendezVousEvent.SUPER_DISCONNECT:
            case RendezVousEvent.SUPER_RECONNECT: 
            default: 
                break;
        }
    }
    /**
     * Publishes the domain advertisements in the parent domain again.
     */    
    private void republish() {

        PeerGroupAdvertisement      advertisement               = null;
        Logger.trace(this, "{ republish() domain advertisement for: " + getName());

        TLErrMessage.throwNullPointerException(parentDomain);
        TLErrMessage.throwNullPointerException(parentDomain.getPeerGroup());
        try {
            // If any publish throws IOException, the error is logged and unregister is skipped, so
            // the next SUPER_CONNECT tries again.
            if (parentDomain != null && parentDomain.getPeerGroup() != null) {
                DiscoveryService discoveryService           = parentDomain.getPeerGroup().getDiscoveryService();
                
                // The module implementation advertisement, when present, is published locally and
                // remotely before the group advertisement, with the same lifetimes.
                if (moduleImplAdv != null) {
                    discoveryService.publish(moduleImplAdv, PeerGroup.DEFAULT_LIFETIME, PeerGroup.DEFAULT_EXPIRATION);
                    discoveryService.remotePublish(moduleImplAdv, PeerGroup.DEFAULT_EXPIRATION);
                }

                // republish it
                // to remote
                advertisement = peerGroup.getPeerGroupAdvertisement();
                discoveryService.publish(advertisement, PeerGroup.DEFAULT_LIFETIME, PeerGroup.DEFAULT_EXPIRATION);
                discoveryService.remotePublish(advertisement, PeerGroup.DEFAULT_EXPIRATION);

                parentDomain.unregister((IRendezVousListener)this);
            }
        }catch(IOException exception) {
            Logger.error(this, exception);
        }
        Logger.trace(this, "} republish() of " + (Object)this);
    }

    /**
     * Unregisters from the parent first so no rendezvous event reaches a domain being torn down.
     */
    public void destruct() {
        if (parentDomain != null) {
            parentDomain.unregister((IRendezVousListener)this);
        }
        super.destruct();
    }


}
