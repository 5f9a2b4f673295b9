/*
 * Represents a single permission item in one of two forms: a wrapped PermissionItemDescriptor from
 * the repository, or a bare item name such as the fixed class items. Every item keeps a reference
 * to the permission that contains it. Accessors use the wrapped descriptor when present; otherwise
 * they return the bare name for the name and for every caption.
 */
package com.belmemex.repository.runtime;

import com.belmemex.repository.LanguageDescriptor;
import com.belmemex.repository.PermissionItemDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class IPermissionItemDescriptorImpl implements IPermissionItemDescriptor{
    private PermissionItemDescriptor descriptor;
    private IPermissionDescriptor container;
    private String itemName;

    public IPermissionItemDescriptorImpl(IPermissionDescriptor container, PermissionItemDescriptor descriptor) {
        if (descriptor == null || container == null)
            throw new IllegalArgumentException();
        this.descriptor = descriptor;
        this.container = container;
    }

    public IPermissionItemDescriptorImpl(IPermissionDescriptor container, String itemName) {
        // Blank names are rejected too, since a name like "  " trims to length 0.
        if (container == null || itemName == null || itemName.trim().length() == 0)
            throw new IllegalArgumentException();
        this.itemName = itemName;
        this.container = container;
    }

    public String getName() {
        return descriptor != null ? descriptor.getName() : itemName;
    }

    public String getCaption() {
        return descriptor != null ? descriptor.getCaption() : itemName;
    }

    public String getCaption(ILanguageDescriptor language) {
        if (descriptor == null)
            return itemName;
        LanguageDescriptor languageDescriptor = 
            (LanguageDescriptor) descriptor.getRepositoryDescriptor().
                    getLanguagesMap().get(language.getName());

        return descriptor.getDisplayedCaption(languageDescriptor);
    }

    /**
     * Each element must be a PermissionItemDescriptor, or the cast fails. The result keeps the
     * collection's iteration order.
     */
    static List convertCollection(IPermissionDescriptor container, Collection collection) {
        List list = new ArrayList(collection.size());
        for (Iterator iter = collection.iterator(); iter.hasNext();)
            list.add(new IPermissionItemDescriptorImpl(container, (PermissionItemDescriptor)iter.next()));
        return list;
    }

    public boolean equals(Object o) {
        if (!(o instanceof IPermissionItemDescriptorImpl))
            return false;
        IPermissionItemDescriptorImpl p = (IPermissionItemDescriptorImpl)o;
        // Bare-name items compare by name only, not by container, so two "View" items from
        // different permissions are equal.
        return descriptor != null ? descriptor.equals(p.descriptor) : itemName.equals(p.itemName);
    }

    public String toString() {
        // A declared item prints as the permission name, a dot, then the item name; for example,
        // "Orders" and "Approve" give "Orders.Approve". The permission name comes from the wrapped
        // descriptor, not from container. A bare item prints only its name.
        return descriptor != null ? 
                (new StringBuilder()).append(descriptor.getPermissionDescriptor().getName())
                .append(".").append(this.getName()).toString() : itemName;
    }

    public IPermissionDescriptor getPermissionDescriptor() {
        return container;
    }

}
