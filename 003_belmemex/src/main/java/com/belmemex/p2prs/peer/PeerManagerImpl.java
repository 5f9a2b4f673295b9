/*
 * Keeps the replication service's view of its peers: an in-memory map from peer code to PeerInfo,
 * mirrored in the RPEERADDRESS table, where each row holds a peer's code, its id and a '1' or '0'
 * alive flag. The constructor must finish before anything else runs. It creates the table if
 * absent, turns every stored peer alive again, loads the rows into the map and builds this node's
 * own PeerInfo, which is kept out of the map. A peer enters through addPeer: updatePeer stores it
 * (inserting its row through insertPeer and optionally enqueueing replicas for it), register sets
 * its availability and notifies handlers, and updateAliveState writes it alive. Every database
 * step runs inside a TransactionHandler given to the shared TransactionService, with its inputs
 * passed in a Map.
 */
package com.belmemex.p2prs.peer;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.core.transaction.TransactionDbExecutor;
import com.belmemex.core.transaction.TransactionHandler;
import com.belmemex.core.transaction.TransactionService;
import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.domain.IDomain;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Implements IPeerManager over the map and table, and IDestructive, whose destruct clears and
 * drops the map.
 */
final class PeerManagerImpl implements IDestructive, IPeerManager {

  private static final Log log = LogService.getLog( PeerManagerImpl.class );

  /**
   * This node's own PeerInfo, set once in the constructor; updatePeer, register, getPeerById and
   * getPeerByCode all compare against its code or id, so none of them may run before construction
   * completes.
   */
  private PeerInfo myInfo = null;
  /**
   * Supplies the data source name for every transaction here, plus the domain, queue manager,
   * storage manager, fetch manager and event dispatcher the methods call into.
   */
  private IReplicationService service = null;

  /**
   * Handlers called by register when a peer's availability flips; guarded by its own monitor so
   * register can copy it to an array and call the handlers outside that lock.
   */
  private Vector<IPeerInfoHandler> infoHandlers = new Vector<IPeerInfoHandler>();

  /**
   * Read by updatePeer as the autoReplicas argument to insertPeer when a new peer arrives with
   * autoReplicas true; volatile so a value set through setAutoList is seen by threads running
   * updatePeer.
   */
  private volatile boolean isAutoList = false;

  /**
   * Keyed by the peer code as a Long (getLCode); the constructor removes this node's own entry and
   * updatePeer rejects its code, while get-then-put sequences rely on updatePeer's own lock rather
   * than the map's.
   */
  private Map<Long, PeerInfo> knownPeers = Collections.synchronizedMap( new HashMap<Long, PeerInfo>( 10 ) ); /* all known peers */
  /**
   * Filled by updatePeer with each stored peer's id and by addOnlyUsedPeersIds; both add under
   * this object's lock, and getOnlyUsedPeersIds returns this set itself rather than a copy.
   */
  private Set<String> usedPeersOnly = new HashSet<String>(); /* ids of used peers (online and off line) */

