/*
 * Serves as the runtime entry point to a loaded repository model. It wraps a RepositoryDescriptor
 * and hands out wrappers for its classes, enums, languages, reports, relations and permissions.
 * Nothing is cached: each call converts the underlying arrays again, and most lookups are linear
 * scans over the result. IPermissionDescriptorImpl assembles the permissions with this object
 * passed in, so they can find classes by name. Resource strings fall back through several sources,
 * and helper methods walk the class hierarchy through getParent.
 */
package com.belmemex.repository.runtime;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.repository.ClassDescriptor;
import com.belmemex.repository.LanguageDescriptor;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.RelationDescriptor;
import com.belmemex.repository.RepositoryDescriptor;
import com.belmemex.repository.RepositoryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class IRepositoryDescriptorImpl implements IRepositoryDescriptor {
    /**
     * Used only to record failed resource lookups at debug level.
     */
    private static final Log log = LogService.getLog(IRepositoryDescriptorImpl.class);
    private RepositoryDescriptor descriptor;

    public IRepositoryDescriptorImpl(RepositoryDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    ///////////////////////////////////////////////////
    // IRepositoryDescriptor implementation
    //

    public String getName() {
        return descriptor.getName();
    }

    public String getCaption() {
        return descriptor.getCaption();
    }

    public String getCaption(ILanguageDescriptor language) {
        LanguageDescriptor languageDescriptor = 
            (LanguageDescriptor) descriptor.getRepositoryDescriptor().
                    getLanguagesMap().get(language.getName());
        return descriptor.getDisplayedCaption(languageDescriptor);
    }

    public String getVersion() {
        return descriptor.getVersion();
    }

    public String getProvider() {
        return descriptor.getProvider();
    }

    public IClassDescriptor getClassDescriptor(String className) {
        ClassDescriptor classDescriptor = descriptor.getClassDescriptorAll(className);
        // An unknown name gives null rather than a wrapper around null.
        if (classDescriptor != null)
            return new IClassDescriptorImpl(classDescriptor);
        return null;
    }

    public IClassDescriptor getClassDescriptor(Class clazz) {
        ClassDescriptor classDescriptor = descriptor.getClassDescriptorAll(clazz.getName());
        if (classDescriptor != null)
            return new IClassDescriptorImpl(classDescriptor);
        return null;
    }

	/**
	 * Compares ids ignoring case, so "ab12" matches "AB12". Returns the first hit in class order,
	 * or null if there is none, and every call converts all classes again.
	 */
	public IClassDescriptor getClassDescriptorById(String id) {
		// TODO: optimize
		for (IClassDescriptor clazz: getClasses()) {
			if (clazz.getId().equalsIgnoreCase(id)) {
				return clazz;
			}
		}
		return null;
    }

    public IClassDescriptor getClassDescriptor(ObjectId objectId) {
        // Resolves the class through the class-id string carried by the object id.
        return getClassDescriptorById( objectId.getClassIdStringValue() );
    }


    public IClassDescriptor[] getClasses() { 
        return IClassDescriptorImpl.convertArray(descriptor.getClassesAll());
    }

    public ILanguageDescriptor getDefaultLanguage() {
        return new ILanguageDescriptorImpl(descriptor.getDefaultLanguage());
    }

    public IEnumDescriptor getEnumDescriptor(Class clazz)
            throws RepositoryException {
        // Unlike the class lookups, this wraps the result without a null check.
        return new IEnumDescriptorImpl(descriptor.getEnumDescriptor(clazz));
    }

    public IEnumDescriptor getEnumDescriptor(String enumName) {
        return new IEnumDescriptorImpl(descriptor.getEnumDescriptor(enumName));
    }

    public IEnumDescriptor[] getEnums() {
        return IEnumDescriptorImpl.convertArray(descriptor.getEnumsAll());
    }

    public ILanguageDescriptor[] getLanguages() {
        return ILanguageDescriptorImpl.convertArray(descriptor.getLanguages());
    }

    /**
     * Matches the name exactly and case-sensitively, and returns null when no language has that
     * name.
     */
    public ILanguageDescriptor getLanguage(String name) {
        LanguageDescriptor[] descriptors = descriptor.getLanguages();
        for (int i = 0; i < descriptors.length; i++)
            if (descriptors[i].getName().equals(name))
                return new ILanguageDescriptorImpl(descriptors[i]);
        return null;
    }

    public IReportDescriptor[] getReports() {
        return IReportDescriptorImpl.convertArray(descriptor.getReportsAll());
    }

    public IReportDescriptor getReport(String name) {
        return new IReportDescriptorImpl(descriptor.getReport(name));
    }
    
    public IPermissionDescriptor[] getPermissions() {
        // Declared permissions come first, then one class-only permission for each class.
        return IPermissionDescriptorImpl.convertArray(this, descriptor.getPermissionsAll());
    }
    
    /**
     * Returns the first entry whose class equals cd. Declared permissions come before class-only
     * ones, so a declared permission named after the class is returned ahead of the class's own
     * entry.
     */
    public IPermissionDescriptor getPermission(IClassDescriptor cd) {
        IPermissionDescriptor[] permissions = getPermissions();
        for (int i = 0; i < permissions.length; i++)
            // permissions not bound to a class have no class descriptor
            if (permissions[i].getClassDescriptor() != null && permissions[i].getClassDescriptor().equals(cd))
                return permissions[i];
        return null;
    }

    public IPermissionDescriptor getPermission(Class clazz) {
        IClassDescriptor cd = getClassDescriptor(clazz);
        return cd != null ? getPermission(cd) : null;
    }

    /**
     * Class-only permissions report the class name as their name, so a class name finds a
     * permission even when none is declared.
     */
    public IPermissionDescriptor getPermission(String className) {
        IPermissionDescriptor[] permissions = getPermissions();
        for (int i = 0; i < permissions.length; i++)
            if (permissions[i].getName().equals(className))
                return permissions[i];
        return null;
    }

    public IPermissionItemDescriptor getPermissionItem(String name) {
        // Splits at the first dot: "Orders.View" asks permission "Orders" for item "View". A name
        // with no dot is rejected, and null is returned when the permission is not found.
        int f = name.indexOf('.');
        if (f < 0)
            throw new IllegalArgumentException("Invalid permission item. Expected permission item format: <permission>.<permissionItem>");
        IPermissionDescriptor permission = getPermission(name.substring(0, f));
        return permission != null ? permission.getPermissionItem(name.substring(f + 1)) : null;
    }

    /**
     * Always returns null.
     */
    public IImageListDescriptor getImageList() {
        // TODO get image list
        return null;
    }

    public boolean equals(Object o) {
        return o instanceof IRepositoryDescriptorImpl ?
            descriptor.equals(((IRepositoryDescriptorImpl) o).descriptor) : false;
    }

    public IRelationDescriptor[] getRelations() {
        return IRelationDescriptorImpl.convertArray(descriptor.getRelationsAll());
    }

    public IRelationDescriptor getRelation(String name) {
        // Returns the first relation with exactly this name, or null if there is none.
        RelationDescriptor[] descriptors = descriptor.getRelationsAll();
        for (int i = 0; i < descriptors.length; i++)
            if (descriptors[i].getName().equals(name))
                return new IRelationDescriptorImpl(descriptors[i]);
        return null;
    }

	public IRelationDescriptor getRelationById(String id) {
        // Uses the same scan as getRelation, but matches on id with an exact, case-sensitive
        // comparison.
        RelationDescriptor[] descriptors = descriptor.getRelationsAll();
        for (int i = 0; i < descriptors.length; i++)
            if (descriptors[i].getId().equals(id))
                return new IRelationDescriptorImpl(descriptors[i]);
        return null;
    }


    /**
     * Fallback order: first the requested language; if that gives null or empty, the default
     * language; if still null, each non-null dependent model in array order with the requested
     * language; and finally the key itself. An empty string from the default language is returned
     * as is, because only null triggers further fallback.
     */
    public String getResourceString(String name, ILanguageDescriptor language) {
        LanguageDescriptor languageDescriptor = 
            (LanguageDescriptor) descriptor.getLanguagesMap().get(language.getName());
        // A language unknown to this repository returns the key at once.
        if (languageDescriptor == null)
            return name;
        try {
            String resource = descriptor.getStringResource(languageDescriptor).getString(name);
            if ((resource == null || resource.length() == 0)) {
                resource = descriptor.getStringResource(descriptor.getDefaultLanguage()).getString(name);
            }
            if (resource == null) {
                RepositoryDescriptor[] models = descriptor.getDependModels();
                for (int i = 0; i < models.length; i++)
                    if (models[i] != null) {
                        resource = models[i].getStringResource(languageDescriptor).getString(name);
                        if (resource != null)
                            break;
                    }
            }
            if (resource == null)
                resource = name;
            return resource;
        }
        catch (RepositoryException e) {
            // Any RepositoryException from a lookup is logged at debug level and the key is
            // returned, so callers never see the exception.
            if (log.isDebugEnabled())
                log.debug(("Get resource string failed. The key of string resource should be returned."), e);
            return name;
        }
    }
    
    public String getResourceString(String name) {
        return getResourceString(name, getDefaultLanguage());
    }

    /**
     * Returns the direct subclasses of classDesc, or the root classes (those with no parent) when
     * classDesc is null. The set drops duplicates using the descriptors' equals and hashCode, so
     * the result order is unspecified.
     */
    public IClassDescriptor[] getDerivedClasses(IClassDescriptor classDesc) {
        IClassDescriptor[] clazz = getClasses();
        Set array = new HashSet();
        for (int i = 0; i < clazz.length; i++)
            if ((classDesc == null && clazz[i].getParent() == null) ||
                (classDesc != null && clazz[i].getParent() != null && classDesc.equals(clazz[i].getParent())))
                array.add(clazz[i]);
        return (IClassDescriptor[]) array.toArray(new IClassDescriptor[array.size()]);
    }

    /**
     * Collects every descendant depth-first, with each child followed by its own descendants. For
     * example, A with children B and C and a grandchild D under B yields B, D, C, with siblings in
     * getDerivedClasses order. classDesc itself is excluded, and parent chains must be acyclic for
     * the recursion to end.
     */
    public IClassDescriptor[] getDeepDerivedClasses(IClassDescriptor classDesc) {
        IClassDescriptor[] clazz = getDerivedClasses(classDesc);
        List array = new ArrayList();
        for (int i = 0; i < clazz.length; i++)
        {
            array.add(clazz[i]);
            array.addAll(Arrays.asList(getDeepDerivedClasses(clazz[i])));
        }
        return (IClassDescriptor[]) array.toArray(new IClassDescriptor[array.size()]);
    }

    public Object findObjectByClassDescriptor(Map objectMap, IClassDescriptor clazz) {
        Object delegate = null;
        IClassDescriptor tempClass = clazz;
        // Walks from clazz up through its parents and returns the value for the nearest class with
        // a non-null mapping, or null. Because get runs before the null test, the map is queried
        // once with a null key when the chain runs out.
        while ((delegate = objectMap.get(tempClass)) == null && tempClass != null)
            tempClass = tempClass.getParent();
        return delegate;
    }

    public ClassLoader getClassLoader() {
        return descriptor.getClassLoader();
    }

}
