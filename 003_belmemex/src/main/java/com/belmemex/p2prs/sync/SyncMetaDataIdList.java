/*
 * Fetch message carrying an array of metadata ids, tagged as a sync metadata id list.
 */
package com.belmemex.p2prs.sync;

import com.belmemex.p2prs.fetch.message.FetchMessage;
import com.belmemex.p2prs.fetch.message.IFetchMessage;

public class SyncMetaDataIdList extends FetchMessage {
	
	private static final long serialVersionUID = 4134387401043062471L;
	private long metaDataIdList[];
	
    public SyncMetaDataIdList(long[] metaDataIdList){
        // Keeps the caller's array itself, not a copy.
        this.metaDataIdList=metaDataIdList;
    }

	@Override
	protected int returnType() {
		return IFetchMessage.ID_SYNC_METADATA_ID_LIST;
	}

    public long[] getMetaDataIdList(){
        return this.metaDataIdList;
    }

}
