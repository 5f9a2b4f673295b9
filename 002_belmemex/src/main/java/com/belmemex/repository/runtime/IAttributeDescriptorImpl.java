/*
 * Adapts a repository AttributeDescriptor to the runtime interface by delegating each call to the
 * wrapped object. Related enum and class descriptors are wrapped in new runtime adapters on every
 * call. Equality and hashing follow the wrapped descriptor, so two adapters around the same
 * attribute compare equal and hash alike.
 */
package com.belmemex.repository.runtime;

import com.belmemex.repository.AttributeDescriptor;
import com.belmemex.repository.LanguageDescriptor;
import com.belmemex.repository.TypeDescriptor;

class IAttributeDescriptorImpl implements IAttributeDescriptor {

    private AttributeDescriptor descriptor;

    public IAttributeDescriptorImpl(AttributeDescriptor descriptor) {
        this.descriptor = descriptor;
    }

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
        // The language is resolved by its name through the repository's languages map. The
        // argument must be non-null because its name is read directly, and an unknown name is not
        // rejected here but passed on as whatever the map returns.
        LanguageDescriptor lang = (LanguageDescriptor)descriptor.getRepositoryDescriptor().getLanguagesMap().get(languageDescriptor.getName());
        return descriptor.getDisplayedCaption(lang);
    }

    public IEnumDescriptor getEnum() {
        return new IEnumDescriptorImpl(descriptor.getEnum());
    }

    public IClassDescriptor getClassDescriptor() {
        return new IClassDescriptorImpl(descriptor.getClassDescriptor());
    }

    public int getLength() {
        return descriptor.getLength();
    }

    public TypeDescriptor getType() {
        return descriptor.getType();
    }

    public boolean isRequired() {
        return descriptor.isRequired();
    }

    public boolean isVisible() {
        return descriptor.isVisible();
    }

    /**
     * Builds an array of the same length with one new adapter per element, keeping the input
     * order.
     */
    static IAttributeDescriptor[] convertArray(AttributeDescriptor[] attributeDescriptors) {
        IAttributeDescriptor[] out = new IAttributeDescriptor[attributeDescriptors.length];
        for(int i=0; i<attributeDescriptors.length; i++) {
            out[i] = new IAttributeDescriptorImpl(attributeDescriptors[i]);
        }
        return out;
    }

    public boolean equals(Object object) {
        if(object instanceof IAttributeDescriptorImpl) {
            return descriptor.equals(((IAttributeDescriptorImpl)object).descriptor);
        }
        return false;
    }

    public int hashCode() {
        return descriptor.hashCode();
    }

}
