/*
 * Fetch message asking a peer for sync metadata, carrying a version number.
 */
package com.belmemex.p2prs.sync;

import com.belmemex.p2prs.fetch.message.FetchMessage;
import com.belmemex.p2prs.fetch.message.IFetchMessage;

public class SyncMetadataRequest extends FetchMessage {
    private static final long serialVersionUID = -5330253778405489524L;
    /**
     * SyncDownloadSession fills this from BOReplicationService.getPeerVersion.
     */
    private long metadataVersion=0;

    public SyncMetadataRequest(long metadataVersion){
        super();
        this.metadataVersion=metadataVersion;
    } 
    /**
     * Return message type
     *
     * @return message Type
     */
    protected int returnType() {
        return IFetchMessage.ID_SYNC_METADATA_REQUEST;
    }   
    public  long getMetadataVersion(){
        return this.metadataVersion;
    }
}
