/*
 * Downloads one replica from one remote peer over a fetch pipe, holding a lock on the replica key
 * so that one session at a time works on it. startSession takes the lock and runs download, which
 * does a handshake, swaps piece bitmasks, and requests each piece chunk by chunk. Each chunk is
 * written into the local replica file at its absolute offset and reported to the progress
 * routines. When every piece is held, a CRC32 check either dispatches the replica as downloaded or
 * clears the bitmask and deletes the file. In every outcome the finally block requeues the replica
 * and registers or unregisters this peer/replica pair with the download optimizer.
 */
package com.belmemex.p2prs.fetch;

import com.belmemex.core.locking.AllreadyInUseException;
import com.belmemex.core.locking.LockHandler;
import com.belmemex.core.locking.LockService;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.config.ConfigHandler;
import com.belmemex.p2prs.fetch.message.FetchCancel;
import com.belmemex.p2prs.fetch.message.FetchData;
import com.belmemex.p2prs.fetch.message.FetchHandShake;
import com.belmemex.p2prs.fetch.message.FetchHave;
import com.belmemex.p2prs.fetch.message.FetchInfo;
import com.belmemex.p2prs.fetch.message.FetchRequest;
import com.belmemex.p2prs.fetch.message.IFetchMessage;
import com.belmemex.p2prs.fetch.transport.FetchPipe;
import com.belmemex.p2prs.fetch.utils.PieceUtils;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.progress.IProgressRoutine;
import com.belmemex.p2prs.progress.IProgressUpdater;
import com.belmemex.p2prs.progress.ProgressFilter;
import com.belmemex.p2prs.progress.ProgressInfo;
import com.belmemex.p2prs.progress.ProgressRI;
import com.belmemex.p2prs.replica.ReplicaHolder;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.session.Session;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2prs.utils.StreamUtils;
import com.belmemex.p2ptl.querypipe.IPipe;
import com.belmemex.p2ptl.querypipe.PipeClientSocket;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.CRC32;

public class FetchDownloadSession extends Session
{

    private ReplicaInfo ri = null;
    private PeerInfo pi = null;
    private IReplicationService service;
    private String key;
    private FetchDownloadMgr mgr;
    // ///////////// PROGRESS
    private IProgressUpdater progressUpdater;
    private ProgressInfo progressInfo;
    private ProgressRI progressRI;
    /**
     * Last status returned by a progress routine's update; it starts at PROGRESS_CONTINUE.
     */
    private int progress = IProgressRoutine.PROGRESS_CONTINUE;
    // ///////////////

    private static final Log log = LogService.getLog(FetchDownloadSession.class);
    /**
     * Upper bound, in milliseconds, on the pause between data chunks that calcSleepTime returns.
     */
    private static final long MAX_SLEEP_TIME = 15000L;

    public FetchDownloadSession(FetchDownloadMgr mgr, ReplicaInfo ri,
		PeerInfo pi, IReplicationService service, String key,
		IProgressUpdater progressUpdater)
    {
	this.ri = ri;
	this.pi = pi;
	this.service = service;
	this.key = key;
	this.mgr = mgr;
	this.progressUpdater = progressUpdater;
        // download replaces this object at its start, so this one only covers the time before the
        // first download.
        this.progressInfo = new ProgressInfo(INetClient.DEFAULT_STREAM_BUFF_SIZE);
    }

    @Override
    protected void startSession() throws Exception
    {
	LockService lockService = SystemRegistry.getLockService();
	Thread.sleep(1000);
	// If the key is already locked, the session ends quietly without downloading and without
	// throwing.
	if (lockService.isLocked(key))
	{
	    logDebug("replica " + key + " already locked!");
	    return;
	}
	try
	{
	    // The handler runs while the lock on key is held; it refreshes the ticker before the
	    // transfer, and the returned Boolean is not used.
	    Boolean b = (Boolean) lockService.execute(null,
			new LockHandler()
			  {
	                 public Object doSingleSynch(Map map) throws Exception
	                 {
	                     _actualizeSessionTicker();    
	                     download();                                     
			     return Boolean.TRUE;
	                 }
			 },  key);
	}
	catch (AllreadyInUseException e)
	{
	    if( log.isDebugEnabled() )
		logDebug("locked ruid: " + ri.getRuid() + e);
	    throw e;
	}
	catch (Exception e)
	{
	    // Both kinds of failure are logged and rethrown, so the caller sees that the session
	    // failed.
	    logDebug("download failed " + ri.getRuid()
			    + " and remove sesion from session manager " + e);
	    throw e;
	}

    }

