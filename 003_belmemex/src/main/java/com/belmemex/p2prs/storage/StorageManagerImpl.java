/*
 * Keeps replica files in an "rsio" folder under the service home, which is created on
 * construction. Replicas are written and read through RpOutputStream and RpInputStream, and each
 * gets a fresh cipher from newCipher. In secure mode the constructor builds a DES key once and
 * every cipher reuses it; otherwise the cipher is null. Each saveReplica variant streams its input
 * into a new file named by ReplicaInfo.makeName and returns the stored file's length. getReplica
 * and calcCRC32 later find the file by that same name. Static helpers copy files and delete
 * directory trees.
 */
package com.belmemex.p2prs.storage;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.ReplicationServiceFactory;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.fetch.FetchDownloadSession;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2ptl.destructive.IDestructive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 *  This class is a agregate for the local replica storage 
 *  on the filesystem. 
 *    
 */
final class StorageManagerImpl implements IDestructive, IStorageManager {

  /**
   * Root for all replica files and peer directories; set once in the constructor.
   */
  private File storage = null;
  /**
   * Stays null when secure mode is off, and newCipher never reads it then.
   */
  private SecretKey key = null;
  private boolean isSecure = true;
  private static final String RSIO = "rsio";

  StorageManagerImpl(IReplicationService service)
      throws Exception {
    super();
    
    RSErrMessage.throwNullPointerException(service);
    // Only this last level is created with mkdir, so the service home must already exist or
    // construction fails with a runtime exception.
    File defaultDir = new File(service.getHome(), RSIO);
    Logger.trace(this, "CTOR for: " + defaultDir.getAbsolutePath()); 

    if (!defaultDir.exists()) {
      if (!defaultDir.mkdir()) {
        RSErrMessage.throwRuntimeException(RSErrMessage.FAILED_MK_IODIR);
      }
    }
    if (defaultDir != null) {
      storage = defaultDir;
    }
    // Read once, so switching secure mode later has no effect on this instance.
    isSecure = service.isSecureMode(); 
    if (isSecure) {
      Logger.trace(this, "Enable secure storage for: " + service.getServiceId());     
      // placeholder key material, combined with the service id below
		  byte [] keybits = {   
          0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
          0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
          0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
          0x00, 0x00 
		  };
      String serviceId = service.getServiceId(); 
      for (int i = 0; i < serviceId.length() & i < keybits.length; i++) {
        keybits[i] = (byte) (keybits[i] & serviceId.charAt(i)) ;
      } 
		  DESKeySpec desKeySpec = new DESKeySpec(keybits);
		  SecretKeyFactory secretKeyFactory = 
		      SecretKeyFactory.getInstance("DES");
		  key = secretKeyFactory.generateSecret(desKeySpec);
		}
  }
  
  @Override
  public void destruct() {
    Logger.trace(this, "{} DTOR");
  }
  
  /*
   * (non-Javadoc)
   * @see com.belmemex.p2prs.storage.IStorageManager#makeDirectory(com.belmemex.p2prs.
   * peer.PeerInfo)
   */
  @Override
  public boolean makeDirectory(PeerInfo peerInfo) {
    RSErrMessage.throwNullPointerException(peerInfo);
    // The peer directory is named by the peer's numeric code and sits directly under the storage
    // root, which the constructor guarantees exists.
    File peerDir = new File(storage, String.valueOf(peerInfo.getCode()));
    Logger.trace(this, "makeDirectory() for: " + peerDir.getAbsolutePath());

    // Returns true whenever something already exists at that path; otherwise the result is
    // mkdir's.
    return (peerDir.exists()) ? true : peerDir.mkdir();
  }
  
