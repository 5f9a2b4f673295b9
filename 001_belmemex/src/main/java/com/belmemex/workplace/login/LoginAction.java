package com.belmemex.workplace.login;

/**
 * Contains actions which you can select from Login dialog.
 * 
 */
public enum LoginAction {

  /** The Local_Login. */
  Local_Login(1),

  /** The CUD_Login. */
  CUD_Login(2), 
  
  /** The Register. */
  Register(3),
  
  /** The Restart. */
  Restart(4),
  
  /** The Exit. */
  Exit(5);

  /** The value. */
  private int value;

  /**
   * Instantiates a new loginAction.
   * 
   * @param value
   *          the value
   */
  private LoginAction(int value) {
    this.value = value;
  }

  /**
   * Gets the value.
   * 
   * @return the value
   */
  public int getValue() {
    return value;
  }

  /**
   * Converts int to loginAction.
   * 
   * @param value
   *          the value
   * @return the loginAction
   */
  public static LoginAction valueOf(int value) {
    // Returns the first constant whose code matches, so the codes must stay unique.
    for (LoginAction e : LoginAction.values()) {
      if (e.value == value)
        return e;
    }
    // Any code outside 1 to 5, including 0, yields null.
    return null;
  }

}
