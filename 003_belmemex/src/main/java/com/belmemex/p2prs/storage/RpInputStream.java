package com.belmemex.p2prs.storage;

import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2ptl.security.DeInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.crypto.Cipher;

/**
 * This class present facade to {@link FileInputStream}
 * also add transparent support for encrypted data
 */
final class RpInputStream extends DeInputStream {
  
  RpInputStream(File storage, ReplicaInfo replica, Cipher cipher)
      throws FileNotFoundException, IOException {
    super();
    
    init(new FileInputStream(new File(storage, replica.makeName())), cipher, 
          replica.getZipe());
  } 
}
