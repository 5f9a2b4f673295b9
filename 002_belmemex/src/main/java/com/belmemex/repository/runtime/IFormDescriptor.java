package com.belmemex.repository.runtime;

import com.belmemex.repository.RepositoryException;

/**
 * Read-only runtime view of a form definition of a class.
 */
public interface IFormDescriptor {

    public String getName();

    public String getCaption();

    public String getCaption(ILanguageDescriptor languageDescriptor);

    public IClassDescriptor getClassDescriptor();

    public StringBuffer getBody() throws RepositoryException;

    public Class getFormClass();

}
