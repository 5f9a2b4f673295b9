package com.belmemex.workplace.services.techinfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * Super Edge (Rendezvous) or Edge (PC) Info
 * 
 */
public class SuperEdgeInfo
{

	private String 							peerId; // Jxta's PeerID
	private String							peerName; // Jxta's PeerName
	private Collection<String> 				endpointAddresses = new HashSet<String>();
	/**
	 * The wildcard type lets elements be read as SuperEdgeInfo but stops anything being added
	 * through this field.
	 */
	private Collection<? extends SuperEdgeInfo> 	routeToPeer = new ArrayList<SuperEdgeInfo>();
	private boolean							isSuperEdge = true;
	
	protected SuperEdgeInfo(boolean isSuperEdge)
	{
		this.isSuperEdge = isSuperEdge;
	}
	
	/**
	 * @return the peerId
	 */
	public String getPeerId()
	{
		return peerId;
	}

	/**
	 * @param peerId
	 *            the peerId to set
	 */
	public void setPeerId(String peerId)
	{
		this.peerId = peerId;
	}

	/**
	 * @return the endpoint addresses
	 */
	public Collection<String> getAddresses()
	{
		return endpointAddresses;
	}

	/**
	 * @param endpointAddresses
	 *            the endpoint addresses to set
	 */
	public void setProtocolAddresses(Collection<String> endpointAddresses)
	{
		this.endpointAddresses = endpointAddresses;
	}

	/**
	 * @return the routeToPeer
	 */
	public Collection<? extends SuperEdgeInfo> getRouteToPeer()
	{
		return routeToPeer;
	}

	/**
	 * @param routeToPeer
	 *            the routeToPeer to set
	 */
	public void setRouteToPeer(Collection<? extends SuperEdgeInfo> routeToPeer)
	{
		this.routeToPeer = routeToPeer;
	}

	/**
	 * @return the isSuperEdge
	 */
	public boolean isSuperEdge()
	{
		return isSuperEdge;
	}

	/**
	 * @param isSuperEdge
	 *            the isSuperEdge to set
	 */
	public void setSuperEdge(boolean isSuperEdge)
	{
		this.isSuperEdge = isSuperEdge;
	}

	public void setPeerName(String peerName)
	{
		this.peerName = peerName;
	}

	/**
	 * @return the peerName
	 */
	public String getPeerName()
	{
		return peerName;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Name: ").append(getPeerName());
		sb.append(" PeerId: ").append(getPeerId());
		return sb.toString();
	}
	
	/**
	 * Writes one line per entry: toString, then each address followed by ';'. An empty list gives
	 * an empty string.
	 */
	public static <T extends SuperEdgeInfo> String dumpToString(Collection<T> list)
	{
		StringBuilder sb = new StringBuilder();
		for(SuperEdgeInfo o: list)
		{
			sb.append(o.toString()).append("; Addresses: ");
			for(String addr: o.getAddresses())
			{
				sb.append(addr).append(";");
			}
			sb.append("\n");
		}
		
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((peerId == null) ? 0 : peerId.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses instanceof, so a PeerTechInfo equals a plain SuperEdgeInfo with the same id.
		if (!(obj instanceof SuperEdgeInfo))
			return false;
		SuperEdgeInfo other = (SuperEdgeInfo) obj;
		if (peerId == null)
		{
			if (other.peerId != null)
				return false;
		}
		else if (!peerId.equals(other.peerId))
			return false;
		return true;
	}
	
}