  /*
   * (non-Javadoc)
   * @see com.belmemex.p2prs.storage.IStorageManager#saveReplica(byte[],
   * com.belmemex.p2prs.replica.ReplicaInfo, boolean)
   */
  @Override
  public long saveReplica(byte[] data, ReplicaInfo replica, boolean isCrc32)
      throws IOException, FileNotFoundException {
    RSErrMessage.throwNullPointerException(data);
    RSErrMessage.throwNullPointerException(replica);
    
    RpOutputStream reOutStream = null;
    // The stream is created before the try, so a failing constructor leaves nothing to close, and
    // an existing replica file makes this throw.
    reOutStream = new RpOutputStream(storage, replica, newCipher(Cipher.ENCRYPT_MODE), isCrc32);
    try {
      reOutStream.write(data);
    } finally {
      reOutStream.close();
    } 
    // The length is taken after close so all buffered output is counted; it is the size on disk,
    // which need not equal data.length when a cipher or the zipe flag applies.
    return reOutStream.getFile().length();
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.belmemex.p2prs.storage.IStorageManager#saveReplica(java.io.File,
   * com.belmemex.p2prs.replica.ReplicaInfo, boolean)
   */
  @Override
  public long saveReplica(File file, ReplicaInfo replica, boolean isCrc32)
      throws IOException {
    RSErrMessage.throwNullPointerException(file);
    RSErrMessage.throwNullPointerException(replica);
    
    RpOutputStream reOutStream = null;
    // The source is opened first and closed in finally even if creating the output stream fails;
    // reOutStream then stays null and is skipped.
    FileInputStream fileInStream = new FileInputStream(file);
    int len = -1;
    int buferSize = (0x10000); // 64K
    byte[] buf = new byte[buferSize];
    try {
      reOutStream = new RpOutputStream(storage, replica, newCipher(Cipher.ENCRYPT_MODE), isCrc32);
      // Copies in 64K blocks; the last read may be shorter, so only len bytes are written each
      // time.
      while ((len = fileInStream.read(buf, 0, buferSize)) != -1) { 
        reOutStream.write(buf, 0, len);
      }
    } finally { 
      buf = null;
      fileInStream.close();
      if (reOutStream != null) reOutStream.close();
    }
    return reOutStream.getFile().length();
  }

  /* (non-Javadoc)
   * 
   * @see com.belmemex.p2prs.storage.IStorageManager#saveReplica(java.io.InputStream,
   * com.belmemex.p2prs.replica.ReplicaInfo, boolean)
  */  
  @Override
  public long saveReplica(InputStream stream, ReplicaInfo replica, boolean isCrc32)
      throws IOException {
    RSErrMessage.throwNullPointerException(replica);
    // The caller keeps ownership of stream; it is read to its end but never closed here.
    RSErrMessage.throwNullPointerException(stream);

    RpOutputStream reOutStream = null;
    reOutStream = new RpOutputStream(storage, replica, newCipher(Cipher.ENCRYPT_MODE), isCrc32);
    
    int len = -1;
    int buferSize = (0x10000); // 64K
    byte[] buf = new byte[buferSize];
    
    try { 
      while ((len = stream.read(buf, 0, buferSize)) != -1) { 
        reOutStream.write(buf, 0, len);
      }
    } finally {
      buf = null;
      reOutStream.close();
    }
    
    return reOutStream.getFile().length();
  }
    
  /*
   * (non-Javadoc)
   * 
   * @see com.belmemex.p2prs.storage.IStorageManager#getReplica(com.belmemex.p2prs.
   * replica.ReplicaInfo)
   */
  @Override
  public File getReplica(ReplicaInfo replica) {
    RSErrMessage.throwNullPointerException(replica);
    // Only builds the path; the file may not exist, and callers such as calcCRC32 check that
    // themselves.
    return (new File(storage, replica.makeName()));
  }

  @Override
  public InputStream getReplicaAsStream(ReplicaInfo replica) throws Exception {
    RSErrMessage.throwNullPointerException(replica);
    // The caller must close the returned stream; it reads the raw stored file and uses a decrypt
    // cipher built from the same key as the writers.
    return (new RpInputStream(storage, replica, newCipher(Cipher.DECRYPT_MODE)));
  }
 
  public File getStorageDirectory() {
    return storage;
  }
  
  //-------------------------------------------------------------------------

  /*
   * Removes the whole home directory of the given service.
   */
  public static final boolean removeServiceStorage(String instanceId) {
    RSErrMessage.throwNullPointerException(instanceId);
    
    // The whole service home is removed, not just the rsio folder inside it.
    File toDelete = ReplicationServiceFactory.createHomePath(instanceId);
    Logger.trace(StorageManagerImpl.class, "REMOVE SERVICE|STORAGE: " 
                 + instanceId +  "|" + toDelete.getAbsolutePath());
    return deleteDirs(toDelete);
  }

