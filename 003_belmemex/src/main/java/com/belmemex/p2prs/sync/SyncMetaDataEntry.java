/*
 * Fetch message tagged as a sync metadata entry; it carries no fields of its own.
 */
package com.belmemex.p2prs.sync;

import com.belmemex.p2prs.fetch.message.FetchMessage;
import com.belmemex.p2prs.fetch.message.IFetchMessage;

public class SyncMetaDataEntry extends FetchMessage {
	
	private static final long serialVersionUID = 4198473211955915504L;

	@Override
	protected int returnType() {
		return IFetchMessage.ID_SYNC_METADATA_ENTRY;
	}
	


}
