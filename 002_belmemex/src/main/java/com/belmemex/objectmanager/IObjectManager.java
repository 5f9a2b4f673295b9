package com.belmemex.objectmanager;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.runtime.IEnumDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

/**
 * Interface, which specify objects manager 
 */
public interface IObjectManager{
  /**
   * Get repository descriptor, which determines Iceberg repository structure.
   *
   * @return static description of the iceberg repository structure
   */
  public IRepositoryDescriptor getRepositoryDescriptor();
    
  /**
   * Get Collection of instances of DynamicSpaces for object manager
   * @return Collection of DynamicSpaces for object manager
   */
  public Collection getDynamicSpaces();
  
  /**
   * Get dynamic space by name string
   * specific for object manager.
   * @param name DynamicSpace name 
   * @return DynamicSpace specified by name 
   */
  public DynamicSpace getDynamicSpace(String name);  
  
  /**
   * Get dynamic space by id
   * specific for object manager.
   * @param id DynamicSpace id 
   * @return DynamicSpace specified by id
   */
  public DynamicSpace getDynamicSpace(ObjectId id);
  
  /**
   * Create new dynamic space and store it
   * @param name of space
   * @param description of space
   * @param user that creates dynamic space
   * @return new dynamic space
   */
  public DynamicSpace addDynamicSpace(String name, String description, ObjectId user); 
  
  /**
   * Drop existing dynamic space
   * @param dynamicSpace space to drop
   */
  public void dropDynamicSpace(DynamicSpace dynamicSpace);
  
  /**
   * Reprocess data packets for specific dynamic space from stream
   * @param dynamicSpace dynamic space for which packets are processed
   * @param input input stream with packets
   * @param packetId packet ID
   */
  public void reprocessPackets(DynamicSpace dynamicSpace, InputStream input, String packetId);
  
  /**
   * Restore data for specific dynamic  space from stream
   * @param dynamicSpace dynamic space for which restore is processed
   * @param input input stream to restore 
   */
  public void restore(DynamicSpace dynamicSpace, InputStream input);
  
  /**
   * Get connection instance for user from specific dynamicSpace
   * @param userId ID of "current" user
   * @param password user password
   * @param dynamicSpace chosen dynamic space for connection
   * @return connection to specific dynamic space for user
   */
  public IConnection getConnection(String userId, String password, DynamicSpace dynamicSpace);
  
  /**
   * Get connection instance for user from specific dynamicSpace
   * @param userId ID of "current" user
   * @param password user password
   * @param dynamicSpace chosen dynamic space for connection
   * @param language symbolic language name 
   * @return connection to specific dynamic space for user
   */
  public IConnection getConnection(String userId, String password, DynamicSpace dynamicSpace, String language);
    
  /**
   * Get map of enum values for specific enum descriptor
   * @param enumDescriptor 
   * @return map of enum values
   */
  public Map getRuntimeEnumValues(IEnumDescriptor enumDescriptor);
   
  /**
   * Method returns next value by specified unique sequence name.
   * @param seqName sequence name, i.e. unique name of sequence generator to obtain value for
   * @return next value for sequence specified by seqName parameter.
   */
  public Integer getSequenceValue(String seqName);
  
  /**
   * Method returns folder, where binaries are stored
   * @return file which represent binary folder
   */
  public File getBinariesFolder();
  
  // Method to obtain internal OM connection, which allows to work with all user spaces
  public IConnection getInternalOMConnection(); 
  
  /**
   * Takes the same image as updateDatabase and returns a text report, so the image can be
   * inspected before it is applied.
   */
  public StringBuffer analyzeDatabaseBeforeUpdate(byte[] image);
  public void updateDatabase(byte[] image);

  /**
   * Shut down object manager
   */
  public void shutdown();
}
