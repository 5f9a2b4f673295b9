/*
 * Public-field copy of a right, with owner ids for a group and for a user.
 */
package com.belmemex.models.base;

import com.belmemex.repository.ObjectId;

public class UserRightVO extends AObjectVO {

    public Boolean isPermitted;
    public String permissionItem;
    public ObjectId userGroupByUserGroupToUserRight__id;
    public ObjectId userByUserToUserRight__id;

}
