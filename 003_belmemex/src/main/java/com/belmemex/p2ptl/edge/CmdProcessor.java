package com.belmemex.p2ptl.edge;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.domain.PrimaryDomain;
import com.belmemex.p2ptl.error.TLErrMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import net.jxta.discovery.DiscoveryService;
import net.jxta.peer.PeerID;
import net.jxta.protocol.PeerAdvertisement;
import net.jxta.protocol.PeerGroupAdvertisement;
import net.jxta.rendezvous.RendezVousService;

/**
 * This class is intended for processing commands which user
 * has passed.
 */
final class CmdProcessor implements ICmdProcessor {
	/**
	 * This current domain context.
	 */
	private IDomain domain = null;
	/** 
	 * Current state of processor. True it means 
	 * that we're waiting for command from User 
	 * now.
	 */
	volatile boolean isReady = false;
	/**
	 * Main object.
	 */
	private ISuperEdge superEdge = null;
	/** 
	 * Does processor is running now? 
	 */
	private volatile boolean keep_running = true;
	/** 
	 * Reader of commands. 
	 */
	private BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
	/** 
	 * The string which is printed before each user's request. 
	 */
	private static final String PROMPT = "# ";
	/** 
	 * The string that is prefix of any method name which implements
	 * process of user's command. 
	 */
	private static final String PROCESS_METHOD_PREFIX = "process_";
	/**
	 * This method is for processing command which user's entered.
	 */
	@Override
	public void start(ISuperEdge superEdge) {
		// The edge is checked before any field is set, so a null argument leaves the processor
		// unchanged.
		TLErrMessage.throwNullPointerException(superEdge);

		Method method = null;
		Object[] argumentArray;
		Class[] parametersClsArray;
		StringBuffer tmpMethodName;
		String stringArray[] = null;

		// Every command method takes exactly one String parameter; this single-entry array is the
		// signature passed to getMethod().
		parametersClsArray = new Class[1];
		parametersClsArray[0] = String.class;
		argumentArray = new Object[1];
		// The buffer keeps the "process_" prefix, and only the part after it is replaced on each
		// turn.
		tmpMethodName = new StringBuffer(PROCESS_METHOD_PREFIX);
		this.domain = TransportLayer.getInstance().getPrimaryDomain();
		this.superEdge = superEdge;
		System.out.println("To get list of supported commands type: man");
		/* Start of endless loop */
		while (keep_running) {
			String request;
			method = null;
			/* Reading of commands which user entered. */
			System.out.print(PROMPT);
			try {
				// isReady is true only while the loop is blocked waiting for a user line.
				this.isReady = true;
				request = this.reader.readLine();
				this.isReady = false;
				if (request == null) {
					// End of input: no more commands, but the node runs on until it is stopped or
					// killed.
					while (keep_running)
						Thread.sleep(1000);
					break;
				}

				// Limit 2 splits off only the first word. For example, "switch My Group" gives
				// ["switch", "My Group"], so the argument may itself contain spaces.
				stringArray = request.split(" ", 2);
				if (stringArray != null && stringArray.length > 0
						&& stringArray[0].length() > 0) {

					/* Executing of command. */
					if (!stringArray[0].equals("exit") /* This is special case. */) {
						// A trailing space with nothing after it, as in "peers ", counts as no
						// argument.
						String arg = (stringArray.length > 1 && stringArray[1].length() > 0) ? stringArray[1] : null;
						/* Else: we can process further usual command. */
						tmpMethodName.replace(PROCESS_METHOD_PREFIX.length(),
										tmpMethodName.length(), stringArray[0]);
						argumentArray[0] = arg;
						method = getClass().getMethod(tmpMethodName.toString(),
								parametersClsArray);
						// An exception thrown inside a command arrives wrapped by invoke(), is
						// logged by the generic catch below, and the loop keeps running.
						method.invoke(this, argumentArray);
						System.gc();
						continue;
					}
					// "exit" ends the loop, so start() returns and SuperEdge.start() can go on to
					// shutdown.
					break;
				} /* Else: incorrect command. */
				// This is reached only for an empty first word, such as a blank line.
				Logger.trace(this, "Invalid command: " + request);
			} catch (NoSuchMethodException nsme) {
				// No public process_<word>(String) method exists for the typed word.
				System.err.println("!Supported: " + stringArray[0]);
			} catch (Exception e) {
				Logger.error(this, e);
			}
		} /* End of endless loop. */
	}

