package com.belmemex.repository.runtime;

/**
 * Read-only runtime view of a permission (named or bound to a class) and its items.
 */
public interface IPermissionDescriptor {

    public String getName();

    public String getCaption();

    public String getCaption(ILanguageDescriptor language);

    public IPermissionItemDescriptor[] getPermissionItems();

    public IPermissionItemDescriptor getPermissionItem(String name);

    public IClassDescriptor getClassDescriptor();

}
