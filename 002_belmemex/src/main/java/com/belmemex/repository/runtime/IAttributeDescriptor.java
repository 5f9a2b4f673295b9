/*
 * Read-only runtime view of an attribute: its identity, captions (optionally per language), enum
 * and owning class, length, datatype, and required and visible flags.
 */
package com.belmemex.repository.runtime;

import com.belmemex.repository.TypeDescriptor;

public interface IAttributeDescriptor {

    public String getId();

    public String getName();

    public String getCaption();

    public String getCaption(ILanguageDescriptor languageDescriptor);

    public IEnumDescriptor getEnum();

    public IClassDescriptor getClassDescriptor();

    public int getLength();

    public TypeDescriptor getType();

    public boolean isRequired();

    public boolean isVisible();
}