	/**
	 * This method stops processing commands. 
	 */
	@Override
	public void stop() {
		/* Stops reading commands. */
		this.keep_running = false;
		// keep_running is only checked between lines, so closing the reader and System.in is what
		// can end a readLine() that is still blocked.
		try {
			this.reader.close();
			System.in.close();
		} catch (IOException e) {
			Logger.error(this, e);
		}
	}
	
	
	/**
	 * This method prints out the list of available commands which 
	 * could be processed by this command processor.
	 * @param arg - argument. It MUST be empty or null!
	 */
	public void process_man(String arg) {
		System.out.println("Note: Almost all commands are executed " +
				"in context of a domain. To switch to another domain use command: switch <domain name>.");
		System.out.println("To get help about usage of command, type " +
				"in lower case: [command name] ?\n");
		// A non-null argument is only traced; the listing below is still printed.
		if (arg != null)
		/*
		 * Oops, incorrect usage of command: differ from start(), 
		 * here argument must be null!
		 */
			Logger.trace(this, "Invalid value for command - man: " + arg);
		String stringArray[] = null;
		Object[] argumentArray = new Object[1];
		Class[] parametersClsArray = new Class[1];
		/* Transformation of strings to pass to command processing method. */
		argumentArray[0] = "?";
		// The parameter type is String, so only process_<word>(String) methods match.
		parametersClsArray[0] = argumentArray[0].getClass();
		Method[] myMethods = getClass().getMethods();
		/* Looping on methods of this class. */
		for (int i = 0; i < myMethods.length; i++) {
			/*
			 * Obtaining of POSSIBLE command name. Parsing method name.
			 */
			stringArray = myMethods[i].getName().split("_");
			/* Figure out, whether we deal with command processing method. */
			if (stringArray != null && 2 == stringArray.length
						&& stringArray[0].length() > 0
						&& stringArray[1].length() > 0
						&& stringArray[0].equals(PROCESS_METHOD_PREFIX.substring(0, PROCESS_METHOD_PREFIX.length() - 1))
						&& !stringArray[1].equals("man")) {
				try { /* Executing of found method with pass it argument. */
					Method tmpMethod = getClass().getMethod(
								myMethods[i].getName(), parametersClsArray);
					// Each command called with "?" prints its own one-line help. process_load
					// checks for rendezvous first, so on other nodes it prints its unsupported
					// notice instead.
					tmpMethod.invoke(this, argumentArray);
				} catch (Exception e) {
					Logger.error(this, e.getMessage());
				}
			}
		}
	}

	/**
	 * Checks if it's request for man help.
	 * @param arg - for analyze
	 * @return true if it is. Otherwise - false.
	 */
	private boolean isManRequest(String arg) {
		if (arg != null && arg.equals("?"))
			return true;
		return false;
	}
	
	/**
	 * This method returns list of Domains that we have at the moment.
	 * No arguments allowed.
	 * @param arg Must be null or "?"
	 */
	public void process_domains(String arg) {
		// Any non-null argument, not only "?", prints the help line and returns.
		if (arg != null || isManRequest(arg)) {
			System.out.println("DOMAINS: to get list of domains.");
			return;
		}
		IDomain domain = null;
		Collection<IDomain> domains = this.superEdge.getDomains().values();
		Iterator<IDomain> iterator = domains.iterator();
		while (iterator.hasNext()) {
			domain = iterator.next();
			System.out.println(domain.getPeerGroup().getPeerGroupName());
		}
	}

