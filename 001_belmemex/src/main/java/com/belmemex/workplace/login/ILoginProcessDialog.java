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

  /**
   * Gets the entered user name.
   * 
   * @return the user name
   */
  String getUsername();

  /**
   * Gets the entered password.
   * 
   * @return the password
   */
  String getPassword();
}
