package com.belmemex.p2ptl.edge;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.config.TLConfigurator;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.domain.DerivedDomain;
import com.belmemex.p2ptl.domain.IDiscoveryListener;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.domain.PrimaryDomain;
import com.belmemex.p2ptl.error.TLErrMessage;
import com.belmemex.p2ptl.security.LoginInfo;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import net.jxta.platform.NetworkManager;
import net.jxta.protocol.PeerGroupAdvertisement;
import net.jxta.rendezvous.RendezVousService;

/** 
 * This class is entrance point to "Open network in P2P infrastructure".
 * It starts rendezvous for the NetPeer and primary domains, 
 * listens for discovered domains and starts rendezvous for them,
 * runs GC thread for unused discovered domains and finally hands
 * control over to the command processor.\n
 * This class does not provide any processing of domain's data. All 
 * processing is done in upper layer! It is because this class 
 * performs just initial job of opening network.\n
 */
public final class SuperEdge implements ISuperEdge, Runnable, IDestructive {
	/*
	 * START_RDV: this system property is for starting rendezvous automatically 
	 * or not: if its value is equal to "false" rendezvous is not 
	 * to be run. If this property is not set or is set to "true"
	 * it means that node must behave as rendezvous.
	 */
	private static final String START_RDV = "start_rdv";
	/**
	 * This reference is for thread which executes garbage collection 
	 * of deprecated domains.
	 */
	private Thread thread = null; 
	/** 
	 * Does thread of GC have to run? 
	 */
	private boolean keep_running = true;
	/**
	 * Reference to the command processor that will give to 
	 * user ability to communicate with node of infrastructure.
	 */
	private ICmdProcessor cmdProcessor = null;
	/** 
	 * Initial size of domains' hash. 
	 */
	private static final int INIT_DOMAIN_HASH_SIZE = 100;
	/** 
	 * It is local copy of Super-class domains hash. 
	 */
	private HashMap domains = new HashMap(SuperEdge.INIT_DOMAIN_HASH_SIZE);
	
	/**
	 * Constructor of class.
	 */
	SuperEdge(ICmdProcessor processor) {
		TLErrMessage.throwNullPointerException(processor);
		// The GC thread is created here but started only by start(), and only when rendezvous is
		// enabled.
		this.thread = new Thread( /* this param is Runnable interface. */this, "DOMAIN-GC");
		this.cmdProcessor = processor;	
	}
	
	/**
	 * This method frees all system resources that this instance is 
	 * holding.
	 */
	public void destruct() {
		Logger.trace(this, "{ destruct()");
		if (this.thread.isAlive()) {
			// The interrupt makes wait() in run() throw, which ends its loop. A thread still alive
			// after a second is stopped outright.
			this.thread.interrupt();
			try {Thread.sleep(1000);} catch (InterruptedException e) {Logger.error(this, e);}
			/* Checks the thread is alive - it means that GC thread hanged.*/
			if (this.thread.isAlive()) {
				this.thread.stop();
			}
		}
		
		Object key = null;
		boolean vNextTry = true; // Says that we must continue clean-up.
		DerivedDomain domain = null;
		long vTick = System.currentTimeMillis();
		// Each pass destructs and removes discovered domains that have no references. Passes
		// repeat about once a second while any is still referenced or fails, for up to about 5
		// seconds.
		do {
			vNextTry = true;
			synchronized (this) {
			Iterator iterator = this.domains.values().iterator();
			while (iterator.hasNext()) {
				try {
					Object obj = iterator.next();	
					// Only DiscoveredDomain entries are destructed. The primary domain is just
					// dropped by the clear() below.
					if (obj instanceof DiscoveredDomain) {
						domain = (DerivedDomain) obj;
						if (!domain.hasReferences()) {
							domain.destruct();
							iterator.remove();
						} else {
							vNextTry = false;
						}
					}
				} catch (Exception e) {
					vNextTry = false;
					Logger.error(this, e);
				}
			}
			}
			
			
			// The pause runs even after a clean pass, so this loop always takes at least one
			// second.
			try {Thread.sleep(1000);} catch (InterruptedException e) {Logger.warning(e.getMessage());}
		} while ((vNextTry == false) &&
				((System.currentTimeMillis() - vTick) < 5000));
		// Whatever is still referenced after the time limit is removed from the map without being
		// destructed.
		this.domains.clear();
		key = null;
		domain = null;
		Logger.trace(this, "} destruct()");
	}
	
