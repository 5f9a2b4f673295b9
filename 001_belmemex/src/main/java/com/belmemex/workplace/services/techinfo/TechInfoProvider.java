/*
 * Eager singleton that reads peer network details from the JXTA peer group of the primary domain.
 * Connected rendezvous become SuperEdgeInfo entries through advertisement discovery, and active
 * relays are gathered from the primary group and each parent group. PeerTechInfo requests are
 * refreshed in place by name lookup. fillTechInfoFromPeerAdv is the shared step for each of these,
 * and pingCUD times a CUD lookup on its own thread.
 */
package com.belmemex.workplace.services.techinfo;

import com.belmemex.database.Personal;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.discovery.DiscoveryUtils;
import com.belmemex.p2ptl.domain.PrimaryDomain;
import com.belmemex.services.cud.CUDClientCommunicationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import net.jxta.endpoint.EndpointAddress;
import net.jxta.endpoint.MessageTransport;
import net.jxta.impl.endpoint.EndpointUtils;
import net.jxta.impl.endpoint.relay.RelayClient;
import net.jxta.peer.PeerID;
import net.jxta.peergroup.PeerGroup;
import net.jxta.protocol.AccessPointAdvertisement;
import net.jxta.protocol.PeerAdvertisement;
import net.jxta.protocol.RouteAdvertisement;

/**
 * Tech info extracting service
 * 
 */
public class TechInfoProvider implements ITechInfo
{
	/**
	 * Read once at class initialisation, so Personal's account must be available before this class
	 * is first used.
	 */
	private static final String	MY_BELMEMEX_NAME = Personal.getAccount().getBelmemexName();

	private static final TechInfoProvider instance;
	
	static
	{
		instance = new TechInfoProvider();
	}
	
	/**
	 * Cache shared across getSuperEdgeInfo calls and returned directly, so callers hold a live
	 * view that later calls clear and refill.
	 */
	private Collection<SuperEdgeInfo> superEdges = new ArrayList<SuperEdgeInfo>();
	
	@Override
	public Collection<SuperEdgeInfo> getSuperEdgeInfo()
	{
		// Filling PeerInfo
		PrimaryDomain primaryDomain = (PrimaryDomain) TransportLayer.getInstance().getPrimaryDomain();
		Enumeration<?> rdvPIDs = primaryDomain.getPeerGroup().getRendezVousService().getConnectedRendezVous();

		// With no connected rendezvous the previous list is returned unchanged instead of being
		// cleared.
		if (rdvPIDs.hasMoreElements())
		{
			superEdges.clear();
			while (rdvPIDs.hasMoreElements())
			{
				// If discover returns null, the new entry keeps only its super-edge flag.
				PeerAdvertisement peerAdv = DiscoveryUtils.discover(primaryDomain, (PeerID) rdvPIDs.nextElement());
				SuperEdgeInfo ei = fillTechInfoFromPeerAdv(new SuperEdgeInfo(true), peerAdv);
				superEdges.add(ei);
			}
			return superEdges;
		}

		return superEdges;
	}
	
	public Collection<SuperEdgeInfo> getRelaysInfo()
	{
		// Filling PeerInfo
		PrimaryDomain primaryDomain = (PrimaryDomain) TransportLayer.getInstance().getPrimaryDomain();
		// The HashSet dedupes by peer id through SuperEdgeInfo.equals, so a relay seen in several
		// groups appears once.
		Collection<SuperEdgeInfo> relaysInfo = new HashSet<SuperEdgeInfo>(); 
		
		// Looking for relay server
		PeerGroup pg = primaryDomain.getPeerGroup();

		while (pg != null)
		{
			Iterator<MessageTransport> eachmt = pg.getEndpointService().getAllMessageTransports();
			EachTransport: while (eachmt.hasNext())
			{
				MessageTransport nextmt = eachmt.next();
				if (!(nextmt instanceof RelayClient))
				{
					// not a relay - skip
					continue EachTransport;
				}
				
				RelayClient rc = (RelayClient) nextmt;
				Vector<AccessPointAdvertisement> relays = rc.getActiveRelays(pg);
				for(AccessPointAdvertisement relay: relays)
				{
					SuperEdgeInfo relayse = new SuperEdgeInfo(true);
					relayse.setPeerId(relay.getPeerID().toString());
					relayse.setProtocolAddresses(Collections.list(relay.getEndpointAddresses()));
					relaysInfo.add(relayse);
				}
				// only the first relay client of each group is used
				break EachTransport;
			}
			// The loop ends once getParentGroup returns null.
			pg = pg.getParentGroup();
		}		
	
		return relaysInfo;
	}

