package com.belmemex.p2prs.sync;

import com.belmemex.p2prs.replica.ReplicaBitMaskInfo;
import com.belmemex.p2prs.utils.ObjectByteBufferLimit;
import com.belmemex.p2prs.utils.ObjectByteBufferProtocol;

import java.io.InvalidClassException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes ReplicaBitMaskInfo entries as flat object groups that all share one source peer id,
 * stored once at the start. Each entry is the peer id, the ruid, a bit count and then the bits.
 */
public class ReplicaBitMaskInfoBuffer extends ObjectByteBufferProtocol {

  public ReplicaBitMaskInfoBuffer(int maxBufferSize, int bufferType) {
    super(maxBufferSize, bufferType);
  }

  public void addReplicaBitMaskInfo(ReplicaBitMaskInfo metaData)
                      throws ObjectByteBufferLimit,
                             UnsupportedEncodingException {
    List<Object> container  = new ArrayList<Object>();
    if (isEmpty()) {
      // source peer id is written only once, at the buffer start
      container.add(metaData.getSrcPeerId());
    }

    container.add(metaData.getPeerId());
    container.add(new Long(metaData.getRuid())); 
    // The deserializer reads exactly this many bits. It must equal the number of entries that
    // getBitmask yields, or the following entries are misread.
    container.add(new Integer(metaData.getTrueBitSetSize()));
    for (Integer bit : metaData.getBitmask()) {
      container.add(bit);
    }
    addObjectArray(container.toArray());
  }
  
  public static List<ReplicaBitMaskInfo> deserealizeMetadata(byte[] container)
      throws InvalidClassException, UnsupportedEncodingException {

    Object[] mdIds = deserialize(container);
    int counter = 0;
    List<ReplicaBitMaskInfo> container1 = new ArrayList<ReplicaBitMaskInfo>();
    // The single leading source id is given to every rebuilt entry. For ["s", "p", 5L, 2, 1, 4]
    // that yields one entry for peer "p" with ruid 5, source "s" and true bits 1 and 4.
    String srcPeerId = (String)mdIds[counter++];
    while (counter < mdIds.length) {
      String peerId = (String)mdIds[counter++];
      long ruid = (Long)mdIds[counter++];
      int trueBitSize = (Integer)mdIds[counter++];

      ReplicaBitMaskInfo metaData = new ReplicaBitMaskInfo(peerId, ruid, srcPeerId);
      
      for (int k = 0; k < trueBitSize; k++) {
        metaData.addTrueBit((Integer)mdIds[counter++]);
      } 
      container1.add(metaData);
    }
    return container1;
  }

}
