/*
 * Wraps a JXTA peer group as a domain: a derived domain is built from an already joined parent,
 * creates or adopts a group advertisement, instantiates the group under the parent, joins it
 * through a password membership service, and relays rendezvous, discovery and domain-state events
 * to its registered listeners. Each parent counts its live derived domains in ref_counter, and
 * destruct, resign and flush refuse to run while that count is above zero, so children must be
 * torn down before their parents. The shown lifecycle is: construct with a parent, create(),
 * sign() to join, then resign(), flush() or destruct(). The principal and password in domainInfo
 * are placed in the group description, encrypted under a Diffie-Hellman derived DES key, and in
 * the membership parameter, and domainInfo is shredded after joining and on destruct. Every
 * constructed instance stays in the static instances vector until destruct removes it.
 */
package com.belmemex.p2ptl.domain;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.protocol.Base64;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.discovery.DiscoveryUtils;
import com.belmemex.p2ptl.error.TLErrMessage;
import com.belmemex.p2ptl.security.DHKeyExchange;
import com.belmemex.p2ptl.security.DomainInfo;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import net.jxta.credential.AuthenticationCredential;
import net.jxta.discovery.DiscoveryEvent;
import net.jxta.discovery.DiscoveryListener;
import net.jxta.discovery.DiscoveryService;
import net.jxta.document.Advertisement;
import net.jxta.document.AdvertisementFactory;
import net.jxta.document.Element;
import net.jxta.document.MimeMediaType;
import net.jxta.document.StructuredDocumentFactory;
import net.jxta.document.StructuredTextDocument;
import net.jxta.id.ID;
import net.jxta.id.IDFactory;
import net.jxta.impl.membership.PasswdMembershipService;
import net.jxta.impl.peergroup.StdPeerGroupParamAdv;
import net.jxta.membership.Authenticator;
import net.jxta.membership.MembershipService;
import net.jxta.peer.PeerID;
import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.platform.ModuleSpecID;
import net.jxta.protocol.ModuleImplAdvertisement;
import net.jxta.protocol.PeerAdvertisement;
import net.jxta.protocol.PeerGroupAdvertisement;
import net.jxta.rendezvous.RendezVousService;
import net.jxta.rendezvous.RendezvousEvent;
import net.jxta.rendezvous.RendezvousListener;

/**
 * Acts as the JXTA rendezvous and discovery listener for its own peer group and fans events out to
 * its own listener lists; shutdown and reference-count rules are enforced in destruct, resign and
 * flush.
 */
class Domain implements IDomain, IDestructive, RendezvousListener, DiscoveryListener {

    
    /**
     * Null until create() assigns it, and reset to null by resign() or destruct(); register
     * methods, flush and the rendezvous helpers treat null as "no group".
     */
    protected PeerGroup peerGroup = null;

    
    /**
     * Supplies the peer group in which this group is created and in which its advertisements are
     * published and flushed; it stays null when the no-argument constructor is used.
     */
    protected IDomain parentDomain = null; 

    
    /**
     * Source of the name, principal and password; getName() dereferences it without a check, so
     * most trace calls need it set.
     */
    protected DomainInfo domainInfo = null; 

    /** Reference counter to prevent destruction if parent is not last. */
    protected volatile int ref_counter = 0;

    /** Domain's joined. */
    protected volatile boolean isJoined = false;

    /** Domain's state: enabled|disabled. */
    protected volatile boolean isEnabled  = true;

    /** Destruction complete - second request to destroy must be skipped. */
    protected volatile boolean isDestructed  = false;

    /** Live domain instances. */
    protected static Vector instances = new Vector(5);

    /** List of RendezVous listeners. */
    private volatile Vector rendezvousListeners = null;

    /** List of Discovery listeners. */
    private volatile Vector discoveryListeners = null;

    /** List of domain state listeners. */
    private volatile Vector domainStateListeners = null;