  /* immediately resurrect all off line peers*/
  PeerManagerImpl( final IReplicationService service ) throws Exception {

    RSErrMessage.throwNullPointerException( service );
    if ( log.isDebugEnabled() ) {
      log.debug( "{ CTOR within: " + service.getServiceId() );
    }

    // Stored before the table steps below, which each read service.getSourceName() to pick the
    // data source.
    this.service = service;

    /* the peer table exists once, before anything reads it */
    createPeerTable();

    // Runs before the load so every stored row reads as alive and is loaded into knownPeers; a
    // failure here is only logged at debug level and construction goes on.
    resurrectAllPeers(); /* all off lines - on lines */

    /* init known peers */
    Exception thrown = null;
    // Any exception from here on is kept in thrown, logged and rethrown after the catch, so a
    // failed load or self insert aborts construction.
    try {
      /* load the known peers list from the database */
      TransactionService transactionService = SystemRegistry.getTransactionService();

      Map map = new HashMap();
      // The handler receives this map, not a captured local, and fills the synchronized knownPeers
      // map in place through it.
      map.put( "knownPeers", knownPeers );

      transactionService.execute( map,
                                  new TransactionHandler() {

                                    public Object doTransaction( final Map map,
                                                                 final TransactionDbExecutor executor )
                                      throws Exception {

                                      Map knownPeersMap = ( Map ) map.get( "knownPeers" );

                                      ResultSet rs = null;
                                      try {
                                        // Only rows with ALIVE = '1' come back; each becomes a
                                        // PeerInfo built from PEER_ID and is stored under its
                                        // PEER_CODE.
                                        rs = executor.executeSelect( SQL_SELECT_ALL_ALIVE_PEERS );

                                        long code;
                                        PeerInfo pi;
                                        while ( rs.next() ) {
                                          code = rs.getLong( "PEER_CODE" );

                                          pi = new PeerInfo( rs.getString( "PEER_ID" ),
                                                             true,
                                                             false );
                                          knownPeersMap.put( new Long( code ),
                                                             pi );
                                          if ( log.isDebugEnabled() ) {
                                            log.debug( "Known peer: " + pi.toString() );
                                          }
                                        }

                                      } catch ( Exception e ) {
                                        throw e;
                                      } finally {
                                        // Closed in finally so the result set is released even
                                        // when reading a row throws, before the transaction ends.
                                        executor.closeResultSet( rs ); /* free resources immediately */
                                      }

                                      return null;
                                    }
                                  },
                                  service.getSourceName() );

      // The warning is written only when debug logging is enabled; construction still completes
      // with an empty map.
      if ( knownPeers.isEmpty() && log.isDebugEnabled() ) {
        Logger.warning( this, "NO KNOWN PEERS !" );
      }

      /**
       * My own PeerInfo is built from the peer group's peer name and peer id.
       */
      String myName = service.getDomain().getPeerGroup().getPeerName();
      String myId = service.getDomain().getPeerGroup().getPeerID().toString();

      // Own info is built after the load so that, if the table already held this node's row, that
      // entry can be dropped from knownPeers by code; only when no such row was loaded is the own
      // row inserted, with fromRuId 0 and autoReplicas false so no replicas are enqueued for
      // itself.
      myInfo = new PeerInfo( myName,
                             true,
                             myId,
                             true ); /* my peerId */
      myInfo.resolveHostAddress();

      // Start and online times feed compareTotalTime, which sums the two on each side.
      myInfo.setStartTime( service.getStartTime() );
      myInfo.setOnlineTime( service.getOnLineTime() );

      /* add self replication service version */
      myInfo.setReplicationVersion( service.getReplicationServiceVersion() );

      /* remove current instance from a list */
      if ( knownPeers.remove( myInfo.getLCode() ) == null ) {
        /* insert self info into the peer table */
        insertPeer( myInfo,
                    0,
                    false );
      }

    } catch ( Exception e ) {
      thrown = e;

      thrown.printStackTrace();

      log.error( "PeerManagerImpl()",
                 e);
    }

    if ( thrown != null ) {
      throw thrown;
    }

    if ( log.isDebugEnabled() ) {
      // Reached only after the try completed without an exception, so myInfo is set here.
      log.debug( "MY INFO: " + myInfo.dump() );
      log.debug( "} CTOR" );
    }
  }

  /**
   * Clears and drops the map; existsAvailable checks for this null and then returns false.
   */
  public void destruct() {
    if ( log.isDebugEnabled() ) {
      log.debug( "{ destruct()" );
    }

    if ( knownPeers != null ) {
      knownPeers.clear();
      knownPeers = null;
    }

    if ( log.isDebugEnabled() ) {
      log.debug( "} destruct" );
    }
  }

  /**
   * Runs updatePeer with autoReplicas true, so a new peer's replica enqueueing follows isAutoList,
   * then writes ALIVE '1' through updateAliveState on the PeerInfo held in knownPeers, which is
   * not the argument when the code was already known.
   */
  public void addPeer( final PeerInfo peerInfo )
    throws Exception {

    /* check existence and update if necessary */
    PeerInfo pi = updatePeer( peerInfo,
                              0,
                              true ); /* auto replicas enqueueing */
    updateAliveState( pi,
                      true );
  }

  /**
   * A null list is ignored; elements go through addPeer in order, and the first exception stops
   * the loop with earlier peers already added.
   */
  public void addPeers( final List<PeerInfo> peerInfos )
    throws Exception {

    if ( peerInfos == null ) {
      return;
    }

    for ( PeerInfo peerInfo : peerInfos ) {
      addPeer( peerInfo );
    }
  }

  /**
   * Statements on RPEERADDRESS: PEER_CODE is the primary key, PEER_ID is unique, and ALIVE is one
   * character written as '1' or '0'.
   */
  private static final String SQL_SELECT_PEER = "SELECT * FROM RPEERADDRESS WHERE (PEER_CODE = ?)";
  private static final String SQL_SELECT_ALL_ALIVE_PEERS = "SELECT * FROM RPEERADDRESS WHERE ALIVE = '1'";
  private static final String SQL_INSERT_PEER = "INSERT INTO RPEERADDRESS(PEER_CODE,PEER_ID,ALIVE) VALUES (?,?,?)";
  private static final String SQL_DELETE_PEER = "DELETE FROM RPEERADDRESS WHERE (PEER_CODE = ?)";
  private static final String SQL_UPDATE_ALIVE_STATE = "UPDATE RPEERADDRESS SET ALIVE = ? WHERE (PEER_CODE = ?)";
  /**
   * Run once at start-up by resurrectAllPeers to turn every '0' row back to '1'.
   */
  private static final String SQL_UPDATE_ALL_PEERS_ALIVE_STATE_TO_TRUE = "UPDATE RPEERADDRESS SET ALIVE = '1' WHERE (ALIVE = '0')";
  /**
   * Looks the table name up in the database's system catalogue; createPeerTable binds
   * PEER_ADDRESS_TABLE_NAME to the parameter.
   */
  private static final String SQL_EXISTS_TABLE = "SELECT TABLENAME FROM SYS.SYSTABLES WHERE TABLENAME = ?";
  /**
   * insertPeer writes only code, id and alive, so the remaining column takes its default.
   */
  private static final String SQL_CREATE_RPEER_ADDRESS = "CREATE TABLE RPEERADDRESS (" +
                                                         "PEER_CODE BIGINT," +
                                                         "PEER_ID VARCHAR(64) NOT NULL UNIQUE," +
                                                         "ALIVE CHAR(1) NOT NULL DEFAULT '1'," +
                                                         "LAST_REPLICA_VERSION BIGINT NOT NULL DEFAULT 0," +
                                                         " CONSTRAINT PEERCODE_PK PRIMARY KEY(PEER_CODE))";

