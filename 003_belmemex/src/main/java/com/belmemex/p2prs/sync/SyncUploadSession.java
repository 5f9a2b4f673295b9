/*
 * Serves one upload session over a FetchPipe. It answers a handshake, reads a SyncMetadataRequest,
 * and looks up the metadata ids recorded for the remote peer at the requested version. Then it
 * streams the matching ReplicaInfo objects to the peer in serialized buffers. A FetchCancel closes
 * the exchange, whether the request was wrong, there is nothing to send, or the upload has
 * finished. The pipe is closed on every exit.
 */
package com.belmemex.p2prs.sync;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.bo.BOReplicationService;
import com.belmemex.p2prs.bo.MetaDataIds;
import com.belmemex.p2prs.fetch.message.FetchCancel;
import com.belmemex.p2prs.fetch.message.FetchHandShake;
import com.belmemex.p2prs.fetch.message.IFetchMessage;
import com.belmemex.p2prs.fetch.transport.FetchPipe;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.session.Session;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2prs.utils.ObjectByteBufferLimit;
import com.belmemex.p2prs.utils.StreamUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;

public class SyncUploadSession extends Session {
	private IReplicationService service;
	private FetchPipe fp;
	private static final Log log = LogService.getLog(SyncUploadSession.class);
	
	public SyncUploadSession(
			IReplicationService service,
			FetchPipe fp) {
			this.service = service;
			this.fp = fp;
			// Hands this session to the pipe as its ticker before any reading starts.
			this.fp.setSessionTicker(this);
	}

	protected void startSession() throws Exception
	{
		upload();
	}

	private void logDebug(String s)
	{
		String msg = "ses:" + getSessionId() + "> " + s;
		log.debug(msg);
	}


	private void upload()
	{
		logDebug("start uploading pipe = " + fp.getPipe().getPipeId());
		RandomAccessFile raf = null;

		PeerInfo myInfo = service.getPeerManager().getMyInfo();

		//
		// we need to know to who we send


		PeerInfo remoteInfo  = fp.getPipe().getPeerInfo();
		logDebug("remote peerid/code = " + remoteInfo.getId() + "/" + remoteInfo.getCode());
		
		try {

			logDebug("2.1 Receiving Handshake");
			IFetchMessage m = fp.read();

			_actualizeSessionTicker();

			// A wrong first message ends the session with no reply at all; only the failures after
			// the handshake send FetchCancel.
			if( ! (m instanceof FetchHandShake) )
			{
				logDebug("2.2 Receiving Handshake -> received wrong packet -> return");
				return;
			}

			logDebug("2.2 Send Handshake -> send back");
			fp.send(new FetchHandShake()); // we send our handshake back
			
			logDebug("5. Metadata request send version");
			
			IFetchMessage m1 = fp.read();
			
			if ( !(m1 instanceof  SyncMetadataRequest) )
			{
				logDebug("expected SyncMetadataRequest but got " + (m1 == null ? "null" : m1.getClass().getCanonicalName()));
				fp.send(new FetchCancel());
				return;
			}
			
			SyncMetadataRequest smr = (SyncMetadataRequest) m1;
			logDebug("5.1. SyncMetadataRequest from remote peer for version = " + smr.getMetadataVersion());
			
			
			List<MetaDataIds> lMetaDataIds = BOReplicationService.getInstance().getMetaDataIdsListByVersion(remoteInfo, smr.getMetadataVersion());
			
			// With nothing to send, the peer gets the same FetchCancel that ends a completed
			// upload, without any buffer before it.
			if(lMetaDataIds.size() == 0)
			{
				fp.send(new FetchCancel());
				logDebug("6. There's no replicas to sync - Cancel");
				return;
			}
			
			logDebug("6. Begin sending delta of replicas");
			
			logDebug("7. Prepare buffer to send");
			
			List<MetaDataIds> listUpload = lMetaDataIds;
			
			logDebug("8. Begin sending metadata -----------------------------------------------");
			// The buffer's sizes are derived from the default stream buffer size, so one
			// serialized buffer stays in proportion to the socket buffering.
			ReplicaInfoBuffer rib = new ReplicaInfoBuffer(2 * INetClient.DEFAULT_STREAM_BUFF_SIZE, INetClient.DEFAULT_STREAM_BUFF_SIZE); 
			
			for(Iterator<MetaDataIds> i1 = listUpload.iterator(); true ; )
			{

				_actualizeSessionTicker();

				// FetchCancel doubles as the end-of-data marker once every metadata entry has been
				// processed.
				if(!i1.hasNext())
				{
					fp.send(new FetchCancel());
					logDebug("9. Finished Upload");
					return;
				}
				
				MetaDataIds mi = i1.next();
				
				String sPeerId = mi.getPeer();
				
				for(Iterator<Long> i2 = mi.getReplica().iterator(); i2.hasNext();)
				{
					Long groupId = i2.next();

					_actualizeSessionTicker();

					// get replica of peerId and groupId
					ReplicaInfo ri = BOReplicationService.getInstance().			getReplicaById(sPeerId, groupId);
					// Replicas that cannot be found are skipped without notice to the peer.
					if( ri == null) continue;
					
					// we bufferize mchanges to speed up process and save number of packets
					try 
					{
						logDebug("8.0 add replica to buffer=" + ri.getPeerInfo().getId() + "/" + ri.dump().toString());
						rib.addReplicaInfo(ri);
					}catch(ObjectByteBufferLimit e)
					{
						// if buffer is exhausted ->
						// send buffer
						byte[] bbb = rib.serialize();
						// On overflow the pending content goes out first, and then the replica
						// that did not fit is re-added to the emptied buffer; if that replica
						// alone exceeds the limit, the second add throws to the outer catch and
						// the session ends.
						logDebug("8.1 Send buffer, size=" + bbb.length);
						fp.sendBuffer(bbb);
						// clear buffer
						rib.clear();
						// add item
						rib.addReplicaInfo(ri);
					}
				}
				// A flush happens only after the last entry. For example, with entry A holding two
				// replicas and B holding one, nothing is sent after A because hasNext is still
				// true; after B the three buffered replicas go out, and the next pass sends
				// FetchCancel.
				_actualizeSessionTicker();

				// there is no more to process
				if(!i1.hasNext() && !rib.isEmpty()) // there was no more ReplicaInfo to add and buffer has something
				{

					// flush last buffer
					byte[] bbb = rib.serialize();
					logDebug("8.2 Send buffer, size=" + bbb.length);
					fp.sendBuffer(bbb);
					rib.clear();
				}
			}
 			

			
		} catch (Exception ex) {
			// Exceptions are logged, not rethrown, so the caller cannot tell a failed upload from
			// a finished one.
			log.debug("ses:" + getSessionId() + ">", ex);
			log.error("ses:" + getSessionId() + ">", ex);
		}
		finally {
			// Runs on every return path and after any exception, so the pipe never outlives the
			// session.
			StreamUtils.closeFetchPipe(fp);
			try 
			{
				if (raf != null) raf.close();
			}
			catch(IOException e)
			{
				// here we do nothing
			}
		}
	}
}
