/*
 * Adapts a RelationDescriptor to IRelationDescriptor by forwarding id, name, caption and
 * direction, and wraps its two roles on demand. Each role getter creates a new
 * IRoleDescriptorImpl, so callers should compare roles with equals, which compares the wrapped
 * role descriptors.
 */
package com.belmemex.repository.runtime;

import com.belmemex.repository.LanguageDescriptor;
import com.belmemex.repository.RelationDescriptor;

public class IRelationDescriptorImpl implements IRelationDescriptor{
    private RelationDescriptor descriptor;

    public IRelationDescriptorImpl(RelationDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    ///////////////////////////////////////////////////////////////
    // IRelationDescriptor implementation
    //
    
    public String getId() {
        return descriptor.getId();
    }

    public String getName() {
        return descriptor.getName();
    }

    public String getCaption() {
        return descriptor.getCaption();
    }

    public String getCaption(ILanguageDescriptor language) {
        // An unknown language name gives a null lookup, which goes straight to
        // getDisplayedCaption.
        LanguageDescriptor languageDescriptor = 
            (LanguageDescriptor) descriptor.getRepositoryDescriptor().
                getLanguagesMap().get(language.getName());
        return descriptor.getDisplayedCaption(languageDescriptor);
    }

    public int getDirection() {
        return descriptor.getDirection();
    }

    public IRoleDescriptor getRoleA() {
        return new IRoleDescriptorImpl(descriptor.getRoleA());
    }

    public IRoleDescriptor getRoleB() {
        return new IRoleDescriptorImpl(descriptor.getRoleB());
    }

    public boolean equals(Object o) {
        return o instanceof IRelationDescriptorImpl ?
                descriptor.equals(((IRelationDescriptorImpl) o).descriptor) : false;
    }

    /**
     * Wraps the array element by element and keeps its order and length.
     */
    static IRelationDescriptor[] convertArray(RelationDescriptor[] descs) {
        IRelationDescriptor[] array = new IRelationDescriptor[descs.length];
        for (int i = 0; i < descs.length; i++)
            array[i] = new IRelationDescriptorImpl(descs[i]);
        return array;
    }

    /**
     * Role A is checked first, so if both roles share roleName, A is returned. A name matching
     * neither role returns null, and matching is exact and case-sensitive.
     */
    public IRoleDescriptor getRole(String roleName) {
        if (descriptor.getRoleA().getName().equals(roleName))
            return getRoleA();
        if (descriptor.getRoleB().getName().equals(roleName))
            return getRoleB();
        return null;
    }

}
