package com.belmemex.p2prs.replica;

import com.belmemex.core.locking.AllreadyInUseException;
import com.belmemex.core.locking.LockHandler;
import com.belmemex.core.locking.LockService;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.core.transaction.TransactionDbExecutor;
import com.belmemex.core.transaction.TransactionHandler;
import com.belmemex.core.transaction.TransactionService;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.replica.optimization.OptimizerReplicaAdapter;
import com.belmemex.p2prs.session.BaseManager;
import com.belmemex.p2prs.session.Session;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * <pre>
 * Main component for recognizing and managing replicas for handling.
 * Class will activate 'ReplicaHandler' if they match  by their type.
 * Also there is a support for optimizing replica load.
 * </pre>
 */
final class ReplicaManagerImpl extends BaseManager implements IReplicaManager
{
  // properties
  private static final String PROPERTIES_PREFIX = "replicationManager";
  private static final String PROPERTY_SLEEP_TIME = "sleepTime";
  private static ClassProperties properties = 
          ClassProperties.getClassProperties(ReplicaManagerImpl.class, 
                                       PROPERTIES_PREFIX, true);
  
  //
  private static final long DEFAULT_SLEEP_TIME = 5000L;
  static long sleepTime = DEFAULT_SLEEP_TIME;

  // replicas to be selected for handle
  private Vector replicas = new Vector();

  // event queue where listeners can enqueue replicas
  private Vector eventsQueue = new Vector();

  // replication service
  private IReplicationService service = null;

  // handlers where replicas shall be routed
  private Vector replicaHandlers = new Vector();

  // flag which indicates, is any event still raised
  private volatile boolean isNotified = false;

  // sql type select portion
  private StringBuffer sqlSpart = new StringBuffer(
      IQueueManager.SQL_SELECT_ACTIVE_INRUID2);

  // log object for this class
  private static Log log;
  
  // optimizer for replicas handling
  private OptimizerReplicaAdapter optimizer = new OptimizerReplicaAdapter();

  // initialize log and properties
  static
  {
    // Read once at class load; 5000 ms applies when the property is missing. The value is shared
    // by all instances.
    sleepTime = properties.getLong(PROPERTY_SLEEP_TIME, DEFAULT_SLEEP_TIME);
    log = LogService.getLog(ReplicaManagerImpl.class);
  }

  /**
   * Sessions are not used by this manager.
   */
  @Override
  protected Session createNewSession(Map context) throws Exception
  {
    // This manager creates no sessions.
    return null;
  }
  
  /**
   * Constructor. No registered replica handlers on startup.
   * 
   * @param service   replication service
   * @throws SQLException 
   */
  ReplicaManagerImpl(IReplicationService service) throws SQLException
  {
    if (log.isDebugEnabled())
    {
      RSErrMessage.throwNullPointerException(service);
    }
    if (log.isDebugEnabled())
    {
      log.debug("CTOR within: " + service.getServiceId());
    }

    this.service = service;
    // Builds the prefix "... maker <> myCode) AND (". This excludes replicas made by this peer and
    // leaves the bracket open for the type clauses closed in selectReplicas.
    this.sqlSpart.append(IQueueManager.RP_MAKER).append(" <> ");
    this.sqlSpart.append(service.getPeerManager().getMyCode()).append(
        ") AND (");

    // append first event for initial handling loop
    this.eventsQueue.add(new Integer(0));
  }

  /**
   * Stop replica managing, called due to unavailability replication service. 
   */
  @Override
  public void stop()
  {
    if (log.isDebugEnabled())
    {
      log.debug("{ DTOR");
    }
    try
    {
      // Only the selected list is cleared; queued events remain.
      this.replicas.clear();
    }
    catch (Exception e)
    {
      log.warn("stop()", e);
    }
    super.stop();
    
    if (log.isDebugEnabled())
    {
      log.debug("} DTOR");
    }
  }

  /**
   * Called from external processes to register a replica handler
   * @param rh  replica handler object
   */
  public synchronized void register(IReplicaHandler rh)
  {
    if (log.isDebugEnabled())
    {
      RSErrMessage.throwNullPointerException(rh);
    }
    this.replicaHandlers.add(rh);
    if (log.isDebugEnabled())
    {
      log.debug("Registered handler: " + rh);
    }
  }

  /**
   * Called from external replica handler if no more required
   * @param rh
   */
  public synchronized void unregister(IReplicaHandler rh)
  {
    if (log.isDebugEnabled())
    {
      RSErrMessage.throwNullPointerException(rh);
    }
    this.replicaHandlers.remove(rh);
    if (log.isDebugEnabled())
    {
      log.debug("Unregistered handler: " + rh);
    }
  }

