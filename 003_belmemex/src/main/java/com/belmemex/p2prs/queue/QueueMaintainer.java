/*
 * Removes queued replicas that no peer is addressed to, but only when the tuner's deleteReplicated
 * flag is on. maintain() runs one transaction that reads every RQUEUE row with RP_STATE '0' and no
 * RADDRESSEE row, and builds a ReplicaInfo for each. It asks the storage manager to delete each
 * replica's stored copy, then deletes from RQUEUE only the rows whose storage delete succeeded.
 * Exceptions are logged inside deleteReplicated() and do not reach the caller of maintain().
 * destruct() only logs.
 */
package com.belmemex.p2prs.queue;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.core.transaction.TransactionDbExecutor;
import com.belmemex.core.transaction.TransactionHandler;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.storage.IStorageManager;
import com.belmemex.p2ptl.destructive.IDestructive;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/** Queue maintainer: deletes the replicas that are no longer addressed to any peer.
 * This class implements the IDestructive Interface
 */
final class QueueMaintainer implements IDestructive {
	private static final Log log = LogService.getLog(QueueMaintainer.class);
	
	private IReplicationService service = null;
	private QueueTuner queueTuner = null;
	private IStorageManager storageManager = null;
	/**
	 * Selects whole rows so the loop can read columns by name.
	 */
	private static final String SQL_SELECT_ALL_NOT_IN_ADDREESSEE = 
		"SELECT * FROM " 
		+ IQueueManager.QUEUE_TABLE_NAME 
		+ " WHERE (" 
		+ IQueueManager.RP_STATE + " = '0') AND (" 
		+ IQueueManager.RP_CODE + " NOT IN " 
		+ "(SELECT " + IQueueManager.RP_CODE 
		+ " FROM " 
		+ IQueueManager.ADDRESSEE_TABLE_NAME + "))";	
	/**
	 * The leading 0 lets every code be appended as ",code" with no special case for the first;
	 * codes 17 and 42 give "IN (0,17,42)".
	 */
	private static final String SQL_DELETE_ALL_NOT_IN_ADDREESSEE = 
		"DELETE FROM " 
		+ IQueueManager.QUEUE_TABLE_NAME 
		+ " WHERE " 
		+ IQueueManager.RP_CODE + " IN (0";	
	private static final String SQL_EXISTS_RUID = 
		"SELECT * FROM " + IQueueManager.QUEUE_TABLE_NAME + " WHERE " + IQueueManager.RP_CODE + " = ?";
	
	/**
	 * A null service throws before getStorageManager() is reached. qt is not checked, but
	 * maintain() dereferences it, so it must be non-null.
	 */
	QueueMaintainer( IReplicationService prs, QueueTuner qt ) throws SQLException {
		RSErrMessage.throwNullPointerException(prs);
		this.queueTuner = qt;

		// The storage manager is read once here and reused in every cycle.
		this.storageManager = prs.getStorageManager();
		this.service = prs;
	}

	/* (non-Javadoc)
	 * @see com.belmemex.p2ptl.destructive.IDestructive#destruct()
	 */
	public void destruct() {
		if( log.isDebugEnabled() ) { log.debug( "{ DTOR" ); }

		if( log.isDebugEnabled() ) { log.debug( "} DTOR" ); }
	}

	/** Maintenance of the queue
	 */
	void maintain() {
		if( log.isDebugEnabled() ) { log.debug( "{ QUEUE MAINTAIN CYCLE" ); }

		if( this.queueTuner.deleteReplicated() ) {
			deleteReplicated();
		}

		if( log.isDebugEnabled() ) { log.debug( "} QUEUE MAINTAIN CYCLE" ); }
	}
	