    private void logDebug(String s)
    {
	// Prefixes each debug line with the session id and the replica's maker code, ruid and size.
	log.debug("ses:"
		+ getSessionId()
		+ ">[p/r/b "
		+ ri.getMakerCode() + "/" + ri.getRuid() + "/"
		 + ri.getSize() + "] "
			+ s);
    }

    /**
     * Exceptions never leave this method: they are logged, and the finally block still runs.
     * postpone starts true, so an early return or an exception registers the pair for a later
     * turn. It turns false only for an empty remote bitmask or after the piece loop ends.
     * fullyDownloaded turns true only after a matching CRC.
     */
    protected void download()
    {
        boolean fullyDownloaded = false;
        boolean postpone = true;
        RandomAccessFile src = null;
        FetchPipe pipe = null;
        progressInfo = new ProgressInfo(INetClient.DEFAULT_STREAM_BUFF_SIZE);
        progressInfo.setReplicaInfo(ri);
        // Looked up by replica type; when it is null, progress skips the per-type routine and only
        // feeds the global one.
        progressRI = (ProgressRI)progressUpdater.getProgressRoutines().
                    get(progressInfo.getReplicaType()); 
        
	try
	{
	    // we should change replica state to DOWNLOADING here - 
	    // dispatch as events across network listeners(peers)
	    ReplicaHolder me = ri.getReplicaHolderList().get(
			service.getPeerManager().getMyInfo());
	    ReplicaHolder other = ri.getReplicaHolderList().get(pi);

	    String fromPeerId = service.getPeerManager().getMyInfo().getId();
            logDebug(" 1. open pipe socket to = "+pi.getId());
            // Opens a pipe from our peer id to the remote peer's id under the fetch handler name
            // and the service domain.
            PipeClientSocket pcs = new PipeClientSocket(fromPeerId, FetchMgr.PIPE_HANDLER_FETCH, service.getDomain(), false);            
            logDebug(" 2. Connect to the server socket");
            _actualizeSessionTicker();
            IPipe pe  = pcs.open(pi.getId());
            logDebug("2.0 Pipe opened = "+pe.getPipeId());
            _actualizeSessionTicker();
            pipe = new FetchPipe(pe);
            logDebug("2.1 Send HandShake");
            pipe.send(new FetchHandShake());
            _actualizeSessionTicker();
            IFetchMessage m = pipe.read();
            _actualizeSessionTicker();
            // A FetchCancel reply adds the peer to the max-session set so it is not flooded. Any
            // other non-handshake reply also returns. postpone stays true in both cases.
            if(!(m instanceof FetchHandShake))
            {
                if(m instanceof FetchCancel)
                {
                    mgr.getPeerMaxSession().add(pi);
                    logDebug("2.1 Send HandShake received Cancel->Uploader has max sessions->dont flood him");
                    return;    
                }
                logDebug("2.1 Send HandShake received wrong packet -> return "+m.getClass().getCanonicalName());
                return;    
            }
            logDebug("2.1 Send HandShake -> handshake received");    
            logDebug("3. Send replica info to remote peer ");
            logDebug("my bitmask "+me.getBitMask().toString());
            // Sends the replica's owner peer id, its ruid and our piece bitmask.
            pipe.send(new FetchInfo(ri.getPeerInfo().getId(), ri.getRuid(),
                    me.getBitMask().getBitSet()));
            logDebug("4. Receive remote replica info");
            _actualizeSessionTicker();
            m = pipe.read();
            _actualizeSessionTicker();
            if(m.getType() != IFetchMessage.ID_FETCH_INFO || !(m instanceof FetchInfo))
            {
                logDebug("expected message type is 0" + 
                			"but type="+m.getType() +" comes -> exiting");
                return;    
            }
            FetchInfo info = (FetchInfo)m;
	    // A null peer id or a zero ruid means the remote peer cannot serve this replica. Its
	    // holder entry is removed and the method returns with postpone still true.
	    if ((info.getPeerId() == null) || (info.getRuid() == 0) || info == null)
	    {
	        logDebug("remote peer doesn't have such replica or we dont have permition to read or target replica doesnt exist->stop");
	        ri.removeHolder(pipe.getPipe().getPeerInfo());
		return;
	    }
            int piece = -1;
	    // An empty remote bitset sets postpone to false, so the pair is unregistered from the
	    // optimizer instead of being scheduled again.
	    if(info.getBitSet().length() == 0)
	    {
	        //remote peer doesnt have this replica
	        logDebug("bitmask is empty -> exit");
	        // we should make this replica very low in queue to minimize
	        // queries to this remote peer
	        other.updateLastAskMillis();
	        postpone = false;
		return;
	    }
	    else
	    {
	        //remote replica bitmask filled
	        other.updateBitMask(info.getBitSet());
	        other.updateLastAskMillis();
	        
		int fetchSize = INetClient.DEFAULT_STREAM_BUFF_SIZE, piecesize = 0, pieceoffset = 0;
		long totalDownloadedBytes = 0;		
            
		// The file is created if it is absent and opened read-write, so pieces can be written at
		// any offset in any order.
		File targetFile = service.getStorageManager().getReplica(ri);		
		if(targetFile.exists() == false)
		    targetFile.createNewFile();
		src = new RandomAccessFile(targetFile.getPath(), "rw");

		loop: while(true)
		{
		          // Picks the next piece we lack and the remote peer holds. The loop only
		          // downloads values above zero; anything else ends it.
		          piece = PieceUtils.getPieceToDownload(ri, pi, 
                                  service.getPeerManager().getMyInfo());
        		  
        		  if(piece > 0)
        		  {
            		  piecesize = PieceUtils.getPieceSize(ri.getSize(), 
                                      ri.getPieceNbr(), ri.getPieceSize(), piece);
            		  // The resume offset is kept per piece across sessions. If it exceeds the
            		  // piece size it is reset to 0 and the piece restarts.
            		  pieceoffset = ri.getPieceDownloadedOffset(piece);
            		  if(pieceoffset > piecesize) pieceoffset = 0;
            		  
            		  logDebug(" Piece="+piece+", PieceSize="+piecesize+" offset="+pieceoffset);
                      fetchSize = INetClient.DEFAULT_STREAM_BUFF_SIZE;              		  
                      while(true)
                      {
            		  // A full piece is marked in our bitmask and its stored offset is dropped.
            		  // The piece processor is told, a FetchHave is sent, and its reply is read
            		  // and discarded before the next piece is picked.
            		  if(pieceoffset == piecesize)
            		  {
            		      //piece complete
            		      me.setPieceDownloaded(piece);
            		      logDebug("piece "+piece+" downloaded");
                              logDebug("bitmask="+me.getBitMask().toString());            		      
            		      ri.removePieceDownloadedOffset(piece);
                              service.getReplicaPieceProcessor().haveNewPiece(ri, piece, other);  
                              pipe.send(new FetchHave(piece));
            		      _actualizeSessionTicker();
                              pipe.read();
                              _actualizeSessionTicker();
            		      break;
            		  }
            		  // The last request shrinks to what is left of the piece. For a 10000-byte
            		  // piece and a 4096-byte buffer, the requests are 4096, 4096 and 1808.
            		  if(piecesize - pieceoffset < fetchSize)
            		      fetchSize = piecesize - pieceoffset;
                              logDebug("5. Send request piece="+piece+" offset="+pieceoffset+" requestedBytes="+fetchSize);
              			  pipe.send(new FetchRequest(piece, pieceoffset, fetchSize));
              			  //receive reply
                                  logDebug("6. Receive response");
              			  _actualizeSessionTicker();
              			  IFetchMessage req =pipe.read();
              			  _actualizeSessionTicker();
              			  logDebug("Request type="+req.getType());
              			  // Only FetchData advances the offset. Any other reply leaves the piece
              			  // unfinished; its saved offset lets a later session resume it.
              			  if(req.getType() == IFetchMessage.ID_FETCH_DATA)
              			  {
              			      FetchData fd = (FetchData)req;
              			      byte[] d = fd.getData();
              			      logDebug("received bytes="+d.length);
              			      // getFullOffset turns the piece size, piece index and in-piece
              			      // offset into the absolute position in the file.
              			      src.seek(PieceUtils.getFullOffset(ri.getPieceSize(), piece, pieceoffset));
              			      src.write(d);
              			      logDebug("downloaded bytes="+totalDownloadedBytes);
                			  totalDownloadedBytes += d.length;
                			  pieceoffset += d.length;
                    	          // Saving the offset after every chunk is what makes a partial
                    	          // piece resumable.
                    	          ri.setPieceDownloadedOffset(piece, pieceoffset);
                                  try
                                  {
                                      // A failing progress routine is printed and does not stop
                                      // the transfer.
                                      progress(totalDownloadedBytes, fetchSize);
                                  }
                                  catch(Exception e)
                                  {
                                      e.printStackTrace(System.out);
                                  }
                                  // Throttles the session to its share of the configured download
                                  // bandwidth.
                                  long sleptTime = calcSleepTime();
            	          	  Thread.sleep(sleptTime);
                                  _actualizeSessionTicker();
              			  }
              			  else
              			      break;
            		  }
                          //here we decide whether get some more or break the loop
        		  if((ri.getLSize().longValue() * FetchMgr.MAX_PERCENT_TO_DOWNLOAD) < totalDownloadedBytes
        		          && ri.getReplicaHolderList().size() > 2)
            		  {
        		      // Checked after each piece. The session stops once it has received more than
        		      // MAX_PERCENT_TO_DOWNLOAD of the replica size and more than two holders are
        		      // listed. For a 1,000,000-byte replica, that means more than 100,000 bytes.
        		      logDebug("we downloaded up to limit");
        		      break loop;
        		  }
		        }
        		  else
        		      break loop;
        		}
		//here we send cancel
		// if we inform here remote peer that we have stoped to
		// download A SESSION, we expect to receive the same
		// index message from remote peer , this can lead to
		// packet lost exception, so if we immediately sleep after
		// sending Cancel then we expect to receive the same
		// index packet and after sleep if there some packet on the
		// stream -> packet lost
		logDebug("send Cancel");
		// Cancel is sent whenever the piece loop ends, whether or not the replica is complete.
		pipe.send(new FetchCancel());
		// The CRC is checked only when the count of set bits in our bitmask equals the replica's
		// piece count.
		if(me.getBitMask().getBitSet().cardinality() == ri.getPieceNbr())
		{
		    logDebug("downloaded checking crc...");
		    // A null CRC counts as 0 in the comparison.
		    CRC32 crc = service.getStorageManager().calcCRC32(ri, this);
		    long crcvalue = 0;
		    if(crc != null)
			crcvalue = crc.getValue();
		    if(crcvalue == ri.getCrc())
		    {
			logDebug("crc is ok, enqueue event");
			//here we should place this replica into event queue so
			// that can be processed later
			ri.setReplicaDownloaded();
			// A verified replica leaves the download queue and goes to the event dispatcher for
			// later processing.
			ReplicaCache.removeFromQueue(ri);
			service.getEventDispatcher().dispatchEvent(ri);
			fullyDownloaded = true;
		    }
		    else
		    {
			logDebug("CRCERROR crc="+crcvalue+" expected="+ri.getCrc()+" delete file and clear bitmask");
			//flush and close target file for deleting
			me.clearBitMask();
			if(src != null)
			    src.close();
			//we should delete file if crc not ok
			if(targetFile.delete())
			    progressUpdater.updateProgressInfo(
				    ri.getType(), ri.getSize(), 0, true);
			else
			    logDebug("CRCERROR and unable to delete file");
		    }
		}
		// This is reached after any normal end of the piece loop, even with pieces still missing,
		// so the pair is unregistered rather than postponed.
		postpone = false;
	    }
	}
	catch (Exception e)
	{
	    logDebug(e.toString());
	}
	finally
	{
	    try
	    {
        	// The replica goes back into the cache queue in every outcome.
        	ReplicaCache.rePutQueue(ri);
        	if(postpone == true)
        	{
        		logDebug("we postpone next turn");
        		// The pair is registered only if it is not already registered, so it never appears
        		// twice.
        		if(!mgr.getReplicaDownloadOptimizer().isRegistered(pi.getId(), ri.getRuid()))
        		    mgr.getReplicaDownloadOptimizer().Register(pi.getId(), ri.getRuid());
        	}
        	else
        	{
        	    if(fullyDownloaded)
        	    {
        		logDebug("unregister all optimizers as we downloaded full replica");
        		// After a full download the replica is unregistered for every peer in its holder
        		// list, not just this one.
        		Iterator i = ri.getReplicaHolderList().keySet().iterator();
        		while(i.hasNext())
        		{
        		    PeerInfo p = (PeerInfo) i.next();
        		    mgr.getReplicaDownloadOptimizer().unregister(p.getId(), ri.getRuid());
        		}
        	    }
        	    else
        	    {
            		logDebug("unregister optimizer");
            		mgr.getReplicaDownloadOptimizer().unregister(pi.getId(), ri.getRuid());
        	    }
        	}
	    }
	    finally
	    {
            	// The inner finally closes the pipe and the file even if the optimizer calls
            	// throw; close errors are only logged.
            	StreamUtils.closeFetchPipe(pipe);
    		try
    		{
    		    if( src != null )
    		        src.close();
    		}
    		catch (IOException ex)
    		{
    	            log.debug("ses:" + getSessionId() + ">" + ex);
    		}
	    }
	}
    }
    