	/**
	 * This method returns description about current domain. This is
	 * ad-hoc info about the domain that is now in context, it is 
	 * impossible to use argument to get descriptions for another 
	 * domain.
	 * @param arg - string. Must be "?" which means that user wants 
	 * to see help info about this command.
	 * Or, it can be null. That means that user don't know about 
	 * what named has current domain.
	 */
	public void process_domain(String arg) {
		if (arg != null || isManRequest(arg)) {
			System.out.println("DOMAIN: to get description about current domain.");
			return;
		}
		PeerGroupAdvertisement pgadv;
		pgadv = this.domain.getPeerGroup().getPeerGroupAdvertisement();
		System.out.println(pgadv.toString());
	}

	/**
	 * This method provides switching of Domains to one of available.
	 * @param arg - domain's name. It must be name of domain which 
	 * was listed by command: domains
	 */
	public void process_switch(String arg) {
		/* This is a bogus case. */
		if (arg == null || isManRequest(arg)) {
			System.out.println("SWITCH: <domain name> to switch domain context.");
			return;
		}
		if (arg == null)
			return;
		IDomain domain = null;
		Iterator<IDomain> iterator = this.superEdge.getDomains().values().iterator();
		while (iterator.hasNext()) {
			domain = iterator.next();
			// Names are compared exactly and are case-sensitive.
			if (domain.getPeerGroup().getPeerGroupName().equals(arg)) {
				// this.domain is set from the primary domain in start(), so the old name is always
				// available here.
				System.out.println("domain context's changed from: "
						+ this.domain.getPeerGroup().getPeerGroupName() + 
						" to: " + domain.getPeerGroup().getPeerGroupName()+  ".");
				this.domain = domain;
				break;
			}
			// Resetting on a mismatch means domain is non-null after the loop only when a match
			// was found.
			domain = null;
		}
		
		// After a match both references are equal. Otherwise domain is null and the error is
		// printed.
		if (this.domain != domain) {
			System.err.println("There is no such domain to switch on.");
		}
		domain = null;
	}

	/**
	 * This method returns list of peers within current domain.
	 * @param arg - string. Must be "?" which means that user wants 
	 * to see help info about this command.
	 * Or, it can be null.
	 */
	public void process_peers(String arg) {
		if (arg != null || isManRequest(arg)) {
			System.out.println("PEERS: to get list of " +
					"available peers within a domain.");
			return;
		}
		// Only peers connected to the current domain's rendezvous service are listed.
		Vector connPeers = this.domain.getPeerGroup().getRendezVousService().getConnectedPeerIDs();
		if (!connPeers.isEmpty()) {
			for (int i = 0; i < connPeers.size(); i++) {
				PeerID pid = null;
				pid = (PeerID) connPeers.get(i);
				System.out.println(pid.toString());
			}
		}
		connPeers = null;
	}

	/**
	 * This method provides getting of info aboute pipes 
	 * within current domain.
	 * @param arg - string. Must be "?" which means that user wants 
	 * to see help info about this command.
	 * Or, it can be null.
	 */
	public void process_pipes(String arg) {
		if (arg != null || isManRequest(arg)) {
			System.out.println("PIPES: to get list of " +
					"available pipes within a domain.");
			return;
		}
		net.jxta.discovery.DiscoveryService dsc = null;
		dsc = this.domain.getPeerGroup().getDiscoveryService();
		try {
			java.util.Enumeration rslt = null;
			// Get all cached local advertisements, no limit.
			rslt = dsc.getLocalAdvertisements(net.jxta.discovery.DiscoveryService.ADV, "Name", null);
			while (rslt.hasMoreElements()) {
				net.jxta.protocol.PipeAdvertisement pipeAdv = null;
				Object adv = rslt.nextElement();
				if (!(adv instanceof net.jxta.protocol.PipeAdvertisement))
					continue;
				pipeAdv = (net.jxta.protocol.PipeAdvertisement) adv;
				System.out.println("Pipe's found:\n" + pipeAdv);
			}
			rslt = null;
		} catch (IOException ioe) {
			Logger.error(CmdProcessor.class, ioe);
		}
		dsc = null;
	}
	
