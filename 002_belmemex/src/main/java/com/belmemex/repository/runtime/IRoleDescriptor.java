package com.belmemex.repository.runtime;

/**
 * Read-only runtime view of one end (role) of a relation.
 */
public interface IRoleDescriptor {

    public String getName();

    public String getCaption();

    public String getCaption(ILanguageDescriptor language);

    public int getCardinality();

    public IClassDescriptor getClassDescriptor();

    public IRelationDescriptor getRelationDescriptor();

    public IRoleDescriptor getConnectedRole();

    public boolean isVisibleInClass();

    public boolean isAutoDelete();

}