  /**
   * Synchronized so the map get-then-put and the used-id update happen as one step. For a new code
   * the argument object itself is stored after its availability is cleared, and its row is written
   * through insertPeer: with autoReplicas true, enqueueing follows isAutoList, otherwise it is
   * forced on. For a known code the stored object copies the argument but keeps its old
   * availability. Either way register then applies the availability the argument carried on entry.
   */
  private synchronized PeerInfo updatePeer( final PeerInfo peerInfo,
                                            final long fromRuId,
                                            final boolean autoReplicas )
    throws Exception {

    if ( log.isDebugEnabled() ) {
      log.debug( "{ updatePeer() " + peerInfo + "| Enqueue from: " + fromRuId + "|" + autoReplicas );
    }

    /* check not null */
    RSErrMessage.throwNullPointerException( peerInfo );

    /* skip doing self registration */
    if ( myInfo.getCode() == peerInfo.getCode() ) {
      // This node is kept out of knownPeers, so its own code is refused here.
      RSErrMessage.throwRuntimeException( RSErrMessage.INVALID_PEER_ID );
    }

    // Saved before either branch changes the flag, because register needs the incoming value while
    // the stored one must still show the old state.
    boolean peerInfoAvailable = peerInfo.isAvailable();

    /* get known peer info */
    PeerInfo pi = knownPeers.get( peerInfo.getLCode() );

    if ( pi == null ) {
      /* insert it */
      pi = peerInfo;
      // Cleared so register sees a change: a new peer arriving available is saved as true, cleared
      // to false here, and register then flips it from false to true and calls the handlers.
      pi.setAvailable( false );

      if ( autoReplicas ) {
        insertPeer( pi,
                    fromRuId,
                    isAutoList );
      } else {
        insertPeer( pi,
                    fromRuId,
                    true );
      }
    } else {
      if ( log.isDebugEnabled() ) {
        log.debug( "Update PI: " + pi.dump() );
      }

      /* keep the current availability */
      boolean availableTemp = pi.isAvailable();
      // Availability is saved and put back around copy so that register, not copy, sets the new
      // value and compares it with the old one.
      pi.copy( peerInfo );
      pi.setAvailable( availableTemp );
    }

    // Needed for the new-peer branch; for a known code it stores the same object again.
    knownPeers.put( pi.getLCode(),
                    pi );

    /* remember the used peer id */
    String peerId = pi.getId();
    if ( peerId != null ) {
      // Ids are collected whether the peer was new or already known; a null id is skipped.
      usedPeersOnly.add( peerId );
    }

    if ( log.isDebugEnabled() ) {
      log.debug( "PI: " + pi.dump() );
    }

    // register returns without changes while the domain is disabled, so the peer is then stored
    // but keeps its availability.
    register( pi.getCode(),
              peerInfoAvailable );

    return pi;
  }

  /**
   * Creates the peer table of a new replica database; an existing one is kept.
   */
  private void createPeerTable() throws Exception {
    // The existence check and the create run in one transaction on the service's data source; the
    // table is created only when the catalogue lookup returns no row, so existing data survives
    // restarts.
    SystemRegistry.getTransactionService().execute( new HashMap(),
                                                    new TransactionHandler() {

                                                      public Object doTransaction( final Map map,
                                                                                   final TransactionDbExecutor executor )
                                                        throws Exception {

                                                        PreparedStatement ps = executor.prepareStatement( SQL_EXISTS_TABLE );
                                                        ps.setString( 1, PEER_ADDRESS_TABLE_NAME );
                                                        ResultSet rs = executor.executeQuery( ps );
                                                        try {
                                                          if ( !rs.next() ) {
                                                            executor.execute( SQL_CREATE_RPEER_ADDRESS );
                                                          }
                                                        } finally {
                                                          // The result set is closed through the executor and
                                                          // the statement closed directly, in a finally block,
                                                          // even when the create fails.
                                                          executor.closeResultSet( rs );
                                                          ps.close();
                                                        }
                                                        return null;
                                                      }
                                                    },
                                                    service.getSourceName() );
  }

