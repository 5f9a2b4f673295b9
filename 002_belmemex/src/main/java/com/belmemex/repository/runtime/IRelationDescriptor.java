package com.belmemex.repository.runtime;

/**
 * Read-only runtime view of a relation between two classes and its two roles.
 */
public interface IRelationDescriptor {

    public String getId();

    public String getName();

    public String getCaption();

    public String getCaption(ILanguageDescriptor language);

    public int getDirection();

    public IRoleDescriptor getRoleA();

    public IRoleDescriptor getRoleB();

    public IRoleDescriptor getRole(String roleName);

}