	/**
	 * This method is direct signalizer to GC thread.\n
	 * GC thread can be signalized for running on its tasks.
	 */
	public void flushDomains() {
		TLErrMessage.throwNullPointerException(this.thread);
		// notifyAll() needs the monitor of this, the same object run() waits on, so it cuts the
		// current wait short.
		synchronized (this) { notifyAll(); }
	}
	
	/**
	 * This method launches GC thread which will gather and destroy unnecessary 
	 * resources.
	 */
	public void run() {
		Logger.trace(this, "{ run()");
		/* Value for waiting of event for running routine. */
		final long VALUE4EWAIT = 180 * 10000L; // 30min 1800000
		IDomain domain = null; 
		while (this.keep_running) {
			try {
				synchronized (this) {
					// wait() releases the monitor, so discovery and addForMonitoring() can update
					// domains while the thread sleeps.
					this.wait(VALUE4EWAIT);
				}
				Logger.trace(this, "GC Turn");
				// keep_running is rechecked after waking, so a shutdown wake-up does not run a
				// sweep.
				if (this.keep_running/*If somebody requires to shotdown.*/) {
					int size = 0;
					DiscoveredDomain dmn = null;
					Iterator iterator = null;
					// The sweep holds the same monitor as startRendezvous() and
					// addForMonitoring(), so they cannot change domains during it.
					synchronized (this) {
						for (iterator = this.domains.values().iterator(); 
								iterator.hasNext() && 
								!thread.isInterrupted(); ) {
							try {
								domain = (IDomain) iterator.next();
								if (domain instanceof DiscoveredDomain) {	
									dmn = (DiscoveredDomain) domain;
									size = dmn.getPeerGroup().getRendezVousService().getConnectedPeerIDs().size();
									Logger.trace(this, "What about domain: " + dmn.getName() + "|" + size);
									// A domain is destroyed only when it has no connected peers
									// and no references.
									if ((size == 0) && /*Is domain ready for destroy?*/
											(dmn.hasReferences() == false)) {
										Logger.trace(this, 
												"Domain's been accepted as candidate for GC: " + dmn.getName());
										dmn.destruct(); // Free resources explicitly.
										iterator.remove();
									}
									size = 0;
								}
							} catch (ConcurrentModificationException cme) { /* Domains changed: stop this turn.*/
								Logger.warning(this, cme);
								break;
							} catch (Exception e) {
								Logger.error(this, e);
							}
						} /* End of looping on domains. */
					} /* End of critical branch for synch. */
				} /* End of checking for start work-routine. */
			} catch (InterruptedException ie) { /* Ok. Ignore.*/
				// An interrupt from destruct() ends the GC thread.
				break;
			} catch (Exception e) {
				Logger.error(this, e);
			}
		} /* End of endless while() loop. */
		System.gc();
		Logger.trace(this, "} run()");
	}
	
	/**
	 * This method prints out help how program is running.
	 */
	private static void printHelp() {
		System.out.println("USEGE: SuperEdge <-rdv | -relay | -help>");
	}
	