  /**
   * Sets ALIVE to '1' on every row holding '0'; any failure is swallowed and logged only at debug
   * level, so construction continues with whatever flags the table already had.
   */
  private synchronized void resurrectAllPeers() {
    try {
      TransactionService transactionService = SystemRegistry.getTransactionService();

      Map map = new HashMap();

      transactionService.execute( map,
                                  new TransactionHandler() {

                                    public Object doTransaction( final Map map,
                                                                 final TransactionDbExecutor executor )
                                      throws Exception {

                                      try {
                                        executor.executeUpdate( SQL_UPDATE_ALL_PEERS_ALIVE_STATE_TO_TRUE );
                                      } catch ( Exception e ) {
                                        throw e;
                                      }

                                      return null;
                                    }
                                  },
                                  service.getSourceName() );

    } catch ( Exception e ) {
      if ( log.isDebugEnabled() ) {
        log.debug( "Coudn't resurrect not alive peers",
                   e );
      }
    }
  }

  /**
   * 
   * @param peerInfo
   * @return number of affected rows (peer row or enqueued replicas)
   * @throws Exception
   */
  private synchronized int insertPeer( final PeerInfo peerInfo,
                                       final long fromRuId,
                                       final boolean autoReplicas )
    throws Exception {

    if ( log.isDebugEnabled() ) {
      log.debug( "{ insertPeer() " + peerInfo );
    }

    // Holds either the count of peer rows touched or, when replicas were enqueued, the count of
    // enqueued rows; 0 means nothing was written.
    Integer results = new Integer( 0 );

    Exception thrown = null;
    try {
      /* check already presence */
      boolean exists = ( selectPeer( peerInfo ) != null );

      // The presence check runs in its own transaction before this one, and selectPeer returns
      // null on any error, so a failed lookup is treated as a missing row and leads to an insert.
      TransactionService transactionService = SystemRegistry.getTransactionService();

      // Parameters reach the handler through this map and are read back under the keys exists,
      // isAuto, fromRuid and pi.
      Map map = new HashMap();
      map.put( "exists",
               new Boolean( exists ) );
      map.put( "isAuto",
               new Boolean( autoReplicas ) );
      map.put( "fromRuid",
               new Long( fromRuId ) );
      map.put( "pi",
               peerInfo );

      if ( log.isDebugEnabled() ) {
        log.debug( "Issue 1310 test. Derby deadlock. PeerManagerImpl. Before synchro" );
      }

      /* serialize with the queue manager to avoid a database deadlock */
      synchronized ( IQueueManager.synchoToAvoidDeadLock ) {

        if ( log.isDebugEnabled() ) {
          log.debug( "Issue 1310 test. Derby deadlock. PeerManagerImpl. Entered synchro" );
        }

        // The whole transaction runs while the shared queue-manager lock is held, so the row write
        // and replica enqueueing do not interleave with other code locking that object.
        results = ( Integer ) transactionService.execute( map,
                                                          new TransactionHandler() {

                                                            public Object doTransaction( final Map map,
                                                                                         final TransactionDbExecutor executor )
                                                              throws Exception {

                                                              /* unpack params */
                                                              Boolean exists = ( Boolean ) map.get( "exists" );
                                                              Boolean autoReplicating = ( Boolean ) map.get( "isAuto" );
                                                              Long fromRuId = ( Long ) map.get( "fromRuid" );
                                                              PeerInfo pi = ( PeerInfo ) map.get( "pi" );


                                                              // Prepared up front but bound and executed only in
                                                              // the not-exists branch; the replica step below
                                                              // reassigns ps.
                                                              PreparedStatement ps = executor.prepareStatement( SQL_INSERT_PEER );

                                                              int recordsInserted = 0;

                                                              /* update peerInfo state if it exists */
                                                              if ( exists ) {
                                                                // An existing row counts as one affected record
                                                                // without checking the update's own count, so
                                                                // replica enqueueing below still runs for a known
                                                                // row when autoReplicas is set.
                                                                recordsInserted++;
                                                                PreparedStatement ups = executor.prepareStatement( SQL_UPDATE_ALIVE_STATE );
                                                                ups.setString( 1,
                                                                               "1" );
                                                                ups.setLong( 2,
                                                                             pi.getCode() );
                                                                executor.executeUpdate( ups );
                                                                // The in-memory flag follows the row just written.
                                                                pi.setAlive( true );
                                                                log.debug( "Peer's updated: " + pi );
                                                              }

                                                              if ( !exists ) {
                                                                ps.setLong( 1,
                                                                            pi.getCode() );
                                                                ps.setString( 2,
                                                                              pi.getId() );

                                                                /* stored alive state as "1" / "0" */
                                                                if ( pi.isAlive() ) {
                                                                  ps.setString( 3,
                                                                                "1" );
                                                                } else {
                                                                  ps.setString( 3,
                                                                                "0" );
                                                                }

                                                                /* insert peer first - start replicas enqueueing */
                                                                recordsInserted = executor.executeUpdate( ps );
                                                                // The directory is made only after the insert
                                                                // reports at least one row, and inside the same
                                                                // transaction.
                                                                if ( recordsInserted > 0 ) {
                                                                  /**
                                                                   * make peer directory - only if insert is completed
                                                                   * successfully
                                                                   */
                                                                  service.getStorageManager().makeDirectory( pi );
                                                                }

                                                                if ( log.isDebugEnabled() ) {
                                                                  log.debug( "Peer's inserted: " + pi );
                                                                }
                                                              }

                                                              /* insert new peer's replicas */
                                                              if ( ( recordsInserted > 0 ) && autoReplicating ) {

                                                                // Binds this node's code, the peer's code and
                                                                // fromRuId as the three parameters; the row count
                                                                // then replaces recordsInserted, so with exists
                                                                // false, one inserted row and three replicas queued
                                                                // the method returns 3, and with autoReplicating
                                                                // false it returns 1.
                                                                ps = executor.prepareStatement( IQueueManager.SQL_INSERT_DEFINED_RPS );
                                                                ps.setLong( 1,
                                                                            myInfo.getCode() );
                                                                ps.setLong( 2,
                                                                            pi.getCode() );
                                                                ps.setLong( 3,
                                                                            fromRuId );
                                                                recordsInserted = ps.executeUpdate();
                                                                if ( log.isDebugEnabled() ) {
                                                                  log.debug( "Replicas's enqueued: " + recordsInserted + "|" + pi );
                                                                }
                                                              }

                                                              return new Integer( recordsInserted );
                                                            }
                                                          },
                                                          service.getSourceName() );
      }

    } catch ( Exception e ) {
      thrown = e;

      log.error( "insertPeer()",
                 e);
    }

    if ( log.isDebugEnabled() ) {
      log.debug( "Issue 1310 test. Derby deadlock. PeerManagerImpl. Left synchro" );
    }

    // The catch sits outside the synchronized block, so the shared lock is already released when
    // the error is logged and rethrown.
    if ( thrown != null ) {
      throw thrown;
    }

    /**
     * Replicas have been enqueued:
     * update the progress info of the fetched files queues
     */
    if ( autoReplicas && ( results.intValue() > 0 ) ) {
      // Reached only when replicas were enqueued, since with autoReplicas true the result is the
      // replica count; each replica queued for this peer is read from the head and its type and
      // size reported to the progress updater with 0 supplied bytes.
      List<ReplicaInfo> replicas = service.getQueueManager().getReplicasList( true, // from head
                                                                              null, // from any peer
                                                                              peerInfo );
      for ( ReplicaInfo currInfo : replicas ) {
        /* update the fetched files queues */
        service.getFetchUploadMgr().getProgressUpdater().updateProgressInfo( currInfo.getType(),
                                                                             currInfo.getSize(),
                                                                             0, // do not update supplied bytes
                                                                             true );

      }
    }

    return results.intValue();
  }

