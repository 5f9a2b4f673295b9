/*
 * Represents a permission in one of two forms: a declared PermissionDescriptor, which may also be
 * linked to a repository class of the same name, or a permission built purely from a class. Name
 * and caption calls use the declared descriptor first and fall back to the class. When a class is
 * linked, the item list adds four fixed items (View, Create, Modify, Delete) after the declared
 * items. convertArray builds the repository's full permission list: every declared permission,
 * followed by one class-only permission for each class.
 */
package com.belmemex.repository.runtime;

import com.belmemex.repository.LanguageDescriptor;
import com.belmemex.repository.PermissionDescriptor;

import java.util.ArrayList;
import java.util.List;

public class IPermissionDescriptorImpl implements IPermissionDescriptor {
    private PermissionDescriptor descriptor;
    //If this object is used to represent class permission
    private IClassDescriptor classDesc;

    public IPermissionDescriptorImpl(IRepositoryDescriptor repository, PermissionDescriptor permissionDescriptor) {
        if (repository == null)
            throw new IllegalArgumentException();
        descriptor = permissionDescriptor;
        // The class lookup uses the permission's name, so a declared permission named after a
        // class gets both parts and offers its declared items plus the fixed ones.
        classDesc = repository.getClassDescriptor(permissionDescriptor.getName());
        if (permissionDescriptor == null && classDesc == null)
            throw new IllegalStateException();
    }

    /**
     * Class-only form: descriptor stays null, so every accessor takes its class branch.
     */
    public IPermissionDescriptorImpl(IClassDescriptor classDesc) {
        if (classDesc == null)
            throw new IllegalArgumentException();
        this.classDesc = classDesc;
    }

    ///////////////////////////////////////////////////////////////
    //IPermissionDescriptor implementation
    //

    public String getName() {
        return descriptor != null ? descriptor.getName() : classDesc.getName();
    }

    public String getCaption() {
        // In class-only form, the class name serves as the caption, not a class caption.
        return descriptor != null ? descriptor.getCaption() : classDesc.getName();
    }

    public String getCaption(ILanguageDescriptor language) {
        if (descriptor == null)
            return classDesc.getCaption(language);
        LanguageDescriptor languageDescriptor = 
            (LanguageDescriptor)descriptor.getRepositoryDescriptor().
                getLanguagesMap().get(language.getName());

        return descriptor.getDisplayedCaption(languageDescriptor);
    }

    public IPermissionItemDescriptor[] getPermissionItems() { 
        List list = new ArrayList();
        if (descriptor != null)
            list.addAll(IPermissionItemDescriptorImpl
                        .convertCollection(this, descriptor.getPermissionItemsMap().values()));
        if (classDesc != null)
        {
            list.add(new IPermissionItemDescriptorImpl(this, "View"));
            list.add(new IPermissionItemDescriptorImpl(this, "Create"));
            list.add(new IPermissionItemDescriptorImpl(this, "Modify"));
            list.add(new IPermissionItemDescriptorImpl(this, "Delete"));
        }
        return (IPermissionItemDescriptor[])list.toArray(new IPermissionItemDescriptor[list.size()]); 
    }
    
    /**
     * Rebuilds the full item array on each call and returns the first name match, so a declared
     * item named "View" shadows the fixed one. Returns null when nothing matches.
     */
    public IPermissionItemDescriptor getPermissionItem(String name) {
        IPermissionItemDescriptor[] items = getPermissionItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].getName().equals(name))
                return items[i];
        return null;
    }

    /**
     * Each class also gets its own entry, so a class named by a declared permission appears twice
     * in the result.
     */
    static IPermissionDescriptor[] convertArray(IRepositoryDescriptor repository, PermissionDescriptor[] descriptors) {
        List list = new ArrayList();
        for (int i = 0; i < descriptors.length; i++)
            list.add(new IPermissionDescriptorImpl(repository, descriptors[i]));
        IClassDescriptor classDescriptors[] = repository.getClasses();
        for (int i = 0; i < classDescriptors.length; i++)
            list.add(new IPermissionDescriptorImpl(classDescriptors[i]));
        return (IPermissionDescriptor[])list.toArray(new IPermissionDescriptor[list.size()]);
    }

    public boolean equals(Object o) {
        // When a declared descriptor is present, only the descriptors are compared; class-only
        // entries are compared by class.
        if (o instanceof IPermissionDescriptorImpl)
            return descriptor != null ? 
                        descriptor.equals(((IPermissionDescriptorImpl) o).descriptor) : classDesc.equals(((IPermissionDescriptorImpl) o).classDesc);
        else
            return false;
    }

    public IClassDescriptor getClassDescriptor() {
        return classDesc;
    }

}
