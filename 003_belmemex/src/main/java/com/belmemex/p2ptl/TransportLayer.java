package com.belmemex.p2ptl;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.config.TLConfigurator;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.domain.IDiscoveryListener;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.domain.IDomainStateListener;
import com.belmemex.p2ptl.domain.IRendezVousListener;
import com.belmemex.p2ptl.domain.PrimaryDomain;
import com.belmemex.p2ptl.error.TLErrMessage;
import com.belmemex.p2ptl.security.LoginInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.security.Security;
import java.util.HashSet;
import java.util.Set;

import net.jxta.peergroup.PeerGroup;
import net.jxta.rendezvous.RendezVousService;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Transport Layer. Singleton.
 * API which should be used for the P2P system (and for utility classes).
 * <p>
 * Responsibilities:
 * <li>Have Primary Domain {@link PrimaryDomain} (Entry Point into P2P Network)</li>
 * <li>Have NetPeerDomain (Peer Group for NetPeers)</li>
 * <p>
 */
public final class TransportLayer implements IDestructive {
	static {		
		
		/*
		 * Registers the Bouncy Castle security provider.
		 * */
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Created eagerly when the class loads. The static block above has already registered the
	 * Bouncy Castle provider, because static initializers run in textual order.
	 */
	private static TransportLayer instance=new TransportLayer();

	/**
	 * This node's home configuration directory.
	 */
	private File home=null;

	/**
	 * Domain which has all NetPeers.
	 */
	private IDomain netPeerDomain=null;

	/**
	 * System property which holds the TL home path.
	 */
	public static final String TLHOME_PROPERTY_NAME="JXTA_HOME";

	/**
	 * TL default home directory
	 */
	public static final String TLHOME_DEFAULT_DIR_NAME="";

	/**
	 * Private, so getInstance() is the only way to reach the single instance.
	 */
	private TransportLayer() {
		final String message="\nP2P Transport Layer. (C) Acme Corp. All rights reserved.\n";
		// To console
		System.out.println(message);
		// To file
		Logger.trace(message);

		// Each property goes on its own tab-indented line. A property that is not set is appended
		// as the text "null" and does not fail.
		StringBuffer buffer=new StringBuffer();
		buffer.append('\n');
		buffer.append('\t').append(System.getProperty("user.name")).append('\n');
		buffer.append('\t').append(System.getProperty("user.country")).append('\n');
		buffer.append('\t').append(System.getProperty("user.dir")).append('\n');		
		buffer.append('\t').append(System.getProperty("java.vm.version")).append('\n');		
		buffer.append('\t').append(System.getProperty("os.arch")).append('\n');
		buffer.append('\t').append(System.getProperty("os.name")).append('\n');
		buffer.append('\t').append(System.getProperty("os.version")).append('\n');					
		Logger.trace(buffer.toString());
	}

	public static TransportLayer getInstance() {
		return instance;
	}

	/**
	 * Test client. Main class for tests.
	 * 
	 * @param args String vector - command line parameters
	 */
	public static void main(String[] args) {
		// Domain descriptions are DES-encrypted with a Diffie-Hellman secret (legacy KDF on Java 17).
		System.setProperty("jdk.crypto.KeyAgreement.legacyKDF", "true");
		// Exit code is 0 when the run completes and 1 when any exception is caught.
		int state=0;
		// Resets home to the default. This also publishes JXTA_HOME, which TLConfigurator reads
		// when it is first constructed, so it must come before any TLConfigurator call.
		instance.setHome(null);

		try {
			String defaultPrincipal = "principal";
			String defaultPassword  = "password";

			// The system properties override the built-in principal and password only when they
			// are set.
			String principal        = System.getProperty(TLConfigurator.NET_TLS_PRINCIPAL);
			if (principal != null) {
				defaultPrincipal = principal;
			}

			String password = System.getProperty(TLConfigurator.NET_TLS_PASSWORD);
			if (password != null) {
				defaultPassword = password;
			}

			LoginInfo loginInfo = new LoginInfo(defaultPrincipal.toCharArray(), defaultPassword.toCharArray());

			File groupHome = new File(TLHOME_DEFAULT_DIR_NAME);

			if (args.length > 0) {
				groupHome = new File(args[0]);
				instance.setHome(groupHome);
			}

			// configure() starts the JXTA network. It must run before create(), which asks the
			// manager for the NetPeerGroup.
			TLConfigurator.getInstance().configure();

			// Edge.
			instance.create(loginInfo,false);

			// Wait for any key
			System.out.println("");
			System.out.println("Type something to exit");
			// Blocks until at least one byte arrives on standard input, then tears the layer down.
			System.in.read();

			instance.destruct();

		} catch (Exception e) {
			state=1;
			Logger.error(TransportLayer.class,e);
		}
		// Ends the JVM even if JXTA threads are still running.
		System.exit(state);
	}

	/**
	 * Creates the TL: wraps the JXTA NetPeerGroup into the NetPeerDomain
	 * and joins the PrimaryDomain with it.
	 * 
	 * @param loginInfo JXTA identity
	 * @param createAsSuperPeer if true, the network is configured again before creating
	 * @throws Exception 
	 */
	public void create(LoginInfo loginInfo,boolean createAsSuperPeer) throws Exception {
		
		// Order matters: make sure a home exists, optionally configure again, wrap the
		// NetPeerGroup, then join the PrimaryDomain with the NetPeerDomain just built.
		Logger.normal(this,"Transport Layer is creating ...");

		if (this.home==null) {
			setHome(null);
		}

		File platformConfig=null;

		if (createAsSuperPeer) {

			// The edge configuration file is looked up in the parent of the absolute home
			// directory.
			String edge=new File(home.getAbsolutePath()).getParent();
			platformConfig=new File(edge,TLConfigurator.EDGE_XML);
			
			TLConfigurator.getInstance().configure();
		}
				
		Logger.trace(this,"TL HOME: "+home.getAbsolutePath());

		// Needs a network already started by configure(). If no configurator exists yet,
		// getInstance() builds one here from JXTA_HOME.
		PeerGroup netPeerGroup=TLConfigurator.getInstance().getManager().getNetPeerGroup();

		// To console
		System.out.println("NetId(TL)="+netPeerGroup.getPeerGroupID());

		// Net Peer Group
		netPeerDomain=new NetPeerDomain(netPeerGroup);		

		// Join PrimaryDomain.
		PrimaryDomain.getInstance().join(netPeerDomain);

		Logger.normal(this,"Transport Layer's been created.");
	}

	/**
	 * if home is null, given the default name of "", which means that home will be in the local directory
	 * else home is valid path to a certain directory
	 * @param homeFile create TL object in this directory
	 */
	public void setHome(File homeFile) {
		
		// Home may change only while no NetPeerDomain exists, that is, before create() or after
		// destruct().
		if (this.netPeerDomain!=null) {
			TLErrMessage.throwIllegalStateException();
		}

		if (homeFile==null) {
			home=new File(TLHOME_DEFAULT_DIR_NAME);
		} else {
			this.home=homeFile;
		}

		// TLConfigurator builds the NetworkManager's instance home from this property, so it must
		// be set before the configurator is first created.
		System.setProperty(TLHOME_PROPERTY_NAME,home.getAbsolutePath());
	}
	

	/**
	 * wait for a rendezvous which is connected to the domain, checking up to the given
	 * number of times with a pause of 3333 milliseconds between checks
	 * @param maxAttempts how many times to check for connection to rendezvous
	 * @param domain domain for which synchronization
	 * @return true if connected to a rendezvous
	 */
	public static boolean isConnectedToRendezVous(int maxAttempts, IDomain domain) {
		
		// Fails at once on a null domain, before any peer group is touched.
		TLErrMessage.throwNullPointerException(domain);
		
		RendezVousService rdvService = domain.getPeerGroup().getRendezVousService();
		
		// Worst case is about maxAttempts × 3333 ms; for example, 10 attempts is about 33 s. A
		// maxAttempts of 0 or less returns false without checking.
		for (int i = 0; i < maxAttempts; i++) {
			Logger.trace(TransportLayer.class,"Waiting to connect to rendezvous: " + i + "|"
					+ domain.getPeerGroup().getPeerGroupName());

			if (rdvService.isConnectedToRendezVous()) {
				return true;
			}

			try {
				// The pause also follows the last failed check, just before returning false.
				Thread.sleep(3333);
			} catch (InterruptedException e) {
				// An interrupt only cuts the current pause short; checking carries on.
				Logger.warning(e.getMessage());
			}

		}

		Logger.trace(TransportLayer.class,"Failed to connect to rendezvous: " + domain.getPeerGroup().getPeerGroupName());

		return false;
	}

	/**
	 * Stops TL and frees all its objects. Then TL can be created again.
	 * <p>
	 * Does:
	 * <li>{@link PrimaryDomain#destruct()}
	 * <li>{@link PeerGroup#unref()}
	 */
	public void destruct() {
		
		Logger.normal(this,"Transport Layer is destructing ...");

		// PrimaryDomain is destructed only when it has a peer group, so destruct() before create()
		// is tolerated.
		if (PrimaryDomain.getInstance().getPeerGroup()!=null) {
			PrimaryDomain.getInstance().destruct();
		}

		if (this.netPeerDomain!=null) {
			// Releases the NetPeerGroup reference and clears the field, so setHome() and create()
			// can be called again.
			this.netPeerDomain.getPeerGroup().unref();
			this.netPeerDomain=null;
		}

		// The next create() falls back to the default home unless setHome() is called first.
		home=null;
		
		System.gc();
		
		Logger.normal(this,"Transport Layer's been destructed.");
	}

	/**
	 * Returns information about current jar/TL version.
	 * 
	 * @return information about current jar/TL version
	 */
	public Set getVersion() {

		// Each line of the "version" resource next to this class is split on ';', and every part
		// becomes an entry. Duplicates collapse, so "a;b" and "b" together give {"a","b"}.
		Set result=new HashSet(3);
		
		InputStream is=TransportLayer.class.getResourceAsStream("version");
		// A missing resource yields an empty set, never null.
		if (is == null) {
			return result;
		}

		String line;
		String[] value;
		LineNumberReader reader=new LineNumberReader(new InputStreamReader(is));
		try {
			while ((line=reader.readLine())!=null) {
				value=line.split(";");
				for (int i=0; i<value.length; i++) {
					result.add(value[i]);
					System.out.println(value[i]);
				}
			}
		} catch (IOException e) {
			// A read error keeps the entries already read.
			Logger.error(this,e);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				Logger.error(this,e);
			}
		}

		return result;
	}

