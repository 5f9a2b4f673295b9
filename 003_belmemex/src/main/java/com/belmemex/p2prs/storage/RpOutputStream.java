/*
 * Opens a new file named by the replica inside the storage directory. It passes that file, the
 * cipher, the replica's zipe flag and the CRC flag to the base stream's init. The stored file is
 * exposed so callers can read its size.
 */
package com.belmemex.p2prs.storage;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2ptl.security.EnOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;

final class RpOutputStream extends EnOutputStream {
  
  private File outFile = null;

  RpOutputStream(File storage, ReplicaInfo replica, Cipher cipher,
      boolean isCrc32) throws FileNotFoundException, IOException {
    super();
    
    outFile = new File(storage, replica.makeName());
    
    // Each replica name can be written only once; an existing file stops construction before any
    // byte is touched.
    if (outFile.exists()) {
      Logger.trace(this, "FAE: " + outFile.getAbsolutePath());
      RSErrMessage.throwRuntimeException(RSErrMessage.FILE_ALR_EXISTS);
    } 
    init(new FileOutputStream(outFile), cipher, replica.getZipe(), isCrc32);
  }
  
  File getFile() {
    return outFile;
  }
}
