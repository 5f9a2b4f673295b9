/*
 * Value object with ExternalAccount's accountId and its raw peer collection.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObjectVO;

import java.util.Collection;

public class ExternalAccountVO extends AObjectVO {

	public String accountId;
	public Collection peerByAccountPeers;
}
