/*
 * Holds a BObject together with a role descriptor; two instances are equal only when both parts
 * are equal, so the same object under two roles gives two distinct values.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.models.base.BObject;
import com.belmemex.repository.runtime.IRoleDescriptor;

/**
 * Contains related object with predefined role.
 */
public class RelatedObject {
    private IRoleDescriptor roleDescriptor;
    private BObject object;

    public RelatedObject(IRoleDescriptor roleDescriptor, BObject object) {
        this.roleDescriptor = roleDescriptor;
        this.object = object;
    }

    public BObject getObject() {
        return object;
    }

    public void setObject(BObject object) {
        this.object = object;
    }

    public IRoleDescriptor getRoleDescriptor() {
        return roleDescriptor;
    }

    public void setRoleDescriptor(IRoleDescriptor roleDescriptor) {
        this.roleDescriptor = roleDescriptor;
    }

    /**
     * Equality reads the current fields, so calling a setter changes which instances this one
     * equals; anything other than a RelatedObject, including null, is never equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof RelatedObject) {
        	RelatedObject relatedObject = (RelatedObject) obj;
            return relatedObject.getObject().equals(getObject())
                    && relatedObject.getRoleDescriptor().equals(getRoleDescriptor())
                    ;
        }
        return false;
    }    
}
