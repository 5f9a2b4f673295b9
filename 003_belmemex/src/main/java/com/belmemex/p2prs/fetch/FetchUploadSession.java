/*
 * Serves one remote peer's fetch request over a FetchPipe, streaming chunks of a locally stored
 * replica file until the peer sends a cancel. startSession calls upload, which follows a fixed
 * order: handshake, then receive FetchInfo, then reply with the local bitmask, then a request
 * loop. After each chunk is sent, progress notifies the progress routines, and calcSleepTime
 * throttles the sender using the manager's session count. Any exception ends the session quietly,
 * and the finally block balances the progress totals and closes the pipe and the file.
 */
package com.belmemex.p2prs.fetch;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.bo.BOReplicationService;
import com.belmemex.p2prs.config.ConfigHandler;
import com.belmemex.p2prs.fetch.message.FetchData;
import com.belmemex.p2prs.fetch.message.FetchHandShake;
import com.belmemex.p2prs.fetch.message.FetchHave;
import com.belmemex.p2prs.fetch.message.FetchInfo;
import com.belmemex.p2prs.fetch.message.FetchRequest;
import com.belmemex.p2prs.fetch.message.FetchResponse;
import com.belmemex.p2prs.fetch.message.IFetchMessage;
import com.belmemex.p2prs.fetch.transport.FetchPipe;
import com.belmemex.p2prs.fetch.utils.PieceUtils;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.progress.IProgressRoutine;
import com.belmemex.p2prs.progress.IProgressUpdater;
import com.belmemex.p2prs.progress.ProgressFilter;
import com.belmemex.p2prs.progress.ProgressInfo;
import com.belmemex.p2prs.progress.ProgressRI;
import com.belmemex.p2prs.replica.BitMask;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.session.Session;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2prs.utils.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.BitSet;

/**
 * Class manages one to one fetch session life cycle.
 */
public class FetchUploadSession extends Session 
{
	/**
	 * The pipe belongs to this session and is always closed in upload's finally block.
	 */
	private FetchPipe fp;
	private IReplicationService service;
	private FetchUploadMgr mgr;
	
	private ProgressInfo progressInfo;
	private IProgressUpdater progressUpdater;
	private ProgressRI progressRI;
	/**
	 * Starts as PROGRESS_CONTINUE. Each routine update in progress() overwrites it, so it holds
	 * only the last returned value.
	 */
	private int progress = IProgressRoutine.PROGRESS_CONTINUE;

	private static final Log log = LogService.getLog(FetchUploadSession.class);

	// maximum sleep time
	private static final long MAX_SLEEP_TIME = 15000;
	