	/**
	 * Returns Domain which has all NetPeers created.
	 * 
	 * @return Domain which has all NetPeers created.
	 */
	public IDomain getNetPeerDomain() {
		return this.netPeerDomain;
	}

	/**
	 * Returns the PrimaryDomain.
	 * 
	 * @return the PrimaryDomain
	 */
	public IDomain getPrimaryDomain() {
		return PrimaryDomain.getInstance();
	}

	/**
	 * TL's home dir.
	 * 
	 * @return TL's home dir.
	 */
	public File getHome() {
		return home;
	}

	/**
	 * Domain which has all NetPeers.
	 * 
	 */
	private final class NetPeerDomain implements IDomain {

		/**
		 * JXTA object - peerGroup.
		 */
		private PeerGroup peerGroup=null;

		/**
		 * Creates NetPeerDomain.
		 * 
		 *  @param peerGroup
		 */
		private NetPeerDomain(PeerGroup peerGroup) {
			this.peerGroup=peerGroup;
		}

		/**
		 * Returns peerGroup.
		 * 
		 * @return peerGroup
		 */
		public PeerGroup getPeerGroup() {
			return peerGroup;
		}

		/**
		 * Not supported.
		 */
		public boolean register(IRendezVousListener rdvListener) {
			// Every listener registration and unregistration throws RuntimeException. Listeners
			// cannot be attached to the NetPeerDomain.
			final String exception="NOT SUPPORTED FOR: "+rdvListener;
			throw new RuntimeException(exception);
		}

