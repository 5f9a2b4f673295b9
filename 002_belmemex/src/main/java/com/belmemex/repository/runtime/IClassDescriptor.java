/*
 * Read-only runtime view of a class in the repository model. It exposes identity, localized
 * captions and tag templates, and attributes and forms looked up by name or id. It also exposes
 * the parent and an inheritance test, the Java classes bound to the class, icons at several sizes,
 * and the relation roles the class hosts or faces.
 */
package com.belmemex.repository.runtime;

public interface IClassDescriptor {

    public String getId();

    public String getName();

    public String getCaption();

    public String getCaption(ILanguageDescriptor languageDescriptor);

    public IAttributeDescriptor getAttributeDescriptor(String name);

    public IAttributeDescriptor getAttributeDescriptorById(String id);

    public IFormDescriptor getFormDescriptor(String name);

    public IFormDescriptor[] getForms();

    public IAttributeDescriptor[] getAttributes();

    public String getFullName();

    public IClassDescriptor getParent();

    public String getTagTemplate();

    public String getTagTemplate(ILanguageDescriptor languageDescriptor);

    public boolean isSystem();

    public boolean isAssignableFrom(IClassDescriptor classDescriptor);

    public IRepositoryDescriptor getRepositoryDescriptor();

    public Class getJavaVoClass();

    public Class getJavaClass();

    public IImageDescriptor getIcon8();

    public IImageDescriptor getIcon16();

    public IImageDescriptor getIcon32();

    public IImageDescriptor getIcon_add();

    public IRoleDescriptor[] getHostedRoles();

    public IRoleDescriptor getHostedRole(String relationName, String roleName);

    public IRoleDescriptor[] getOppositeRoles();

    public IRoleDescriptor getOppositeRole(String relationName, String roleName);

}
