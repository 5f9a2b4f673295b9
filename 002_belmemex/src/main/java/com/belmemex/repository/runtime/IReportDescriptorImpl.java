/*
 * Adapts a ReportDescriptor to IReportDescriptor by forwarding name, full name, caption and source
 * requests. For a localized caption, it resolves the requested language by name in the
 * repository's language map before asking the descriptor.
 */
package com.belmemex.repository.runtime;

import com.belmemex.repository.LanguageDescriptor;
import com.belmemex.repository.ReportDescriptor;
import com.belmemex.repository.RepositoryException;

public class IReportDescriptorImpl implements IReportDescriptor {
    /**
     * Has no access modifier, so other classes in this package can read the wrapped descriptor
     * directly.
     */
    ReportDescriptor descriptor;

    public IReportDescriptorImpl(ReportDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    ////////////////////////////////////////////////////////////
    // IReportDescriptor implementation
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

	/**
	 * Any RepositoryException raised while reading the source passes through to the caller
	 * unchanged.
	 */
	public StringBuffer getSource() throws RepositoryException {
		return descriptor.getSource();
	}

	public String getFullName() {
		return descriptor.getFullName();
	}

    /**
     * Creates one wrapper per input element, keeping the same order and length.
     */
    static IReportDescriptor[] convertArray(ReportDescriptor[] descriptors) {
        IReportDescriptor[] result = new IReportDescriptor[descriptors.length];
        for (int i = 0; i < descriptors.length; i++)
                result[i] = new IReportDescriptorImpl(descriptors[i]);
        return result;
    }

}
