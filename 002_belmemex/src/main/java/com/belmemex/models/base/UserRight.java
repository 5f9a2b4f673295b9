/*
 * Holds one permission entry as an item string and a permitted flag. User and UserGroup match
 * rights on both values, so an allowed and a denied right for the same item are different objects.
 */
package com.belmemex.models.base;

import com.belmemex.objectmanager.IConnection;

public class UserRight extends AObject {

    private static final long serialVersionUID = 5283284875022612545L;

    public Boolean getIsPermitted() {
        return (Boolean) getProperty("isPermitted");
    }

    public String getPermissionItem() {
        return (String) getProperty("permissionItem");
    }

    public void setIsPermitted(Boolean isPermitted) {
        setProperty("isPermitted", isPermitted);
    }

    public void setPermissionItem(String permissionItem) {
        setProperty("permissionItem", permissionItem);
    }

    public static UserRight newInstance(IConnection connection){
        return (UserRight) connection
        .newObjectInstance(UserRight.class);
    }
}
