package com.belmemex.p2ptl.config;

import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.core.util.ClassProperties;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;

import net.jxta.platform.NetworkConfigurator;
import net.jxta.platform.NetworkManager;

import org.apache.log4j.Logger;

/**
 * Singleton class. Makes steps from creating JXTA Edge till 
 * joining Infrastructure NetPeerGroup (usually joining as Edge). 
 */
public class TLConfigurator {
	
	protected static final Logger       logger = Logger.getLogger(TLConfigurator.class);
	
	
	/**
	 * Singleton Instance.
	 */
	private static TLConfigurator tlConfigurator = null;
	
	public static final String EDGE_PROPERTIES             = "edge.properties";
	public static final String SUPER_PROPERTIES            = "super.properties";
	public static final String NODE_PROPERTIES             = "node.properties";
	public static final String EDGE_XML                    = "edge.xml";
	public static final String SUPER_EDGE_XML              = "super.xml";
	public static final String NET_TLS_PASSWORD            = "net.jxta.tls.password";
	public static final String NET_TLS_PRINCIPAL           = "net.jxta.tls.principal";
	
	/**
	 * Result cached by getHostAddress(). Once set, later calls return it without scanning
	 * interfaces again.
	 */
	private static InetAddress hostAddress                 = null;

	private static final String PROPERTIES_PREFIX          = "tlconfigurator";
	private static final String BASICWORKKERADAPTER_MAX    = "thread.basicworkeradpater.max";
	private static final String MAX_ADDITIONAL_WORKERS     = "thread.additionalworkers.max";
	private static Properties properties = ClassProperties.getClassProperties(TLConfigurator.class,PROPERTIES_PREFIX,true);
	
	private NetworkManager manager;
	private NetworkConfigurator config;
	
	/**
	 * Private Constructor.
	 * 
	 * @param mode JXTA Mode (type)
	 * @throws Exception
	 */
	private TLConfigurator(NetworkManager.ConfigMode mode) throws Exception {
		
		// Init thread pool
		try {	
			// A missing or non-numeric thread setting throws a RuntimeException, which is only
			// logged. The configurator is still built, without this worker pool.
			ThreadPool.getInstance().addWorkerPool(getBasicWorkerAdapterMax(),BasicWorkerAdapter.class,getMaxAdditionalWorkers());
		} catch (RuntimeException rEx) {
			logger.error("TLConfigurator() - initialize ThreadPool",rEx);
		}
		
		// ... just create manager
		this.manager = new NetworkManager(mode, "Edge", new File(System.getProperty("JXTA_HOME")).toURI());
		// ... and the manager's configurator
		this.config = this.manager.getConfigurator();
	}
	
	private static int getBasicWorkerAdapterMax() {
		String value = properties.getProperty(BASICWORKKERADAPTER_MAX);
		if (value==null) {
			throw new IllegalArgumentException("Argument BasicWOrkerAdapter max is not setted in the properties!");
		}
		return Integer.parseInt(value);
	}
	
	private static int getMaxAdditionalWorkers() {
		String value = properties.getProperty(MAX_ADDITIONAL_WORKERS);
		if (value==null) {
			throw new IllegalArgumentException("Argument max additional workers is not setted in the properties!");
		}
		return Integer.parseInt(value);
	}
	
	/**
	 * Constructs (if necessary) and returns TLConfigurator instance, in Edge mode.
	 * 
	 * @return config instance
	 * @throws Exception
	 */
	public static TLConfigurator getInstance() throws Exception {
		return getInstance(NetworkManager.ConfigMode.EDGE);
	}
	
	/**
	 * Constructs (if necessary) and returns TLConfigurator instance for given JXTA network mode.
	 * 
	 * @param mode JXTA network mode
	 * 
	 * @return config instance
	 * @throws Exception
	 */
	public static TLConfigurator getInstance(NetworkManager.ConfigMode mode) throws Exception {
		// The mode matters only on the first call; later calls return the existing instance
		// whatever mode they pass.
		if (tlConfigurator == null) {
			tlConfigurator = new TLConfigurator(mode);
		}
		
		return tlConfigurator;
	}
	
	/**
	 * Updates all necessary properties for the JXTA NetworkManager.
	 * Starts NetworkManager.
	 * 
	 * @throws Exception
	 */
	public void configure() throws Exception {
		// node.properties is read from the manager's instance home on every call, so edits take
		// effect on the next configure().
		NodeConfiguration nodeConfiguration = new NodeConfiguration(this.manager.getInstanceHome().getPath());
		nodeConfiguration.updateConfig(this.config);
		
		// The node settings are copied onto the configurator before the network starts.
		allowJxtaModules();
		this.manager.startNetwork();
		this.manager.registerShutdownHook();
		
		// Wait for connection. 5 secs.
		final long timeout = 5*1000;
		// Waits at most 5000 ms. configure() returns whether or not a rendezvous was reached.
		this.manager.waitForRendezvousConnection(timeout);
	}
	