  /**
   * Replica handling loop.
   * If there is any unhandled event an it is running then 'handle()'.
   */
  @Override
  protected void processManager() throws Exception
  {
    if (log.isDebugEnabled())
    {
      log.debug("{ processManager()");
    }
    // The constructor queues one event, so the first call selects even before anything is
    // enqueued.
    if (isRunning() && !this.eventsQueue.isEmpty())
    {
      // call select of replicas and process them
      handle();
    }

    if (log.isDebugEnabled())
    {
      log.debug("} processManager()");
    }
  }

  /**
   * Event-based triggering of replicas handling.
   * There some overhead here if events come oftener than thread is waking up.
   */
  public void enqueueEvent(ReplicaInfo ri)
  {
    // Only the queue being non-empty matters; the Integer value and ri are ignored, so null is
    // accepted.
    this.eventsQueue.add(new Integer(0));
    this.isNotified = true;
  }

  /**
   * Selects the pending replicas whose type matches one of the registered
   * handlers.
   */
  private final void selectReplicas() throws Exception
  {
    Exception toThrow = null;
    try
    {
      this.replicas.clear();
      // With no handlers the query is skipped, because the type bracket would stay empty. The list
      // is still cleared, so nothing is handled.
      if (this.replicaHandlers.size() < 1)
      {
        return;
      }
  
      // loading replicas, all pending, by priority order!
      TransactionService xs = SystemRegistry.getTransactionService();
      HashMap context = new HashMap();
      context.put("replicas", this.replicas);
  
      TransactionHandler handler = new TransactionHandler() {
        public Object doTransaction(Map context, TransactionDbExecutor executor)
            throws Exception
        {
          Vector replicas = (Vector)context.get("replicas");
          StringBuffer sql = new StringBuffer(sqlSpart.toString());
  
          // Each handler's supported type is split on ';' into LIKE clauses. For example, handlers
          // "a.%;b" and "c" give "type LIKE 'a.%' OR type LIKE 'b' OR type LIKE 'c'"; only the
          // very first clause has no OR.
          for (int i = 0; i < replicaHandlers.size(); i++)
          {
            String st = ((IReplicaHandler)replicaHandlers.get(i)).
                getSupportedType();
            // split them
            String[] types = st.split(";");
  
            for (int i1 = 0; i1 < types.length; i1++)
            {
              if (i == 0 && i1 == 0)
              {
                sql.append(IQueueManager.RP_TYPE).append(" LIKE '");
              }
              else
              {
                sql.append(" OR ").append(IQueueManager.RP_TYPE).append(
                    " LIKE '");
              }
              sql.append(types[i1]).append("'");
            }
          }
          // Highest priority first, then ascending ruid within a priority.
          sql.append(") ORDER BY ").append(IQueueManager.RP_PRIO);
          sql.append(" DESC,").append(IQueueManager.RP_RUID);
  
          long ts1 = 0;
          long ts2 = 0;
          int countReplicas = 0;
  
          if (log.isDebugEnabled())
          {
            log.debug("SQL Request: " + sql);
          }
  
          ResultSet rs = null;
          try
          {
            ts1 = System.currentTimeMillis();
            rs = executor.executeSelect(sql.toString());
            ts2 = System.currentTimeMillis();
  
            while (rs.next())
            {
              countReplicas++;
  
              // not used
              String status = "0";
              long ruid = rs.getLong(IQueueManager.RP_RUID);
              long crc = rs.getLong(IQueueManager.RP_CRC);
              long size = rs.getLong(IQueueManager.RP_SIZE);
  
              byte rp = rs.getByte(IQueueManager.RP_PRIO);
  
              String rt = rs.getString(IQueueManager.RP_TYPE);
              long maker = rs.getLong(IQueueManager.RP_MAKER);
  
              String dlt = rs.getString(IQueueManager.RP_DLST);
              boolean deleteOnly = false;
              // The flag is true only for the text "1". Null or any other number gives false, and
              // non-numeric text throws, which aborts this select.
              if (dlt != null && Integer.parseInt(dlt) == 1)
              {
                deleteOnly = true;
              }
  
              String zl = rs.getString(IQueueManager.RP_ZIPE);
              boolean isZipped = false;
              if (zl != null && Integer.parseInt(zl) == 1)
              {
                isZipped = true;
              }
              String mt = rs.getString(IQueueManager.RP_MULTI);
              boolean isMulti = false;
              if (mt != null && Integer.parseInt(mt) == 1)
              {
                isMulti = true;
              }
  
              PeerInfo peer = PeerInfo.valueOf(maker);
              ReplicaInfo ri = new ReplicaInfo(peer, ruid, rt);
              ri.setDlst(deleteOnly).setSize(size).setZipe(isZipped);
              ri.setPrio(rp).setMulti(isMulti).setCrc(crc);
  
              // only take replicas the optimizer reports as ready
              if (optimizer.isReady(ri.getMakerCode(), ri.getRuid()))
              {
                replicas.add(ri);
              }
            }
          }
          catch (Exception e)
          {
            throw e;
          }
          finally
          {
            executor.closeResultSet(rs);
            // Logged even when the select fails; the time covers only executeSelect, not the row
            // reading.
            log.debug("select " + countReplicas + " replicas executed in ms: " +
                (ts2 - ts1));
          }
          return null;
        }
      };
  
      xs.execute(context, handler, this.service.getSourceName());
    }catch(Exception e){
      toThrow = e;
      log.error("selectReplicas()", e);
    }
    
    // should break loop
    if (toThrow != null){
      throw toThrow;
    }

    if (log.isDebugEnabled())
    {
      log.debug("Replicas for handling: " + replicas.size());
    }
  }

