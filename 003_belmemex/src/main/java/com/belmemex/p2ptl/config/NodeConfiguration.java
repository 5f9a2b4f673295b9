/*
 * Reads node.properties from a node home directory and copies its values onto a JXTA
 * NetworkConfigurator. Each key is applied only when its value is non-blank, so absent or blank
 * keys leave the configurator's current setting alone. Values are converted as needed into
 * booleans, ints, URIs, a File, or semicolon-separated address lists. If the file cannot be read,
 * the properties stay empty and updateConfig changes nothing.
 */
package com.belmemex.p2ptl.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.jxta.platform.NetworkConfigurator;

public class NodeConfiguration {

	public static final String        NODE_PROPERTIES                         = "node.properties";
	
	private Properties properties = new Properties();
	

	/**
	 * 
	 * @param nodeHome node home directory
	 */
	public NodeConfiguration(String nodeHome) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(nodeHome + "/" + NODE_PROPERTIES);
			this.properties.load(in);
		} catch (FileNotFoundException e) {
			// A missing file is not fatal here; it only prints a stack trace.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the stream whether or not load succeeded.
			if (in != null)
				try { in.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Updates JXTA's NetworkConfigurator instance.
	 * 
	 * @param config
	 */
	public void updateConfig(NetworkConfigurator config) {
		// check if we need to set description 
		if (needToSet("description"))
			config.setDescription(this.properties.getProperty("description"));

		// set home property
		if (needToSet("home"))
			config.setHome((new File(this.properties.getProperty("home"))));

		// set store home property
		if (needToSet("store.home"))
			config.setStoreHome(URI.create(this.properties.getProperty("store.home")));

		if (needToSet("http.enabled"))
			config.setHttpEnabled(this.parseBoolean(this.properties.getProperty("http.enabled")));

		if (needToSet("http.incoming"))
			config.setHttpIncoming(this.parseBoolean(this.properties.getProperty("http.incoming")));
		
		if (needToSet("http.outgoing"))
			config.setHttpOutgoing(this.parseBoolean(this.properties.getProperty("http.outgoing")));

		// A non-numeric value throws NumberFormatException out of updateConfig, and every setting
		// after it is skipped.
		if (needToSet("http.port"))
			config.setHttpPort(this.parseInt(this.properties.getProperty("http.port")));

		if (needToSet("http.interface.address"))
			config.setHttpInterfaceAddress(this.properties.getProperty("http.interface.address"));
		
		// The public address is applied only when both the value and the exclusive flag are
		// present; either one alone is ignored.
		if (needToSet("http.public.address.value") && needToSet("http.public.address.exclusive"))
			config.setHttpPublicAddress(this.properties.getProperty("http.public.address.value"),this.parseBoolean(this.properties.getProperty("http.public.address.exclusive")));

		if (needToSet("infrastructure.id"))
			config.setInfrastructureID(this.properties.getProperty("infrastructure.id"));

		if (needToSet("infrastructure.name"))
			config.setInfrastructureName(this.properties.getProperty("infrastructure.name"));
		
		if (needToSet("infrastructure.description"))
			config.setInfrastructureDescriptionStr(this.properties.getProperty("infrastructure.description"));
	
		// mode is applied first. A non-blank multicast.enabled then sets the IP_MULTICAST bit
		// (0x400) when its value is "true" and clears it otherwise; for example, with false 0x4FF
		// becomes 0x0FF, with true 0x0FF becomes 0x4FF.
		if (needToSet("mode"))
			config.setMode(this.parseInt(this.properties.getProperty("mode")));

		if (needToSet("multicast.enabled")) {
			// The current mode is read back here, so any value set from "mode" above is kept and
			// only the multicast bit changes.
			int mode = config.getMode();
			if (this.parseBoolean(this.properties.getProperty("multicast.enabled")))
				config.setMode(mode | NetworkConfigurator.IP_MULTICAST);
			else
				config.setMode(mode & ~NetworkConfigurator.IP_MULTICAST);
		}

		if (needToSet("multicast.size"))
			config.setMulticastSize(this.parseInt(this.properties.getProperty("multicast.size")));

		if (needToSet("multicast.address"))
			config.setMulticastAddress(this.properties.getProperty("multicast.address"));

		if (needToSet("multicast.port"))
			config.setMulticastPort(this.parseInt(this.properties.getProperty("multicast.port")));
		
		if (needToSet("name"))
			config.setName(this.properties.getProperty("name"));

		if (needToSet("principal"))
			config.setPrincipal(this.properties.getProperty("principal"));
	
		needToSet("certificate");
	
		needToSet("private.key");
		
		needToSet("keystore.location");
		
		if (needToSet("password"))
			config.setPassword(this.properties.getProperty("password"));

		if (needToSet("peerId"))
			config.setPeerId(this.properties.getProperty("peerId"));
		
		// URI.create throws IllegalArgumentException for a malformed URI, which ends the update at
		// this point.
		if (needToSet("rdv.acluri"))
			config.setRdvACLURI(URI.create(this.properties.getProperty("rdv.acluri")));

		if (needToSet("relay.acluri"))
			config.setRelayACLURI(URI.create(this.properties.getProperty("relay.acluri")));
		
		if (needToSet("relay.max.clients"))
			config.setRelayMaxClients(this.parseInt(this.properties.getProperty("relay.max.clients")));
		
		if (needToSet("rendezvous.max.clients"))
			config.setRendezvousMaxClients(this.parseInt(this.properties.getProperty("rendezvous.max.clients")));
			
		if (needToSet("tcp.enabled"))
			config.setTcpEnabled(this.parseBoolean(this.properties.getProperty("tcp.enabled")));
		
		if (needToSet("tcp.port"))
			config.setTcpPort(this.parseInt(this.properties.getProperty("tcp.port")));
		
		if (needToSet("tcp.start.port"))
			config.setTcpStartPort(this.parseInt(this.properties.getProperty("tcp.start.port")));
		
		if (needToSet("tcp.end.port"))
			config.setTcpEndPort(this.parseInt(this.properties.getProperty("tcp.end.port")));
		
		if (needToSet("tcp.incoming"))
			config.setTcpIncoming(this.parseBoolean(this.properties.getProperty("tcp.incoming")));
		
		if (needToSet("tcp.outgoing"))
			config.setTcpOutgoing(this.parseBoolean(this.properties.getProperty("tcp.outgoing")));
		
		if (needToSet("tcp.interface.address"))
			config.setTcpInterfaceAddress(this.properties.getProperty("tcp.interface.address"));
		
		// As with HTTP, both the TCP address value and its exclusive flag must be present.
		if (needToSet("tcp.public.address.value") && needToSet("tcp.public.address.exclusive"))
			config.setTcpPublicAddress(this.properties.getProperty("tcp.public.address.value"),this.parseBoolean(this.properties.getProperty("tcp.public.address.exclusive")));

		if (needToSet("use.multicast"))
			config.setUseMulticast(this.parseBoolean(this.properties.getProperty("use.multicast")));
		
		if (needToSet("use.only.relay.seeds"))
			config.setUseOnlyRelaySeeds(this.parseBoolean(this.properties.getProperty("use.only.relay.seeds")));
		
		if (needToSet("use.only.rendezvous.seeds"))
			config.setUseOnlyRendezvousSeeds(this.parseBoolean(this.properties.getProperty("use.only.rendezvous.seeds")));

		// Seed URIs go in as ordered lists and seeding URIs or rendezvous seeds as sets, so
		// "a;b;a" keeps both a entries in a list but only one in a set.
		if (needToSet("relay.seed.uris"))
			config.setRelaySeedURIs(this.parseAddressesAsList(this.properties.getProperty("relay.seed.uris")));
		
		if (needToSet("relay.seeding.uris"))
			config.setRelaySeedingURIs(this.parseAddressesAsSet(this.properties.getProperty("relay.seeding.uris")));
		
		if (needToSet("rendezvous.seeds"))
			config.setRendezvousSeeds(this.parseAddressesAsSet(this.properties.getProperty("rendezvous.seeds")));
		
		if (needToSet("rendezvous.seed.uris"))
			config.setRendezvousSeedURIs(this.parseAddressesAsList(this.properties.getProperty("rendezvous.seed.uris")));
		
	}

	/**
	 * Check whether to set specific JXTA property.
	 * 
	 * @param key property name
	 * @return
	 */
	private boolean needToSet(String key) {
		// Whitespace-only values count as unset, but the value passed on later is the untrimmed
		// one.
		String value = this.properties.getProperty(key);
		if (value != null && value.trim().length() > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Splits string into sub strings and returns them as Set.
	 * 
	 * @param value string
	 * @return
	 */
	private Set<String> parseAddressesAsSet(String value) {
		// String.split drops trailing empty strings but keeps inner ones: "a;;b" yields "a", ""
		// and "b", while "a;b;" yields "a" and "b". Entries are not trimmed.
		String params[]=value.split(";");
		Set<String> result = new HashSet<String>();
		for(int i=0;i<params.length;i++) {
			result.add(params[i]);
		}
		
		return result;
	}
	
	/**
	 * Splits string into sub strings and returns them as List.
	 * 
	 * @param value string
	 * @return
	 */
	private List<String> parseAddressesAsList(String value) {
		String params[]=value.split(";");
		// LinkedList keeps the order and duplicates of the file's entries.
		List<String> result = new LinkedList<String>();
		for(int i=0;i<params.length;i++) {
			result.add(params[i]);
		}
		
		return result;
	}
	
	/**
	 * Converts string into boolean.
	 * 
	 * @param value string
	 * @return
	 */
	private boolean parseBoolean(String value) {
		// Gives true only for "true" in any letter case; "yes", "1" and null all give false.
		return Boolean.parseBoolean(value);
	}

	/**
	 * Converts string into integer.
	 * 
	 * @param value string
	 * @return
	 */
	private int parseInt(String value) {
		// Integer.parseInt does not trim, so a value such as "8080 " passes needToSet but throws
		// NumberFormatException here.
		return Integer.parseInt(value);
	}
	
}