	/**
	 * JXTA loads a module only if its compatibility statement matches the specification
	 * version of java.lang, which a modular JDK leaves empty. Gives the class loader of JXTA a
	 * java.lang package that carries the running specification version, so the check passes.
	 * Needs --add-opens java.base/java.lang=ALL-UNNAMED.
	 */
	private static void allowJxtaModules() throws Exception {
		ClassLoader jxtaLoader = NetworkManager.class.getClassLoader();
		if (jxtaLoader.getDefinedPackage("java.lang") == null) {
			Method definePackage = ClassLoader.class.getDeclaredMethod("definePackage", String.class, String.class,
					String.class, String.class, String.class, String.class, String.class, URL.class);
			definePackage.setAccessible(true);
			definePackage.invoke(jxtaLoader, "java.lang", null, System.getProperty("java.specification.version"),
					null, null, null, null, null);
		}
	}
	
	/**
	 * Returns current JXTA manager.
	 * 
	 * @return current JXTA manager
	 */
	public NetworkManager getManager() {
		return manager;
	}
	
	/**
	 * Set Name of the current edge.
	 * 
	 * @param name name of the edge
	 */
	public void setName(String name) {
		this.config.setName(name);
	}
	
	public void prepare() {
	}
	
	/**
	 * get InetAddress of any non-loopback interface
	 * @return 
	 */
	public static InetAddress getHostAddress() throws UnknownHostException {

		if (hostAddress != null)
			return hostAddress;

		logger.debug("{ getHostAddress()");

		boolean foundIntranet = false;
		InetAddress localAddress = null;

		Enumeration<NetworkInterface> eachInterface;

		NetworkInterface eachInterfaceItem = null;
		InetAddress eachInetAddressItem = null;

		String sInetAddress;

		try {
			// Only the first address of each interface is examined.
			for (eachInterface = NetworkInterface.getNetworkInterfaces(); eachInterface.hasMoreElements();) {
				eachInterfaceItem = eachInterface.nextElement();

				Enumeration<InetAddress> inetAddresses = eachInterfaceItem.getInetAddresses();
				// skip interfaces without any address
				if (!inetAddresses.hasMoreElements()) {
					continue;
				}
				eachInetAddressItem = inetAddresses.nextElement();

				boolean intranet = eachInetAddressItem.isSiteLocalAddress();
				boolean loopback = eachInetAddressItem.isLoopbackAddress();

				sInetAddress = eachInetAddressItem.getHostAddress();
				// Prefers an address that is not site-local, not loopback and has no ':' in its
				// text, which rules out IPv6. The first such address wins.
				if (!intranet && !loopback && sInetAddress.indexOf(":") == -1) {
					logger.debug("Network/Internet Interface: " + eachInterfaceItem.getName() + eachInetAddressItem);
					foundIntranet = true;
					hostAddress = eachInetAddressItem;
					break;
				}

				if (!loopback) {
					// Keeps the first non-loopback address, for example a site-local one, as a
					// fallback.
					if (localAddress == null) { // not overriding - the first encountered is kept
						localAddress = eachInetAddressItem;
						logger.debug("Network/Intranet Interface (!loopback): " + eachInterfaceItem.getName() + localAddress);
					}
				}

				logger.debug("Network/Intranet Interface: " + eachInterfaceItem.getName() + eachInetAddressItem);
			}

		} catch (Exception e) {
			// An error while scanning interfaces is only logged; the fallbacks below still run.
			logger.warn(TLConfigurator.class,e);
		}

		if (!foundIntranet) {

			try {
				// With no preferred address found, use the local host's address.
				hostAddress = InetAddress.getLocalHost();
			} catch (UnknownHostException e) { // if DNS cannot resolve
				logger.warn("DNS cannot resolve the address. Applying localhost.");
				// If even "localhost" cannot be resolved, UnknownHostException reaches the caller.
				hostAddress = InetAddress.getByName("localhost");
			}

			// the order of checks is important here
			if (hostAddress.isLoopbackAddress() && localAddress != null) {
				hostAddress = localAddress;
			}
		}

		if (hostAddress != null) {
			logger.debug("} Host address: " + hostAddress);
		}

		return hostAddress;
	}
	
}
