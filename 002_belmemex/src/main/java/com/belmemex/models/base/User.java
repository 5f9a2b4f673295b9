/*
 * Keeps a user's profile as named properties read and written through the inherited getProperty
 * and setProperty, and links the user to groups, options and rights through named relations.
 * Rights are matched on both a permission item string and a permitted flag. Removing a right
 * unlinks it at once but keeps the object in removedUserRights until store() has run super.store()
 * and then deletes each queued object. updateFromAccount copies profile fields from an Account
 * only where they differ and reports whether anything changed, without storing.
 */
package com.belmemex.models.base;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.models.personal.Account;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.runtime.IPermissionItemDescriptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class User extends AObject {

    private static final long serialVersionUID = 822945776891649283L;

    private static Log log = LogService.getLog(User.class);

    /**
     * Rights unlinked by removeUserRight but not yet deleted, keyed by the permission item text, a
     * dot and the flag, for example "x.true". store() deletes every value and then empties the
     * map, and addUserRight drops a key when that item and flag are added back before the next
     * store.
     */
    private Map<String, UserRight> removedUserRights = new HashMap<String, UserRight>();

    /**
     * Instances come from the connection rather than a constructor.
     */
    public static User newInstance(IConnection connection){
        return (User) connection
        .newObjectInstance(User.class);
    }

    public String getAccountId() {
        return (String) getProperty("accountId");
    }

    public String getDescription() {
        return (String) getProperty("description");
    }

    public String getFirstName() {
        return (String) getProperty("firstName");
    }

    /**
     * Built from the first and last name properties on each call and does not read the stored
     * "fullName" property. Java string concatenation turns a missing part into "null", so a first
     * name "Ann" with no last name gives "Ann null".
     */
    public String getFullName() {
        return getFirstName() + " " + getLastName();
    }

    public String getLastName() {
        return (String) getProperty("lastName");
    }

    public String getLastPeerId() {
        return (String) getProperty("lastPeerId");
    }

    public String getLoginName() {
        return (String) getProperty("loginName");
    }

    public String getPassword() {
        return (String) getProperty("password");
    }

    public String getEmail() {
        return (String) getProperty("email");
    }

    public Boolean isEmailVisible() {
        return (Boolean) getProperty("isEmailVisible");
    }

    public String getEmail2() {
        return (String) getProperty("email2");
    }

    public Boolean isEmail2Visible() {
        return (Boolean) getProperty("isEmail2Visible");
    }

    public String getOrganization() {
        return (String) getProperty("organization");
    }

    public String getTitle() {
        return (String) getProperty("title");
    }

    public String getBusinessPhone() {
        return (String) getProperty("businessPhone");
    }

    public String getMobilePhone() {
        return (String) getProperty("mobilePhone");
    }

    public String getPrivatePhone() {
        return (String) getProperty("privatePhone");
    }

    public String getState() {
        return (String) getProperty("state");
    }

    public String getHomepage() {
        return (String) getProperty("homepage");
    }

    public String getBlog() {
        return (String) getProperty("blog");
    }

    public Date getBirthday() {
        return (Date) getProperty("birthday");
    }

    public String getCountry() {
        return (String) getProperty("country");
    }

    public String getLanguage() {
        return (String) getProperty("language");
    }

    public String getCity() {
        return (String) getProperty("city");
    }

    public LongBinaryItem getPicture() {
        return (LongBinaryItem) getProperty("picture");
    }

    public String getBelmemexName() {
        return (String) getProperty("belmemexName");
    }

    public void setAccountId(String accountId) {
        setProperty("accountId", accountId);
    }

    public void setDescription(String description) {
        setProperty("description", description);
    }

    public void setFirstName(String firstName) {
        setProperty("firstName", firstName);
    }

    /**
     * Writes the "fullName" property, which getFullName never reads back.
     */
    public void setFullName(String fullName) {
        setProperty("fullName", fullName);
    }

    public void setLastName(String lastName) {
        setProperty("lastName", lastName);
    }

    public void setLastPeerId(String lastPeerId) {
        setProperty("lastPeerId", lastPeerId);
    }

    public void setLoginName(String loginName) {
        setProperty("loginName", loginName);
    }

    public void setPassword(String password) {
        setProperty("password", password);
    }

    public void setEmailVisible(Boolean isEmailVisible) {
        setProperty("isEmailVisible", isEmailVisible);
    }

    public void setEmail(String email) {
        setProperty("email", email);
    }

    public void setEmail2Visible(Boolean isEmail2Visible) {
        setProperty("isEmail2Visible", isEmail2Visible);
    }

    public void setEmail2(String email2) {
        setProperty("email2", email2);
    }

    public void setOrganization(String organization) {
        setProperty("organization", organization);
    }

    public void setHomepage(String homepage) {
        setProperty("homepage", homepage);
    }

    public void setBlog(String blog) {
        setProperty("blog", blog);
    }

    public void setBirthday(Date birthday) {
        setProperty("birthday", birthday);
    }

    public void setLanguage(String language) {
        setProperty("language", language);
    }

    public void setPicture(LongBinaryItem avatar) {
        setProperty("picture", avatar);
    }

    public void setBusinessPhone(String businessPhone) {
        setProperty("businessPhone", businessPhone);
    }

    public void setMobilePhone(String mobilePhone) {
        setProperty("mobilePhone", mobilePhone);
    }

    public void setPrivatePhone(String privatePhone) {
        setProperty("privatePhone", privatePhone);
    }

    public void setState(String state) {
        setProperty("state", state);
    }

    public void setTitle(String title) {
        setProperty("title", title);
    }

    public void setCountry(String country) {
        setProperty("country", country);
    }

    public void setCity(String city) {
        setProperty("city", city);
    }

    public void setBelmemexName(String belmemexName) {
        setProperty("belmemexName", belmemexName);
    }

    // Zugehörige Objekte
    public Collection getUserGroups() {
        return getObjectsByRelation("UserToUserGroup", "userGroupList");
    }

    public void addUserGroup(UserGroup userGroup) {
        addObjectByRelation("UserToUserGroup", "userGroupList", userGroup);
    }

    public void removeUserGroup(UserGroup userGroup) {
        removeObjectByRelation("UserToUserGroup", "userGroupList", userGroup);
    }

    public Collection getUserRights() {
        return getObjectsByRelation("UserToUserRight", "userRightList");
    }

    public Collection getUserOptions() {
        return getObjectsByRelation("UserToUserOption", "userOptionList");
    }

    /**
     * Linear scan of the linked options that returns the first one whose name equals the argument.
     * A null argument matches nothing and yields null.
     */
    public UserOption getUserOption(String name) {
        for (Iterator iterator = getUserOptions().iterator(); iterator
                .hasNext();) {
            UserOption obj = (UserOption) iterator.next();
            if (obj.getName().equals(name)) {
                return obj;
            }
        }
        return null;
    }

    public String getUserOptionValue(String name) {
        UserOption obj = getUserOption(name);
        return obj != null ? obj.getValue() : null;
    }

    /**
     * An existing option is updated in place and stored. Otherwise a new option is created, named,
     * valued, linked to this user and then stored, so the link is in place before that store.
     */
    public void setUserOption(String name, String value) {
        UserOption obj = getUserOption(name);
        if (obj != null) {
            obj.setValue(value);
            obj.store();
        } else {
            obj = UserOption.newInstance(getConnection());
            obj.setName(name);
            obj.setValue(value);
            addUserOption(obj);
            obj.store();
        }
    }

    public void addUserOption(UserOption userOption) {
        addObjectByRelation("UserToUserOption", "userOptionList", userOption);
    }

    public void removeUserOption(UserOption userOption) {
        removeObjectByRelation("UserToUserOption", "userOptionList", userOption);
    }

    /**
     * Both the item and the flag must match, so an allowed and a denied right for the same item
     * are separate entries. The descriptor is compared by its toString() text, which is also the
     * text addUserRight stores.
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

    /**
     * An unset property reads as false, so callers never see null here.
     */
    public Boolean isPending() {
        Boolean result = getPendingNullable();

        return result == null ? Boolean.FALSE : result;
    }

    /**
     * Once the property holds any value, true or false, a request to set TRUE is ignored. FALSE
     * and null are always written. Example: stored false, setPending(TRUE) leaves false; unset,
     * setPending(TRUE) stores true.
     */
    public void setPending(Boolean isPending) {
        Boolean currentIsPending = getPendingNullable();
        if (Boolean.TRUE.equals(isPending) && currentIsPending != null) {
            return;
        }

        setProperty(IS_PENDING_ATTRIBUTE, isPending);
    }
    /**
     * Property key shared by the pending getter and setter.
     */
    private static final String IS_PENDING_ATTRIBUTE = "isPending";

    private Boolean getPendingNullable() {
        return (Boolean) getProperty(IS_PENDING_ATTRIBUTE);
    }

    /**
     * Does nothing when a right with this item and flag is already linked, so repeated calls do
     * not create duplicates.
     */
    public void addUserRight(IPermissionItemDescriptor permissionItem,
            boolean enabled) {
        if (getUserRight(permissionItem, enabled) == null) {
            UserRight obj = UserRight.newInstance(getConnection());
            obj.setIsPermitted(new Boolean(enabled));
            obj.setPermissionItem(permissionItem.toString());
            // The new right gets this user's dynamic spaces before it is linked.
            obj.share(getDynamicSpaces());
            addObjectByRelation("UserToUserRight", "userRightList", obj);
            // A right removed and then added back before store() is taken off the delete queue.
            // The new object replaces it in the relation; the queued object is no longer deleted
            // by store().
            if (removedUserRights.containsKey(permissionItem.toString() + "."
                    + new Boolean(enabled).toString())) {
                removedUserRights.remove(permissionItem.toString() + "."
                        + new Boolean(enabled).toString());
            }
        }
    }

    /**
     * Nothing happens when no matching right is linked. A match is unlinked now and queued under
     * the same "item.flag" key that addUserRight checks.
     */
    public void removeUserRight(IPermissionItemDescriptor permissionItem,
            boolean enabled) {
        UserRight obj = getUserRight(permissionItem, enabled);
        if (obj != null) {
            removeObjectByRelation("UserToUserRight", "userRightList", obj);
            removedUserRights.put(permissionItem.toString() + "."
                    + new Boolean(enabled).toString(), obj);
        }
    }

    @Override
    public void store() {
        // The user and its relations are stored first, so the unlinking is persisted before the
        // right objects are deleted.
        super.store();
        Iterator iterator = removedUserRights.values().iterator();
        while (iterator.hasNext()) {
            // Each deletion is tried on its own. A failure is logged and the loop goes on with the
            // next right.
            try {
                UserRight userRight = (UserRight) iterator.next();
                getConnection().delete(userRight);
            } catch (Exception x) {
                log.error("store()", x);
            }
        }
        // Cleared even after failed deletions, so a right whose delete threw is not tried again.
        removedUserRights.clear();
    }

    /**
     * True when the values differ by equals, including when exactly one is null. Examples: "A" and
     * null gives true, null and "A" gives true, null and null gives false, "A" and "A" gives
     * false.
     */
    private static boolean requireUpdate(Object source, Object target) {
        return source != null && !source.equals(target) || source == null && target != null;
    }

    /**
     * Each field is set only when requireUpdate finds a difference, so equal values leave the
     * property untouched. The result is true if at least one field was set. Nothing is stored
     * here; the caller decides whether to call store().
     */
    public boolean updateFromAccount(Account localPeer) {
        boolean updated = false;

        // The last peer id is taken from the account's local computer.
        if (requireUpdate(getLastPeerId(), localPeer.getLocalComputer().getPeerId())) {
            setLastPeerId(localPeer.getLocalComputer().getPeerId());
            updated = true;
        }

        if (requireUpdate(getBelmemexName(), localPeer.getBelmemexName())) {
            setBelmemexName(localPeer.getBelmemexName());
            updated = true;
        }

        if (requireUpdate(getFirstName(), localPeer.getFirstName())) {
            setFirstName(localPeer.getFirstName());
            updated = true;
        }

        if (requireUpdate(getLastName(), localPeer.getLastName())) {
            setLastName(localPeer.getLastName());
            updated = true;
        }

        if (requireUpdate(getTitle(), localPeer.getTitle())) {
            setTitle(localPeer.getTitle());
            updated = true;
        }

        // The picture is replaced when the account has data and the user has no picture, no
        // picture data, or different bytes. Any error is logged
        // and the remaining fields are still copied.
        try {
            if (localPeer.getPicture() != null) {
                byte[] localPeerData = localPeer.getPicture().getData();
                byte[] remoteUserData = null;
                if (localPeerData != null && (getPicture() == null ||
                    (remoteUserData = getPicture().getData()) == null ||
                    !Arrays.equals(localPeerData,remoteUserData)))
                {
                    // The copied bytes are wrapped in a new item named "picture.jpg", whatever the
                    // account item was called.
                    setPicture(new LongBinaryItem("picture.jpg", localPeerData));
                    updated = true;
                }
            }
        }
        catch (Exception ex) {
            // The error is both printed to standard error and logged.
            ex.printStackTrace();
            log.error("Error during work with user picture:\n", ex);
        }

        if (requireUpdate(getEmail(), localPeer.getEmail())) {
            setEmail(localPeer.getEmail());
            updated = true;
        }

        if (requireUpdate(getEmail2(), localPeer.getEmail2())) {
            setEmail2(localPeer.getEmail2());
            updated = true;
        }

        if (requireUpdate(isEmailVisible(), localPeer.isEmailVisible())) {
            setEmailVisible(localPeer.isEmailVisible());
            updated = true;
        }

        if (requireUpdate(isEmail2Visible(), localPeer.isEmail2Visible())) {
            setEmail2Visible(localPeer.isEmail2Visible());
            updated = true;
        }

        if (requireUpdate(getCountry(), localPeer.getCountry())) {
            setCountry(localPeer.getCountry());
            updated = true;
        }

        if (requireUpdate(getState(), localPeer.getState())) {
            setState(localPeer.getState());
            updated = true;
        }

        if (requireUpdate(getCity(), localPeer.getCity())) {
            setCity(localPeer.getCity());
            updated = true;
        }

        if (requireUpdate(getLanguage(), localPeer.getLanguage())) {
            setLanguage(localPeer.getLanguage());
            updated = true;
        }

        if (requireUpdate(getBirthday(), localPeer.getBirthday())) {
            setBirthday(localPeer.getBirthday());
            updated = true;
        }

        // The user's organization is filled from the account's company field.
        if (requireUpdate(getOrganization(), localPeer.getCompany())) {
            setOrganization(localPeer.getCompany());
            updated = true;
        }

        if (requireUpdate(getBusinessPhone(), localPeer.getBusinessPhone())) {
            setBusinessPhone(localPeer.getBusinessPhone());
            updated = true;
        }

        if (requireUpdate(getMobilePhone(), localPeer.getMobilePhone())) {
            setMobilePhone(localPeer.getMobilePhone());
            updated = true;
        }

        if (requireUpdate(getPrivatePhone(), localPeer.getPrivatePhone())) {
            setPrivatePhone(localPeer.getPrivatePhone());
            updated = true;
        }

        if (requireUpdate(getHomepage(), localPeer.getHomepage())) {
            setHomepage(localPeer.getHomepage());
            updated = true;
        }

        if (requireUpdate(getBlog(), localPeer.getBlog())) {
            setBlog(localPeer.getBlog());
            updated = true;
        }

        // Stays false when every compared field already matched and the picture was unchanged or
        // absent.
        return updated;
    }

    @Override
    public String toString() {
        // Produces one tab-indented line per field, starting with a line break. Missing values
        // print as "null".
        StringBuilder buffer = new StringBuilder();
        buffer.append("\n\tAccountId: ").append(getAccountId());
        buffer.append("\n\tBelmemexName: ").append(getBelmemexName());
        buffer.append("\n\tId: ").append(getId());
        buffer.append("\n\tpeerId: ").append(getLastPeerId());
        buffer.append("\n\tlogin: ").append(getLoginName());
        buffer.append("\n\tFullName: ").append(getFullName());
        buffer.append("\n\te-mail: ").append(getEmail());
        buffer.append("\n\tCreatedBy: ").append(getCreatedByUserName());
        buffer.append("\n\tCreationTime: ").append(getCreationTime());
        buffer.append("\n\tDesc: ").append(getDescription());

        return buffer.toString();
    }
}