  /**
   * Call update state if replica was transferred successfully or any other 
   * error occured.
   * @param ri
   * @param transferedState
   * @throws SQLException
   */
  public void updateReplicaState(final ReplicaInfo ri,
                                  final boolean transferedState) throws SQLException
  {
    if (log.isDebugEnabled())
    {
      RSErrMessage.throwNullPointerException(ri);
    }

    try
    {
      TransactionService xs = SystemRegistry.getTransactionService();
      Map context = new HashMap();
      // Autoboxed to Boolean and unboxed again inside the transaction.
      context.put("state", transferedState);
      context.put("ri", ri);

      TransactionHandler handler = new TransactionHandler() {
        public Object doTransaction(Map context, TransactionDbExecutor executor) throws Exception
        {
          ReplicaInfo ri = (ReplicaInfo) context.get("ri");
          Boolean transferedState = (Boolean) context.get("state");

          PreparedStatement ps = executor
              .prepareStatement(IQueueManager.SQL_UPDATE_RUID_STATE);

          // The state is written as the text "1" or "0", keyed by ri.hash().
          if (transferedState.booleanValue())
          {
            ps.setString(1, "1");
          }
          else
          {
            ps.setString(1, "0");
          }
          ps.setLong(2, ri.hash());
          int n = executor.executeUpdate(ps);

          return new Integer(n);
        }
      };

      xs.execute(context, handler, this.service.getSourceName());
    }
    catch (Exception e)
    {
      // Failures are logged here and do not reach the caller.
      log.error("updateReplicaState()", e);
    }
  }

  /**
   * Offers the replica to the registered handlers matching its type. The
   * first handler that accepts it ends the search. If a matching handler is
   * not ready, the replica cannot be removed!
   * 
   * @param ri
   * @return true if replica has been 'accepted' and handled
   */
  private final boolean handleReplica(ReplicaInfo ri)
  {
    // Stays true when a handler accepts, when no handler matches, or when the peer is not alive.
    // It becomes false only if a matching handler with an alive peer declines and no later one
    // accepts.
    boolean allHandlerRespond = true;

    for (int i = 0; i < replicaHandlers.size(); i++)
    {
      IReplicaHandler rh = (IReplicaHandler) this.replicaHandlers.get(i);
      String[] replicaTypes = rh.getSupportedType().split(";");

      if (replicaTypes == null)
      {
        break;
      }

      String matchType = null;
      boolean doNotOffer = true;
      String type = null;
      int n = 0;
      for (n = 0; n < replicaTypes.length; n++)
      {
        matchType = replicaTypes[n];
        // translate the SQL LIKE pattern into a regular expression
        type = matchType.replaceAll("\\.", "\\\\.");
        type = type.replaceAll("%", ".*");
        type = type.replace('?', '.');
        if (ri.getType().matches(type))
        {
          doNotOffer = false;
          break;
        }
      }

      if (!doNotOffer)
      {
        try
        {
          long code = ri.getPeerInfo().getCode();
          PeerInfo peerInfo = null;
          // test peer state
          try
          {
            // If the lookup fails, the state is updated to false and peerInfo stays null, so no
            // handler is offered the replica.
            peerInfo = service.getPeerManager().getInfo(code);
          }
          catch (Exception e)
          {
            log
                .error("Replica with not alive peer submitted\nPeer Code = "
                    + code + "\nReplicaInfo = " + ri, e);
            updateReplicaState(ri, false);
          }

          if (peerInfo != null)
          {
            // Replaces the replica's peer data with the peer manager's current entry before
            // handing it on.
            ri.setPeerInfo(peerInfo);

            if (peerInfo.isAlive())
            {
              if (rh.handle(new ReplicaEvent(service, ri)))
              {
                // The first accepting handler ends the search; later handlers are not offered this
                // replica.
                updateReplicaState(ri, false);
                return allHandlerRespond;
              }
              else
              {
                // A declining handler does not stop the loop, so a later matching handler may
                // still accept.
                allHandlerRespond = false;
                // it could be, that some other 'handler' is ready or not

                if (log.isDebugEnabled())
                {
                  log.debug("Replica handling's skiped - handler not ready ruid="
                      + ri.ruid);
                }
              }
            }
            else
            {
              if (log.isDebugEnabled())
              {
                log.debug("Replica handling's skiped due to peer state: "
                    + peerInfo);
              }
            }
          }
        }
        catch (Exception e)
        {
          log.error("handleReplica()", e);
        }
      }
    }
    return allHandlerRespond;
  }