	/**
	 * Running point. Params: -rdv - means that server 
	 * is rendezvous. -relay means that server is some 
	 * opposite.
	 */
	public static void main(String[] args) {
		// Domain descriptions are DES-encrypted with a Diffie-Hellman secret (legacy KDF on Java 17).
		System.setProperty("jdk.crypto.KeyAgreement.legacyKDF", "true");
		// Exactly one argument is accepted. Anything else exits with -1.
		if (args.length != 1) {
			printHelp();
			System.exit(-1);
		}
		NetworkManager.ConfigMode mode = null;
		if (args[0].equals("-rdv"))	{ mode = NetworkManager.ConfigMode.RENDEZVOUS; } 
		else if (args[0].equals("-relay")) { mode = NetworkManager.ConfigMode.RELAY; }
		else { /*Ho, incorrect argument.*/
			printHelp();
			System.exit(-1);
		}
		SuperEdge se = null;
		// -1 stays the exit code if anything fails before start() returns.
		int vExit = -1;
		/* we're going to create Domains. */
		TransportLayer tl = TransportLayer.getInstance();
		tl.setHome(null);
		// Both system properties must be set. A missing one makes toCharArray() throw before the
		// try block is reached.
		LoginInfo li = new LoginInfo(System.getProperty("net.jxta.tls.principal").toCharArray(),
				System.getProperty("net.jxta.tls.password").toCharArray());
		try {
			// Configuration must come before create(), which joins the groups.
			TLConfigurator.getInstance(mode).configure();
			tl.create(li, false);
			se = new SuperEdge(new CmdProcessor()); // see also thread in SE.
			vExit = se.start(); // Executes SuperEdge.
			// The edge is destructed before the transport layer, because its domains live inside
			// that layer.
			se.destruct(); // Explicit destroying all resources!
			tl.destruct();
		} catch (Exception sse) { 
			Logger.warning(sse.getMessage());
			Logger.error(SuperEdge.class, sse);
		}
		se = null;
		tl = null;
		li = null;
		/* Exit from application. */
		System.exit(vExit);
	}