		/**
		 * Not supported.
		 */
		public boolean unregister(IRendezVousListener rdvListener) {
			final String exception="NOT SUPPORTED FOR: "+rdvListener;
			throw new RuntimeException(exception);
		}

		public boolean register(IDiscoveryListener listener) {
			final String exception="NOT SUPPORTED FOR: "+listener;
			throw new RuntimeException(exception);
		}

		public boolean unregister(IDiscoveryListener listener) {
			final String exception="NOT SUPPORTED FOR: "+listener;
			throw new RuntimeException(exception);
		}

		/**
		 * Not supported.
		 */
		public boolean register(IDomainStateListener listener) {
			final String exception="NOT SUPPORTED FOR: "+listener;
			throw new RuntimeException(exception);
		}

		/**
		 * Not supported.
		 */
		public boolean unregister(IDomainStateListener listener) {
			final String exception="NOT SUPPORTED FOR: "+listener;
			throw new RuntimeException(exception);
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isConnectedToRendezVous() {
			final RendezVousService rendezVousService=this.peerGroup.getRendezVousService();
			// Queries the JXTA rendezvous service on each call; nothing is cached.
			return rendezVousService.isConnectedToRendezVous();
		}

		/**
		 * Does nothing: NetPeerDomain is not an entry point, just a container.
		 */
		public void connectToRendezVous() {
			// do nothing
		}

		/**
		 * Does nothing: NetPeerDomain is not an entry point, just a container.
		 */
		public void disconnectFromRendezVous() {
			// do nothing
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isEnabled() {
			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		public String getName() {
			return this.peerGroup.getPeerGroupName();
		}

	} // End of the class
		
}