  /**
   * called from 'process()'. Loop through all replicas and match them with
   * registered Handlers.
   * 
   */
  private final void handle()
  {
    // set if any replica could not be handled by all its handlers
    boolean needRehandle = false;
    while (!this.eventsQueue.isEmpty())
    {
      if (log.isDebugEnabled())
      {
        log.debug("In Queue: " + this.eventsQueue.size());
      }

      // The queue is cleared before selecting, so events enqueued during this pass leave it
      // non-empty and the while loop runs another pass.
      this.eventsQueue.removeAllElements();

      try
      {
        selectReplicas();
        // Reset only after a select that did not throw.
        this.isNotified = false;
        IReplicaHandler handler = null;

        Enumeration en = replicas.elements();

        while (en.hasMoreElements())
        {
          ReplicaInfo ri = (ReplicaInfo) en.nextElement();

          LockService locker = SystemRegistry.getLockService();
          String lockingValue = ri.toString();

          // The lock key is ri.toString(). A replica already locked is skipped and reselected on a
          // later pass.
          if (locker.isLocked(lockingValue))
          {
            if (log.isDebugEnabled())
            {
              log.debug("ReplicaManagerImpl replica " + lockingValue
                  + " already locked!");
            }
            continue;
          }

          try
          {
            HashMap context = new HashMap();
            context.put("ri", ri);

            // Handling runs under the lock for lockingValue. If the lock is taken between the
            // check above and here, AllreadyInUseException is caught below.
            Boolean result = (Boolean) locker.execute(context,
                new LockHandler() {
                  public Object doSingleSynch(Map ctx) throws Exception
                  {
                    ReplicaInfo _ri = (ReplicaInfo) ctx.get("ri");

                    if (log.isDebugEnabled())
                    {
                      log.debug("HANDLE: " + _ri.dump());
                    }
                    // short pause before handling
                    Thread.sleep(10);
                    

                    if (!handleReplica(_ri))
                    {
                      // The anonymous class cannot assign the non-final local needRehandle, so the
                      // result is passed back through the map.
                      ctx.put("needRehandle", Boolean.TRUE);
                    }else{
                      // unregister success handled
                      optimizer.unregister(_ri.getMakerCode(), _ri.getRuid());
                    }
                    return Boolean.TRUE;
                  }
                }, lockingValue);

            // The flag is read from the map given to execute.
            if (context.get("needRehandle") != null)
            {
              needRehandle = true;
            }
          }
          catch (AllreadyInUseException e)
          {
            if (log.isDebugEnabled())
            {
              log.debug("Replica locked : " + ri, e);
            }
          }
          catch (Exception e)
          {
            log.error("Replica " + ri, e);
          }
        }
      }
      catch (Exception e)
      {
        log.error("handle()", e);
      }
    }
    
    // trigger another round while replicas are still pending
    if (needRehandle || optimizer.hasRegistered()){
      enqueueEvent(null);
    }
  }

  @Override
  protected long getSleepTime()
  {
    // Value loaded from properties when the class was initialized.
    return sleepTime;
  }

  protected void finishSession(Session ss)
  {
    // do nothing
  }
}
