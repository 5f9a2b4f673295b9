/*
 * Public-field copy of a group's description, name and both relation lists.
 */
package com.belmemex.models.base;

import java.util.Collection;

public class UserGroupVO extends AObjectVO {

    public String description;
    public String name;
    public Collection userRightListByUserGroupToUserRight;
    public Collection userListByUserToUserGroup;

}