  /**
   * Deletes only the table row by code and returns the affected row count, 0 when no row matched;
   * knownPeers is not touched here, and removePeer drops the map entry itself.
   */
  public int deletePeer( final PeerInfo peerInfo )
    throws Exception {

    RSErrMessage.throwNullPointerException( peerInfo );

    Integer result = null;

    Exception thrown = null;
    try {

      TransactionService transactionService = SystemRegistry.getTransactionService();

      Map map = new HashMap();
      map.put( "pi",
               peerInfo );

      result = ( Integer ) transactionService.execute( map,
                                                       new TransactionHandler() {

                                                         public Object doTransaction( final Map map,
                                                                                      final TransactionDbExecutor executor )
                                                           throws Exception {

                                                           PeerInfo pi = ( PeerInfo ) map.get( "pi" );

                                                           PreparedStatement ps = executor.prepareStatement( SQL_DELETE_PEER );
                                                           ps.setLong( 1,
                                                                       pi.getCode() );

                                                           int rows = executor.executeUpdate( ps );

                                                           return new Integer( rows );
                                                         }
                                                       },
                                                       service.getSourceName() );

    } catch ( Exception e ) {
      thrown = e;

      log.error( "deletePeer()",
                 e);
    }

    if ( thrown != null ) {
      throw thrown;
    }

    return result.intValue();
  }

  /**
   * Looks the peer up in knownPeers first, so an unknown code throws before any write, and changes
   * the stored object rather than the argument. The flag is set before the transaction because the
   * handler reads it to choose '1' or '0'; on failure the old value is put back so map and table
   * agree.
   */
  public int updateAliveState( final PeerInfo peerInfo,
                               final boolean alive )
    throws Exception {

    PeerInfo pi = getInfo( peerInfo.getCode() );
    boolean curState = pi.isAlive();

    if ( log.isDebugEnabled() ) {
      log.debug( "{ updateAliveState() of " + pi + "| to: " + alive );
    }

    /* set new state */
    pi.setAlive( alive );

    Integer result = null;

    Exception thrown = null;

    try {

      TransactionService transactionService = SystemRegistry.getTransactionService();

      Map map = new HashMap();
      map.put( "pi",
               pi );

      result = ( Integer ) transactionService.execute( map,
                                                       new TransactionHandler() {

                                                         public Object doTransaction( final Map map,
                                                                                      final TransactionDbExecutor executor )
                                                           throws Exception {

                                                           PeerInfo pi = ( PeerInfo ) map.get( "pi" );

                                                           PreparedStatement ps = executor.prepareStatement( SQL_UPDATE_ALIVE_STATE );

                                                           if ( pi.isAlive() ) {
                                                             ps.setString( 1,
                                                                           "1" );
                                                           } else {
                                                             ps.setString( 1,
                                                                           "0" );
                                                           }
                                                           ps.setLong( 2,
                                                                       pi.getCode() );

                                                           // Returns 0 when no row has this code; the in-memory
                                                           // flag stays changed in that case.
                                                           int rows = executor.executeUpdate( ps );

                                                           return new Integer( rows );
                                                         }
                                                       },
                                                       service.getSourceName() );

    } catch ( Exception e ) {
      thrown = e;

      /* restore cur state */
      pi.setAlive( curState );

      log.error( "updateAlivetate()",
                 e);
    }

    if ( thrown != null ) {
      throw thrown;
    }

    if ( log.isDebugEnabled() ) {
      log.debug( "} updateAliveState() of " + pi );
    }

    return result.intValue();
  }

