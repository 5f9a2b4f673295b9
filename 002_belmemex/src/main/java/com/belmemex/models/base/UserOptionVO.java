/*
 * Public-field copy of an option's fields plus the id of its owning user.
 */
package com.belmemex.models.base;

import com.belmemex.repository.ObjectId;

public class UserOptionVO extends AObjectVO {

    public String description;
    public String name;
    public String value;
    public ObjectId userByUserToUserOption__id;

}
