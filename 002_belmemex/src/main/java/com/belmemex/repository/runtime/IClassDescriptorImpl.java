/*
 * Adapts a repository ClassDescriptor to the runtime interface by delegation, creating a new
 * adapter for every related descriptor it returns. Name lookups use the descriptor's "All"
 * variants, while the lookup by id scans the adapted attribute array linearly. Role queries merge
 * relations where the class is source and where it is target, pairing each hosted role with its
 * connected role. Equality and hashing follow the wrapped descriptor.
 */
package com.belmemex.repository.runtime;

import com.belmemex.repository.AttributeDescriptor;
import com.belmemex.repository.ClassDescriptor;
import com.belmemex.repository.FormDescriptor;
import com.belmemex.repository.ImageDescriptor;
import com.belmemex.repository.LanguageDescriptor;
import com.belmemex.repository.RelationDescriptor;
import com.belmemex.repository.RepositoryDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class IClassDescriptorImpl implements IClassDescriptor {

    private ClassDescriptor descriptor;

    public String getId() {
        return descriptor.getId();
    }

    public String getName() {
        return descriptor.getName();
    }

    public String getCaption() {
        return descriptor.getCaption();
    }

    public String getCaption(ILanguageDescriptor languageDescriptor) {
        LanguageDescriptor lang = (LanguageDescriptor)descriptor.getRepositoryDescriptor().getLanguagesMap().get(languageDescriptor.getName());
        return descriptor.getDisplayedCaption(lang);    
    }

    public IAttributeDescriptor getAttributeDescriptor(String name) {
        // A null result from the descriptor is returned as null rather than being wrapped.
        AttributeDescriptor attr = descriptor.getAttributeDescriptorAll(name);
        return (attr != null) ? (new IAttributeDescriptorImpl(attr)) : null;
    }

    public IAttributeDescriptor getAttributeDescriptorById(String id) {

        // The full adapter array is rebuilt on each call and the first attribute whose id matches
        // is returned, or null when none does, so cost grows with the number of attributes.
        IAttributeDescriptor[] attributes = getAttributes();
        for(int i=0; i<attributes.length; i++) {
          if(attributes[i].getId().equals(id)) {
              return attributes[i];
          }
        }

        return null;
    }

    public IFormDescriptor getFormDescriptor(String name) {
        FormDescriptor form = descriptor.getFormDescriptorAll(name);
        return (form != null) ? (new IFormDescriptorImpl(form)) : null;
    }

    public IFormDescriptor[] getForms() {
        return IFormDescriptorImpl.convertArray(descriptor.getFormsAll());
    }

    public IAttributeDescriptor[] getAttributes() {
        return IAttributeDescriptorImpl.convertArray(descriptor.getAttributesAll());
    }

    public String getFullName() {
        return descriptor.getFullName();
    }

    public IClassDescriptor getParent() {
        ClassDescriptor parent = descriptor.getParent();
        return (parent != null ) ? (new IClassDescriptorImpl(parent)) : null;
    }

    public String getTagTemplate() {
        return descriptor.getTagTemplate();
    }

    public String getTagTemplate(ILanguageDescriptor languageDescriptor) {
        LanguageDescriptor lang = (LanguageDescriptor)descriptor.getRepositoryDescriptor().getLanguagesMap().get(languageDescriptor.getName());
        return descriptor.getTagTemplate(lang);
    }

    public boolean isSystem() {
        return descriptor.isSystem();
    }

    public boolean isAssignableFrom(IClassDescriptor classDescriptor) {
        // Only another adapter of this class exposes a wrapped descriptor to compare against; any
        // other implementation, or null, yields false.
        if (classDescriptor instanceof IClassDescriptorImpl) {
            return descriptor.isAssignableFrom(((IClassDescriptorImpl) (classDescriptor)).descriptor);
        }
        return false;
    }

    public IRepositoryDescriptor getRepositoryDescriptor() {
        RepositoryDescriptor desc = descriptor.getRepositoryDescriptor();
        // A missing repository gives null here; getHostedRole and getOppositeRole dereference this
        // result directly.
        return (desc != null) ? (new IRepositoryDescriptorImpl(desc)) : null;
    }

    public IClassDescriptorImpl(ClassDescriptor descriptor) {
        this.descriptor = descriptor;
    }


    /**
     * Each icon getter returns null when the descriptor has no image for that size, otherwise a
     * new image adapter.
     */
    public IImageDescriptor getIcon8() {
        ImageDescriptor imageDescriptor = descriptor.getIcon8();
        return (imageDescriptor != null) ? new IImageDescriptorImpl(imageDescriptor) : null;
    }

    public IImageDescriptor getIcon16() {
        ImageDescriptor imageDescriptor = descriptor.getIcon16();
        return (imageDescriptor != null) ? new IImageDescriptorImpl(imageDescriptor) : null;
    }

    public IImageDescriptor getIcon32() {
        ImageDescriptor imageDescriptor = descriptor.getIcon32();
        return (imageDescriptor != null) ? new IImageDescriptorImpl(imageDescriptor) : null;
    }

    public IImageDescriptor getIcon_add() {
        ImageDescriptor imageDescriptor = descriptor.getIcon_add();
        return (imageDescriptor != null) ? new IImageDescriptorImpl(imageDescriptor) : null;
    }

    public Class getJavaVoClass() {
        return descriptor.getJavaVoClass();
    }

    public Class getJavaClass() {
        return descriptor.getJavaClass();
    }


    /**
     * One new adapter per element, in the same order as the input array.
     */
    static IClassDescriptor[] convertArray(ClassDescriptor[] array) {
        IClassDescriptor[] out = new IClassDescriptor[array.length];

        for(int i=0; i<array.length; i++) {
            out[i] = new IClassDescriptorImpl(array[i]);
        }

        return out;
    }

    public IRoleDescriptor[] getHostedRoles() {

        // The result lists role A of each relation from getRelationSourceAll first, then role B of
        // each relation from getRelationTargetAll, each group in its list's order. The list
        // capacity is preset to the sum of both sizes.
        List srcRelations = descriptor.getRelationSourceAll();
        List trgRelations = descriptor.getRelationTargetAll();

        List roles = new ArrayList(srcRelations.size() + trgRelations.size());

        for(Iterator it = srcRelations.iterator(); it.hasNext(); ) {
            RelationDescriptor relation = (RelationDescriptor)it.next();
            roles.add(new IRoleDescriptorImpl(relation.getRoleA()));
        }

        for(Iterator it = trgRelations.iterator(); it.hasNext(); ) {
            RelationDescriptor relation = (RelationDescriptor)it.next();
            roles.add(new IRoleDescriptorImpl(relation.getRoleB()));
        }

        IRoleDescriptor[] ret = new IRoleDescriptor[roles.size()];

        roles.toArray(ret);

        return ret;
    }

    public IRoleDescriptor getHostedRole(String relationName, String roleName) {
        // The repository, the relation and the role must all be non-null, or this call fails with
        // a NullPointerException. The role is returned only when its class is assignable from this
        // class, so a role belonging to an unrelated class yields null.
        IRelationDescriptor relation = this.getRepositoryDescriptor().getRelation(relationName);
        IRoleDescriptor role = relation.getRole(roleName);

        return (role.getClassDescriptor().isAssignableFrom(this)) ? role : null;
    }

    public IRoleDescriptor[] getOppositeRoles() {
        // Positions match: oppositeRoles[i] is the connected role of hostedRoles[i], so both
        // arrays share length and order.
        IRoleDescriptor[] hostedRoles = this.getHostedRoles();
        IRoleDescriptor[] oppositeRoles = new IRoleDescriptor[hostedRoles.length];
        for(int i = 0; i < oppositeRoles.length; i++) {
            oppositeRoles[i] = hostedRoles[i].getConnectedRole();
        }
        return oppositeRoles;
    }

    public IRoleDescriptor getOppositeRole(String relationName, String roleName) {
        // Unlike getHostedRole, no class check is made, so any role with that name in the relation
        // is returned.
        IRelationDescriptor relation = this.getRepositoryDescriptor().getRelation(relationName);
        return relation.getRole(roleName);
    }

    public boolean equals(Object object) {
        if(object instanceof IClassDescriptorImpl) {
            return descriptor.equals(((IClassDescriptorImpl)object).descriptor);
        }
        return false;
    }

    public int hashCode() {
        return descriptor.hashCode();
    }

}