  /**
   * Marks the peer dead, then returns the active replica count: a positive value means the peer
   * stays in map and table with ALIVE '0'; 0 means its queue entries, inbound info, row and map
   * entry were removed in that order. An unknown peer throws from updateAliveState before anything
   * else.
   */
  public int removePeer( final PeerInfo peerInfo )
    throws Exception {

    RSErrMessage.throwNullPointerException( peerInfo );

    /* set dead */
    updateAliveState( peerInfo,
                      false );

    IQueueManager queueManager = service.getQueueManager();

    /* check if there is still active replicas */
    int activeReplicasCount = queueManager.getActiveReplicasCount( peerInfo );

    if ( activeReplicasCount > 0 ) {
      /* cannot remove peer at this time due to active replicas enqueued for it */
      return activeReplicasCount;
    }

    /* delete addressee from the replica_rps table */
    queueManager.deleteAddressee( peerInfo );

    /* delete inbound info pertinent to the current peer */
    queueManager.deleteInboundInfo( peerInfo );

    /* now can delete peer from the peer table rpeeraddress */
    deletePeer( peerInfo );
    // The map entry goes last, after the row delete succeeded; a failure earlier leaves the peer
    // known but dead.
    knownPeers.remove( peerInfo.getLCode() );

    return activeReplicasCount;
  }

  public boolean exists( final PeerInfo peerInfo ) {
    // Checks only the in-memory map, so this node's own info and peers not yet added report false.
    return knownPeers.containsKey( peerInfo.getLCode() );
  }

  /* reads the peer row by code; null if absent or on error */
  private PeerInfo selectPeer( final PeerInfo peerInfo ) {
    PeerInfo pi = null;

    try {

      TransactionService transactionService = SystemRegistry.getTransactionService();

      Map map = new HashMap();
      map.put( "pi",
               peerInfo );

     pi  = ( PeerInfo ) transactionService.execute( map,
                                                       new TransactionHandler() {

                                                         public Object doTransaction( final Map map,
                                                                                      final TransactionDbExecutor executor )
                                                           throws Exception {

                                                           PeerInfo pi = ( PeerInfo ) map.get( "pi" );

                                                           PreparedStatement ps = executor.prepareStatement( SQL_SELECT_PEER );
                                                           ps.setLong( 1,
                                                                       pi.getCode() );

                                                           ResultSet rs = null;

                                                           PeerInfo result = null;

                                                           try {
                                                             rs = ps.executeQuery();

                                                             // At most one row matches, since PEER_CODE is the
                                                             // primary key.
                                                             if ( rs.next() ) {
                                                               String aliveS = null;
                                                               boolean isAlive = false;

                                                               /* strip blanks from the stored alive flag */
                                                               aliveS = rs.getString( "ALIVE" ).replaceAll( " ",
                                                                                                            "" );

                                                               // After blanks are stripped the flag is parsed as an
                                                               // int, so '1' gives alive and '0' not alive; a value
                                                               // that does not parse ends in the outer catch and
                                                               // the method returns null.
                                                               if ( ( aliveS != null ) && ( Integer.parseInt( aliveS ) == 1 ) ) {
                                                                 isAlive = true;
                                                               }

                                                               // A new PeerInfo built from the row, not the
                                                               // argument; insertPeer only uses it to test
                                                               // presence.
                                                               result = new PeerInfo( rs.getString( "PEER_ID" ),
                                                                                      isAlive,
                                                                                      false );
                                                             }
                                                           } catch ( Exception e ) {
                                                             throw e;
                                                           } finally {
                                                             executor.closeResultSet( rs ); /* free resources immediately */
                                                           }

                                                           return result;
                                                         }
                                                       },
                                                       service.getSourceName() );

    } catch ( Exception e ) {
      log.error( "selectPeer()",
                 e);
    }

    if ( log.isDebugEnabled() ) {
      log.debug( "Peer's selected: " + pi );
    }

    return pi;
  }

