/*
 * Flattens a SuperEdgeInfo into a peer id, a peer name, the peer's addresses, and the addresses of
 * every peer on its route, for display in the table viewer. Detail entries are KeyValueObject
 * pairs. Their value text shows collections as brace-enclosed lists separated by a comma and a
 * newline, and it recurses into nested collections. equals and hashCode depend only on peer id and
 * peer name, so two adapters with the same pair but different addresses are equal.
 */
package com.belmemex.workplace.ui.tableviewer.reflect.objects;

import com.belmemex.workplace.services.techinfo.SuperEdgeInfo;
import com.belmemex.workplace.ui.tableviewer.KeyValueObject;

import java.util.ArrayList;
import java.util.Collection;

public class SuperEdgeInfoAdapter extends ReflectObject {
	public enum FIELD_DESCRIPTION {
		PEER_ID("peerId", 25),
		PEER_NAME("peerName", 25),
		TCP_ADDRESS("endpointAddress", 25),
		ROUTE_TO_PEER("routeToPeer", 25);
		
		private String fieldName;
		private int weight;
		
		private FIELD_DESCRIPTION(String fieldName, int weight) { 
			this.fieldName = fieldName;
			this.weight = weight;
		}
		
		public String getFieldName() {
			return this.fieldName;
		}
		public int getWeight() {
			return this.weight;
		}
	}
	
	String peerId;
	String peerName;
	Collection<String> endpointAddress;
	Collection<String> routeToPeer;

	public SuperEdgeInfoAdapter(SuperEdgeInfo edgeInfo) {
		updateFromEdgeInfo(edgeInfo);
	}

	private void updateFromEdgeInfo(SuperEdgeInfo edgeInfo) {
		this.peerId = edgeInfo.getPeerId();
		this.peerName = edgeInfo.getPeerName();
		// Stores the collection returned by getAddresses by reference.
		this.endpointAddress = edgeInfo.getAddresses();
		// Joins the addresses of each hop in route order and keeps duplicates. For example, hops
		// with [a, b] and [c] give [a, b, c], and an empty route gives an empty list.
		Collection<String> routeToPeer = new ArrayList<String>();
		for (SuperEdgeInfo edgeInfoRouteToPeer : edgeInfo.getRouteToPeer()) {
			routeToPeer.addAll(edgeInfoRouteToPeer.getAddresses());
		}
		this.routeToPeer = routeToPeer;
	}

	public String getPeerId() {
		return peerId;
	}

	public String getPeerName() {
		return peerName;
	}

	public Collection<String> getEndpointAddress() {
		return endpointAddress;
	}

	public Collection<String> getRouteToPeer() {
		return routeToPeer;
	}

	public void setPeerId(String peerId) {
		this.peerId = peerId;
	}

	public void setPeerName(String peerName) {
		this.peerName = peerName;
	}

	public void setEndpointAddress(Collection<String> endpointAddress) {
		this.endpointAddress = endpointAddress;
	}

	public void setRouteToPeer(Collection<String> routeToPeer) {
		this.routeToPeer = routeToPeer;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		// The instanceof test lets a subclass such as PeerTechInfoAdapter equal a plain adapter
		// that has the same id and name.
		if (!(o instanceof SuperEdgeInfoAdapter)) {
			return false;
		}

		SuperEdgeInfoAdapter superEdgeInfoAdapter = (SuperEdgeInfoAdapter) o;
		String peerId = getPeerId();
		String peerName = getPeerName();
		if (peerName == null) {
			if (superEdgeInfoAdapter.getPeerName() != null) {
				return false;
			}
		} else if (!peerName.equals(superEdgeInfoAdapter.getPeerName())) {
			return false;
		}
		if (peerId == null) {
			if (superEdgeInfoAdapter.getPeerId() != null) {
				return false;
			}
		} else if (!peerId.equals(superEdgeInfoAdapter.getPeerId())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		String peerId = getPeerId();
		String peerName = getPeerName();
		// Uses the same two fields as equals and counts null as 0, so an adapter with both fields
		// null hashes to 0.
		int result = (peerId == null) ? 0 : peerId.hashCode();
		result = 31 * result + ((peerName == null) ? 0 : peerName.hashCode());
		return result;
	}

	@Override
	protected Object getFieldDetailObject(String field, Object fieldValue) {
		String details = getValueText(fieldValue);
		return new KeyValueObject(field, details);
	}

	private String getValueText(Object fieldValue) {
		String details = "";
		if (fieldValue instanceof Collection) {
			Collection<? extends Object> coll = (Collection<?>) fieldValue;
			StringBuilder sb = new StringBuilder();
			sb.append("\t{");
			for (Object entry : coll) {
				// "\t{" is two characters long, so a length above 2 means an entry has already
				// been written and the separator goes only between entries. For example, [a, b]
				// gives "\t{a,\n\tb}" and an empty collection gives "\t{}".
				if (sb.length() > 2) {
					sb.append(",\n\t");
				}
				sb.append(getValueText(entry));
			}
			sb.append("}");
			details = sb.toString();
		} else {
			// fieldValue must be non-null here, because toString is called on it.
			details = fieldValue.toString();
		}
		return details;
	}
}
