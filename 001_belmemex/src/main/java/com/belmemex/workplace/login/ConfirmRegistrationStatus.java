package com.belmemex.workplace.login;

/**
 * The Enum ConfirmRegistrationStatus.
 * 
 */
public enum ConfirmRegistrationStatus {

  /** The SUCCESS. */
  SUCCESS(0),

  /** The FAILURE. */
  FAILURE(1),
  
  /** The NO_CONNECTION. */
  NO_CONNECTION(2),
  
  /** The COMMUNICATION_PROBLEM. */
  COMMUNICATION_PROBLEM(3);

  /** The m_value. */
  private int mValue;

  /**
   * Instantiates a new ConfirmRegistrationStatus.
   * 
   * @param value
   *          the value
   */
  private ConfirmRegistrationStatus(int value) {
    mValue = value;
  }
  
  /**
   * Gets the value.
   * 
   * @return the value
   */
  public int getValue() {
    return mValue;
  }

  /**
   * Converts int to ConfirmRegistrationStatus.
   * 
   * @param value
   *          the value
   * @return the confirm registration status, or null if none matches
   */
  public static ConfirmRegistrationStatus valueOf(int value) {
    // Returns the first constant whose code matches, so the codes must stay unique.
    for (ConfirmRegistrationStatus e : ConfirmRegistrationStatus.values()) {
      if (e.mValue == value)
        return e;
    }
    // Any code other than 0 to 3 yields null rather than an exception, so callers must check for
    // it.
    return null;
  }
}
