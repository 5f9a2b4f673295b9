package com.belmemex.workplace.login;

/**
 * The interface ILoginProcessDialog.
 * 
 */
public interface ILoginProcessDialog {

  /**
   * Gets the selected action.
   * 
   * @return the action
   */
  LoginAction getAction();
}
