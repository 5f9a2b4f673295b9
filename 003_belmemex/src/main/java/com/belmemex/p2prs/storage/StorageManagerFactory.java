/*
 * Static entry point that builds the storage manager for a replication service and forwards the
 * file helpers for copying, recursive delete and service-home removal to the package-private
 * implementation. Code outside the package never names StorageManagerImpl directly.
 */
package com.belmemex.p2prs.storage;

import com.belmemex.p2prs.IReplicationService;

import java.io.File;
import java.io.IOException;

public class StorageManagerFactory {
  
  /*
   *  Creates a new StorageManager instance for the given service.
   */
  public static final IStorageManager newStorageManager(IReplicationService service)
      throws Exception {
    return new StorageManagerImpl(service);
  }
  
  public static final void copy(File fromFile, File toFile) throws IOException {
    StorageManagerImpl.copy(fromFile, toFile);
  }
  
  public static final boolean deleteDirs(File deleteableObject) {
    return StorageManagerImpl.deleteDirs(deleteableObject);
  }
  
  public static final boolean removeServiceStorage(String serviceId) {
    return StorageManagerImpl.removeServiceStorage(serviceId);
  }
}