	/**
	 * This method forces invoking of method that searches for resources
	 * which aren't using, and destroys them.
	 * @param arg - string. For future, now arg is useless.
	 * Must be "?" which means that user wants to see help info 
	 * about this command.
	 * Or, it must be null.
	 */
	public void process_flush(String arg) {
		if (arg != null || isManRequest(arg)) {
			System.out.println("FLUSH: to flush resources that are not using now.");
			return;
		}
		try {
			((SuperEdge) this.superEdge).flushDomains();
		} catch (Exception e) {
			Logger.error(this, e);
		}
	}
	
	/**
	 * This method allows us to get information about version 
	 * of current TL ver.
	 * @param arg - string. Must be "?" which means that user wants 
	 * to see help info about this command.
	 * Or, it can be null.
	 */
	public void process_version(String arg) {
		if (arg != null || isManRequest(arg)) {
			System.out.println("VERSION: to get version information about TL.");
			return;
		}
		TransportLayer tl = TransportLayer.getInstance();
		tl.getVersion();
		tl = null;
	}
	
	/**
	 * This method provides getting of info aboute current load
	 * of current active domains.
	 * @param arg - string. Must be "?" which means that user wants 
	 * to see help info about this command.
	 * Or, it can be null.
	 */
	public void process_load(String arg) {
		// This check comes before the help check, so on a node that is not a rendezvous even "load
		// ?" prints this notice.
		if (!PrimaryDomain.getInstance().getPeerGroup().getRendezVousService().isRendezVous()) {
			System.out.println("The \"load\" command is supported on RendezVous only");
			return;
		}
		
		if (arg != null || isManRequest(arg)) {
			System.out.println("LOAD: to get information about current load.");
			return;
		}
		/* Print number of known domains and connected peers. */
		RendezVousService rendezVousService = PrimaryDomain.getInstance().getPeerGroup().getRendezVousService();
		// The count covers every domain kept by SuperEdge, including the primary one, not only the
		// domain in context.
		System.out.println("Domains: " + this.superEdge.getDomains().size());
		System.out.println("Peers: "+ rendezVousService.getConnectedPeerIDs().size());
	}
	  
	  
	
	/**
	 * This method returns list of peer names within domain in context.
	 * @param arg - string. Must be "?" which means that user wants 
	 * to see help info about this command.
	 * Or, it can be null.
	 */
	public void process_peernames(String arg) {
		if (arg != null || isManRequest(arg)) {
			System.out.println("PEERNAMES: to get list of " +
					"available peers within a domain.");
			return;
		}
		Vector connPeers = this.domain.getPeerGroup().getRendezVousService().getConnectedPeerIDs();
		String peerName = null;
		if (!connPeers.isEmpty()) {
			for (int i = 0; i < connPeers.size(); i++) {
				PeerID pid = null;
				pid = (PeerID) connPeers.get(i);
				// The name comes from cached peer advertisements only, so a peer with none cached
				// is reported as unnamed.
				peerName = getPeerNameByPeerId(this.domain.getPeerGroup().getDiscoveryService(), pid.toString());
				if (peerName != null) System.out.println(peerName);
				else System.out.println("unable to get name for PID = " + pid.toString());
			}
		}
		connPeers = null;
	}
	/**
	 * Returns the name from the last cached advertisement that matches the ID, or null if none
	 * exists or the lookup fails.
	 */
	private String getPeerNameByPeerId(DiscoveryService discoveryService,
			String targetPID) {

		Enumeration en;
		String peerName = null;

		try {
			// look up cached peer advertisements for the specified peer id
			en = discoveryService.getLocalAdvertisements(DiscoveryService.PEER, "PID",
					targetPID);

			while (en.hasMoreElements()) {
				peerName = ((PeerAdvertisement) en.nextElement()).getName();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return peerName;
	}

}
