package com.belmemex.objectmanager;

/**
 * Exception in case of failed data exchange
 */
public class DataSendException extends RuntimeException {
  /**
   * Create new instance
   * @param e "real" exception, cause of the failure
   */  
  public DataSendException(Exception e){
    // Unchecked wrapper, so callers need not declare it. The original exception is kept as the
    // cause.
    super(e);
  }
}
