/*
 * Keeps a process-wide singleton that stores the replication service and queue manager. On first
 * creation it loads each replica still to be downloaded into ReplicaCache. It also holds the pipe
 * handler names and the download share limit used by download sessions.
 */
package com.belmemex.p2prs.fetch;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.bo.BOReplicationService;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.replica.ReplicaInfo;

import java.util.Iterator;

public class FetchMgr
{
    public static final String PIPE_HANDLER_FETCH = "PIPE_HANDLER_FETCH";
    public static final String PIPE_HANDLER_SYNC = "PIPE_HANDLER_SYNC";
    
    /**
     * Fraction of a replica's size one session may fetch before it stops, when more than two
     * holders are listed.
     */
    static final float MAX_PERCENT_TO_DOWNLOAD = (float) 0.1;
    public static final String downloadMonitor = "downloadMonitor";
    
    private static IReplicationService replicationService;
    private static IQueueManager queueManager;
    private static FetchMgr instance;
    private static final Log log = LogService.getLog(FetchMgr.class);
    
    private FetchMgr()
    {}
    
    public static void create(IReplicationService service, IQueueManager queue)
    {
	// Calls after the first do nothing, and their arguments are ignored.
	if( instance != null )
	    return;
	replicationService = service;
	queueManager = queue;
        instance = new FetchMgr();
	instance.init();
    }
    
    public static FetchMgr getInstance()
    {
	// Returns null until create has run.
	return instance;
    }
    
    private void init()
    {
	try
	{
	    Iterator i = BOReplicationService.getInstance().getReplicaToDownload().iterator();
	    ReplicaInfo ri = null;
	    while(i.hasNext())
	    {
		ri = (ReplicaInfo)i.next();
		ReplicaCache.add(ri);
	    }
	}
	catch( Exception e)
	{
	    // A loading failure is logged, and the instance stays with whatever replicas were cached
	    // before the error.
	    log.error("init()", e);
	}
    }

}