    /** Module impl adv created for this domain with the password membership service. */
    protected ModuleImplAdvertisement moduleImplAdv = null;

    
    /**
     * Message of the RuntimeException thrown by destruct, resign and flush when this domain still
     * has derived domains.
     */
    private static final String DRC_ERROR = "Domain must not have references to a derived domain";

    
    /**
     * Used only by rendezvousEvent for debug output about peer advertisement publication; every
     * other method logs through the static Logger.
     */
    private final static Log log = LogService.getLog(Domain.class);

    
    /**
     * Parentless construction: only registers the instance, so parentDomain stays null.
     */
    protected Domain() {
        instances.add(this);
    }

    
    /**
     * The parent is cast to Domain, so only Domain implementations are accepted; it must be
     * non-null, have a peer group and report isJoined() true.
     */
    protected Domain(IDomain parentDomain) {
        
        // All three checks run before the parent's counter is touched, so a rejected construction
        // leaves the parent's count unchanged.
        TLErrMessage.throwNullPointerException((Domain)parentDomain);
        TLErrMessage.throwNullPointerException(((Domain)parentDomain).getPeerGroup());
        if( !((Domain)parentDomain).isJoined()) {
            throw new IllegalStateException("Parent domain must be joined before " +
            "constructing derived domain from it.");
        }

        
        ((Domain)parentDomain).ref_counter++;

        // Example: a parent with one existing child goes from 1 to 2 here.
        Logger.trace(this, "Inc DRC to " + ((Domain)parentDomain).getName() +
                "|" + ((Domain)parentDomain).ref_counter + "|" + this);

        
        this.parentDomain = parentDomain;

        instances.add(this);
    }

    
    /**
     * Tears down in a fixed order: guard against repeats, refuse if children exist, clear listener
     * lists, release the parent's count, leave the group, shred credentials, then unregister the
     * instance.
     */
    public void destruct() {

        
        // Makes repeated calls (for example from finalize after an explicit destruct) return
        // without side effects.
        if(isDestructed) {
            Logger.trace(this, "Domain's destructed, skip second request: " + 
            getName() + "|" + this);
            return;
        }

        Logger.trace(this, "{ destruct() of " + getName() + "|" + this);

        
        // The check runs before any teardown, so a parent that still has children is left fully
        // intact when the exception is thrown.
        if(ref_counter > 0) {
            Logger.error(this, "DRC == " + ref_counter + " | MUST BE == 0");
            throw new RuntimeException(DRC_ERROR);
        }

        
        if (rendezvousListeners != null)
            rendezvousListeners.removeAllElements();

        
        if (discoveryListeners != null)
            discoveryListeners.removeAllElements();

        
        if (domainStateListeners != null)
            domainStateListeners.removeAllElements();

        
        // Releasing the hold lets the parent be destroyed later: a parent with two children at
        // count 2 reaches 0 only after both children have run destruct.
        if((parentDomain != null) && (parentDomain instanceof Domain)) {

            
            ((Domain)parentDomain).ref_counter--;

            Logger.trace(this, "Dec DRC to: " + ((Domain)parentDomain).getName() +
                    "|" + ((Domain)parentDomain).ref_counter);
        }

        
        // resign() returns true only when it finished leaving a joined group; when it returns
        // false and a group still exists (never joined, or resign failed part-way), the listeners,
        // rendezvous connections and group reference are released here without a membership
        // resign.
        if(!resign() && peerGroup != null) {

            if (peerGroup.getRendezVousService() != null) {
                peerGroup.getRendezVousService().removeListener(this);
            }

            if (peerGroup.getDiscoveryService() != null) {
                peerGroup.getDiscoveryService().removeDiscoveryListener(this);
            }

            
            Domain.disconnect(this);

            try {
                // Failures from unref are logged and not rethrown, so the rest of destruct still
                // runs.
                peerGroup.unref();
            }
            catch (Exception e) {Logger.warning(this, e.getMessage());}

            peerGroup = null;
            isJoined  = false;
        }

        
        if(domainInfo != null) {
            domainInfo.shred();
        }

        
        parentDomain = null;

        
        instances.remove(this);

        
        // Set last, so if an earlier step throws the flag stays false and a later call repeats the
        // teardown.
        isDestructed = true;

        Logger.trace(this, "} destruct() of " + getName() + "|" + this);
    }

    public boolean hasReferences() {

        return ref_counter > 0 ? true : false;
    }

