/*
 * Adapts a repository FormDescriptor by delegation, exposing its name, captions, owning class and
 * body text. It adds a check that the form's Java class was resolved, turning a missing class into
 * an unchecked exception.
 */
package com.belmemex.repository.runtime;

import com.belmemex.repository.FormDescriptor;
import com.belmemex.repository.LanguageDescriptor;
import com.belmemex.repository.RepositoryException;

class IFormDescriptorImpl implements IFormDescriptor {

    private FormDescriptor descriptor;

    public IFormDescriptorImpl(FormDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public String getName() {
        return descriptor.getName();
    }

    public String getCaption() {
        return descriptor.getCaption();
    }

    public String getCaption(ILanguageDescriptor languageDescriptor) {
        // The language is matched by name through the repository's languages map, so a null
        // argument fails here.
        LanguageDescriptor lang = (LanguageDescriptor)descriptor.getRepositoryDescriptor().getLanguagesMap().get(languageDescriptor.getName());
        return descriptor.getDisplayedCaption(lang);
    }

    public IClassDescriptor getClassDescriptor() {
        return new IClassDescriptorImpl(descriptor.getClassDescriptor());
    }

    public StringBuffer getBody() throws RepositoryException {
        return descriptor.getBody();
    }


    static IFormDescriptor[] convertArray(FormDescriptor[] descriptors) {
        // Builds one new adapter per element, keeping input order.
        IFormDescriptor[] out = new IFormDescriptor[descriptors.length];
        for(int i=0; i<descriptors.length; i++) {
            out[i] = new IFormDescriptorImpl(descriptors[i]);
        }
        return out;
    }

    public boolean equals(Object object) {
        if(object instanceof IFormDescriptorImpl) {
            return descriptor.equals(((IFormDescriptorImpl)object).descriptor);
        }
        return false;
    }

    public Class getFormClass() {
            Class formClass = descriptor.getFormClass();

            // A missing form class is reported as an unchecked RepositoryRuntimeException naming
            // the owning class's full name and the form name, so callers never receive null.
            // Building that message itself calls getClassDescriptor.
            if(formClass == null)  {
                throw new RepositoryRuntimeException("Form class was not found. Class:"+ getClassDescriptor().getFullName()+", form:"+getName());
            }

            return formClass;
    }
}
