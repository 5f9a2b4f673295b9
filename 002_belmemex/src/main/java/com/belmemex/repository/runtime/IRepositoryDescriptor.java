/*
 * Declares the lookups a business model offers at run time over classes, enums, relations,
 * permissions, reports, languages, the image list and resource strings, most of them both as an
 * array and by a key. Several kinds take more than one key, such as a name, a Java class or an
 * identifier.
 */
package com.belmemex.repository.runtime;

import com.belmemex.repository.ObjectId;
import com.belmemex.repository.RepositoryException;
import java.util.Map;

/**
 * Read-only runtime view of a repository (business model): its classes, enums, relations, languages,
 * reports, permissions, images and string resources.
 */
public interface IRepositoryDescriptor {

    public String getName();

    public String getCaption();

    public String getCaption(ILanguageDescriptor language);

    public String getVersion();

    public String getProvider();

    /**
     * Classes have four lookups: by name, Java class, identifier string or ObjectId; the name and
     * the identifier both arrive as a String.
     */
    public IClassDescriptor getClassDescriptor(String className);

    public IClassDescriptor getClassDescriptor(Class clazz);

    public IClassDescriptor getClassDescriptorById(String id);

    public IClassDescriptor getClassDescriptor(ObjectId objectId);

    public IClassDescriptor[] getClasses();

    public ILanguageDescriptor getDefaultLanguage();

    /**
     * Only the Class-based enum lookup declares RepositoryException; the lookup by name does not.
     */
    public IEnumDescriptor getEnumDescriptor(Class clazz) throws RepositoryException;

    public IEnumDescriptor getEnumDescriptor(String enumName);

    public IEnumDescriptor[] getEnums();

    public ILanguageDescriptor[] getLanguages();

    public ILanguageDescriptor getLanguage(String name);

    public IReportDescriptor[] getReports();

    public IReportDescriptor getReport(String name);

    public IPermissionDescriptor[] getPermissions();

    /**
     * Permissions are found by class descriptor, Java class or class name, while getPermissionItem
     * looks up one item by its name alone.
     */
    public IPermissionDescriptor getPermission(IClassDescriptor cd);

    public IPermissionDescriptor getPermission(Class clazz);

    public IPermissionDescriptor getPermission(String className);

    public IPermissionItemDescriptor getPermissionItem(String name);

    public IImageListDescriptor getImageList();

    public IRelationDescriptor[] getRelations();

    public IRelationDescriptor getRelation(String name);

    public IRelationDescriptor getRelationById(String id);

    public String getResourceString(String name, ILanguageDescriptor language);

    public String getResourceString(String name);

    public IClassDescriptor[] getDerivedClasses(IClassDescriptor classDesc);

    public IClassDescriptor[] getDeepDerivedClasses(IClassDescriptor classDesc);

    public Object findObjectByClassDescriptor(Map objectMap, IClassDescriptor clazz);

    public ClassLoader getClassLoader();

}
