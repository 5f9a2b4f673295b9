package com.belmemex.workplace.login;

/**
 * The interface ISplashScreen.
 * 
 */
public interface ISplashScreen {

  /**
   * Show splash.
   */
  void showSplash();

  /**
   * End splash.
   */
  void endSplash();
}
