package com.belmemex.p2prs.storage;

import com.belmemex.p2prs.fetch.FetchDownloadSession;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.ReplicaInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public interface IStorageManager {

  /**
   * Create storage directory for {@link PeerInfo}
   * 
   * @param peerInfo - peer that need to storage directory
   * @return return TRUE if directory exists or was created FALSE otherwise
   */
  public boolean makeDirectory(PeerInfo peerInfo);
  
  /**
   * Calculate CRC32 checksum over replica 
   * 
   * @param replica - for this replica we calculate CRC32
   * @return CRC32 for this replica
   */  
  public CRC32 calcCRC32(ReplicaInfo replica);
  
  /**
   * Calculate CRC32 checksum over replica while keeping the fetch session alive
   * 
   * @param replica - for this replica we calculate CRC32
   * @param session - fetch session to keep alive, may be null
   * @return CRC32 for this replica
   */  
  public CRC32 calcCRC32(ReplicaInfo replica, FetchDownloadSession session);
  
  /**
   * Stored incoming byte array to local storage
   * 
   * @param data - replica data to store
   * @param replica - for this replica we storing data 
   * @param isCrc32 enable for calculate crc32 while replica saving
   * @return size of the stored file
   * @throws IOException
   * @throws FileNotFoundException
   */
  public long saveReplica(byte [] data, ReplicaInfo replica, boolean isCrc32) throws IOException,
          FileNotFoundException;
 
  /**
   * Stored incoming file to local storage
   *  
   * @param file file to store 
   * @param replica - for this replica we storing file 
   * @param isCrc32 enable for calculate crc32 while replica saving
   * @return size of the stored file
   * @throws IOException
   */
  public long saveReplica(File file, ReplicaInfo replica, boolean isCrc32) throws IOException;
  
  /**
   * Stored incoming stream to local storage
   *  
   * @param stream input stream to store 
   * @param replica - for this replica we storing stream
   * @param isCrc32 enable for calculate crc32 while replica saving
   * @return size of the stored file
   * @throws IOException
   */  
  public long saveReplica(InputStream stream, ReplicaInfo replica, boolean isCrc32) throws IOException;
  
  /**
   * Return the file that holds the stored replica data
   * 
   * @param replica - what need
   * @return reference for file that hold replica data
   */
  public File getReplica(ReplicaInfo replica);
 
  /**
   * Return the stored replica as a decoding stream

   * @param replica - what need
   * @return input stream for hold replica data
   * @throws Exception
   */
  public InputStream getReplicaAsStream(ReplicaInfo replica) throws Exception;
}