    /**
     * Logs a warning when the object is collected while still holding a group or children, then
     * runs destruct, which is a no-op if it already completed.
     */
    protected void finalize() throws Throwable {

        if(peerGroup != null || ref_counter > 0) {
            Logger.warning(this, "Finalizer's called before destruct(), FIXIT of " + 
            getName());
        }

        destruct();
        super.finalize();
    }

    
    /**
     * With a null gadv, builds a password-membership module implementation and a group
     * advertisement, publishing both locally and remotely in the parent's discovery service;
     * otherwise the given advertisement is used as is. In both cases the group is instantiated
     * under the parent and this object registers as its discovery and rendezvous listener.
     */
    protected void create(PeerGroupID pgid,
                          PeerGroupAdvertisement gadv)
        throws Exception {

        
        // Clearing the flag lets a destroyed instance be created again and later destroyed again.
        isDestructed = false;

        ModuleImplAdvertisement tmpModuleImplAdv = null;

        
        if (gadv == null) {
            // pgid is only required when a new advertisement must be generated from it.
            TLErrMessage.throwNullPointerException(pgid);

            
            tmpModuleImplAdv = create();
            moduleImplAdv    = tmpModuleImplAdv;

            
            DiscoveryService dsc = parentDomain.getPeerGroup().getDiscoveryService();
            dsc.publish(tmpModuleImplAdv, PeerGroup.DEFAULT_LIFETIME, PeerGroup.DEFAULT_EXPIRATION );
            dsc.remotePublish(tmpModuleImplAdv, PeerGroup.DEFAULT_EXPIRATION);

            
            gadv = create(tmpModuleImplAdv, pgid);
            dsc.publish(gadv, PeerGroup.DEFAULT_LIFETIME, PeerGroup.DEFAULT_EXPIRATION );
            dsc.remotePublish(gadv, PeerGroup.DEFAULT_EXPIRATION);
        }

        
        // peerGroup is assigned before the service checks, so on the exceptions below the group
        // exists but has no listeners from this object.
        peerGroup = parentDomain.getPeerGroup().newGroup(gadv);

        DiscoveryService dscService = peerGroup.getDiscoveryService();
        if (dscService == null) {
            throw new RuntimeException ("Couldn't init discovery service for: " + getName());
        }
        dscService.addDiscoveryListener(this);

        RendezVousService rdvService = peerGroup.getRendezVousService();
        if (rdvService == null) {
            throw new RuntimeException ("Couldn't init rendezvous service for: " + getName());
        }
        rdvService.addListener(this);
    }

    
    /**
     * Takes the parent's all-purpose implementation advertisement and replaces its membership
     * service entry with the password membership implementation. newImplAdv refers to the same
     * object as implAdv, so every change made to implAdv in the loop is part of the returned
     * value.
     */
    private ModuleImplAdvertisement create() throws Exception {

        ModuleImplAdvertisement implAdv =
            parentDomain.getPeerGroup().getAllPurposePeerGroupImplAdvertisement();

        ModuleImplAdvertisement newImplAdv = implAdv;

        
        // The parameter is wrapped so its service map can be edited and then written back as XML.
        StdPeerGroupParamAdv param = new StdPeerGroupParamAdv(implAdv.getParam());

        Map services = param.getServices();

        
        boolean authParamFound = false;

        // authParamFound is tested before hasNext, so once the map has been modified the iterator
        // is never advanced again.
        for (Iterator each = services.keySet().iterator(); !authParamFound && each.hasNext();) {
            Object key = each.next();

            if (key.equals(PeerGroup.membershipClassID)) {
                ModuleImplAdvertisement serviceImplAdv = (ModuleImplAdvertisement) services.get(key);
                ModuleImplAdvertisement passwdServiceImpl
                    = createPasswdMembershipService(serviceImplAdv);

                services.remove(key);
                services.put(PeerGroup.membershipClassID, passwdServiceImpl);
                // Flips false to true, which ends the loop after the first membership entry.
                authParamFound = !authParamFound;

                
                // The edited service map only takes effect once it is serialized back into the
                // advertisement's parameter.
                implAdv.setParam( (Element) param.getDocument(new MimeMediaType("text/xml")));

                
                // A non-default spec ID is replaced by a fresh one with the same base class; the
                // all-purpose spec ID is replaced by the fixed ID parsed from the URN below.
                if (!implAdv.getModuleSpecID().equals(PeerGroup.allPurposePeerGroupSpecID)) {
                    ModuleSpecID mSpecID = IDFactory.newModuleSpecID(implAdv.getModuleSpecID().getBaseClass());
                    implAdv.setModuleSpecID(mSpecID);
                } else {
                    ID mSpecID = ID.nullID;

                    try {

                        mSpecID = IDFactory.fromURI(
                            new URI("urn",
                                    "jxta:uuid-DeadBeefDeafBabaFeedBabe000000010406", ""));
                    } catch (URISyntaxException badnews) {
                        // On a parse failure mSpecID keeps ID.nullID, which is what the cast on
                        // the next statement receives.
                        Logger.error(this, badnews);
                    }

                    implAdv.setModuleSpecID((ModuleSpecID) mSpecID);
                }
            }
        }
        return newImplAdv;
    }

    
    /**
     * Builds a membership implementation advertisement that names the password membership class
     * and spec ID, and copies compatibility, URI and provider from the membership entry it
     * replaces.
     */
    private ModuleImplAdvertisement createPasswdMembershipService(ModuleImplAdvertisement implAdv) {

        ModuleImplAdvertisement passwdServiceImplAdv =
            (ModuleImplAdvertisement) AdvertisementFactory.newAdvertisement( ModuleImplAdvertisement .getAdvertisementType());

        passwdServiceImplAdv.setModuleSpecID(PasswdMembershipService.passwordMembershipSpecID);
        passwdServiceImplAdv.setCode(PasswdMembershipService.class.getName());
        passwdServiceImplAdv.setDescription("MIAPMS");
        passwdServiceImplAdv.setCompat(implAdv.getCompat());
        passwdServiceImplAdv.setUri(implAdv.getUri());
        passwdServiceImplAdv.setProvider(implAdv.getProvider());

        return passwdServiceImplAdv;
    }

    
    /**
     * Builds the group advertisement from domainInfo: its name, the encrypted description from
     * describe(), and the spec ID of the implementation advertisement.
     */
    private PeerGroupAdvertisement create(ModuleImplAdvertisement implAdv, PeerGroupID pgid) throws Exception {

        PeerGroupAdvertisement pgAdv =
            (PeerGroupAdvertisement) AdvertisementFactory.newAdvertisement( PeerGroupAdvertisement .getAdvertisementType());

        
        pgAdv.setPeerGroupID(pgid);
        pgAdv.setName(domainInfo.getName());
        pgAdv.setDescription(describe(domainInfo));
        pgAdv.setModuleSpecID(implAdv.getModuleSpecID());

        StructuredTextDocument doc = (StructuredTextDocument)
            StructuredDocumentFactory.newStructuredDocument( new MimeMediaType("text/xml"), "Parm");

        StringBuffer buf = new StringBuffer(128);

        // The login value has the form principal:encodedPassword:, for example "user:" followed by
        // the output of makePsswd and a trailing colon.
        buf.append(domainInfo.getPrincipal()).append(":");

        buf.append(PasswdMembershipService.makePsswd( String.valueOf(domainInfo.getPassword())))
        .append(":");

        Element elem = doc.createElement("login", buf.toString());

        doc.appendChild(elem);

        
        // The login element is read by the password membership service as its parameter for this
        // group.
        pgAdv.putServiceParam(PeerGroup.membershipClassID, doc);

        Logger.trace(this, "DADV's created: " + pgAdv.getName());

        return pgAdv;
    }

    
    /**
     * Publishes the group advertisement in the parent, applies to the group's membership service
     * with an empty credential, fills in identity and password through completeAuth, and joins. It
     * returns true whenever no exception escapes.
     */
    protected boolean sign() throws Exception {

        
        TLErrMessage.throwNullPointerException(domainInfo);

        DiscoveryService discSvc = parentDomain.getPeerGroup().getDiscoveryService();

        PeerGroupAdvertisement pgAdv = peerGroup.getPeerGroupAdvertisement();

        discSvc.publish(pgAdv, PeerGroup.DEFAULT_LIFETIME, PeerGroup.DEFAULT_EXPIRATION );
        discSvc.remotePublish(pgAdv, PeerGroup.DEFAULT_EXPIRATION);

        Logger.trace(this, "Join to: " + peerGroup.getPeerGroupName());

        
        // The credential carries no identity document; the principal and password reach the
        // authenticator only through completeAuth.
        Element creds = null;

        try {

            AuthenticationCredential authCred =
                new AuthenticationCredential(peerGroup, null, creds);

            MembershipService membership =
                peerGroup.getMembershipService();

            // apply for the group.
            Authenticator authenticator = membership.apply(authCred);

            // complete the application now that we have the credentials filled out.
            completeAuth(authenticator);

            boolean authComplete = authenticator.isReadyForJoin();

            
            if (!authComplete) {
                Logger.error(this, "Failure in authentication.");
                Logger.error(this, "Group was not joined. Does not know how to complete authenticator");
            }

            
            membership.join(authenticator);

        } catch (Exception e) {
            // Credentials are shredded on the failure path too before the exception is rethrown,
            // so a failed sign() leaves no usable password in domainInfo.
            domainInfo.shred();
            Logger.error(this, e);
            throw e;
        }
        // After a successful join domainInfo has been shredded, so a later describe() or sign() on
        // this object would see whatever shred() leaves behind.
        domainInfo.shred();

        Logger.trace(this, "Joined to: " + getName() + "|" + this);

        return true;
    }

    
    /**
     * Collects the authenticator's public methods whose names start with setAuth, keeps them in
     * ascending name order, and calls only setAuth1Identity with the principal and
     * setAuth2_Password with the password; any other setAuth method is skipped.
     */
    private void completeAuth(Authenticator authenticator) throws Exception {

        Vector methodStore = new Vector();

        /**
         * Authentication phase 1 step 1 - get all the methods that start
         * with setAuth and store them. then execute each method in order.
         */

        Method[] methods = authenticator.getClass().getMethods();

        for (int eachMethod = 0; eachMethod < methods.length; eachMethod++) {
            if (methods[eachMethod].getName().startsWith("setAuth") &&
                Modifier.isPublic(methods[eachMethod].getModifiers())) {
                // search to see where we need to add this method.
                // this keeps them all in order.
                for ( int searchIndex = 0; searchIndex <= methodStore.size(); searchIndex++) {

                    // Insertion sort: a method goes before the first stored name that is not
                    // smaller, or at the end. Example: setAuth2_Password stored first, then
                    // setAuth1Identity compares smaller and is inserted at index 0, giving
                    // identity before password.
                    int insertPoint = -1;
                    if (searchIndex == methodStore.size()) {
                        insertPoint = searchIndex;
                    } else if (methods[eachMethod].getName().compareTo( ((Method) methodStore.elementAt(searchIndex))
                            .getName()) > 0) {
                    } else {
                        insertPoint = searchIndex;
                    }
                    if (-1 != insertPoint) {
                        methodStore.insertElementAt(methods[eachMethod], insertPoint);
                        break;
                    }
                }
            }
        }
        // String.valueOf on the char arrays turns the principal and password into single strings
        // for the reflective call.
        Object[] args1 = { String.valueOf(domainInfo.getPrincipal()) };
        Object[] args2 = { String.valueOf(domainInfo.getPassword()) };

        for (int eachAuthMethod = 0; eachAuthMethod < methodStore.size(); eachAuthMethod++) {
        Method thisMethod = (Method) methodStore.elementAt(eachAuthMethod);

        if (thisMethod.getName().equals("setAuth1Identity")) {
        thisMethod.invoke(authenticator, args1);
        } else if (thisMethod.getName().equals("setAuth2_Password")) {
        thisMethod.invoke(authenticator, args2);
        }
        }
    }

