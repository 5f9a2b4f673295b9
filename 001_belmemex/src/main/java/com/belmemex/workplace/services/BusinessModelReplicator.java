/*
 * Connects the business model to peer replication under the replica type "m". Inbound replicas
 * arrive through handle, which reads the replica bytes from the replication service's storage and
 * posts them, together with the global space adapter, as an UpdateModelNotification on the
 * notification server. Outbound model bytes leave through replicate. register must run before
 * either path, since both use the service it stores, and unregister clears that service again.
 */
package com.belmemex.workplace.services;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.replica.IReplicaHandler;
import com.belmemex.p2prs.replica.ReplicaEvent;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.workplace.services.notification.NotificationServer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Replicator for BelmemexModel.
 * 
 */
public class BusinessModelReplicator implements IReplicaHandler {

  /** The logger. */
  private static Log log = LogService.getLog(BusinessModelReplicator.class);
  /** Replica type. */
  static String MODEL_REPLICA_TYPE = "m"; //$NON-NLS-1$

  /**
   * Set by register and cleared by unregister; null whenever the handler is not registered.
   */
  private IReplicationService replicaService;
  private IGlobalSpaceAdapter gsAdapter;

  BusinessModelReplicator(IGlobalSpaceAdapter gsAdapter) {
    this.gsAdapter = gsAdapter;
  }

  /**
   * Always returns true: a failure while reading or posting the replica is only logged, and the
   * stream is closed in the finally block either way. If register was never called, the null
   * service fails inside the try and is logged the same way.
   */
  public boolean handle(ReplicaEvent replicaEvent) {
    ReplicaInfo ri = replicaEvent.getEvent();
    if (log.isDebugEnabled())
      log.debug("Replica is beeing processed: " + ri.toString() //$NON-NLS-1$
          + " in domain " + replicaEvent.getService().getDomain().toString()); //$NON-NLS-1$
    InputStream is = null;
    try {
      is = replicaService.getStorageManager().getReplicaAsStream(
          ri);
      byte[] packet = StreamUtils.toBytes(is);
      UpdateModelNotification ev = new UpdateModelNotification(packet,
          gsAdapter);
      NotificationServer.getInstance().registerNotification(ev);
      log.debug("Replica has been processed: " + ri.toString()); //$NON-NLS-1$
    } catch (Exception e) {
      BusinessModelReplicator.log.error("handle()", e); //$NON-NLS-1$
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          BusinessModelReplicator.log.error("handle()", e); //$NON-NLS-1$
        }
      }
    }
    return true;
  }

  public String getSupportedType() {
    return MODEL_REPLICA_TYPE;
  }

  /**
   * Publishes the model changes to remote peers.
   * 
   * @param packet
   *          the packet
   */
  public void replicate(byte[] packet) {

    // Unlike handle, sending without a registered service throws instead of logging.
    if (replicaService == null)
      throw new RuntimeException(
          "Replicator has not been registered in replication service"); //$NON-NLS-1$

    try {
      if (log.isDebugEnabled())
        log.debug("Sending outbound packet (model binary) in domain: " //$NON-NLS-1$
            + replicaService.getDomain().toString());

      replicaService.replicate(packet, MODEL_REPLICA_TYPE, (byte) 0, true);
      if (log.isDebugEnabled())
        log.debug("Outbound packet has been sent, size = " + packet.length); //$NON-NLS-1$
    } catch (Exception e) {
      // Send failures are logged and not rethrown, so callers cannot tell whether the packet left.
      BusinessModelReplicator.log.error("replicate()", e); //$NON-NLS-1$
    }
  }

  /**
   * Register.
   * 
   * @param replicaService
   *          the replica service
   */
  public void register(IReplicationService replicaService) {
    // The service is stored before the handler is registered with the replica manager.
    this.replicaService = replicaService;
    replicaService.getReplicaManager().register(this);
  }

  /**
   * Unregister.
   */
  public void unregister() {
    // Must follow register, because the stored service is needed to reach the replica manager.
    replicaService.getReplicaManager().unregister(this);
    this.replicaService = null;
  }
}
