package com.belmemex.objectmanager;

import java.io.ObjectInputStream;

/**
 * Interface, which receive changes processing data packets. 
 */
public interface IChangesReceiver {
  
  /**
   * Process data packet
   * @param input object input stream 
   * @param objectId object ID 
   */
  public void processData(ObjectInputStream input, String objectId);
}