	/**
	 * Class constructor.
	 * @param service {@link IReplicationService} as implementation of distribution service
	 */
	public FetchUploadSession(FetchUploadMgr mgr, IReplicationService service, FetchPipe fp, IProgressUpdater progressUpdater) 
	{
		this.fp = fp;
		this.service = service;
		this.mgr = mgr;
		this.progressUpdater = progressUpdater;
		// Sized with the same stream buffer size that upload uses to read and send chunks.
		this.progressInfo = new ProgressInfo(INetClient.DEFAULT_STREAM_BUFF_SIZE);
		log.debug("create session obj for pipe=" + fp.getPipe().getPipeId());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.belmemex.p2prs.session.ISession#startSession()
	 */
	@Override
	protected void startSession() throws Exception 
	{
		upload();
	}
	
	/**
	 * Log message with session id
	 */
	private void logDebug(String msg)
	{
		log.debug("ses:" + super.getSessionId() + "> " + msg);
	}
	
	/**
	 * Log message with replica info
	 */
	private void logDebug(String msg, ReplicaInfo ri)
	{
		if(ri != null)
			logDebug("[peer/ruid/size " + ri.getMakerCode() + "/" + ri.getRuid() + "/" + ri.getSize() + "] " + msg);
		else
			logDebug(msg);
	}
	
	/**
	 * Responsible for uploading replica. 
	 */
	private void upload() 
	{
		ReplicaInfo ri = null;
		logDebug("start uploading pipe = " + fp.getPipe().getPipeId());
		RandomAccessFile raf = null;
			
		PeerInfo myPi = service.getPeerManager().getMyInfo(); 
		
		PeerInfo remPi = fp.getPipe().getPeerInfo();
		IFetchMessage fMsg = null;
		BitMask remoteBitMask = null;
		
		// czy zdazyl cos wyslac
		long totalBytesTransferred = 0;
		// Becomes false only after the starting progress total has been reported, so the finally
		// block corrects totals only for transfers that actually began.
		boolean notStarted = true;
		
		long totalBytes = 0;
		
		String type = null;
		
		try 
		{
			logDebug("2.1 Receiving Handshake");
			// The ticker is refreshed both before and after each blocking read, which marks the
			// session as active while it waits and again once a message arrives.
			_actualizeSessionTicker();
			fMsg = fp.read();
			_actualizeSessionTicker();
			
			logDebug("HandShake version= " + fMsg.getVersion());

			// wait for handshake
			if(fMsg instanceof FetchHandShake)
			{
				logDebug("2.2 Send Handshake -> send back");
				fp.send(new FetchHandShake());
						
				//3. receive replica Info
				logDebug("3. receive replica Info from remote peer");
				_actualizeSessionTicker();
				fMsg = fp.read();
				_actualizeSessionTicker();
				
				if(fMsg instanceof FetchInfo)
				{
					FetchInfo fi = (FetchInfo)fMsg;

					//get peer info and find replica with ruid
					// empty businessObject and replica = null
					ri = ReplicaCache.getById(fi.getPeerId(), fi.getRuid());
					logDebug("requested replica", ri);

					// Goes on only if the replica is known and the local bitmask has at least one
					// set bit. Otherwise the peer gets the empty-bitset reply below.
					if(!(ri == null || ri.getReplicaHolderList().get(myPi).getBitMask().getBitSet().length() == 0))
					{
						//upload only if the peer has rights for this replica
						//and the replica data is still stored locally
						if(ri.isReplcaForPeer(fp.getPipe().getPeerInfo()) && 
						    (
							 (service.getStorageManager().getReplica(ri).exists()) 
							  || 
							 ri.getReplicaHolderList().get(myPi).getBitMask().getBitSet().cardinality() <= 0
						    )
						  )
						{
							//4. update remote bitset.
							ri.getReplicaHolderList().get(remPi).updateBitMask(fi.getBitSet());

							//5. send my bitset (receive bitset is sent back)
							remoteBitMask  = ri.getReplicaHolderList().get(myPi).getBitMask();
							
							_actualizeSessionTicker();
							logDebug(" 4. send my info peer/ruid/bitset " + fi.getPeerId() + "/" + fi.getRuid() + "/" + remoteBitMask, ri);
							// The local bitmask is sent back so the remote peer knows which pieces
							// it can request.
							fp.send(new FetchInfo(fi.getPeerId(), fi.getRuid(), remoteBitMask.getBitSet()));
							
							//6. wait for info packet from remote peer
							// starts the download
							//send loop get message and reply
			
							boolean end = false;
							byte[] buffer = new byte[INetClient.DEFAULT_STREAM_BUFF_SIZE];
							int count = 0;
							
							File file = service.getStorageManager().getReplica(ri);
							raf = new RandomAccessFile(file.getPath(), "r");
			
							type = ri.getType();
							progressInfo.setReplicaInfo(ri);
							// The size still missing on the remote peer is announced to the
							// progress updater as the expected total for this transfer.
							totalBytes = ri.getNotDownloadSize(remPi);
							progressUpdater.updateProgressInfo(type, totalBytes, 0, true);
							notStarted = false;
							
							// Looked up by replica type and may be null, which progress() allows
							// for.
							progressRI = (ProgressRI) progressUpdater.getProgressRoutines().get(progressInfo.getReplicaType());
							
							// Loops until a cancel message arrives. Message types other than
							// request, cancel and have are read and ignored, and a failed read
							// leaves through the outer catch.
							while(!end)
							{
								_actualizeSessionTicker();
								fMsg = fp.read();
								_actualizeSessionTicker();
						
								switch(fMsg.getType())
								{
									// request
									case IFetchMessage.ID_FETCH_REQUEST:
										FetchRequest fri = (FetchRequest)fMsg;
										logDebug("request piece/offset " + fri.getPieceNbr() + "/" + fri.getOffset(), ri);
										// The absolute file position is built from the piece size,
										// the piece number and the offset inside the piece. The
										// read fills at most one buffer, so near the end of the
										// file count can be smaller. A return of -1 throws, which
										// ends the session.
										raf.seek(PieceUtils.getFullOffset(ri.getPieceSize(), fri.getPieceNbr(), fri.getOffset()));
										count = raf.read(buffer);
										if(count < 0)
											throw new RuntimeException("end of file reached");
										byte[] data = new byte[count];
										System.arraycopy(buffer, 0, data, 0, count);
										fp.send(new FetchData(fri.getPieceNbr(), 0, data));
										totalBytesTransferred += count;
										// notify spectator about current progres
										try
										{
											// Exceptions from progress listeners are swallowed so
											// that a faulty listener cannot stop the upload.
											progress(totalBytesTransferred, count);
										}
										catch(Exception e)
										{}
										
										// Pauses after every chunk so that the configured
										// bandwidth is shared among all current sessions.
										Thread.sleep(calcSleepTime());
									break;
									
									// cancel
									case IFetchMessage.ID_FETCH_CANCEL:
										logDebug("Canceling");
										end = true;
									break;
									
									// have
									case IFetchMessage.ID_FETCH_HAVE:
										logDebug("process have message");
										FetchHave fh = (FetchHave)fMsg;
										// Records that the remote peer now holds this piece, then
										// acknowledges with a FetchResponse.
										BOReplicationService.setPeerHavePiece(remPi, fh.getPieceNbr());
										
										fp.send(new FetchResponse());
										
									break;
								}
							}
						}							
						else
						{
							// replica is not for peer peer doesn't have have rights or send null info
							logDebug("4. replica is not for peer peer doesn't have have rights or send null info", ri);
							// A FetchInfo with a null peer id, ruid 0 and a null bitset tells the
							// peer that nothing will be uploaded.
							fp.send(new FetchInfo(null, 0, null));
						}
					}
					else
					{
						// replica not found yet, wait for metadata
						logDebug("4. replica not found yet, wait for metadata");
						// A one-bit set with bit 0 cleared has length 0, so the peer receives its
						// own peer id and ruid with an empty bitset.
						BitSet bs = new BitSet(1);
						bs.set(0, false);
						fp.send(new FetchInfo(fi.getPeerId(), fi.getRuid(), bs));
					}
				}
			}
			else
				logDebug("2.2 Receiving Handshake -> received wrong packet -> return");
		}
		catch(Exception e)
		{
			log.debug("ses:" + super.getSessionId() + ">" + e);
		}
		finally
		{
			try
			{
				// Reports the unsent remainder so that the total announced at the start is
				// balanced. For example, with totalBytes 1000 and 600 bytes transferred, 400 is
				// passed as the third argument.
				if(!notStarted && (totalBytes - totalBytesTransferred) > 0)
					progressUpdater.updateProgressInfo(type, 0, totalBytes - totalBytesTransferred, true);
			}
			finally
			{
				// The nested finally makes sure the pipe is closed even if the progress update
				// throws. Errors while closing the file are ignored.
				StreamUtils.closeFetchPipe(fp);
				
				try
				{
					if(raf != null)
						raf.close();
				}
				catch(IOException e) {}
			}
		}
	}
	
	/**
	 * @return sleep time in ms between sent chunks, limited to MAX_SLEEP_TIME.
	 */
	private long calcSleepTime()
	{
		// The configured bandwidth is multiplied by 1024 and split over the manager's count, which
		// includes publishing threads as well as fetch sessions. The result is capped at
		// MAX_SLEEP_TIME, and the log line appears only when the cap applies.
		long st = calculateSleepTime(ConfigHandler.getInstance().getDownloadMaxBandwidth() * 1024, mgr.getCurrentSessionCount(), INetClient.DEFAULT_STREAM_BUFF_SIZE);
		if(st > MAX_SLEEP_TIME)
		{
			st = MAX_SLEEP_TIME;
			logDebug("download sleep:" + st + " ms");
		}
		return st;
	}
	
	/**
	 * Notifies the registered progress routines about the transfer progress
	 * and stores the last returned value in the progress field.
	 */
	protected final void progress(long total, long streamBytes) 
	{
		// The detailed level reports this session's running total. The total level adds the chunk
		// to the info shared by the replica type. The routine for the total filter is always
		// updated last, so its return value, when present, is what stays in progress.
		if (progressRI != null) 
		{
			IProgressRoutine pr = progressRI.getProgressRoutine();
			
			int filterData = pr.getFilter().getLevel();
			
			if((ProgressFilter.DETAILED_PROGRESS & filterData) > 0)
			{
				progressInfo.setTotalBytesTransferred(total);
				progressInfo.setStreamBytesTransferred(streamBytes);
				progress = pr.update(progressInfo);
			}
			
			if((ProgressFilter.TOTAL_PROGRESS & filterData) > 0)
			{
				ProgressInfo pi = progressRI.getProgressInfo();
				pi.updateTotalBytesTransferred(streamBytes);
				pi.setStreamBytesTransferred(streamBytes);
				progress = pr.update(pi);
			}
		}
		
		// always update the total filter routine
		ProgressRI pri = (ProgressRI) progressUpdater.getProgressRoutines().get(ProgressFilter.TOTAL_FILTER.getData());
		if (pri != null) 
		{
			ProgressInfo pi = pri.getProgressInfo();
			pi.updateTotalBytesTransferred(streamBytes);
			pi.setStreamBytesTransferred(streamBytes);
			progress = pri.getProgressRoutine().update(pi);
		}
	}
	
	public static void main(String[] args) 
	{
		// Prints 0, the length of the same empty bitset sent in the replica-not-found reply.
		BitSet bs = new BitSet(1);
		bs.set(0, false);
		System.out.println(bs.length());
	}
}
