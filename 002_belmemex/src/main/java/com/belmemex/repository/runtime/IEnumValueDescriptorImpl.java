/*
 * Adapts a repository EnumValueDescriptor by delegation, exposing its name, captions, order and
 * owning enum. Equality is based on the wrapped value descriptor.
 */
package com.belmemex.repository.runtime;

import com.belmemex.repository.EnumValueDescriptor;
import com.belmemex.repository.LanguageDescriptor;

public class IEnumValueDescriptorImpl implements IEnumValueDescriptor {

    private EnumValueDescriptor descriptor;

    public IEnumValueDescriptorImpl(EnumValueDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public String getName() {
        return descriptor.getName();
    }

    public String getCaption() {
        return descriptor.getCaption();
    }

    public String getCaption(ILanguageDescriptor languageDescriptor) {
        // Unlike the other adapters, a null language is accepted. In that case lang stays null and
        // is handed to getDisplayedCaption as is, instead of failing on the name lookup.
        LanguageDescriptor lang = null;
        if(languageDescriptor != null) {
            lang = (LanguageDescriptor)descriptor.getRepositoryDescriptor().getLanguagesMap().get(languageDescriptor.getName());
        }
        return descriptor.getDisplayedCaption(lang);
    }

    public int getOrder() {
        return descriptor.getOrder();
    }

    public IEnumDescriptor getEnumDescriptor() {
        // A new enum adapter is built on each call, so callers comparing enums should use equals,
        // not ==.
        return new IEnumDescriptorImpl(descriptor.getEnumDescriptor());
    }

    static IEnumValueDescriptor[] convertArray(EnumValueDescriptor[] enumValueDescriptors) {
        // One adapter per element, same order as the input.
        IEnumValueDescriptor[] out = new IEnumValueDescriptor[enumValueDescriptors.length];
        for(int i=0; i<enumValueDescriptors.length; i++) {
            out[i] = new IEnumValueDescriptorImpl(enumValueDescriptors[i]);
        }
        return out;
    }

    public boolean equals(Object object) {
        if(object instanceof IEnumValueDescriptorImpl) {
            return descriptor.equals(((IEnumValueDescriptorImpl)object).descriptor);
        }
        return false;
    }
}