  public boolean register( final IPeerInfoHandler handler ) {
    RSErrMessage.throwNullPointerException( handler );

    boolean added = false;

    synchronized ( infoHandlers ) {
      // Vector.add always returns true, so a handler added twice is stored twice and called twice
      // per change.
      added = infoHandlers.add( handler );
    }

    if ( log.isDebugEnabled() ) {
      log.debug( "Registered handler: " + handler + "|" + added );
    }

    return added;
  }

  public boolean unregister( final IPeerInfoHandler handler ) {
    RSErrMessage.throwNullPointerException( handler );

    boolean removed = false;
    synchronized ( infoHandlers ) {
      // Vector.remove drops only the first equal entry, so a handler registered twice needs two
      // calls.
      removed = infoHandlers.remove( handler );
    }

    if ( log.isDebugEnabled() ) {
      log.debug( "Unregistered handler: " + ( handler.hashCode() ) + "|" + removed );
    }

    return removed;
  }

  /**
   * True as soon as any known peer is both available and alive; the scan runs over a copied array,
   * so map changes during the loop do not disturb it.
   */
  public boolean existsAvailable() {

    if ( knownPeers == null ) {
      return false;
    }

    PeerInfo[] peers = getKnownPeers();
    for ( int i = 0; i < peers.length; i++ ) {
      if ( peers[ i ].isAvailable() && peers[ i ].isAlive() ) {
        return true;
      }
    }

    if ( log.isDebugEnabled() ) {
      log.debug( "No available peers" );
    }

    return false;
  }

  /**
   * Keeps the ids from unsorted that belong to known peers both available and alive; the result is
   * a HashSet, so its order follows hashing rather than unsorted, and ids unknown to the map never
   * appear.
   */
  private Collection<String> getAvailableAndAlive( final Collection<String> unsorted ) {
    PeerInfo[] peers = getKnownPeers();
    Collection<String> alive = new HashSet<String>();
   for( PeerInfo pi : peers ){
     if( pi.isAvailable() && pi.isAlive() ) {
        if( unsorted.contains( pi.getId() ) ) {
          alive.add( pi.getId() );
        }
     }
    }
    return alive;
  }

  /* looks up a known peer by its code */
  public PeerInfo authorize( long code ) {
    // An unknown code goes through getInfo's error path, so the log line is written only after a
    // successful lookup.
    PeerInfo pi = getInfo( code );

    if ( log.isDebugEnabled() ) {
      log.debug( "Authorized: " + code );
    }

    return pi;
  }

  public PeerInfo getInfo( long code ) {
    // The code is boxed to match the Long keys; a missing code goes to
    // RSErrMessage.throwRuntimeException with UNKNOWN_PEER_ID instead of returning null.
    PeerInfo pi = knownPeers.get( new Long( code ) );
    if ( pi == null ) {
      RSErrMessage.throwRuntimeException( RSErrMessage.UNKNOWN_PEER_ID );
    }
    return pi;
  }

  public PeerInfo getInfo( String peerId ) {
    PeerInfo pi = null;
    // Linear scan over a copy of the map values, taking the first peer whose id equals peerId;
    // this local array shadows the field, and this node's own id is not found since it is kept out
    // of the map.
    PeerInfo[] knownPeers = getKnownPeers();

    for( int i = 0; i < knownPeers.length; i++ ) {
      if( knownPeers[ i ].getId().equals( peerId ) ) {
        pi = knownPeers[ i ];
        break;
      }
    }

    if ( pi == null ) {
      RSErrMessage.throwRuntimeException( RSErrMessage.UNKNOWN_PEER_ID );
    }
    return pi;
  }

  public boolean isMyPeerId( String peerId ) {
    // A null id never matches; otherwise it is compared with myInfo's id.
    if ( peerId == null ) return false;
    return peerId.equals( getMyInfo().getId() );
  }

  public PeerInfo getPeerById( String peerId ) {
    PeerInfo pi = null;

    try {
      // The lookup error is swallowed, so the own-id fallback below can run; null comes back when
      // neither a known peer nor this node matches.
      pi = getInfo( peerId );
    } catch( Exception e ) {
      /* do nothing - peerId may be my id */
    }

    if ( ( pi == null ) && ( getMyInfo().getId().equals( peerId ) ) ) {
      pi = getMyInfo();
    }

    return pi;
  }

  public PeerInfo getPeerByCode( long peerCode ) {
    PeerInfo pi = null;

    try {
      // Same pattern by code: an unknown code falls back to myInfo when it equals this node's
      // code, else null is returned.
      pi = getInfo( peerCode );
    } catch( Exception e ) {
      /* do nothing - peerCode may be my code */
    }

    if ( ( pi == null ) && ( getMyInfo().getCode() == peerCode ) ) {
      pi = getMyInfo();
    }

    return pi;
  }