  /**
   * This method is deleting dirs and all files in this dir
   * 
   * @param deleteableDir - what dir we need to remove
   * @return True if dir was deleted and false otherwise
   */
  public static final boolean deleteDirs(File deleteableDir) {
    File [] files = null;
    File canonicalDir = null;
    try {
      canonicalDir = deleteableDir.getCanonicalFile();
    } catch (IOException e) {
      return false;
    }
    // Refuses any path whose canonical form differs from its absolute form, for example one
    // reached through a symbolic link or containing "..", so deletion never follows a link
    // elsewhere.
    if (!canonicalDir.equals(deleteableDir.getAbsoluteFile())) {
      return false;
    }
    
    files = canonicalDir.listFiles();
    
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        // A plain delete removes files and empty directories; a non-empty directory fails it and
        // is emptied and removed by the recursive call instead.
        if (file.delete()) {
          Logger.trace(StorageManagerImpl.class, "FILE DELETED: " + file.getAbsolutePath());
        } else if (file.isDirectory()) {
          StorageManagerImpl.deleteDirs(file);
        }
      }
    }
    // Only the outcome of deleting this top directory is returned; failures inside are just left
    // behind.
    boolean isDeleted = deleteableDir.delete();
    Logger.trace(StorageManagerImpl.class, "DIR's DELETEED: " + isDeleted + "|" 
        + deleteableDir.getAbsolutePath());
    return isDeleted; 
  }
  
  /**
   * Copies the content of one file to another. <p/>
   * 
   */
  public static final void copy(File fromFile, File toFile) throws IOException {
    RSErrMessage.throwNullPointerException(fromFile);
    RSErrMessage.throwNullPointerException(toFile);
    
    FileInputStream from = null;
    FileOutputStream to = null;
    
    try {
      if (!fromFile.exists() || !fromFile.isFile()) {
        throw new IOException("Invalid file");
      } 
      if (!fromFile.canRead()) {
        throw new IOException("Unreadable file");
      }
      // A missing target is allowed and gets created; an existing one is truncated by
      // FileOutputStream.
      if (toFile.exists() && toFile.isFile() && !toFile.canWrite()) {
        throw new IOException("Unwriteable file");
      }
      
      from = new FileInputStream(fromFile);
      to = new FileOutputStream(toFile);
      
      byte[] buffer = new byte[65536];
      int bytesRead;
  
      while ((bytesRead = from.read(buffer)) != -1) {
        to.write(buffer, 0, bytesRead); // write
      }
    } finally {
      // Close failures are only logged, so a copy whose data was fully written still returns
      // normally.
      if (from != null) {
        try {
          from.close();
        } catch (IOException e) {
          Logger.warning(e.getMessage());
        }
      }
      if (to != null) {
        try {
          to.close();
        } catch (IOException e) {
          Logger.warning(e.getMessage());
        }
      }
    }
  }

  /**
   * Returns null when secure mode is off. Otherwise it returns a new DES cipher in the given mode,
   * and any setup failure becomes an IOException for the stream callers.
   */
  private final Cipher newCipher(int mode) throws IOException {
    Cipher cipher = null;
    if (isSecure) {
      try {
        cipher = Cipher.getInstance("DES");
        cipher.init(mode, key);
      } catch (Exception ex) {
        Logger.error(this, ex);
        throw new IOException(ex.getMessage());
      }
    }
    return cipher;
  }

  @Override
  public CRC32 calcCRC32(ReplicaInfo replica) {
    // Same as the two-argument form with no fetch session to keep alive.
    return calcCRC32(replica, null);
  }
  
  @Override
  public CRC32 calcCRC32(ReplicaInfo replica, FetchDownloadSession session) { 
    int len = -1;
    int buferSize = (0x10000); // 64K
    byte[] buf = null;
    String filePath = null;

    FileInputStream stream = null;
    CRC32 crc32 = null;
    // A missing replica file skips the whole block and returns null.
    File file = getReplica(replica); 

    if (file.exists()) {
      crc32 = new CRC32();
      try {
        filePath = file.getPath();
        stream = new FileInputStream(filePath);
        buf = new byte[buferSize];
        int count = 0;
        try {
          while ((len = stream.read(buf)) != -1) {
            // keep the fetch session alive on every 5th block
            if (session != null && ((count++ % 5) == 0)) {
              session._actualizeSessionTicker();
            }
            crc32.update(buf, 0, len);
          }
        } catch (IOException ex) {
          Logger.error(this, ex);
          // A read failure returns null rather than a partial checksum.
          crc32 = null;
        }
        stream.close();
        stream = null;
      } catch (Exception ex) {
        Logger.error(this, ex);
      }
    }
    return crc32;
  }
}
