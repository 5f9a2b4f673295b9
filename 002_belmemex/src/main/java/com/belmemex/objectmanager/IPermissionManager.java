package com.belmemex.objectmanager;

import java.util.Collection;

/**
 * Answers whether the user of a connection may perform operations (permission items).
 *
 * @see IConnection#getPermissionManager()
 */
public interface IPermissionManager {

  /**
   * @param className permission name (a class name for class permissions)
   * @param itemName permission item (operation) name
   * @return true if the item is granted to the user of the connection
   */
  public boolean isPermitted(String className, String itemName);

  /**
   * @param checkedItems permission items
   * @return true if every item is granted to the user of the connection
   */
  public boolean isAllPermitted(Collection checkedItems);
}