  /* register new available */
  public synchronized void register( final long peerCode,
                                     final boolean available ) {

    if ( log.isDebugEnabled() ) {
      log.debug( "{ register() for " + service.getServiceId() );
    }

    // With the domain disabled nothing changes and no handler runs; this return comes before the
    // self check and the lookup, so even an unknown code passes silently.
    if ( !service.getDomain().isEnabled() ) {
      if ( log.isDebugEnabled() ) {
        IDomain domain = service.getDomain();
        log.debug( "Peer registration's skiped due to domain state: " + domain.getName() + "|" + domain.isEnabled() );
      }
      return;
    }

    /* skip doing self registration */
    if ( peerCode == myInfo.getCode() ) {
      RSErrMessage.throwRuntimeException( RSErrMessage.INVALID_PEER_ID );
    }

    // Unknown codes fail in getInfo; updatePeer puts the peer in the map before calling here, so
    // that path finds it.
    PeerInfo pi = getInfo( peerCode );

    boolean curAvailable = pi.isAvailable();
    boolean update = true;

    if ( log.isDebugEnabled() ) {
      log.debug( "REG PEER STATUS|AVAIL: " + available + "|" + curAvailable + pi.dump() );
    }

    /* update availability state */
    if ( update ) {
      if ( log.isDebugEnabled() ) {
        log.debug( "UPDATE AVAIL FROM|TO: " + curAvailable + "|" + available );
      }
      pi.setAvailable( available );
    }

    /* dispatch an event for an available peer */
    if ( update && pi.isAvailable() ) {
      // An event goes out for every registration that leaves the peer available, changed or not,
      // while handlers run only when availability flips: true to true dispatches but calls no
      // handler, true to false calls the handlers but dispatches nothing.
      service.getEventDispatcher().dispatchEvent( pi );
    }

    /* handle peer info */
    if ( curAvailable != available && update ) {
      if ( log.isDebugEnabled() ) {
        log.debug( "Call peer info handler due to changed state" );
      }

      IPeerInfoHandler[] handlers = null;
      synchronized ( infoHandlers ) {
        // Copied under the list's lock so the handlers run outside it; an exception from one
        // handler is logged and the rest still run.
        handlers = infoHandlers.toArray( new IPeerInfoHandler[0] );
      }

      for ( int i = 0; i < handlers.length; i++ ) {
        try {
          if ( log.isDebugEnabled() ) {
            log.debug( "Call peer info handler: " + handlers[i].toString() );
          }

          handlers[i].handle( pi );
        } catch ( Exception e ) {
          log.error( "register()",
                     e);
        }
      }
    }

    if ( log.isDebugEnabled() ) {
      log.debug( "PEER's REG: " + pi.dump() );
      log.debug( "} register() within: " + service.getServiceId() );
    }
  }

  /**
   * Compares the first 2 octets of my host address with those of the given peer.
   * @param pi - other peer
   * @return true if the first two octets are equal
   */
  public boolean equalNetworks( PeerInfo pi ) {

    boolean result = false;

    /* use an array of bytes to make "eq" */
    byte[] myAddressByteArray = myInfo.getHostAddress().getAddress();
    byte[] paramArray = pi.getHostAddress().getAddress();

    if ( ( myAddressByteArray[ 0 ] == paramArray[ 0 ] ) &&
         ( myAddressByteArray[ 1 ] == paramArray[ 1 ] ) ) {
      result = true;
    }

    return result;
  }

  public long compareTotalTime( PeerInfo pi ) {
    // Positive when this node's start plus online time exceeds the other peer's sum, negative when
    // smaller, zero when equal; for example, mine 100 + 50 = 150 and the other's 100 + 30 = 130
    // gives 20.
    long otherPeerStable = pi.getOnlineTime() + pi.getStartTime();
    long mySideStable = myInfo.getOnlineTime() + myInfo.getStartTime();

    return ( mySideStable - otherPeerStable );
  }

  public long getMyCode() {
    return myInfo.getCode();
  }

  public PeerInfo getMyInfo(){
    return myInfo;
  }

  public PeerInfo[] getKnownPeers() {
    /* work only on copy */
    return knownPeers.values().toArray( new PeerInfo[ 0 ] );
  }

  public Collection<String> getSortedByStatus( final Collection<String> unsorted ) {
    /*
     * available + alive first
     * all unavailable are below
     */

    Collection<String> sorted = new ArrayList<String>();

    /* online & alive */
    Collection<String> availableAndAlive = getAvailableAndAlive( unsorted );

    /* remove them */
    unsorted.removeAll( availableAndAlive );

    sorted.addAll ( availableAndAlive );

    /*
     * all other
     * keep their original order
     */
    sorted.addAll( unsorted );

    return sorted;
  }

  public synchronized void addOnlyUsedPeersIds( final Set<String> usedPeersIds ) {
    // Merges the given ids into the same set updatePeer fills; ids already present collapse into
    // one entry.
    usedPeersOnly.addAll( usedPeersIds );
  }

  /* used peers ids */
  public Set<String> getOnlyUsedPeersIds() {
    // Returns the set itself, not a copy, so callers see later additions, and any change they make
    // reaches this manager.
    return usedPeersOnly;
  }

  public boolean isAutoList() {
    return isAutoList;
  }

  public void setAutoList( final boolean autoList ) {
    // Affects only peers first seen after the change, through updatePeer with autoReplicas true;
    // rows already stored are not revisited.
    this.isAutoList = autoList;
  }
}
