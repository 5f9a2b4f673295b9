package com.belmemex.repository.runtime;

/**
 * Read-only runtime view of an enum definition and its values.
 */
public interface IEnumDescriptor {

    public String getName();

    public String getCaption();

    public String getCaption(ILanguageDescriptor languageDescriptor);

    public IEnumValueDescriptor[] getEnumValues();

    public IEnumValueDescriptor getEnumValueDescriptor(String name);

    public Class getJavaClass();

}
