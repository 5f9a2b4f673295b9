package com.belmemex.objectmanager;

/**
 * Exception in case connection called after it was closed
 */
public class ConnectionClosedException extends OmRuntimeException {
  public ConnectionClosedException(){
    // The message is a fixed literal, so every closed-connection failure reports the same text.
    super("Illegal operation, connection was closed");
  }
}
