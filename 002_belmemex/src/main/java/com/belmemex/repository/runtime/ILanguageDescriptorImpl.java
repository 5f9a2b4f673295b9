/*
 * Adapts a repository LanguageDescriptor to the ILanguageDescriptor runtime interface by
 * forwarding name and caption requests to the wrapped object. For a localized caption, it looks up
 * the requested language by name in the owning repository's language map and passes that
 * descriptor to getDisplayedCaption. convertArray wraps a whole array and keeps its original
 * order.
 */
package com.belmemex.repository.runtime;

import com.belmemex.repository.LanguageDescriptor;

class ILanguageDescriptorImpl implements ILanguageDescriptor {
    private LanguageDescriptor descriptor;

    public ILanguageDescriptorImpl(LanguageDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    ///////////////////////////////////////////
    // ILanguageDescriptor implementation
    //

    public String getName() {
        return descriptor.getName();
    }

    public String getCaption() {
        return descriptor.getCaption();
    }

    public String getCaption(ILanguageDescriptor language) {
        // A language whose name is not in the map yields null here, and that null is passed on to
        // getDisplayedCaption as is.
        LanguageDescriptor languageDescriptor = 
            (LanguageDescriptor) descriptor.getRepositoryDescriptor().
                getLanguagesMap().get(language.getName());

        return descriptor.getDisplayedCaption(languageDescriptor);
    }

    static ILanguageDescriptor[] convertArray(LanguageDescriptor[] descriptors) {
        ILanguageDescriptor[] result = new ILanguageDescriptor[descriptors.length];
        for (int i = 0; i < descriptors.length; i++)
                result[i] = new ILanguageDescriptorImpl(descriptors[i]);
        return result;
    }

    public boolean equals(Object o) {
        return o instanceof ILanguageDescriptorImpl ?
                    descriptor.equals(((ILanguageDescriptorImpl) o).descriptor) : false;
    }
}