    public PeerGroup getPeerGroup() {

        return peerGroup;
    }

    /** true - joined. */
    public boolean isJoined() {

        return isJoined;
    }

    
    /**
     * With no group, TLErrMessage.throwIllegalStateException is called first; otherwise the result
     * is the rendezvous service's connection status, or false if the group has no such service.
     */
    public boolean isConnectedToRendezVous() {

        if(peerGroup == null) TLErrMessage.throwIllegalStateException();

        return  (peerGroup == null) ? false : 
            (peerGroup.getRendezVousService()     != null) ? peerGroup.getRendezVousService().isConnectedToRendezVous() 
                : false ;
    }

    
    /**
     * Does nothing and returns false unless a group exists and isJoined is true. Otherwise it
     * removes listeners, drops rendezvous connections, resigns membership, releases the group and
     * clears state; any exception in those steps is logged and false is returned with peerGroup
     * still set.
     */
    public boolean resign() {

        Logger.trace(this, "resign() of " + getName() + "|" + this);

        if((peerGroup != null) && isJoined) {
        }
        else {
            return false;
        }

        
        // Runs only for a joined group, and before any teardown, so nothing is changed when
        // children still exist.
        if(ref_counter > 0) {
            Logger.error(this, "DRC == " + ref_counter + " | MUST BE == 0");
            throw new RuntimeException(DRC_ERROR);
        }

        try {

            if (peerGroup.getRendezVousService() != null) {
                peerGroup.getRendezVousService().removeListener(this);
            }

            if (peerGroup.getDiscoveryService() != null) {
                peerGroup.getDiscoveryService().removeDiscoveryListener(this);
            }

            
            Domain.disconnect(this);

            
            peerGroup.getMembershipService().resign();

            try {
                peerGroup.unref();
            }
            catch (RuntimeException e) {Logger.warning(this, e.getMessage());}

            peerGroup = null;
            isJoined  = false;

            return true;
        }
        catch (Exception e) {
            Logger.error(this, e);
        }
        return false;
    }

    
    /**
     * Flushes this group's cached peer, group and other advertisements, destroys the domain, then
     * removes this group's advertisement from the parent's cache.
     */
    public void flush() throws IOException {

        
        if(peerGroup == null) {
            TLErrMessage.throwIllegalStateException(peerGroup);
        }

        
        if(ref_counter > 0) {
            throw new RuntimeException(DRC_ERROR);
        }

        
        DiscoveryService dsc = peerGroup.getDiscoveryService();

        
        // A null ID flushes every cached advertisement of the given type.
        dsc.flushAdvertisements(null /* id */, DiscoveryService.PEER);
        dsc.flushAdvertisements(null /* id */, DiscoveryService.GROUP);
        dsc.flushAdvertisements(null /* id */, DiscoveryService.ADV);

        
        // The advertisement and the parent's discovery service are captured before destruct(),
        // because destruct nulls both peerGroup and parentDomain.
        PeerGroupAdvertisement adv =
        peerGroup.getPeerGroupAdvertisement().clone();

        DiscoveryService dscParent =
            parentDomain.getPeerGroup().getDiscoveryService();

        destruct();

        dscParent.flushAdvertisement(adv);
    }

