/*
 * Adapts a RoleDescriptor, one end of a relation, to IRoleDescriptor and wraps its class and
 * relation on demand. Navigation to the other end compares this role with role A of its relation.
 * Both equals and hashCode delegate to the wrapped descriptor, so these wrappers can serve as hash
 * keys.
 */
package com.belmemex.repository.runtime;

import com.belmemex.repository.LanguageDescriptor;
import com.belmemex.repository.RelationDirection;
import com.belmemex.repository.RoleDescriptor;

class IRoleDescriptorImpl implements IRoleDescriptor {
    private RoleDescriptor descriptor;

    public IRoleDescriptorImpl(RoleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /////////////////////////////////////////////////////////
    // IRoleDescriptor implementation
    //

    public String getName() {
        return descriptor.getName();
    }

    public String getCaption() {
        return descriptor.getCaption();
    }

    public String getCaption(ILanguageDescriptor language) {
    	LanguageDescriptor languageDescriptor = 
            (LanguageDescriptor) descriptor.getRepositoryDescriptor().
                getLanguagesMap().get(language.getName());

        return descriptor.getDisplayedCaption(languageDescriptor);
    }

    public int getCardinality() {
        return descriptor.getCardinality();
    }

    public IClassDescriptor getClassDescriptor() {
        // The class is the role's source class, wrapped anew on each call.
        return new IClassDescriptorImpl(descriptor.getSourceClass());
    }

    public IRelationDescriptor getRelationDescriptor() {
        return new IRelationDescriptorImpl(descriptor.getRelationDescriptor());
    }

    public IRoleDescriptor getConnectedRole() {
        // Returns role B when this role equals role A, and role A otherwise.
        return new IRoleDescriptorImpl(
                descriptor.getRelationDescriptor().getRoleA().equals(descriptor) ?
                descriptor.getRelationDescriptor().getRoleB() : 
                descriptor.getRelationDescriptor().getRoleA());
    }

    public boolean isVisibleInClass() {
        // False only for role B of a uni-directional relation. Role A is always visible, and role
        // B is visible whenever the relation is not uni-directional.
        return !descriptor.equals(descriptor.getRelationDescriptor().getRoleB()) ||
                descriptor.getRelationDescriptor().getDirection() != RelationDirection.UNI_DIRECTIONAL;
    }

    public boolean equals(Object o) {
        return o instanceof IRoleDescriptorImpl ?
            descriptor.equals(((IRoleDescriptorImpl) o).descriptor) : false;
    }

    public int hashCode() {
        return descriptor.hashCode();
    }

    public boolean isAutoDelete() {

        return descriptor.isAutoDelete();

    }



}
