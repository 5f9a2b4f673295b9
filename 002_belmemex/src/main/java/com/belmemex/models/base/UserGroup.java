/*
 * Stores a named group of users with its own list of rights, using the same queued-delete scheme
 * as User: removed rights are unlinked at once and deleted only after super.store(). Re-adding a
 * queued right relinks the queued object instead of creating a new one. Two convenience overloads
 * look up a permission item by permission class or by name in the repository descriptor and add it
 * as an allowed right.
 */
package com.belmemex.models.base;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.runtime.IPermissionDescriptor;
import com.belmemex.repository.runtime.IPermissionItemDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserGroup extends AObject {

    private static final long serialVersionUID = -7833156042727185215L;

    private static Log log = LogService.getLog(UserGroup.class);

    /**
     * Rights unlinked by removeUserRight and awaiting deletion, keyed by permission item text, a
     * dot and the flag. The raw map holds UserRight values.
     */
    private Map removedUserRights = new HashMap();

    public String getDescription() {
        return (String) getProperty("description");
    }

    public String getName() {
        return (String) getProperty("name");
    }

    public void setDescription(String description) {
        setProperty("description", description);
    }

    public void setName(String name) {
        setProperty("name", name);
    }

    public static UserGroup newInstance(IConnection connection){
        return (UserGroup) connection.newObjectInstance(UserGroup.class);
    }

    // Zugehörige Objekte
    public Collection getUserRights() {
        return getObjectsByRelation("UserGroupToUserRight", "userRightList");
    }

    /**
     * Matches on both the item's toString() text and the permitted flag, so an allowed and a
     * denied right for one item are separate entries.
     */
    public UserRight getUserRight(IPermissionItemDescriptor permissionItem,
            boolean enabled) {
        for (Iterator iterator = getUserRights().iterator(); iterator.hasNext();) {
            UserRight obj = (UserRight) iterator
            .next();
            String testPermissionItem = obj.getPermissionItem();
            boolean testEnabled = obj.getIsPermitted().booleanValue();
            if (testPermissionItem.equals(permissionItem.toString())
                    && testEnabled == enabled)
                return obj;
        }
        return null;
    }

    public void addUserRight(IPermissionItemDescriptor permissionItem,
            boolean enabled) {
        // A right with this item and flag that is already linked makes the call do nothing.
        if (getUserRight(permissionItem, enabled) == null) {
            // Cancels a pending delete for the same key and links that right back, so store()
            // neither removes a right that was added back nor leaves it unlinked.
            if (removedUserRights.containsKey(permissionItem.toString() + "."
                    + new Boolean(enabled).toString())) {
                addObjectByRelation("UserGroupToUserRight", "userRightList",
                        (UserRight) removedUserRights.remove(permissionItem.toString() + "."
                        + new Boolean(enabled).toString()));
                return;
            }
            UserRight obj = UserRight.newInstance(getConnection());
            obj.setIsPermitted(new Boolean(enabled));
            obj.setPermissionItem(permissionItem.toString());
            // A newly created right gets this group's dynamic spaces before it is linked.
            obj.share(getDynamicSpaces());
            addObjectByRelation("UserGroupToUserRight", "userRightList", obj);
        }
    }

    /**
     * Generates IPermissionItemDescriptor object 
     * from Permissions set by permission class and string description
     * of PermissionItem then add it to UserRight list  
     * @param permissionClass - type of Permissions
     * @param permissionItem - String describing permission item
     */
    public void addUserRight(Class permissionClass, String permissionItem) {
        // If either the permission or its item is not found, the method returns without adding
        // anything. A found item is always added with the flag true.
        IPermissionDescriptor permissionDescriptor = null;
        IPermissionItemDescriptor permissionItemDescriptor = null;
        permissionDescriptor = getConnection().getRepositoryDescriptor()
        .getPermission(permissionClass);
        if (permissionDescriptor != null) {
            permissionItemDescriptor = permissionDescriptor
            .getPermissionItem(permissionItem);
            if (permissionItemDescriptor != null)
            addUserRight(permissionItemDescriptor, true);
        }
    }

    /**
     * Generates IPermissionItemDescriptor object 
     * from name of Permissions and string description
     * of PermissionItem then add it to UserRight list  
     * @param permissionName - name of Permissions
     * @param permissionItem - String describing permission item
     */
    public void addUserRight(String permissionName, String permissionItem) {
        // Same lookup as the class overload but by permission name; an unknown name or item adds
        // nothing.
        IPermissionDescriptor permissionDescriptor = null;
        IPermissionItemDescriptor permissionItemDescriptor = null;
        permissionDescriptor = getConnection().getRepositoryDescriptor()
        .getPermission(permissionName);
        if (permissionDescriptor != null) {
            permissionItemDescriptor = permissionDescriptor
            .getPermissionItem(permissionItem);
            if (permissionItemDescriptor != null)
                addUserRight(permissionItemDescriptor, true);
        }
    }

    /**
     * Nothing happens when no matching right is linked. A match is unlinked and queued under the
     * key that addUserRight checks.
     */
    public void removeUserRight(IPermissionItemDescriptor permissionItem,
            boolean enabled) {
        UserRight obj = getUserRight(permissionItem, enabled);
        if (obj != null) {
            removeObjectByRelation("UserGroupToUserRight", "userRightList", obj);
            removedUserRights.put(permissionItem.toString() + "."
                    + new Boolean(enabled).toString(), obj);
        }
    }

    public Collection getUsers() {
        // Same relation name as User.getUserGroups, read here from the user-list side.
        return getObjectsByRelation("UserToUserGroup", "userList");
    }

    public void addUser(User user) {
        addObjectByRelation("UserToUserGroup", "userList", user);
    }

    public void removeUser(User user) {
        removeObjectByRelation("UserToUserGroup", "userList", user);
    }

    @Override
    public void store() {
        // The group is stored before the queued rights are deleted. Each delete failure is logged
        // and skipped, and the queue is cleared afterwards even if some deletes failed.
        super.store();
        for (Iterator iterator = removedUserRights.values().iterator(); iterator.hasNext();) {
            try {
                UserRight userRight = (UserRight)iterator.next();
                getConnection().delete(userRight);
            } catch (Exception x) {
                log.error("store()", x);
            }
        }
        removedUserRights.clear();
    }

    @Override
    public String toString() {
        // Returns the name property, which may be null.
        return getName();
    }
}