	/** Delete replicated
	 */
	private void deleteReplicated() {
		if( log.isDebugEnabled() ) { log.debug( "{ deleteReplicated() " ); }
		
		try {
			// The select and the delete run in one transaction on the service's source name; the
			// handler's null result is ignored.
			SystemRegistry.getTransactionService().execute( new HashMap(), new TransactionHandler() {
				
				public Object doTransaction(Map handlerContext, final TransactionDbExecutor executor) throws Exception {
					Map knownPeers = (Map)handlerContext.get("knownPeers");
			        // ---------------------------------------------------------------------
					// Get all replicas that are not in the addreessee
					// ---------------------------------------------------------------------
					
					ResultSet buffer = null;

					try {
						// All rows are collected before any deletion, so the result set is read
						// completely first.
						Vector replicas = new Vector(10);
						
						// -----------------------------------------------------------------
						// Select replicas not sent. They can be deleted
						// -----------------------------------------------------------------
						
						buffer = executor.executeSelect( QueueMaintainer.SQL_SELECT_ALL_NOT_IN_ADDREESSEE );

						while( buffer.next() ) {
							String retValue = "0";

							ReplicaInfo replica = ReplicaInfo.valueOf( buffer.getLong( IQueueManager.RP_RUID ) );
							replica.setPeerInfo( PeerInfo.valueOf( buffer.getLong( IQueueManager.RP_MAKER ) ) );
							replica.setPrio( buffer.getInt( IQueueManager.RP_PRIO) );
							replica.setSize( buffer.getLong( IQueueManager.RP_SIZE ) );
							replica.setType( buffer.getString( IQueueManager.RP_TYPE ) );

							retValue = buffer.getString( IQueueManager.RP_DLST );

							// Flag columns are read as strings: "1" gives true, while null or "0"
							// gives false. A non-numeric value throws NumberFormatException, which
							// ends the transaction and is logged at the outer catch.
							if( retValue!=null && Integer.parseInt( retValue )==1 ) {
								replica.setDlst( true );
							} else {
								replica.setDlst( false );
							}

							retValue = buffer.getString(IQueueManager.RP_ZIPE);

							if( retValue!=null && Integer.parseInt( retValue )==1 ) {
								replica.setZipe(true);
							} else {
								replica.setZipe(false);
							}
							
							retValue = buffer.getString( IQueueManager.RP_MULTI );

							if( retValue!=null && Integer.parseInt( retValue )==1 ) {
								replica.setMulti(true);
							} else {
								replica.setMulti(false);
							}

							replicas.add( replica );
						}

						// Delete replicas not sent. Delete from the queue and from the storage
						if( !replicas.isEmpty() ) {
							int i = 0;
							boolean tryToDelete = false;

							StringBuffer buffer1 = new StringBuffer( SQL_DELETE_ALL_NOT_IN_ADDREESSEE );

							for( i=0; i<replicas.size(); ++i ) {
								ReplicaInfo replica = (ReplicaInfo)replicas.get(i);

								// Storage is deleted first. A row whose storage delete returns
								// false is left in RQUEUE and still matches the select, so it is
								// tried again in a later cycle.
								if( storageManager.getReplica( replica ).delete() ) {
									tryToDelete = true;
									// hash() supplies the value compared against RP_CODE in the
									// delete.
									buffer1.append( "," ).append( replica.hash() );

									if( log.isDebugEnabled() ) { log.debug( "CANDIDATE TO DELETE's ACCEPTED: " + replica.dump() ); }
								}
							}

							buffer1.append( ")" );

							// When no storage delete succeeded, the DELETE is skipped, since its
							// list would hold only the placeholder 0.
							if( tryToDelete ) {
								if( log.isDebugEnabled() ) { log.debug( "TRY TO EXEC SQL: " + buffer1 ); }

								executor.executeDelete( buffer1.toString() );
							}
						}
					} catch( Exception e ) {
						// Rethrowing lets the transaction service see the failure after the
						// finally block closes the result set.
						throw e;
					} finally {
						executor.closeResultSet( buffer );
					}

					return null;
				}
			}, service.getSourceName() );
		} catch( Exception e ) {
			// Failures stop here, so maintain() always returns normally.
			log.error( "deleteReplicated()", e );
		}
		if( log.isDebugEnabled() ) { log.debug( "} deleteReplicated()" ); }
	}
}
