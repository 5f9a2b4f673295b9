package com.belmemex.objectmanager;

import java.io.File;

/**
 * Transport of object changes between peers. A connection sends the data packets of its changes
 * through it and receives the packets of other peers as its {@link IChangesReceiver}.
 *
 * @see IConnection#registerChangesAwareConnector
 */
public interface IChangesAwareConnector {

  /**
   * Sets the receiver of incoming data packets.
   * @param receiver the receiver, or null to detach
   */
  public void setChangesReceiver(IChangesReceiver receiver);

  /**
   * Sends a data packet.
   * @param file file holding the serialized data packet
   */
  public void sendData(File file);
}
