package com.belmemex.p2prs.sync;

import com.belmemex.p2prs.bo.MetaDataIds;
import com.belmemex.p2prs.utils.ObjectByteBufferLimit;
import com.belmemex.p2prs.utils.ObjectByteBufferProtocol;

import java.io.InvalidClassException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes MetaDataIds entries as flat object groups and reads them back. Each group is the peer id,
 * the id count and then that many replica ids.
 */
public class MetaDataBuffer extends ObjectByteBufferProtocol {

  public MetaDataBuffer(int maxBufferSize, int bufferType) {
    super(maxBufferSize, bufferType);
  }

  public void addMetaDataIds(MetaDataIds metaData)
                      throws ObjectByteBufferLimit,
                             UnsupportedEncodingException {
    String peerId = metaData.getPeer();
    List<Long> ids = metaData.getReplica();
    // Two slots for the peer id and count plus one per id. A peer "p" with ids 7 and 9 becomes
    // ["p", 2, 7L, 9L].
    Object[] obj = new Object[ids.size() + 2];
    obj[0] = peerId;
    obj[1] = new Integer(ids.size());
    int i = 2;
    for (Long id : ids) {
      obj[i++] = id;  
    }
    addObjectArray(obj);
  }
  
  public static List<MetaDataIds> deserealizeMetadata(byte[] container)
      throws InvalidClassException, UnsupportedEncodingException {

    Object[] mdIds = deserialize(container);
    int i = 0;
    List<MetaDataIds> container1 = new ArrayList<MetaDataIds>();
    // Reads groups one after another until the array is used up. A count that disagrees with the
    // ids that follow shifts every later group and causes a ClassCastException or an index error.
    while (i < mdIds.length) {
      String peerId = (String)mdIds[i++];
      int size = (Integer)mdIds[i++];
      List<Long> ids = new ArrayList<Long>(); 
      for (int k = 0; k < size; k++) {
        ids.add((Long)mdIds[i++]);
      } 
      container1.add(new MetaDataIds(peerId, ids));
    }
    return container1;
  }

}