    /**
     * Makes the session ticker update publicly accessible.
     */
    @Override
    public void _actualizeSessionTicker()
    {
        super._actualizeSessionTicker();
    }
    
    private long calcSleepTime()
    {
        // Passes the configured maximum bandwidth times 1024, the current session count and the
        // buffer size to the inherited calculateSleepTime. Results above MAX_SLEEP_TIME are capped
        // at 15000 ms and logged.
        long sleepTime = 
            calculateSleepTime(
                    ConfigHandler.getInstance().getDownloadMaxBandwidth() * 1024, 
                        mgr.getCurrentSessionCount(),
                            	INetClient.DEFAULT_STREAM_BUFF_SIZE);
	if (sleepTime > MAX_SLEEP_TIME)
	{
	    sleepTime = MAX_SLEEP_TIME;
	    logDebug("download sleep:" + sleepTime + " ms");
	}
	return sleepTime;
    }
    
    /**
     * only for testing
     */
    public static void main(String args[])
    {
	File f = new File("C:\\Temp\\50.csv");
	System.out.println(f.exists());
	try {System.in.read();} catch (IOException e) {e.printStackTrace();}
    }

    /**
     * total is the session's byte count and stream is the chunk size passed in. A
     * DETAILED_PROGRESS bit in the routine's filter sends the session totals. A TOTAL_PROGRESS bit
     * adds stream to the routine's shared info.
     */
    private final void progress(long total, long stream)
    {
        if(progressRI != null)
        {
            IProgressRoutine pr = null;
            pr = progressRI.getProgressRoutine();
            int filter = pr.getFilter().getLevel();
            if( (ProgressFilter.DETAILED_PROGRESS & filter) > 0 )
            {
        	progressInfo.setTotalBytesTransferred(total);
        	progressInfo.setStreamBytesTransferred(stream);
        	progress = pr.update(progressInfo);    
            }
            if( (ProgressFilter.TOTAL_PROGRESS & filter) > 0 )
            {
                ProgressInfo pi = progressRI.getProgressInfo();
                pi.updateTotalBytesTransferred(stream);
                pi.setStreamBytesTransferred(stream);
                progress = pr.update(pi);
            }
            
	}
        // The global routine registered under TOTAL_FILTER's data key gets stream added on every
        // call, whatever the replica type.
        ProgressRI progressRI = (ProgressRI)progressUpdater.getProgressRoutines().get(
                ProgressFilter.TOTAL_FILTER.getData());
        if(progressRI != null)
        {
            IProgressRoutine pr = progressRI.getProgressRoutine();
            ProgressInfo pi = progressRI.getProgressInfo();
            pi.updateTotalBytesTransferred(stream);
            pi.setStreamBytesTransferred(stream);
            progress = pr.update(pi);
        }
    }
    
    
}