    /**
     * Produces a Base64 encoded public key and
     * a Base64 encoded DES encrypted principal;password string.
     *
     * [pubkey;desenc(principal;password)]
     */
    protected static String describe(DomainInfo domainInfo) throws Exception {

        
        // The first phase yields the public key that getInfo() later needs to derive the same DES
        // key.
        DHKeyExchange keyEx = DHKeyExchange.valueOf(DHKeyExchange.getEPK());
        keyEx.doPhase(true);
        byte[] dhPublicKey = keyEx.getEncodedPublicKey();

        
        StringBuffer desc = new StringBuffer(com.belmemex.p2prs.protocol.Base64.encodeBase64(dhPublicKey));

        
        // A second phase is run before deriving the DES secret that encrypts the credentials.
        keyEx.doPhase(true);
        SecretKey DH_DesKey = keyEx.generateSecret("DES");

        
        Cipher des_cipher =
            Cipher.getInstance("DES/ECB/PKCS5Padding");
        des_cipher.init(Cipher.ENCRYPT_MODE, DH_DesKey);

        
        StringBuffer buf = new StringBuffer(128);

        buf.append(domainInfo.getPrincipal()).append(";");

        buf.append(domainInfo.getPassword());

        
        String encStr = com.belmemex.p2prs.protocol.Base64.encodeBase64(des_cipher.doFinal(buf.toString().getBytes()));

        
        // The result has the form base64(publicKey);base64(ciphertext); Base64 output contains no
        // semicolon, so the first one separates the two parts.
        desc.append(';').append(encStr);

        return desc.toString();
    }

