package com.belmemex.p2prs.presenceCentrTL;

import java.io.Serializable;

/**
 * Public interface to retrieve information
 * about peer.
 */
public interface IPresencePeerInfo extends Serializable
{
	/**
	 * Creates copy of this object
	 * @return new instance with copy of internal values
	 */
	IPresencePeerInfo copyMyself();

	/**
	 * Returns jxta id of the peer
	 * @return jxta id of the peer
	 */
	String getJxtaID();

	String getPeerId();

	/**
	 * Matches this object to search condition
	 * @param condition
	 * @return true if this object matches to search condition
	 */
	boolean match(Object condition);

	/**
	 * Detects if this object is active
	 * @return true if this object is available for search by status
	 */
	boolean isPeerAvailableForSearchByStatus();

	void clearEmail();

	String getCompany();

	String getEmail();

	String getLname();

	String getName();

	String getAccountId();
}
// END
