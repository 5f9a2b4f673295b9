/*
 * Supplies an array of basic user info records.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.services.cud.userinfo.BaseUserInfo;

public interface IBaseUserInfoProvider
  {
   public BaseUserInfo[] getBaseUserInfos();
  }