	private static Collection<String> convertEndpointAddresses(
			Collection<EndpointAddress> eps)
	{
		Collection<String> strings = new HashSet<String>();
		for(EndpointAddress ea: eps)
		{
			strings.add(ea.getProtocolName() + "://" + ea.getProtocolAddress());
		}
		
		return strings;
	}

	private <T extends SuperEdgeInfo> T fillTechInfoFromPeerAdv(T ei, PeerAdvertisement peerAdv)
	{
		// With no advertisement the input comes back untouched.
		if (peerAdv == null) {
			return ei;
		}
		ei.setPeerName(peerAdv.getName());
		ei.setPeerId(peerAdv.getPeerID().toString());
		// Addresses and hops are set only when the advertisement holds a route, and each hop is
		// stored as a non-super edge.
		RouteAdvertisement route = EndpointUtils.extractRouteAdv(peerAdv);
		if (route != null)
		{
			ei.setProtocolAddresses(convertEndpointAddresses(route.getDestEndpointAddresses()));
			Collection<SuperEdgeInfo> rs = new ArrayList<SuperEdgeInfo>();
			Vector<AccessPointAdvertisement> vectorHops = route.getVectorHops();
			for(AccessPointAdvertisement hop: vectorHops)
			{
				SuperEdgeInfo re = new SuperEdgeInfo(false);
				re.setPeerId(hop.getPeerID().toString());
				re.setProtocolAddresses(Collections.list(hop.getEndpointAddresses()));
				rs.add(re);
			}
			ei.setRouteToPeer(rs);
		}
		return ei;
	}
	
	public static void pingCUD(final ICUDPingConsumer pingConsumer)
	{
		try
		{
			new Thread(new Runnable(){
				public void run()
				{
					Long t1 = System.currentTimeMillis();
					// Widened to long so the later int cast keeps MAX_VALUE intact.
					Long dt = Integer.MAX_VALUE + 0L;// reported if the server does not respond
					try
					{
						Object belmemexId = 
							CUDClientCommunicationService.getInstance().getBelmemexId(TechInfoProvider.MY_BELMEMEX_NAME);
						if (belmemexId != null)
						{
							// A null id or an exception leaves the MAX_VALUE sentinel.
							dt = System.currentTimeMillis() - t1;
						}
					}
					catch (Exception e)
					{
						// return Integer.MAX_VALUE
					}
					// The callback runs on the spawned thread, not on the caller's.
					pingConsumer.handleCUDPingInfo((int) dt.longValue());
				}
			}).start();
		}
		catch (Exception e)
		{
			
		}
	}

	public PeerTechInfo updatePeerTechInfo(PeerTechInfo techInfo)
	{
		PrimaryDomain primaryDomain = (PrimaryDomain) TransportLayer.getInstance().getPrimaryDomain();
		PeerAdvertisement peerInfo = null;
		try
		{
			peerInfo = DiscoveryUtils.discoverByName(primaryDomain, techInfo.getPeerName());
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag, and because peerInfo stays null the object is returned
			// unchanged.
			Thread.currentThread().interrupt();
		}
		return fillTechInfoFromPeerAdv(techInfo, peerInfo);
	}
	
	public Collection<PeerTechInfo> getPeersTechInfo(Collection<PeerTechInfo> techInfoRequests)
	{
		for(PeerTechInfo request: techInfoRequests)
		{
			// Each request is mutated in place, and the same collection is returned.
			updatePeerTechInfo(request);
		}
		return techInfoRequests;
	}
	
	private TechInfoProvider()
	{
	}
	
	
	public static ITechInfo getInstance()
	{
		return instance;
	}

}
