package com.belmemex.repository.runtime;

/**
 * Read-only runtime view of one item (operation) of a permission.
 */
public interface IPermissionItemDescriptor {

    public String getName();

    public String getCaption();

    public String getCaption(ILanguageDescriptor language);

    public IPermissionDescriptor getPermissionDescriptor();

}