    /**
     * Restores domain info from a description produced by describe().
     */
    protected static DomainInfo getInfo(String domainName, String domainDescription) throws Exception {

        
        // Splitting with a limit of 2 keeps any later semicolons in the second part.
        String[] encKey_encData_pair = domainDescription.split(";", 2);


        
        byte[] dhPublicKey = com.belmemex.p2prs.protocol.Base64.decodeBase64(encKey_encData_pair[0]);

        
        // A fresh key exchange is initialised with the sender's public key and run for one phase
        // to derive the DES key used to decrypt the credentials.
        DHKeyExchange keyEx = new DHKeyExchange(DHKeyExchange.getEPKRandom());

        
        keyEx.initDhPublicKey(dhPublicKey);

        
        keyEx.doPhase(true);

        
        SecretKey DH_DesKey = keyEx.generateSecret("DES");

        
        Cipher des_cipher =
            Cipher.getInstance("DES/ECB/PKCS5Padding");
        des_cipher.init(Cipher.DECRYPT_MODE, DH_DesKey);

        
        byte[] data =
            des_cipher.doFinal(com.belmemex.p2prs.protocol.Base64.decodeBase64(encKey_encData_pair[1]));

        
        // The plaintext is split at its first semicolon, so a password may contain ';' but a
        // principal may not: "user;a;b" gives principal "user" and password "a;b". Both sides use
        // the platform default charset for the byte conversion.
        String[] descData = new String(data).split(";", 2);

        // The fourth DomainInfo argument is passed as null.
        return new DomainInfo(domainName, descData[0].toCharArray(),
                              descData[1].toCharArray(), null);
    }

    
    /**
     * Accepts a listener only while a group exists; the list is created on first use, and a
     * listener already present is rejected with false.
     */
    public synchronized boolean register(IRendezVousListener listener) {

        if ((listener != null) && (peerGroup != null)) {

            Logger.trace(this, "Register RendezVous listener within: " + getName());

            if (rendezvousListeners == null) {

                
                rendezvousListeners = new Vector(1);
            }
            if (rendezvousListeners.contains(listener)) {

                return false;
            }
            return rendezvousListeners.add(listener);
        }
        return false;
    }

    
    /**
     * Returns false when no group exists or nothing was ever registered.
     */
    public synchronized boolean unregister(IRendezVousListener listener) {

        if ((listener != null) && (peerGroup != null) && (rendezvousListeners != null)) {

            Logger.trace(this, "Unregister RendezVous listener within: " + getName());

            return rendezvousListeners.remove(listener);
        }
        return false;
    }

    
    /**
     * First, for a PrimaryDomain on connect or reconnect, publishes the peer advertisement locally
     * and to the first connected rendezvous in both the parent and its own discovery service; then
     * forwards events whose type is in RendezVousEvent.SUPER_EVENTS to each registered listener.
     */
    public void rendezvousEvent( RendezvousEvent event ) {
    	
    	// publish the peer advertisement
    	try {    		
    		
    		// only publish when we are connected
    		if ((this instanceof PrimaryDomain) && ((event.getType()==RendezvousEvent.RDVCONNECT) || (event.getType()==RendezvousEvent.RDVRECONNECT))) {
    			
    			// figure out which RDV we are connected to; assume that we only connect to 1 RDV
    			Enumeration eRdv = getPeerGroup().getRendezVousService().getConnectedRendezVous();
    			if(eRdv.hasMoreElements()) {
    				PeerID peerID = (PeerID)eRdv.nextElement();
    				log.debug("Connected to RDV=" + peerID.toString());    				

    				
    				// find out the discovery services to publish
    				DiscoveryService dscParent = getPeerGroup().getParentGroup().getDiscoveryService();
    				DiscoveryService dscMe = getPeerGroup().getDiscoveryService();
    				PeerAdvertisement pAd = getPeerGroup().getPeerAdvertisement();

    				log.debug("PA is " + pAd);
    				
    				try {    					
    					
    					// publish locally and on the RDV
    					dscParent.publish(pAd);
    					dscParent.remotePublish(peerID.toString(), pAd);    					
    					dscMe.publish(pAd);
    					dscMe.remotePublish(peerID.toString(), pAd);
    					
    					log.debug("PA published on " + peerID.toString());
    				}
    				catch (java.io.IOException e) {
    					log.debug("unable to publish PA:" + e);
    				}
    				
    			}
    		}
    		
       	} catch (java.lang.Throwable t) {
       		
        		// Any failure during publication is only logged, so event forwarding below still
        		// runs.
        		log.debug("publish of PA failed " + t);
        }
    	
    	
        Logger.trace(this, "RendezVous Event: == " + event + "| within: " + getName());

        if (rendezvousListeners != null) {

            Logger.trace(this, "N Listeners to handle event: " + rendezvousListeners.size());
        }
        else return;

        int evType = event.getType ();

        // Iterating over a copy lets listeners register or unregister during dispatch without
        // disturbing the loop.
        Vector rendezvousListenersTmp = new Vector(rendezvousListeners);

        for (int i = 0; i < RendezVousEvent.SUPER_EVENTS.length; i++) {
            if (evType == RendezVousEvent.SUPER_EVENTS[i]) {
                IRendezVousListener listener = null;
                for (int j = 0; j < rendezvousListenersTmp.size (); j++) {

                    try {
                        listener = (IRendezVousListener) rendezvousListenersTmp.get (j);

                        Logger.trace(this, "Handle RDV EVENT|BY: " + evType + "|" + listener);

                        // Each listener gets its own event carrying this domain and the raw type;
                        // an exception from one listener is logged and the rest are still called.
                        listener.handle (new RendezVousEvent (this, evType));
                    }
                    catch (Exception e) {
                        Logger.error (this, e);
                    }
                }
                // Stops after the first matching entry, so each listener is called at most once
                // per event.
                break;
            }
        }
    }

    
    public synchronized boolean register(IDiscoveryListener listener) {

        if ((listener != null) && (peerGroup != null)) {

            Logger.trace(this, "Register Discovery listener within: " + getName());

            if (discoveryListeners == null) {

                
                discoveryListeners = new Vector(1);
            }
            if (discoveryListeners.contains(listener)) {

                return false;
            }
            return discoveryListeners.add(listener);
        }
        return false;
    }

    
    public synchronized boolean unregister(IDiscoveryListener listener) {

        if ((listener != null) && (peerGroup != null) && (discoveryListeners != null)) {

            Logger.trace(this, "Unregister Discovery listener within: " + getName());

            return discoveryListeners.remove(listener);
        }
        return false;
    }

    
    /**
     * Forwards the advertisements in the discovery response to each registered listener, working
     * on a copy of the list; a listener that throws is logged and skipped.
     */
    public void discoveryEvent(DiscoveryEvent event) {

        Logger.trace(this, "Discovery EventID: " + event.getQueryID() + ", within: " + getName());

        IDiscoveryListener DiscoveryListener = null;

        if (discoveryListeners != null) {

            Vector lstnsTmp = new Vector(discoveryListeners);

            for (int i = 0; i < lstnsTmp.size(); i++) {
                try {
                    DiscoveryListener = (IDiscoveryListener) lstnsTmp.get(i);

                    Logger.trace(this, "Handle Discovery event by: " + DiscoveryListener);

                    DiscoveryListener.handle(event.getResponse().getAdvertisements());

                } catch (Exception badNews) {
                    Logger.error(this, badNews);
                }
            }
        }
        else return;
    }

    
    public synchronized boolean register(IDomainStateListener listener) {

        if ((listener != null) && (peerGroup != null)) {

            Logger.trace(this, "Register Domain state listener within: " + getName());

            if (domainStateListeners == null) {

                domainStateListeners = new Vector(1);
            }
            if (domainStateListeners.contains(listener)) {

                return false;
            }
            return domainStateListeners.add(listener);
        }
        return false;
    }

    
    public synchronized boolean unregister(IDomainStateListener listener) {

        if ((listener != null) && (peerGroup != null) && (domainStateListeners != null)) {

            Logger.trace(this, "Unregister domain state listener within: " + getName());

            return domainStateListeners.remove(listener);
        }
        return false;
    }

    
    /**
     * isEnabled is updated before listeners are notified, so listeners calling isEnabled() see the
     * new state; each listener receives the same event object.
     */
    protected void stateEvent(DomainStateEvent event) {

        Logger.trace(this, "Domain state event: " + event.getState() + ", within: " + getName());

        // state 1 means enabled
        isEnabled = (event.getState() ==
                     1) ? true : false;

        if (domainStateListeners != null) {

            Vector lstnsTmp = new Vector(domainStateListeners);

            for (int i = 0; i < lstnsTmp.size(); i++) {
                try {
                    IDomainStateListener domainStateListener =
                        (IDomainStateListener) lstnsTmp.get(i);

                    Logger.trace(this, "Handle Domain state Event|By: " + 
                    event.getState() + domainStateListener);

                    domainStateListener.handle(event);

                } catch (Exception badNews) {
                    Logger.error(this, badNews);
                }
            }
        }
        else return;
    }

    
    /**
     * Only traces the peer ID.
     */
    public void disconnected(PeerID PID) {

        Logger.trace(this, "Rdv's disconnected: " + PID);
    }

    
    /**
     * Only traces the advertisement.
     */
    public void discovered(Advertisement ADV) {

        Logger.trace(this, "Rdv's discovered: " + ADV);
    }

    
    public DomainInfo getInfo() { return domainInfo; }

    
    public String getName() {

        return domainInfo.getName();
    }

    
    /**
     * Does not touch the rendezvous service itself; it only fires a DISABLED state event, which
     * clears isEnabled and notifies state listeners.
     */
    public void disconnectFromRendezVous() {

        if (peerGroup == null) {
            Logger.warning (this, "PeerGroup: " + peerGroup);
            return;
        }

        Logger.trace(this, "{ disconnectFromRendezVous() of " + getName());

        // state 0 means disabled
        stateEvent(new DomainStateEvent(this,
                                        DomainStateEvent.DISABLED));

        Logger.trace(this, "} disconnectFromRendezVous() of " + getName());
    }

    
    /**
     * Disconnects the domain's group from every rendezvous peer it is currently connected to and
     * traces the resulting status; a null domain or group only produces a warning.
     */
    public static void disconnect(IDomain domain) {

        if ((domain == null) || (domain.getPeerGroup() == null)) {
            Logger.warning(Domain.class, "Domain: " + domain);
            return;
        }
        RendezVousService rdvService =
            (domain != null && domain.getPeerGroup() != null) ? domain.getPeerGroup()
                .getRendezVousService() : null;

        PeerID PID = null;

        if (rdvService != null) {

            Enumeration peers = rdvService.getConnectedRendezVous();

            while (peers.hasMoreElements()) {
                PID = (PeerID) peers.nextElement();

                
                rdvService.disconnectFromRendezVous(PID);

                Logger.trace(Domain.class, "Domains's disconnected from RDV: " + PID);
            }

            Logger.trace(Domain.class, "Connection to RDV within: " + domain.getName() + "|" +
                         rdvService.isConnectedToRendezVous());

        } else return;
    }

    
    /**
     * Connects this group to the same rendezvous peers that the net peer domain's group is
     * connected to; a peer whose advertisement DiscoveryUtils.discover cannot find is skipped, and
     * an IOException for one peer is logged before moving on to the next.
     */
    public void connectToRendezVous() {

        if (peerGroup == null) {
            Logger.warning (this, "Domain: " + peerGroup);
            return;
        }

        Logger.trace(this, "{ connectToRendezVous() within " + getName());


        PeerGroup netPeerGroup =
            TransportLayer.getInstance().getNetPeerDomain() .getPeerGroup();

        RendezVousService rdvService = peerGroup.getRendezVousService();

        PeerID PID = null;

        PeerAdvertisement rdvPA = null;

        // connect to the same RDVs the net peer group is connected to
        Enumeration peers =
            netPeerGroup.getRendezVousService().getConnectedRendezVous();

        while (peers.hasMoreElements()) {

            PID = (PeerID) peers.nextElement();
            rdvPA = DiscoveryUtils.discover(this, PID);

            if (rdvPA == null) continue;

            try {
                rdvService.connectToRendezVous(rdvPA);
                
            }
            catch (IOException e) {
                Logger.error(this, e);
            }
        }
        // The final status comes from isConnectedToRendezVous(), which is safe to call here
        // because peerGroup was checked non-null at entry.
        Logger.trace(this, "} connectToRendezVous(), status: " + isConnectedToRendezVous());

    }

    /**
     * True until a stateEvent with a state other than 1 arrives, and set back to true only by a
     * state-1 event.
     */
    public boolean isEnabled() {

        return isEnabled;
    }
}
