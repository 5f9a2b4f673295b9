/*
 * Adapts a repository EnumDescriptor by delegation. Its map of values is turned into an array of
 * value adapters, and single value lookups are wrapped in an adapter. Equality compares the
 * wrapped enum descriptors.
 */
package com.belmemex.repository.runtime;

import com.belmemex.repository.EnumDescriptor;
import com.belmemex.repository.EnumValueDescriptor;
import com.belmemex.repository.LanguageDescriptor;

class IEnumDescriptorImpl implements IEnumDescriptor {

    private EnumDescriptor descriptor;

    public IEnumDescriptorImpl(EnumDescriptor descriptor) {
        this.descriptor = descriptor;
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

    public IEnumValueDescriptor[] getEnumValues() {

        // getEnumValues is read twice, once to size the array and once to fill it. The resulting
        // order is whatever order the map's values iterate in, since no sorting by getOrder is
        // done here.
        EnumValueDescriptor[] enumValueDescriptors = new EnumValueDescriptor[descriptor.getEnumValues().size()];
        descriptor.getEnumValues().values().toArray(enumValueDescriptors);

        return IEnumValueDescriptorImpl.convertArray(enumValueDescriptors);

    }

    public IEnumValueDescriptor getEnumValueDescriptor(String name) {

        EnumValueDescriptor enumValueDescriptor = descriptor.getEnumValueDescriptor(name);

        // A name with no matching value gives null instead of an adapter.
        return (enumValueDescriptor != null) ? (new IEnumValueDescriptorImpl(enumValueDescriptor)) : null;
    }

    public Class getJavaClass() {
        return descriptor.getJavaClass();
    }

    static IEnumDescriptor[] convertArray(EnumDescriptor[] enumDescriptors) {
        // Builds one new adapter per element, in input order.
        IEnumDescriptor[] out = new IEnumDescriptor[enumDescriptors.length];
        for(int i=0; i<enumDescriptors.length; i++) {
            out[i] = new IEnumDescriptorImpl(enumDescriptors[i]);
        }
        return out;
    }

    public boolean equals(Object object) {
        if(object instanceof IEnumDescriptorImpl) {
            return descriptor.equals(((IEnumDescriptorImpl)object).descriptor);
        }
        return false;    
    }

}
