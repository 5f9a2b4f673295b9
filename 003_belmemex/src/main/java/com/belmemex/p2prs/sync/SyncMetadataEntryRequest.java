/*
 * Fetch message that asks a peer for specific metadata entries by id.
 */
package com.belmemex.p2prs.sync;

import com.belmemex.p2prs.fetch.message.FetchMessage;
import com.belmemex.p2prs.fetch.message.IFetchMessage;

import java.util.Set;

public class SyncMetadataEntryRequest extends FetchMessage implements IFetchMessage {

    private static final long serialVersionUID = -3233348934353539906L;
    long metadataEntryList[]=null;
	

    public SyncMetadataEntryRequest(Set<Long> metaDataIDList) {
		
		super();
		
		// The set is copied into a long array in its iteration order; an empty set gives an empty
		// array.
		metadataEntryList = new long[metaDataIDList.size()];
		
		int i = 0;
		for (Long id : metaDataIDList) {
			metadataEntryList[i++] = id.longValue();
		}
		
	}

    /**
     * Return message type
     *
     * @return message Type
     */
    protected int returnType() {
        return IFetchMessage.ID_SYNC_METADATA_ENTRY_REQUEST;
    }
}
