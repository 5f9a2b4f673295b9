package com.belmemex.p2prs.sync;

import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.BitMask;
import com.belmemex.p2prs.replica.ReplicaHolder;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.utils.ObjectByteBufferLimit;
import com.belmemex.p2prs.utils.ObjectByteBufferProtocol;

import java.io.InvalidClassException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes ReplicaInfo metadata as flat object groups and rebuilds ReplicaInfo objects from them.
 * Each group has eleven fixed fields in a set order, then a holder count and the holder peer ids.
 */
public class ReplicaInfoBuffer extends ObjectByteBufferProtocol {

  public ReplicaInfoBuffer(int maxBufferSize, int bufferType) {
    super(maxBufferSize, bufferType);
  }

  public void addReplicaInfo(ReplicaInfo metaData)
                      throws ObjectByteBufferLimit,
                             UnsupportedEncodingException {
    List<Object> container  = new ArrayList<Object>();
   
    // Field order here must match the setter order in deserealizeMetadata exactly, since fields
    // are matched by position alone.
    container.add(metaData.getPeerInfo().getId());
    container.add(new Long(metaData.getRuid())); 
    container.add(new Long(metaData.getCrc()));
    container.add(metaData.getType());  
    container.add(new Long(metaData.getSize()));
    container.add(new Boolean(metaData.getZipe()));
    container.add(new Integer(metaData.getPrio()));
    container.add(new Boolean(metaData.getMulti()));
    container.add(new Integer(metaData.getPieceNbr()));
    container.add(new Integer(metaData.getPieceSize()));
    container.add(new Long(metaData.getVersion()));
    
    Map<PeerInfo, ReplicaHolder> holderList = metaData.getReplicaHolderList();
    // A replica with two holders produces a group of 14 objects: 11 fixed fields, the count, and
    // two ids.
    container.add(new Integer(holderList.size()));
    // Only holder ids are sent, in the map's key iteration order; each holder's bit state is
    // dropped.
    for (PeerInfo peerInfo : holderList.keySet()) {
      container.add(new String(peerInfo.getId()));
    }

    addObjectArray(container.toArray());
  }
  
  public static List<ReplicaInfo> deserealizeMetadata(byte[] container)
      throws InvalidClassException, UnsupportedEncodingException {

    Object[] mdIds = deserialize(container);
    int counter = 0;
    List<ReplicaInfo> container1 = new ArrayList<ReplicaInfo>();
    while (counter < mdIds.length) {
      String peerId = (String)mdIds[counter++];
      // Each replica gets a PeerInfo built from the id alone, so fields other than the id are not
      // carried over.
      ReplicaInfo metaData = ReplicaInfo.valueOf(new PeerInfo(peerId));
      metaData.setRuid((Long)mdIds[counter++]); 
      metaData.setCrc((Long)mdIds[counter++]);
      metaData.setType((String)mdIds[counter++]);
      metaData.setSize((Long)mdIds[counter++]);
      metaData.setZipe((Boolean)mdIds[counter++]);
      metaData.setPrio((Integer)mdIds[counter++]);
      metaData.setMulti((Boolean)mdIds[counter++]);
      metaData.setPieceNbr((Integer)mdIds[counter++]);
      metaData.setPieceSize((Integer)mdIds[counter++]);
      metaData.setVersion((Long)mdIds[counter++]);
      int holderSize = (Integer)mdIds[counter++];
      for (int k = 0; k < holderSize; k++) {
        PeerInfo peer = new PeerInfo((String)mdIds[counter++]);
        // Holders come back with a new BitMask(0), because their bit state was never sent.
        metaData.addHolder(peer, new ReplicaHolder(metaData, peer,
                                                   new BitMask(0)));
      } 
      container1.add(metaData);
    }
    return container1;
  }

}
