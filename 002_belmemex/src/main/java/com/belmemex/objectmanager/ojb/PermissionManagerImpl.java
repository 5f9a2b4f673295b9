package com.belmemex.objectmanager.ojb;

import com.belmemex.models.base.User;
import com.belmemex.models.base.UserGroup;
import com.belmemex.models.base.UserRight;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IPermissionManager;
import com.belmemex.repository.runtime.IPermissionDescriptor;
import com.belmemex.repository.runtime.IPermissionItemDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class PermissionManagerImpl implements IPermissionManager {

    private IConnection connection;
    /**
     * Filled only by initGrantedOperations; grant, revoke and clearRights store changes but leave
     * this set untouched until it is rebuilt.
     */
    private Set         granted = new HashSet();    // The set of granted operations for current user/session

    public PermissionManagerImpl(IConnection aConnection) {
        connection = aConnection;
        initGrantedOperations();
    }

    /** Initializes the list of granted operations
     */
    void initGrantedOperations() {
        // The user is reloaded by id to read current groups and rights; if it no longer exists the
        // set is left as it was, empty after construction, so nothing is permitted.
        User usr = connection.getUser();
        User refreshedUsr = (User)connection.getByObjectId(usr.getId());
        if (refreshedUsr == null) {
            return;
        }
        // make internal pool of granted operations for the user
        granted.clear();
        // Group rights apply in iteration order, so a denial in a later group removes a grant from
        // an earlier one.
        Iterator grIt = refreshedUsr.getUserGroups().iterator();
        while (grIt.hasNext()) {
            UserGroup aGrp = (UserGroup)grIt.next();
            Iterator rightsIt = aGrp.getUserRights().iterator();
            while (rightsIt.hasNext()) {
                UserRight aUserRight = (UserRight)rightsIt.next();
                if (aUserRight.getIsPermitted()) {
                    granted.add(aUserRight.getPermissionItem());
                } else {
                    granted.remove(aUserRight.getPermissionItem());
                }
            }
        }
        // go through user rights and overwrite group rights
        Iterator urIt = refreshedUsr.getUserRights().iterator();
        while (urIt.hasNext()) {
            UserRight aUserRight = (UserRight)urIt.next();
            if (aUserRight.getIsPermitted()) {
                 granted.add(aUserRight.getPermissionItem());
            } else {
                granted.remove(aUserRight.getPermissionItem());
            }
        }
    }

    /** Search a permission item descriptor uniquely identified by permission name
     * and item name
     * @return found permission item
     */
    private IPermissionItemDescriptor getItemDescriptor(Class permissionClass, String name) {
        // Returns null when the permission class or item is unknown; isPermitted then answers
        // false, while grant passes the null on.
        IPermissionItemDescriptor res = null;
        IRepositoryDescriptor repository = connection.getRepositoryDescriptor();
        IPermissionDescriptor perm = repository.getPermission(permissionClass);
        if (perm != null) {
            res = perm.getPermissionItem(name);
        }
        return res;
    }

    /** Returns <code>true</code> if user has the right to make operation. Operation
     * is represented by the string operationName.
     */
    public boolean isPermitted(String operationName) {
        // Looks up the plain string, so it matches only if stored permission items equal that
        // string.
        return granted.contains(operationName);
    }

    /** Return <code>true</code> if the specified permission item is granted
     * to current session <code>User</code>.
     */
    public boolean isPermitted(IPermissionItemDescriptor item) {
        boolean res = false;
        if (item != null) {
            // Compares by item.toString(), so stored entries must equal that string form.
            res = granted.contains(item.toString());
        }
        return res;
    }

    /** Return <code>true</code> if <code>PermissionItem</code> which is identified
     * by permissionClass and itemName, is granted to current <code>User</code>.
     */
    public boolean isPermitted(Class permissionClass, String itemName) {
        boolean res = false;
        IPermissionItemDescriptor item = getItemDescriptor(permissionClass, itemName);
        if (item != null) {
            res = isPermitted(item);
        }
        return res;

    }

    /** Return <code>true</code> if <code>PermissionItem</code> which is identified
     * by permission name className and itemName, is granted to current <code>User</code>.
     */
    public boolean isPermitted(String className, String itemName) {
        boolean res = false;
        IPermissionDescriptor permission = connection.getRepositoryDescriptor().getPermission(className);
        if (permission != null) {
            res = isPermitted(permission.getPermissionItem(itemName));
        }
        return res;
    }

    /** This method applies to group of permissions to investigate whether
     * <code>User<code> is allowed to perform compound operation.
     * It return <code>true</code> if <code>User</code> has right the 
     * all operations in the moment. Actually this method just check that 
     * each element from checkedItems collection is contained in granted.
     */
    public boolean isAllPermitted(Collection checkedItems) {
        boolean res = false;
        // A null collection gives false, while an empty one gives true since containsAll of
        // nothing holds.
        if (checkedItems != null) res = granted.containsAll(checkedItems);
        return res;
    }

    /** Grant permission to do operation represented by <code>PermissionItemDescriptor</code>.
     * Granting will be saved by current connection.
     */
    public void grant(User usr, IPermissionItemDescriptor op) {
        // The opposite right is removed first so the user keeps at most one right per item before
        // storing.
        usr.removeUserRight(op,false);
        usr.addUserRight(op,true);
        usr.store();
    }


    /** Allow operation represented by permission class permissionClass and operation item name itemName.
     */
    public void grant(User usr,Class permissionClass, String itemName) {
        grant (usr, getItemDescriptor(permissionClass,itemName));
    }

    /** Grant permission to do operation represented by <code>PermissionItemDescriptor</code>.
     * Granting will be saved by current connection.
     */
    public void grant(UserGroup grp, IPermissionItemDescriptor op) {
        grp.removeUserRight(op,false);
        grp.addUserRight(op,true);
        grp.store();
    }

    /** Allow operation represented by permission class permissionClass and operation item name itemName.
     */
    public void grant(UserGroup grp, Class permissionClass, String itemName) {
        grant(grp,getItemDescriptor(permissionClass,itemName));
    }


    /** Revoke permission to do operation represented by <code>PermissionItemDescriptor</code>. 
     * Revoking will be saved by current connection.
     */
    public void revoke(User usr, IPermissionItemDescriptor op) {
        usr.removeUserRight(op,true);
        usr.addUserRight(op,false);
        usr.store();
    }

    /** Revoke permission to do operation represented by <code>PermissionItemDescriptor</code>. 
     * Revoking will be saved by current connection.
     */
    public void revoke(UserGroup grp, IPermissionItemDescriptor op) {
        // Mirrors grant: the permitting right is removed first, then an explicit denial is added,
        // which overrides group grants for users.
        grp.removeUserRight(op,true);
        grp.addUserRight(op,false);
        grp.store();
    }

    /** Clear permission for user
     */
    public void clearRights(User usr, IPermissionItemDescriptor op) {
        // Removes both the permitting and the denying right, so the item falls back to group
        // rights.
        usr.removeUserRight(op,true);
        usr.removeUserRight(op,false);
        usr.store();
    }

    /** Clear permission for group
     */
    public void clearRights(UserGroup grp, IPermissionItemDescriptor op) {
        grp.removeUserRight(op,true);
        grp.removeUserRight(op,false);
        grp.store();
    }

}