	/**
	 * This method starts the network node. 
	 * @return - exit code. Non-zero value means that 
	 * exception has been arisen. I use hashCode() of error 
	 * throw(exception class) as exit code. It is means that 
	 * we can get cause of error by analyze of exit code and
	 * corresponding log messages.
	 * Zero to said that execution went OK.
	 * Note: all params like system properties, peer name and etc. must
	 * be prepared before.
	 */
	public int start() {
		int vExit = 0;
		try {
			// Rendezvous runs when the property is absent or exactly "true". Any other value, such
			// as "TRUE", turns it off.
			boolean startRdv = System.getProperty("start_rdv") == null ||
				System.getProperty("start_rdv").equals("true");
			// Without rendezvous, the GC thread never starts and domains stays empty.
			if (startRdv) { // Start rendezvous's instances for primary and NetPeer Domains.
				RendezVousService rdvSrv = null;
				RendezVousService rendezVousService = null;
				/* Starts RDV for NetPeerGroup. */
				IDomain netPeerDomain = TransportLayer.getInstance().getNetPeerDomain();
				rendezVousService = netPeerDomain.getPeerGroup().getRendezVousService();
				rendezVousService.startRendezVous();
				System.out.println("NetId=" + netPeerDomain.getPeerGroup().getPeerGroupID());
				/* Starts RDV for Primary Domain. */
				IDomain derivedDomain = PrimaryDomain.getInstance();
				rdvSrv = derivedDomain.getPeerGroup().getRendezVousService();
				rdvSrv.startRendezVous();
				System.out.println("Primaryid=" + derivedDomain.getPeerGroup().getPeerGroupID());
				if ((derivedDomain).getPeerGroup().isRendezvous()) {
					Logger.trace(SuperEdge.class, "Super is RDV for: " + derivedDomain.getName());
				}
				
				// The primary domain's listener is registered before its cached groups are walked.
				this.addForMonitoring(derivedDomain); // Domain for monitoring.
				try {
					// Don't be confused: here I work not with netPeerDomain, but derivedDomain!!!
					Enumeration rslt = derivedDomain.getPeerGroup().getDiscoveryService().getLocalAdvertisements(net.jxta.discovery.DiscoveryService.GROUP, "GID", null);
					// It is recursive branch. It will launch RDV logic for discovered domains.
					startRendezvous(rslt, derivedDomain, this, true);
					rslt = null;
				} catch (IOException ioe) {
					Logger.error(this, ioe);
				}
				derivedDomain = null;
				rdvSrv = null;
				rendezVousService = null;
				// The GC thread starts only after the initial domains are registered.
				thread.start();
			} /* End of starting rendezvous. */
			
			/* Just executable lines befor running CmdProcessor. */
			System.out.println("RendezVous = " + 
					PrimaryDomain.getInstance().getPeerGroup().getRendezVousService().isRendezVous()); 

			this.cmdProcessor.start(this); // Blocks until user exits.
			// With keep_running cleared, the GC loop exits at its next wake-up, and destruct()
			// interrupts it to force that.
			this.keep_running = false;
			synchronized (this.thread)
			{
				this.thread.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			vExit = e.hashCode(); // This gives cause of throwing.
			Logger.error(SuperEdge.class, e);
		}
		return vExit;
	}

	/**
	 * Discovery listener for a domain: starts rendezvous for
	 * domains which have been discovered within it.\n
	 */
	private final class DomainListener implements IDiscoveryListener {
		/** 
		 * Reference to super domain. 
		 */
		private IDomain domain = null;
		/** 
		 * This is reference to SuperEdge class which keeps
		 * discovered domains.
		 */
		private SuperEdge superEdge = null;
		
		/**
		 * Constructor
		 * @param superDomain - reference to super domain.
		 */
		private DomainListener(IDomain superDomain, SuperEdge superEdge) {
			TLErrMessage.throwNullPointerException(superDomain);
			TLErrMessage.throwNullPointerException(superEdge);
			Logger.trace(this, "{ DomainListener() within " + superDomain.getName());
			this.domain = superDomain;
			this.superEdge = superEdge; // Reference to SuperEdge for linking this class to it instance.
			Logger.trace(this, "} DomainListener()");
		}
		
		/**
		 * This method will be invoked when domain has discovered.
		 * @param resultEnum
		 */
		public void handle(Enumeration resultEnum) {
			// Remote results are not recursed into. Their own subgroups are reached through the
			// listener registered for each new domain.
			SuperEdge.startRendezvous(resultEnum, this.domain, this.superEdge, false);
		}
	}
	
	/**
	 * Starts Rendezvous for discovered domains which are not known yet.
	 * @param discoveredAdvs - discovered advertisements for which
	 * will be started rendezvous.
	 * @param domain - domain within which rendezvous steps are executed.
	 */
	static void startRendezvous(Enumeration discoveredAdvs, IDomain domain, SuperEdge superEdge, boolean recursive) {
		TLErrMessage.throwNullPointerException(domain);
		TLErrMessage.throwNullPointerException(superEdge);
		Object obj = null;
		DiscoveredDomain derived = null;
		PeerGroupAdvertisement advert = null;
		RendezVousService rndService = null;
		if (discoveredAdvs != null) {
			while (discoveredAdvs.hasMoreElements()) {
				try {
					obj = discoveredAdvs.nextElement();	
					if (obj != null && obj instanceof PeerGroupAdvertisement) {
						derived = null /*Super class*/;
						advert = (PeerGroupAdvertisement) obj;
						Logger.normal(SuperEdge.DomainListener.class, "Discovered: " + advert.getName());
						/* Critical branch. */
						synchronized (superEdge)/*Data is protected by monitor.*/
						{
							Logger.trace(SuperEdge.class, "Try to start RDV for: " + advert.getName());
							// Domains are keyed by advertisement name, so a second group with an
							// already known name is skipped. The check and create run under one
							// lock, so concurrent discovery cannot create duplicates.
							if (superEdge.domains.containsKey(advert.getName())) {
								// Domain of got name is exists.
								IDomain domain1 = (IDomain) superEdge.domains.get(advert.getName());
								Logger.trace(SuperEdge.DomainListener.class, "Domain exists: "
										+ advert.getName() + 
										", Rendezvous State: " + domain1.getPeerGroup().getRendezVousService().isRendezVous());
								continue;
							} else { // Else, we have to create new domain and start rendezvous's instance.
								derived = new DiscoveredDomain(domain);
								derived.join(advert);
								// addForMonitoring() is synchronized on the same object, which is
								// allowed because Java monitors are reentrant.
								superEdge.addForMonitoring(derived);
								rndService = derived.getPeerGroup().getRendezVousService();
								rndService.startRendezVous();
								if (rndService.isRendezVous()) {
									Logger.normal(SuperEdge.DomainListener.class, "Rendezvous's been started for: " +
											derived.getName());
								}	
							}
						} /* End of critical branch. */
						// Recursion runs outside the lock. derived is non-null here, because known
						// names left through continue.
						if (recursive) {
							// Branch is for recursive call of this method for discovered domains
							// which were created by this method at this point of method execution. 
							Enumeration rslt = derived.getPeerGroup().getDiscoveryService().getLocalAdvertisements(net.jxta.discovery.DiscoveryService.GROUP, "GID", null);
							// It is recursive branch. It will launch RDV logic for discovered domains.
							startRendezvous(rslt, derived, superEdge, true);
							rslt = null;
						}
						rndService = null;
						derived = null;
						advert = null;
					}
				} catch (Exception e) {
					Logger.error(SuperEdge.DomainListener.class, e.getMessage());
					if (derived != null) {
						synchronized (superEdge) { superEdge.domains.values().remove(derived); }
						derived.destruct(); derived = null;
					}
				}
				obj = null;
			}       
		}
	}
	
	
	/**
	 * Domain which has been discovered within a parent domain
	 * and is joined by this node.
	 */
	private static final class DiscoveredDomain extends DerivedDomain {
		/**
		 * Constructor.
		 */
		private DiscoveredDomain(IDomain domain) throws Exception {
			super(domain);
			Logger.trace(this, "{ DiscoveredDomain() within: " +
					domain.getName() + "|" + this);
			Logger.trace(this, "} DiscoveredDomain() |" + this);
		}
		
		/**
		 * This method joins edge to the domain described by the
		 * advertisement, which must not be null.
		 * @throws Exception
		 */
		@Override
		protected void join(PeerGroupAdvertisement advert) throws Exception {
			TLErrMessage.throwNullPointerException(advert);
			super.join(advert);
		}
		

	}
	
	/**
	 * Registers a discovery listener for the domain, keeps the domain
	 * and issues remote discovery of groups within it.
	 * @param domain - domain to monitor.
	 */
	private synchronized void addForMonitoring(IDomain domain) {
		TLErrMessage.throwNullPointerException(domain);
		// The listener is registered before the remote query below, so no reply can arrive before
		// there is someone to handle it.
		domain.register(new SuperEdge.DomainListener(domain, this));
		// A domain with a name already present replaces the earlier entry.
		this.domains.put(domain.getName(), domain); // Here we add just created in this turn.
		// Remote query for group advertisements of any name, with the threshold 0x0B = 11. Replies
		// arrive asynchronously to the listener.
		domain.getPeerGroup().getDiscoveryService().getRemoteAdvertisements(null,
				net.jxta.discovery.DiscoveryService.GROUP, null, null, 0x0B);
	}
	
	/**
	 * User must have access to domains is was found by Network node.
	 * This HashMap describes domains with instances of IDomain as 
	 * values and domains' names as keys.
	 */
	public HashMap getDomains() {
		// The live map is returned, so changes made by the GC thread and by discovery show through
		// to the caller.
		return this.domains;
	}
	
}
