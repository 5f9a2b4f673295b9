/*
 * Exposes a report's name, full name, caption for an optional language and source text; only
 * reading the source declares RepositoryException.
 */
package com.belmemex.repository.runtime;

import com.belmemex.repository.RepositoryException;

/**
 * Read-only runtime view of a report definition.
 */
public interface IReportDescriptor {

    public String getName();

    public String getCaption();

    public String getCaption(ILanguageDescriptor language);

    public StringBuffer getSource() throws RepositoryException;

    public String getFullName();

}
