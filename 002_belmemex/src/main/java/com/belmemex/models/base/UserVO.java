/*
 * Public-field copy of a user's stored properties, with collections for its options, rights and
 * groups and ids for the created-by and modified-by objects.
 */
package com.belmemex.models.base;

import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.ObjectId;

import java.util.Collection;
import java.util.Date;

public class UserVO extends AObjectVO {

    public String accountId;
    public String description;
    public String firstName;
    public String fullName;
    public String lastName;
    public String lastPeerId;
    public String loginName;
    public String password;
    public String email;
    public String organization;
    /**
     * Starts as null, which User.isPending reads as false and which still lets
     * User.setPending(TRUE) take effect.
     */
    public Boolean isPending = null;
    public Collection userOptionListByUserToUserOption;
    public Collection userRightListByUserToUserRight;
    public ObjectId bobjectByCreatedBy__id;
    public Collection userGroupListByUserToUserGroup;
    public ObjectId bobjectByModifiedBy__id;
    public String title;
    public String country;
    public String language;
    public String state;
    public String city;
    public Date birthday;
    public String businessPhone;
    public String mobilePhone;
    public String privatePhone;
    public String email2;
    /**
     * Both visibility flags default to false rather than null.
     */
    public Boolean isEmailVisible = Boolean.FALSE;
    public Boolean isEmail2Visible = Boolean.FALSE;
    public String homepage;
    public String blog;
    public LongBinaryItem picture;
    public String belmemexName;
}
