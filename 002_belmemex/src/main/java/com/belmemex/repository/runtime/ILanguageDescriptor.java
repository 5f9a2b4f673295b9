package com.belmemex.repository.runtime;

/**
 * Read-only runtime view of a language the repository supports.
 */
public interface ILanguageDescriptor {

    public String getName();

    public String getCaption();

    public String getCaption(ILanguageDescriptor language);

}
