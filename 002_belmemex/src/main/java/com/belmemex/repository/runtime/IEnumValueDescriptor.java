package com.belmemex.repository.runtime;

/**
 * Read-only runtime view of one value of an enum.
 */
public interface IEnumValueDescriptor {

    public String getName();

    public String getCaption();

    public String getCaption(ILanguageDescriptor languageDescriptor);

    public int getOrder();

    public IEnumDescriptor getEnumDescriptor();

}
