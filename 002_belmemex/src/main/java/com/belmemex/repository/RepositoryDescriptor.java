package com.belmemex.repository;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.repository.util.JarLoader;
import com.belmemex.repository.util.JavaLexicalStructure;
import com.belmemex.repository.util.StringResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Root descriptor of a business model. It owns the enum, class, relation, report, language,
 * permission and image-list descriptors, the dependency models, and tracking of modified elements.
 * It also acts as the EntityResolver for parsing bm.xml.
 */
public class RepositoryDescriptor extends FullNamedDescriptor implements EntityResolver {

    /**
     * Source kinds of a model. The value -1 (the field's initial value) stands for a project
     * directory, as listed at getFileType.
     */
    private final static int fileTypeJar = 0;
    private final static int fileTypeXml = 1;
    private final static int fileTypeClass = 2;
	
	private ClassLoader classLoader;
    /**
     * Enums map (Key:String; Value:EnumDescriptor)
     */
    private HashMap enums = new HashMap();
    /**
	 * Classes map (Key:String; Value:ClassDescriptor)
	 */
	private HashMap classes = new HashMap();
	/**
	 * Relations map (Key:String; Value:RelationDescriptor)
	 */
	private HashMap relations = new HashMap();
	/**
	 * Reports map (Key:String; Value:ReportDescriptor)
	 */
	private HashMap reports = new HashMap();
	/**
	 * Languages map (Key:String; Value:LanguageDescriptor)
	 */
	private HashMap languages = new HashMap();
    /**
     * Permission map (Key:String; Value:PermissionDescriptor)
     */
    private HashMap permissions = new HashMap();
    /**
     * Import map (Key:ImportDescriptor; Value:RepositoryDescriptor)
     */
    private HashMap importsMap = new HashMap();
    /**
     * ModelName version.
     */
    protected String version = "1.0.0";
    /**
     * ModelName provider.
     */
    private String provider;
    /**
     * ModelName file name.
     */
    private String fileName;
    /**
     * ModelName file type.
     */
    private int fileType = -1;
    /**
     * Temporary files list.
     */
    private List temporaryFilesList = new ArrayList();
    /**
	 * Language with which to choose if the language is not defined casting.
	 */
	private LanguageDescriptor defaultLanguage;
	/**
	 * String resource map (Key:String; Value:StringResource)
	 */
	private Map stringResourceMap = new HashMap();
    /**
     * Image lists map (Key:String; Value:ImageListDescriptor)
     */
    private HashMap imageLists = new HashMap();
	/**
	 * Modified items map.
	 */
	private HashMap modifiedItemsMap = new HashMap();
	/**
	 * Modified element listeners list.
	 */
	private Vector modifiedListeners = new Vector();
	
	private static final Log log = LogService.getLog(RepositoryDescriptor.class);
	
	private RepositoryDescriptor()
	{
		super();
	}
	
	/**
     * Create repository descriptor from current classpath.
     * 
     * @param classLoader takes the form of his classLoader.
     * @return RepositoryDescriptor is given information from a repository and repository metadata.
     * @throws RepositoryException
	 */
	public static RepositoryDescriptor create(ClassLoader classLoader) throws RepositoryException
	{
		// The config resource holds the package name of the model. Its bytes are used as is,
		// without trimming, to find bm.xml.
		InputStream inputStream = classLoader.getResourceAsStream("BusinessModelName.config");
		try
		{
			// available() serves as the resource length. A missing or empty resource is reported
			// as ERROR_OPEN_BUSINESS_MODEL.
			if(inputStream==null || inputStream.available()<=0)
				throw RepositoryException.generate("ERROR_OPEN_BUSINESS_MODEL");

			// Read package name.
			byte[] bytes = new byte[inputStream.available()];
			inputStream.read(bytes);
			RepositoryDescriptor repositoryDescriptor = RepositoryDescriptor.create(classLoader, new String(bytes));
			inputStream.close();
			return repositoryDescriptor;
		}
		catch(IOException e)
		{
			throw RepositoryException.generate("ERROR_OPEN_BUSINESS_MODEL",e.getLocalizedMessage());
		}
	}

    /**
     * Create repository descriptor from package.
     *
     * @param classLoader takes the form of his classLoader.
     * @param packageName takes the form of package name for metadata.
     * @return RepositoryDescriptor is given information from a repository and repository metadata.
     * @throws RepositoryException
     */
    public static RepositoryDescriptor create(ClassLoader classLoader,String packageName) throws RepositoryException
    {
        RepositoryDescriptor projectDescriptor = new RepositoryDescriptor();
        projectDescriptor.classLoader = classLoader;
        // The type must be set before load, because load(Element) checks for fileTypeClass when it
        // decides whether to add the base model import.
        projectDescriptor.setFileType(fileTypeClass);
        // Dots become path separators. For example, package "a.b" is read from "a/b/bm.xml".
        InputStream inputStream = classLoader.getResourceAsStream(packageName.replace('.','/')+"/bm.xml");
        try
        {
            if(inputStream==null || inputStream.available()<=0)
                throw RepositoryException.generate("ERROR_OPEN_BUSINESS_MODEL");

            projectDescriptor.load(new InputSource(inputStream));
            inputStream.close();
            return projectDescriptor;
        }
        catch(IOException e)
        {
            throw RepositoryException.generate("ERROR_OPEN_BUSINESS_MODEL",e.getLocalizedMessage());
        }
    }

    /**
     * Create from .jar or .xml file.
     * 
     * @param fileName the takes the form of file name.
     * @return RepositoryDescriptor is given information from a repository and repository metadata.
     * @throws RepositoryException
     */
    public static RepositoryDescriptor create(String fileName) throws RepositoryException
	{
		RepositoryDescriptor projectDescriptor = new RepositoryDescriptor();
		projectDescriptor.fileName = fileName;
        if(fileName!=null)
        {
            // At least one character must precede the four-character extension. "x.xml" (length 5)
            // is accepted, ".xml" (length 4) is rejected.
            if(fileName.length()>4)
            {
                char[] extension = new char[4];
                // The last four characters are compared case-insensitively, so "MODEL.XML" counts
                // as XML.
                fileName.getChars(fileName.length()-4,fileName.length(),extension,0);
                String ext = new String(extension);
                if(ext.toLowerCase().equals(".jar"))
                {
                    projectDescriptor.setFileType(fileTypeJar);
                }
                else if(ext.toLowerCase().equals(".xml"))
                {
                    projectDescriptor.setFileType(fileTypeXml);
                }
                else
                    throw RepositoryException.generate("INVALID_BUSINESS_MODEL_EXTENSION");

                if(projectDescriptor.getFileType()==fileTypeXml)
                {
                    try
                    {
                        FileInputStream fileInputStream = new FileInputStream(fileName);
                        // Load .xml
                        projectDescriptor.load(new InputSource(fileInputStream));

                        // If a model with the same name and version is already cached, the cached
                        // instance is returned and the one just parsed is discarded. Otherwise the
                        // new one is registered. The jar branch below does not consult
                        // ProjectHash.
                        if(ProjectHash.containsProject(projectDescriptor.getName(),projectDescriptor.getVersion()))
                            projectDescriptor = ProjectHash.getProject(projectDescriptor.getName(),projectDescriptor.getVersion());
                        else
                            ProjectHash.putProject(projectDescriptor);
                    }
                    catch(FileNotFoundException e)
                    {
                        if(log.isDebugEnabled())
                            log.debug("Load model from xml failed.",e);

                        // Only a missing file is reported here. Parse failures are raised by
                        // load(InputSource) itself.
                        throw RepositoryException.generate("INVALID_BUSINESS_MODEL",e.getLocalizedMessage());
                    }
                }
                else if(projectDescriptor.getFileType()==fileTypeJar)
                {
                    JarLoader jarLoader = new JarLoader(fileName);
                    try
                    {
                        if(jarLoader.containsResource("BusinessModelName.config"))
                        {
                            // Read package name.
                            String packageName = new String(jarLoader.getResource("BusinessModelName.config")).replace('.','/');
                            // Get project configuration file and load settings
                            ByteArrayInputStream bais = new ByteArrayInputStream(jarLoader.getResource(packageName+"/bm.xml"));
                            projectDescriptor.load(new InputSource(bais));
                            bais.close();

                        }
                        else
                            throw RepositoryException.generate("INVALID_BUSINESS_MODEL");
                    }
                    catch(IOException e)
                    {
                        throw RepositoryException.generate("ERROR_OPEN_BUSINESS_MODEL",e.getLocalizedMessage());
                    }
                }
            }
            else
                throw RepositoryException.generate("INVALID_BUSINESS_MODEL_FILENAME");
        }
        else
        {
            throw RepositoryException.generate("INVALID_BUSINESS_MODEL_FILENAME");
        }
        
		return projectDescriptor;
	}
	
	/**
     * Create repository descriptor.
     * 
     * @param projectName the takes the form of project name.
     * @param newFolder the takes the form of new folder name.
     * @return RepositoryDescriptor is given information from a repository and repository metadata.
	 */
	public static RepositoryDescriptor create(String projectName,String newFolder)
	{
		// A new project is XML-backed, with its file at <folder>/bm.xml, so it is writable from
		// the start. A failure of setCaption is ignored. The caption call also marks the project
		// modified.
		RepositoryDescriptor projectDescriptor = new RepositoryDescriptor();
		projectDescriptor.name = projectName;
		// Define project folder content type.
		projectDescriptor.setFileType(fileTypeXml);
		// This only stores the path. Nothing is read from or written to disk until save.
		projectDescriptor.setProjectDirectory(newFolder);
		projectDescriptor.defaultLanguage = new LanguageDescriptor(projectDescriptor);
		projectDescriptor.defaultLanguage.name = "en";
		try{
			projectDescriptor.setCaption(projectDescriptor.name);
		}catch(RepositoryException e){}
		return projectDescriptor;
	}
	
    /**
     * Add class.
     *
     * @return ClassDescriptor is given information about the class of metadata.
     * @throws RepositoryException
     */
    public ClassDescriptor addClass() throws RepositoryException
    {
        /* Create unique(new) name */
        int i = 1;
        // This probes NewClass1, NewClass2, and so on, and takes the first full name not in the
        // classes map. For example, if NewClass1 and NewClass2 exist, the result is NewClass3.
        // Enums are not checked.
        while(containsClassDescriptor(createFullName(new String("NewClass"+i))))
            i++;
        return addClass(new String("NewClass"+i));
    }

	/**
     * Add class.
     *
     * @param newName takes the form of name ClassDescriptor.
     * @return ClassDescriptor is given information about the class of metadata.
     * @throws RepositoryException
	 */
	public ClassDescriptor addClass(String newName) throws RepositoryException 
	{
		// No uniqueness check is made here. An existing class with the same full name is replaced.
		// Callers use checkName beforehand.
		ClassDescriptor descriptor = new ClassDescriptor(this);
		descriptor.setName(newName);
		descriptor.setCaption(newName);
		classes.put(createFullName(descriptor.getName()),descriptor);
		markModified(this);
		return descriptor;
	}
	
    /**
	 * Add project to dependencies
	 * @param repositoryDescriptor - dependency repository
	 */
	public void addDependModel(RepositoryDescriptor repositoryDescriptor)
	{
		if(repositoryDescriptor!=null)
		{
			// Imports are keyed by name and version. containDependModel, getDependModel and
			// removeDependModel build a name-only key; whether they find this entry depends on how
			// ImportDescriptor compares keys.
			ImportDescriptor importDescriptor1 = new ImportDescriptor(repositoryDescriptor.getName(),repositoryDescriptor.getVersion());
			importsMap.put(importDescriptor1,repositoryDescriptor);
		}
	}
	
    /**
     * Add enum.
     *
     * @return EnumDescriptor is given information about the enumeration metadata.
     * @throws RepositoryException
     */
    public EnumDescriptor addEnum() throws RepositoryException
    {
        /* Create unique(new) name */
        int i = 1;
        while(containsEnumDescriptor(createFullName(new String("NewEnum"+i))))
            i++;
        return addEnum(new String("NewEnum"+i));
    }

	/**
     * Add enum.
     *
     * @param newName takes the form of the name of the enumeration.
     * @return EnumDescriptor is given information about the enumeration metadata.
     * @throws RepositoryException
	 */
	public EnumDescriptor addEnum(String newName) throws RepositoryException
	{
		EnumDescriptor enumDescriptor = new EnumDescriptor(this);
		enumDescriptor.setName(newName);
		enumDescriptor.setCaption(newName);
		enums.put(createFullName(enumDescriptor.getName()),enumDescriptor);
		markModified(this);
		return enumDescriptor;
	}

    /**
     * Add image list.
     *
     * @param newName takes the form of the given name of the imagelist.
     * @return ImageListDescriptor is given information about the imagelist metadata.
     * @throws RepositoryException
     */
    public ImageListDescriptor addImageList(String newName) throws RepositoryException
    {
        // Image lists are keyed by plain name, and duplicates are rejected rather than replaced.
        if(containsImageListDescriptor(newName))
            throw RepositoryException.generate("IMAGELIST_EXIST",new String[]{newName,getRepositoryDescriptor().getName()});

        ImageListDescriptor imageListDescriptor = new ImageListDescriptor(this);
        imageListDescriptor.setName(newName);
        imageLists.put(imageListDescriptor.getName(), imageListDescriptor);
        markModified(this);
        return imageListDescriptor;
    }
	
	/**
     * Add language.
     *
     * @param newName takes the form of the given name of the language.
     * @return LanguageDescriptor is given information about the language metadata.
     * @throws RepositoryException
	 */
	public LanguageDescriptor addLanguage(String newName) throws RepositoryException
	{
		LanguageDescriptor languageDescriptor = new LanguageDescriptor(this);
		languageDescriptor.setName(newName);
		languages.put(languageDescriptor.getName(),languageDescriptor);
		markModified(this);
		return languageDescriptor;
	}
	
	/**
	 * Register handler to listen for modification of an element.
	 * 
	 * @param modifiedListener
	 */
	public void addModifiedListener(IModifiedListener modifiedListener)
	{
		modifiedListeners.add(modifiedListener);
	}

    /**
     * Add permission.
     *
     * @return PermissionDescriptor is given information about the rights metadata.
     * @throws RepositoryException
     */
    public PermissionDescriptor addPermission() throws RepositoryException
    {
        /* Create unique(new) name */
        int i = 1;
        // Permissions are keyed by plain name, so the probe uses no model prefix.
        while(containsPermissionDescriptor(new String("NewPermission"+i)))
            i++;
        return addPermission(new String("NewPermission"+i));
    }

    /**
     * Add permission.
     *
     * @param newName
     * @return PermissionDescriptor is given information about the rights metadata.
     * @throws RepositoryException
     */
    public PermissionDescriptor addPermission(String newName) throws RepositoryException
    {
        // A duplicate name is rejected. Use addPermission() to get a free generated name.
        if(containsPermissionDescriptor(newName))
            throw RepositoryException.generate("PERMISSION_EXIST",new String[]{newName,getRepositoryDescriptor().getName()});

        PermissionDescriptor permissionDescriptor = new PermissionDescriptor(this);
        permissionDescriptor.setName(newName);
        permissionDescriptor.setCaption(newName);
        permissions.put(permissionDescriptor.getName(),permissionDescriptor);
        markModified(this);
        return permissionDescriptor;
    }
	
	/**
     * Add relations between classes. Automatically created for the newly created source classdescriptor and targetclassdescriptor roles.
     *
     * @param sourceClassDescriptor takes the form of node source RelationDescriptor
     * @param targetClassDescriptor takes the form of node aim RelationDescriptor
     * @return RelationDescriptor is given information about relations metadata.
     * @throws RepositoryException
	 */
	public RelationDescriptor addRelation(ClassDescriptor sourceClassDescriptor,ClassDescriptor targetClassDescriptor) throws RepositoryException
	{
		// roleA carries the source class and roleB the target class.
		// getRelationsWithSpecifiedSourceClass and getRelationsWithSpecifiedTargetClass depend on
		// this assignment.
		RelationDescriptor relationDescriptor = new RelationDescriptor(this);
		RoleDescriptor roleA = new RoleDescriptor(relationDescriptor);
		RoleDescriptor roleB = new RoleDescriptor(relationDescriptor);
		roleA.setName("roleA");
		roleA.setSourceClass(sourceClassDescriptor);
		roleB.setName("roleB");
		roleB.setSourceClass(targetClassDescriptor);
		
		// The name is the two class names joined, with a counter appended until it is free. For
		// example, "Order" and "Item" give "OrderItem", then "OrderItem1", then "OrderItem2".
		String relationName = sourceClassDescriptor.getName()+targetClassDescriptor.getName();
		int i = 0; 
		while(containsRelationDescriptor(relationName))
            relationName = sourceClassDescriptor.getName()+targetClassDescriptor.getName()+(++i);

        relationDescriptor.setName(relationName);
		relationDescriptor.setRoleA(roleA);
		relationDescriptor.setRoleB(roleB);
		
		relations.put(createFullName(relationDescriptor.getName()),relationDescriptor);
		return relationDescriptor;
	}

    /**
     * Add report.
     *
     * @return ReportDescriptor is given information about reports metadata.
     * @throws RepositoryException
     */
    public ReportDescriptor addReport() throws RepositoryException
    {
        /* Create unique(new) name */
        int i = 1;
        // Report keys carry a "reports." segment. For example, model "shop" and report "Sales"
        // give "shop.reports.Sales". The probe and the put in addReport(String) must build the
        // same key.
        while(containsReportDescriptor(createFullName("reports."+new String("NewReport"+i))))
            i++;
        return addReport(new String("NewReport"+i));
    }

	/**
     * Add report.
     *
     * @param newName takes the form of the given name of the report.
     * @return ReportdDescriptor is given informationable on the metadata.
     * @throws RepositoryException
	 */
	public ReportDescriptor addReport(String newName) throws RepositoryException {
        if(containsReportDescriptor(createFullName("reports."+newName)))
            throw RepositoryException.generate("REPORT_EXIST",new String[]{newName,getRepositoryDescriptor().getName()});

        ReportDescriptor reportDescriptor = new ReportDescriptor(this);
        reportDescriptor.setName(newName);
        reportDescriptor.setCaption(newName);
        reportDescriptor.setSource(new StringBuffer());
        reportDescriptor.setJavaSource(new StringBuffer());
        reports.put(createFullName("reports."+reportDescriptor.getName()), reportDescriptor);
        markModified(this);
		return reportDescriptor;
	}

    /**
     * Add temporary file name (add delete file for modeling).
     * 
     * @param fileName the takes the form of class file name.
     */
    protected void addTemporaryFile(String fileName)
    {
        // Queued paths are deleted at the start of save(Element), before the model is written.
        temporaryFilesList.add(fileName);
    }

    /**
     * Checking the unique of a result name.
     *
     * @param name the takes the form of the name of the class.
     * @throws RepositoryException
     */
    public void checkName(String name) throws RepositoryException
    {
        // Classes and enums share one namespace of full names. The class check runs first, so a
        // clash with both reports CLASS_EXIST.
        if(containsClassDescriptor(createFullName(name)))
        {
            throw RepositoryException.generate("CLASS_EXIST",new String[]{name,getRepositoryDescriptor().getName()});
        }
        else if(containsEnumDescriptor(createFullName(name)))
        {
            throw RepositoryException.generate("ENUM_EXIST",new String[]{name,getRepositoryDescriptor().getName()});
        }
    }

    /**
	 * Clear struct elements modified flag and remove of him from modified elements list.
	 */
	private void clearModifiedItems()
	{
		// The values are copied first, because setModified(false) at the end clears
		// modifiedItemsMap. Each recorded item's flag is reset, then the repository's own flag and
		// the map.
		Object[] list = modifiedItemsMap.values().toArray();
        NamedDescriptor namedDescriptor;
		for(int i=0;i<list.length;i++)
		{
			namedDescriptor = (NamedDescriptor)list[i];
			namedDescriptor.setModified(false);
		}
		setModified(false);
	}
	
	/**
	 * 
	 * @param name - repository name
	 * @return accessory value to the appropriate dependency
	 */
	public boolean containDependModel(String name)
	{
		ImportDescriptor importDescriptor1 = new ImportDescriptor(name);
			
		return importsMap.containsKey(importDescriptor1);
	}
	
    /**
     * Checking the presence of class, field or enumeration name.
     * 
     * @param name takes the form of full name.
     * @return boolean value.
     */
    public boolean containsClassDescriptor(String name)
	{
		return getClassesMap().containsKey(name);
	}

    /**
     * Search all dependencies on the fact that the class has been named.
     * 
     * @param name takes the form of the full name.
     * @return boolean value.
     */
    public boolean containsClassDescriptorAll(String name)
    {
        // The local map is checked first, then each direct import. An import's own dependencies
        // are not searched.
        boolean findClass = containsClassDescriptor(name);
        if(!findClass)
        {
            Object values[] = importsMap.values().toArray();
            for(int i=0;i<values.length;i++)
                if(((RepositoryDescriptor)values[i]).containsClassDescriptor(name))
                    return true;
        }
        return findClass;
    }

    /**
     * Checking the presence of enum name.
     * 
     * @param name takes the form of full name.
     * @return boolean value.
     */
    public boolean containsEnumDescriptor(String name)
	{
		return getEnumsMap().containsKey(name);
	}

    /**
     * Search all dependencies if the enumeration has been named.
     * 
     * @param name takes the form of the full name.
     * @return boolean value.
     */
    public boolean containsEnumDescriptorAll(String name)
    {
        boolean findEnum = containsEnumDescriptor(name);
        if(!findEnum)
        {
            Object values[] = importsMap.values().toArray();
            for(int i=0;i<values.length;i++)
                if(((RepositoryDescriptor)values[i]).containsEnumDescriptor(name))
                    return true;
        }
        return findEnum;
    }

    /**
     * Checking the presence of imagelist name.
     * 
     * @param name takes the form of full name.
     * @return boolean value.
     */
    public boolean containsImageListDescriptor(String name)
    {
        return getImageListMap().containsKey(name);
    }

    /**
     * Checking the presence of language.
     * 
     * @param name takes the form of language name.
     * @return boolean value.
     */
    public boolean containsLanguage(String name)
	{
		return getLanguagesMap().containsKey(name);
	}

    /**
     * Checking the presence of permission name.
     * 
     * @param name takes the form of permission name.
     * @return boolean value.
     */
    public boolean containsPermissionDescriptor(String name)
    {
        return getPermissionsMap().containsKey(name);
    }

    /**
     * Checking the presence of relation name.
     * 
     * @param relationName takes the form of full name.
     * @return boolean value.
     */
    public boolean containsRelationDescriptor(String relationName)
	{
		// The prefix is added here, so callers pass the simple relation name. Inside
		// containsRelationDescriptorAll, each import qualifies that simple name with its own model
		// name.
		return getRelationsMap().containsKey(createFullName(relationName));
	}

    /**
     * Search all dependencies if the relationship has been named.
     * 
     * @param relationName takes the form of the full name.
     * @return boolean value.
     */
    public boolean containsRelationDescriptorAll(String relationName)
    {
        boolean find = containsRelationDescriptor(relationName);
        if(!find)
        {
            Object values[] = importsMap.values().toArray();
            for(int i=0;i<values.length;i++)
                if(((RepositoryDescriptor)values[i]).containsRelationDescriptor(relationName))
                    return true;
        }
        return find;
    }

    /**
     * Checking the presence of ID relation.
     * 
     * @param id the takes the form of relation ID.
     * @return boolean value.
     */
    public boolean containsRelationDescriptorById(String id)
	{
        Object descriptor[] = getRelationsMap().values().toArray();
        for(int i=0;i<descriptor.length;i++)
            if(((RelationDescriptor)descriptor[i]).getId().equals(id))
                return true;
		
        return false;
	}

    /**
     * Search all dependencies if the relationship has been identified.
     * 
     * @param id the takes the form relation ID.
     * @return boolean value.
     */
    public boolean containsRelationDescriptorByIdAll(String id)
    {
        boolean find = containsRelationDescriptorById(id);
        if(!find)
        {
            Object values[] = importsMap.values().toArray();
            for(int i=0;i<values.length;i++)
                if(((RepositoryDescriptor)values[i]).containsRelationDescriptorById(id))
                    return true;
        }
        return find;
    }

    /**
	 * Check for report descriptor with given key (full name)
	 * @param key full name of the report descriptor
	 * @return Whether report with given key exist
	 */
	public boolean containsReportDescriptor(String key)
	{
		return getReportsMap().containsKey(key);
	}

    /**
     * Search all dependencies if the report was named.
     * 
     * @param reportName takes the form of the full name.
     * @return boolean value.
     */
    public boolean containsReportDescriptorAll(String reportName)
    {
        boolean find = containsReportDescriptor(reportName);
        if(!find)
        {
            Object values[] = importsMap.values().toArray();
            for(int i=0;i<values.length;i++)
                if(((RepositoryDescriptor)values[i]).containsReportDescriptor(reportName))
                    return true;
        }
        return find;
    }

    /**
     * Convert ClassDescriptor type array.
     *
     * @param list the takes the form of the class list.
     * @return ClassDescriptor is given information class metadata.
     */
    private ClassDescriptor[] convertToClassDescriptor(Object[] list)
    {
        ClassDescriptor[] descriptorList = new ClassDescriptor[list.length];
        for(int i=0;i<list.length;i++)
            descriptorList[i] = (ClassDescriptor)list[i];

        return descriptorList;
    }

    /**
     * Convert EnumDescriptor type array.
     * 
     * @param list takes the form of a list enum.
     * @return EnumDescriptor is given information about the enumeration metadata.
     */
    private EnumDescriptor[] convertToEnumDescriptor(Object[] list)
	{
		EnumDescriptor[] enumDescriptors = new EnumDescriptor[list.length];
		for(int i=0;i<list.length;i++)
			enumDescriptors[i] = (EnumDescriptor)list[i];
		
		return enumDescriptors;
	}

    /**
     * Convert ImageListDescriptor type array.
     * 
     * @param list takes the form of ImageList list.
     * @return ImageListDescriptor is given information about the imagelist metadata.
     */
    private ImageListDescriptor[] convertToImageListDescriptor(Object[] list)
    {
        ImageListDescriptor[] imageListDescriptors = new ImageListDescriptor[list.length];
        for(int i=0;i<list.length;i++)
            imageListDescriptors[i] = (ImageListDescriptor)list[i];

        return imageListDescriptors;
    }

    /**
     * Convert LanguageDescriptor type array.
     * 
     * @param list takes the form of a list of language.
     * @return LanguageDescriptor is given information about the language metadata.
     */
    private LanguageDescriptor[] convertToLanguageDescriptor(Object[] list)
	{
		LanguageDescriptor[] languageDescriptors = new LanguageDescriptor[list.length];
		for(int i=0;i<list.length;i++)
			languageDescriptors[i] = (LanguageDescriptor)list[i];
		
		return languageDescriptors;
	}

    /**
     * Convert PermissionDescriptor type array.
     * 
     * @param list takes the form of a list of permission.
     * @return PermissionDescriptor is given information about the rights metadata.
     */
    private PermissionDescriptor[] convertToPermissionDescriptor(Object[] list)
    {
        PermissionDescriptor[] permissionDescriptors = new PermissionDescriptor[list.length];
        for(int i=0;i<list.length;i++)
            permissionDescriptors[i] = (PermissionDescriptor)list[i];

        return permissionDescriptors;
    }

    /**
     * Convert RelationDescriptor type array.
     * 
     * @param list takes the form of a list of relations.
     * @return RelationDescriptor is given information about relations metadata.
     */
    private RelationDescriptor[] convertToRelationDescriptor(Object[] list)
	{
		RelationDescriptor[] relationDescriptors = new RelationDescriptor[list.length];
		for(int i=0;i<list.length;i++)
			relationDescriptors[i] = (RelationDescriptor)list[i];
		
		return relationDescriptors;
	}

    /**
     * Convert ReportDescriptor type array.
     * 
     * @param list takes the form of the report list.
     * @return ReportDescriptor is given information about reports metadata.
     */
    private ReportDescriptor[] convertToReportDescriptor(Object[] list)
	{
		ReportDescriptor[] reportDescriptors = new ReportDescriptor[list.length];
	   	for(int i=0;i<list.length;i++)
	   		reportDescriptors[i] = (ReportDescriptor)list[i];
	
	   	return reportDescriptors;
	}
	
	/**
     * Create full name (modelname.simpleName).
     *
     * @param simpleName takes modelname form.
     * @return String new modelname modified.
	 */
	public String createFullName(String simpleName)
	{
		// For example, model "shop" and simple name "Order" give "shop.Order". Enums, classes and
		// relations are keyed this way; languages, permissions and image lists are keyed by plain
		// name.
		return getName()+"."+simpleName;
	}
	
    /**
     * Delete class descriptor.
     * 
     * @param classDescriptor changes form.
     */
    public void deleteClass(ClassDescriptor classDescriptor)
	{
		// Relations where this class is source or target are deleted before the class is removed
		// and disposed, so no relation keeps a reference to a removed class.
		if(containsClassDescriptor(classDescriptor.getFullName()))
		{
            // Clear forward and return relationships
            List relationSource = classDescriptor.getRelationSource();
            for(int i=0;i<relationSource.size();i++)
                deleteRelation(((RelationDescriptor)relationSource.get(i)));
            List relationTarget = classDescriptor.getRelationTarget();
            for(int i=0;i<relationTarget.size();i++)
                deleteRelation(((RelationDescriptor)relationTarget.get(i)));

            classes.remove(classDescriptor.getFullName());
			classDescriptor.dispose();
			markModified(this);
		}
	}

    /**
     * Delete enum descriptor.
     * 
     * @param enumDescriptor the takes the form of description enum.
     */
    public void deleteEnum(EnumDescriptor enumDescriptor)
	{
		if(containsEnumDescriptor(enumDescriptor.getFullName()))
		{
			enums.remove(enumDescriptor.getFullName());
			enumDescriptor.dispose();
			markModified(this);
		}
	}

    /**
     * Delete imagelist descriptor.
     * 
     * @param imageListDescriptor takes the form of description enum.
     */
    public void deleteImageList(ImageListDescriptor imageListDescriptor)
    {
        if(containsImageListDescriptor(imageListDescriptor.getName()))
        {
            imageLists.remove(imageListDescriptor.getName());
            imageListDescriptor.dispose();
            markModified(this);
        }
    }

    /**
     * Delete language descriptor.
     * 
     * @param languageDescriptor the takes the form of description of language.
     */
    public void deleteLanguage(LanguageDescriptor languageDescriptor)
	{
		if(containsLanguage(languageDescriptor.getName()))
		{
			languages.remove(languageDescriptor.getName());
			languageDescriptor.dispose();
			markModified(this);
		}
	}

    /**
     * Delete permission descriptor.
     * 
     * @param permissionDescriptor takes the form of description of the rights.
     */
    public void deletePermission(PermissionDescriptor permissionDescriptor)
    {
        if(containsPermissionDescriptor(permissionDescriptor.getName()))
        {
            permissions.remove(permissionDescriptor.getName());
            permissionDescriptor.dispose();
            markModified(this);
        }
    }

    /**
     * Delete relation descriptor.
     * 
     * @param relationDescriptor the takes the form of relations description.
     */
    public void deleteRelation(RelationDescriptor relationDescriptor)
	{
		if(containsRelationDescriptor(relationDescriptor.getName()))
		{
			relations.remove(createFullName(relationDescriptor.getName()));
			relationDescriptor.dispose();
			markModified(this);
		}
	}

    /**
     * Delete report descriptor.
     * 
     * @param reportDescriptor takes the form of a description of report.
     */
    public void deleteReport(ReportDescriptor reportDescriptor)
	{
		if(containsReportDescriptor(reportDescriptor.getFullName()))
		{
			// The report's files are only queued here. They are deleted from disk at the next
			// save, which writes the model under <path>/model/reports.
			reports.remove(reportDescriptor.getFullName());
            // Delete *.java and *.xml files 
			getRepositoryDescriptor().addTemporaryFile(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "reports" + "/" + reportDescriptor.getName() + ".xml");
			getRepositoryDescriptor().addTemporaryFile(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "reports" + "/" + reportDescriptor.getName() + ".java");
			reportDescriptor.dispose();
			markModified(this);
		}
	}

    /**
     * Get class descriptor with given key (full name)
     * 
     * @param key takes the form of full name.
     * @return ClassDescriptor is given information class metadata.
     */
    public ClassDescriptor getClassDescriptor(String key)
	{
		return (ClassDescriptor)getClassesMap().get(key);
	}

    /**
     * Search all dependencies and return a class descriptor.
     * 
     * @param name takes the form of full name.
     * @return ClassDescriptor is given information class metadata.
     */
    public ClassDescriptor getClassDescriptorAll(String name)
    {
        ClassDescriptor findClass = null;
        if(containsClassDescriptor(name))
            findClass = (ClassDescriptor)getClassesMap().get(name);
        else if(containsClassDescriptorAll(name))
        {
            // The loop does not stop at the first match. If several imports hold the name, the one
            // visited last in the map's iteration order is returned. Only direct imports are
            // searched.
            Object values[] = importsMap.values().toArray();
            for(int i=0;i<values.length;i++)
                if(((RepositoryDescriptor)values[i]).containsClassDescriptor(name))
                    findClass = ((RepositoryDescriptor)values[i]).getClassDescriptor(name);
        }

        return findClass;
    }

    /**
     * Get class descriptor with the ID.
     * 
     * @param id takes the form of class ID.
     * @return ClassDescriptor is given information class metadata.
     */
    public ClassDescriptor getClassDescriptorById(String id)
	{
        ClassDescriptor find = null;
        ClassDescriptor[] classDescriptors = getClasses();
		for(int i=0;i<classDescriptors.length;i++)
            if(classDescriptors[i].getId().equals(id))
            {
                find = classDescriptors[i];
                break;
            }
		
        return find;
	}

    /**
     * Return modelname class.
     * 
     * @return ClassDescriptor[] is given information class metadata.
     */
    public ClassDescriptor[] getClasses()
	{
		return convertToClassDescriptor(classes.values().toArray());
	}

    /**
     * Search all dependencies and return to class array.
     * 
     * @return ClassDescriptor[] is given information class metadata.
     */
    public ClassDescriptor[] getClassesAll()
    {
        return convertToClassDescriptor(getClassesMapAll().values().toArray());
    }

    /**
	 * Return current classes map.
	 */
	public Map getClassesMap()
	{
		return classes;
	}

    /**
     * Search all dependencies and return a map of class.
     * 
     * @return Map with the class in a form Map.
     */
    public Map getClassesMapAll()
    {
        // Imported entries are added after the local ones, so an imported class with the same full
        // name replaces the local entry in the result. Only direct imports contribute; their own
        // imports do not.
        Map full = new HashMap();
        full.putAll(classes);
        Object values[] = importsMap.values().toArray();
        for(int i=0;i<values.length;i++)
            full.putAll(((RepositoryDescriptor)values[i]).getClassesMap());
        return full;
    }

    /**
     * This is null unless the repository was created from a class loader.
     */
    public ClassLoader getClassLoader() {
        return this.classLoader;
    }

    /**
	 * Return current language.
	 */
	public LanguageDescriptor getDefaultLanguage()
	{
		return defaultLanguage;
	}
	
	/**
     * Get language dependency repository name.
     *
     * @param name - dependency repository name.
     * @return RepositoryDescriptor with a description of the dependency is given the repository.
     */
    public RepositoryDescriptor getDependModel(String name)
	{
		ImportDescriptor importDescriptor1 = new ImportDescriptor(name);
		return (RepositoryDescriptor)importsMap.get(importDescriptor1);
	}

    /**
     * Get languages dependency repository
     * 
     * @return RepositoryDescriptor[] an array with a description of a repository is given dependency.
     */
    public RepositoryDescriptor[] getDependModels()
	{
		RepositoryDescriptor[] repositoryDescriptor = new RepositoryDescriptor[importsMap.size()];
		// The array order follows the map's iteration order, which is not the insertion order.
		Object values[] = importsMap.values().toArray();
		for(int i=0;i<values.length;i++)
			repositoryDescriptor[i] = ((RepositoryDescriptor)values[i]);
		return repositoryDescriptor;
	}

    /**
     * Get from the enumeration class canonical name.
     * 
     * @param clazz takes the form of the canceled element enumeration.
     * @return EnumDescriptor is given information about the enumeration metadata.
     */
    public EnumDescriptor getEnumDescriptor(Class clazz)
    {
        // Stripping the package name leaves the rest of the class name, including the leading dot.
        // For example, class "a.b.Color" in package "a.b" yields ".Color", which gives the key
        // "model.Color" for a model named "model". A nested class keeps its "$" form. The class
        // must belong to a package.
        String newClazzName = clazz.getName().substring(clazz.getPackage().getName().length());
        return getEnumDescriptor(getName()+newClazzName);
    }
	
    /**
     * Get enum descriptor with given key (full name)
     * 
     * @param key takes the form of full name.
     * @return EnumDescriptor is given information about the enumeration metadata.
     */
    public EnumDescriptor getEnumDescriptor(String key)
	{
		return (EnumDescriptor)getEnumsMap().get(key);
	}

    /**
     * Search all dependencies and return the enumeration descriptionormation.
     * 
     * @param name takes the form of full name.
     * @return EnumDescriptor is given information about the enumeration metadata.
     */
    public EnumDescriptor getEnumDescriptorAll(String name)
    {
        EnumDescriptor findEnum = null;
        if(containsEnumDescriptor(name))
            findEnum = (EnumDescriptor)getEnumsMap().get(name);
        else if(containsEnumDescriptorAll(name))
        {
            Object values[] = importsMap.values().toArray();
            for(int i=0;i<values.length;i++)
                if(((RepositoryDescriptor)values[i]).containsEnumDescriptor(name))
                    findEnum = ((RepositoryDescriptor)values[i]).getEnumDescriptor(name);
        }

        return findEnum;
    }

    /**
     * Return custom enumerations.
     * 
     * @return EnumDescriptor[] is given information about the enumeration metadata.
     */
    public EnumDescriptor[] getEnums()
    {
        return convertToEnumDescriptor(getEnumsMap().values().toArray());
    }

    /**
     * Search all dependencies and return to an array of enum.
     * 
     * @return EnumDescriptor[] is given information about the enumeration metadata.
     */
    public EnumDescriptor[] getEnumsAll()
    {
        return convertToEnumDescriptor(getEnumsMapAll().values().toArray());
    }
	
	/**
	 * Return current enums map.
	 */
	public Map getEnumsMap()
	{
		return enums;
	}

    /**
     * Search all dependencies and return a map of enum.
     * 
     * @return Map with descriptions of all enumeration.
     */
    public Map getEnumsMapAll()
    {
        Map full = new HashMap();
        full.putAll(enums);
        Object values[] = importsMap.values().toArray();
        for(int i=0;i<values.length;i++)
            full.putAll(((RepositoryDescriptor)values[i]).getEnumsMap());
        return full;
    }

    /**
	 * Return current file name.
	 */
	public String getFileName()
	{
		return fileName;
	}
	
    /**
     * Return the number of type of modelname.
     * (-1) Directory
     * (0)  Jar
     * (1)  XML
     * (2)  Class
     * 
     * @return Int ModelName type is given.
     */
    protected int getFileType()
    {
        return fileType;
    }

    /**
     * Get image list descriptor.
     *
     * @param name takes the form of the name of the imageList.
     * @return ImageList of description is given.
     */
    public ImageListDescriptor getImageList(String name)
    {
        return (ImageListDescriptor)getImageListMap().get(name);
    }

    /**
     * Return  of image list map.
     *
     * @return Map of image list is given.
     */
    public HashMap getImageListMap()
    {
        return imageLists;
    }

    /**
     * Return of description of image list.
     *
     * @return ImageListDescriptor[] is given ower description of image list.
     */
    public ImageListDescriptor[] getImageLists()
    {
        return convertToImageListDescriptor(imageLists.values().toArray());
    }
	
	/**
     * Return enabled language.
     * 
     * @return LanguageDescriptor[] is given information about language metadata.
     */
    public LanguageDescriptor[] getLanguages()
	{
		Object obj[] = languages.values().toArray();
		LanguageDescriptor[] languageDescriptor = new LanguageDescriptor[obj.length];
		for(int i=0;i<obj.length;i++)
			languageDescriptor[i] = (LanguageDescriptor)obj[i];
		return languageDescriptor;
	}

	/**
	 * Return current languages map.
	 */
	public HashMap getLanguagesMap()
	{
		return languages;
	}

	/**
	 * Return current package name.
	 */
	protected String getPackageName()
	{
		return getName();
	}

    /**
     * Get the path to the project.
     * 
     * @return Directory of repository.
     */
    public String getPath()
	{
		// The model file's parent directory is the project root. fileName must therefore be set
		// and have a parent directory.
		return new File(getRepositoryDescriptor().fileName).getParentFile().getPath();
	}

    /**
     * Get permission descriptor.
     *
     * @param name takes permission name.
     * @return PermissionDescriptor is given information about the rights metadata.
     */
    public PermissionDescriptor getPermissionDescriptor(String name)
    {
        return (PermissionDescriptor)getPermissionsMap().get(name);
    }

    /**
     * Return a list of permis.
     * 
     * @return PermissionDescriptor[] is given information about the rights metadata.
     */
    public PermissionDescriptor[] getPermissions()
    {
        return convertToPermissionDescriptor(permissions.values().toArray());
    }

    /**
     * Return a list of the permit include dependencies.
     * 
     * @return PermissionDescriptor[] is given information about the rights metadata.
     */
    public PermissionDescriptor[] getPermissionsAll()
    {
        Map full = new HashMap();
        full.putAll(permissions);
        Object values[] = importsMap.values().toArray();
        for(int i=0;i<values.length;i++)
            full.putAll(((RepositoryDescriptor)values[i]).getPermissionsMap());
        return convertToPermissionDescriptor(full.values().toArray());
    }

    /**
     * Get permissions map.
     * 
     * @return HashMap with all permissions.
     */
    public HashMap getPermissionsMap()
    {
        return permissions;
    }

    /**
     * Return a vendor name.
     * 
     * @return String with a vendor name.
     */
    public String getProvider()
    {
        return provider;
    }

    /**
     * Get relations descriptor.
     * 
     * @param key takes the form of ke of the name of the relationship.
     * @return RelationDescriptor is given information about relations metadata.
     */
    public RelationDescriptor getRelation(String key)
	{
		return (RelationDescriptor)getRelationsMap().get(createFullName(key));
	}

    /**
     * Search all dependencies and return a relationship descriptor.
     * 
     * @param name takes the form of full name.
     * @return RelationDescriptor is given information about relations metadata.
     */
    public RelationDescriptor getRelationAll(String name)
    {
        RelationDescriptor findRelation = null;
        if(!containsRelationDescriptor(name))
        {
            Object values[] = importsMap.values().toArray();
            for(int i=0;i<values.length;i++)
                if(((RepositoryDescriptor)values[i]).containsRelationDescriptor(name))
                    findRelation = ((RepositoryDescriptor)values[i]).getRelation(name);
        }
        else
            findRelation = getRelation(name);

        return findRelation;
    }

    /**
     * Get relations by ID.
     * 
     * @param id takes the form of ID.
     * @return RelationDescriptor is given information about relations metadata.
     */
    public RelationDescriptor getRelationById(String id)
	{
    	Object[] relations = getRelationsMap().values().toArray();
    	for(int i=0;i<relations.length;i++)
    		if(((RelationDescriptor)relations[i]).getId().equals(id))
    			return (RelationDescriptor)relations[i];
		
		return null;
	}

    /**
     * Search all dependencies and get relations by ID.
     * 
     * @param id takes the form of ID.
     * @return RelationDescriptor is given information about relations metadata.
     */
    public RelationDescriptor getRelationByIdAll(String id)
    {
        RelationDescriptor findRelation = null;
        if(!containsRelationDescriptorById(id))
        {
            Object values[] = importsMap.values().toArray();
            for(int i=0;i<values.length;i++)
                if(((RepositoryDescriptor)values[i]).containsRelationDescriptorById(id))
                    findRelation = ((RepositoryDescriptor)values[i]).getRelationById(id);
        }
        else
            findRelation = getRelationById(id);

        return findRelation;
    }

    /**
     * Get relations.
     * 
     * @return RelationDescriptor[] an array with a description of the relationship are given.
     */
    public RelationDescriptor[] getRelations()
	{
        return convertToRelationDescriptor(relations.values().toArray());
	}

    /**
     * Search all dependencies and get an array of relations.
     * 
     * @return RelationDescriptor[] an array with a description of the relationship are given.
     */
    public RelationDescriptor[] getRelationsAll()
    {
        Map full = new HashMap();
        full.putAll(relations);
        Object values[] = importsMap.values().toArray();
        for(int i=0;i<values.length;i++)
            full.putAll(((RepositoryDescriptor)values[i]).getRelationsMap());
        return convertToRelationDescriptor(full.values().toArray());
    }

    /**
     * Get a map of relations.
     * 
     * @return Map with a list of the relationship is given.
     */
    public HashMap getRelationsMap()
	{
		return relations;
	}

    /**
     * Get a list of relations descriptor is transmitted class as source.
     *
     * @param sourceClass takes the form of the class descriptor.
     * @return List of a list of relations is given.
     */
    public List getRelationsWithSpecifiedSourceClass(ClassDescriptor sourceClass)
	{
		List list = new ArrayList();
        RelationDescriptor[] relations = convertToRelationDescriptor(this.relations.values().toArray());
		for(int i=0;i<relations.length;i++)
		{
			if(relations[i].getRoleA().getSourceClass().equals(sourceClass))
			    list.add(relations[i]);
		}
			
		return list;
	}

    /**
     * Get a list of relations descriptor is transmitted class descriptor in the role of the target.
     *
     * @param targetClass takes the form of the class descriptor.
     * @return List of relatipp is a list of the relationship is given.
     */
    public List getRelationsWithSpecifiedTargetClass(ClassDescriptor targetClass)
	{
		List list = new ArrayList();
        RelationDescriptor[] relations = convertToRelationDescriptor(this.relations.values().toArray());
		for(int i=0;i<relations.length;i++)
		{
			if(relations[i].getRoleB().getSourceClass().equals(targetClass))
			    list.add(relations[i]);
		}
			
		return list;
	}

    /**
     * Get reports descriptor with given key (full name)
     *
     * @param key takes the form of full name of the report.
     * @return ReportdDescriptor is given informationable on the metadata.
     */
    public ReportDescriptor getReport(String key)
	{
		// The caller's key is only prefixed with the model name, so it must already include
		// "reports.". For example, getReport("reports.Sales") looks up "shop.reports.Sales".
		return (ReportDescriptor)reports.get(createFullName(key));
	}

    /**
     * Get report descriptor with given key (full name).
     * 
     * @param reportName takes the form of full name.
     * @return ReportdDescriptor is given informationable on the metadata.
     */
    public ReportDescriptor getReportDescriptor(String reportName)
    {
        return (ReportDescriptor)getReportsMap().get(reportName);
    }

    /**
     * Search all dependencies and get an array of report descriptor.
     *
     * @param reportName takes non-key reports.
     * @return ReportdDescriptor is given informationable on the metadata.
     */
    public ReportDescriptor getReportDescriptorAll(String reportName)
    {
        ReportDescriptor findClass = null;
        if(containsReportDescriptor(reportName))
            findClass = (ReportDescriptor)getReportsMap().get(reportName);
        else if(containsReportDescriptorAll(reportName))
        {
            Object values[] = importsMap.values().toArray();
            for(int i=0;i<values.length;i++)
                if(((RepositoryDescriptor)values[i]).containsReportDescriptor(reportName))
                    findClass = ((RepositoryDescriptor)values[i]).getReportDescriptor(reportName);
        }

        return findClass;
    }

    /**
     * Return reports.
     *
     * @return ReportDescriptor[] an array with a description of report information is given.
     */
    public ReportDescriptor[] getReports()
	{
        return convertToReportDescriptor(reports.values().toArray());
	}

    /**
     * Search for dependencies and get all reports.
     *
     * @return ReportDescriptor[] an array with a description of report information is given.
     */
    public ReportDescriptor[] getReportsAll()
    {
        Map full = new HashMap();
        full.putAll(reports);
        Object values[] = importsMap.values().toArray();
        for(int i=0;i<values.length;i++)
            full.putAll(((RepositoryDescriptor)values[i]).getReportsMap());
        return convertToReportDescriptor(full.values().toArray());
    }

    public HashMap getReportsMap()
	{
		return reports;
	}

    /**
	 * Return repository descriptor or his ancestor
	 * @return RepositoryDescriptor
	 */
	public RepositoryDescriptor getRepositoryDescriptor()
	{
		return this;
	}

    /**
	 * Get repository properties image list descriptor
	 * @return ImageListDescriptor - repository image list descriptor
	 */
	public ImageListDescriptor getRepositoryImageListDescriptor()
	{
        ImageListDescriptor imageList = null;
		// load(Element) always creates this list. It is null only for a repository that was never
		// loaded from XML.
		if(imageLists.containsKey("REPOSITORY_IMAGE_LIST"))
            imageList = (ImageListDescriptor) imageLists.get("REPOSITORY_IMAGE_LIST");
		
		return imageList;
	}

    /**
     * Get string resource.
     *
     * @param language takes the form of language.
     * @return StringResource is the string resources given.
     */
    public StringResource getStringResource(LanguageDescriptor language)
	{
		return getStringResource("StringResource",language);
	}

    /**
     * Get string resource.
     *
     * @param fileName take the form of view name.
     * @param language takes the form of language.
     * @return StringResource is the string resources given.
     */
    public StringResource getStringResource(String fileName,LanguageDescriptor language)
	{
		StringResource stringResource = null;
		// The cache key joins the file name, "_", and the language object's string form. The
		// instanceof test also rejects a key that maps to null.
		if(stringResourceMap.containsKey(fileName+"_"+language) && stringResourceMap.get(fileName+"_"+language) instanceof StringResource)
			stringResource = (StringResource)stringResourceMap.get(fileName+"_"+language);
		else
		{
			// Load from file.
			if(getRepositoryDescriptor().fileType == RepositoryDescriptor.fileTypeXml)
				stringResource = loadStringResource(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + fileName,language);
			else if(getRepositoryDescriptor().fileType == RepositoryDescriptor.fileTypeJar)
			{
				// Jar loader
				JarLoader jarLoader = new JarLoader(getRepositoryDescriptor().fileName);
				try {
					// For example, language "de" gives the suffix "_de.properties", so the
					// resource "StringResource" becomes "StringResource_de.properties".
					Locale locale = new Locale(language.getName());
					String langId = fileName;
					String lang = locale.toString();
					if(lang.length()>0)
						lang = "_"+lang;
					else if(locale.getVariant().length()>0)
						lang = "___"+locale.getVariant();
					
					// Properties name
					lang += ".properties";

					// Get project StringResourceModelName
					ByteArrayInputStream bais = new ByteArrayInputStream(jarLoader.getResource(this.getName().replace('.','/')+"/"+langId+lang));
					stringResource = new StringResource(bais,language);
				} catch (Exception e) {
					log.error("getStringResource()", e);
				}
			} else if(getRepositoryDescriptor().fileType == RepositoryDescriptor.fileTypeClass)
            {
                try {
                    Locale locale = new Locale(language.getName());
                    String langId = fileName;
                    String lang = locale.toString();
                    if(lang.length()>0)
                        lang = "_"+lang;
                    else if(locale.getVariant().length()>0)
                        lang = "___"+locale.getVariant();

                    // Properties name
                    lang += ".properties";

                    // Get project StringResourceModelName
                    InputStream is = getClassLoader().getResourceAsStream(getName().replace('.','/') + "/" + langId + lang);
                    stringResource = new StringResource(is,language);
                } catch (Exception e) {
                    log.error("getStringResource()", e);
                }
            }

			// The bare-name fallback also serves a repository whose type is -1, since no branch
			// above matches it. It also serves as the fallback when a jar or class-path lookup
			// failed.
			if(stringResource==null)
				// Default directory
				stringResource = loadStringResource(fileName,language);

			// Only resources that were found are cached. A lookup that returned null is retried on
			// every call.
			if(stringResource!=null)
				stringResourceMap.put(fileName+"_"+language,stringResource);
		}
		
		return stringResource;
	}

    protected String getStringResourceTagName() {
        return "repositoryDescriptor";
    }

    public String getTagName() {
        return "repositoryDescriptor";
    }
	
	/**
	 * Return negsupported version of current metadata.
	 */
	public String getVersion()
	{
		return version;
	}

    /**
     * Return object is changed.
     * 
     * @return boolean value.
     */
    public boolean isModified()
	{
		return modified;
	}

    /**
     * Checks whether it is possible to edit the repository.
     * 
     * @return false if you can change the repository; otherwise true.
     */
    public boolean isReadOnly()
    {
        // A model is writable only when it was loaded from or created as an XML file. Jar,
        // class-path and untyped models are read-only.
        boolean readOnly = true;
        if(getFileName()!=null && getFileType()==RepositoryDescriptor.fileTypeXml)
            readOnly = false;
        
        return readOnly;
    }
	
    /**
     * Load from DOM-elements.
     * 
     * @param element takes the form of description.
     * @throws RepositoryException
     */
    protected void load(Element element) throws RepositoryException
	{
		// The setters used below mark the repository modified. clearModifiedItems at the end
		// resets those flags, so a freshly loaded model starts clean.
		super.load(element);
        if(element.hasAttribute("version"))
            setVersion(element.getAttribute("version"));
        else
            setVersion("1.0.0");

        if(element.hasAttribute("provider"))
            setProvider(element.getAttribute("provider"));
		
		/**
		 * Load language, dependencies, image lists, enums, classes, relations, reports and permissions.
		 */

		// Set language by default.
		String tempLanguage = Locale.getDefault().getLanguage();
			
		LanguageDescriptor languageDescriptor = null;
		defaultLanguage = new LanguageDescriptor(this);
		defaultLanguage.setName(tempLanguage);

	    // Insert default import.
	    ImportDescriptor descriptor1;
		RepositoryDescriptor descriptor2;

		importsMap.clear();

		// The base model is an implicit import. It is added only for repositories loaded from a
		// class loader, and never to the base model itself, which would import itself. It is
		// shared through ProjectHash so that it is loaded at most once. save skips it, so it is
		// never written as an import element.
		descriptor1 = new ImportDescriptor("com.belmemex.models.base");
            if(this.fileType == RepositoryDescriptor.fileTypeClass && !getName().equals(descriptor1.getName()))
            {
                if(!ProjectHash.containsProject(descriptor1))
                {
                    descriptor2 = RepositoryDescriptor.create(classLoader,descriptor1.getName());
                    ProjectHash.putProject(descriptor2);
                }
                else
                    descriptor2 = ProjectHash.getProject(descriptor1);

                importsMap.put(descriptor1,descriptor2);
            }

        // getElementsByTagName matches every descendant with this tag at any depth, in document
        // order, not only direct children. Each section below therefore also picks up same-named
        // elements nested inside other elements.
        NodeList list = element.getElementsByTagName("import");
		for(int i=0;i<list.getLength();i++)
    	{
            descriptor2 = null;
            descriptor1 = new ImportDescriptor();
			descriptor1.load((Element)list.item(i));

            // An import that ProjectHash does not know is skipped without error and never reaches
            // importsMap. The exception below is raised only when the project is known but no
            // instance can be obtained. For a class-loaded repository, that case is first handled
            // by loading the import from the class loader.
            if(ProjectHash.containsProject(descriptor1))
            {
                descriptor2 = ProjectHash.getProject(descriptor1);

                if(descriptor2==null && this.fileType == RepositoryDescriptor.fileTypeClass)
                {
                    descriptor2 = RepositoryDescriptor.create(classLoader,descriptor1.getName());
                    ProjectHash.putProject(descriptor2);
                }

                if(descriptor2==null)
                    throw RepositoryException.generate("FAILED_LOAD_IMPORT_MODEL",new String[]{descriptor1.getName(),descriptor1.getVersion()});
            }

    		if(descriptor2!=null)
                importsMap.put(descriptor1,descriptor2);
    	}

        // Load imagelist.
        imageLists.clear();
        ImageListDescriptor imageListDescriptor;
        list = element.getElementsByTagName("imagelist");
        for(int i=0;i<list.getLength();i++)
        {
            imageListDescriptor = new ImageListDescriptor(this);
            imageListDescriptor.load((Element)list.item(i));
            // Image lists are keyed by plain name. A later element with the same name replaces an
            // earlier one.
            imageLists.put(imageListDescriptor.getName(),imageListDescriptor);
        }

        // Make sure the repository image list exists
        if(!containsImageListDescriptor("REPOSITORY_IMAGE_LIST"))
        {
            imageListDescriptor = new ImageListDescriptor(this);
            imageListDescriptor.setName("REPOSITORY_IMAGE_LIST");
            imageLists.put(imageListDescriptor.getName(),imageListDescriptor);
        }
		
		// Load enums.
        enums.clear();
		EnumDescriptor enumDescriptor;
		list = element.getElementsByTagName("enum");
    	for(int i=0;i<list.getLength();i++)
    	{
    		enumDescriptor = new EnumDescriptor(this);
    		enumDescriptor.load((Element)list.item(i));
    		enums.put(createFullName(enumDescriptor.getName()),enumDescriptor);
    	}
    		
		// Load classes.
	    classes.clear();
		ClassDescriptor classDescriptor;
		list = element.getElementsByTagName("class");
    	for(int i=0;i<list.getLength();i++)
    	{
    		classDescriptor = new ClassDescriptor(this);
    		classDescriptor.load((Element)list.item(i));
    		classes.put(createFullName(classDescriptor.getName()),classDescriptor);
    	}
    		
		// Load relations.
	    relations.clear();
		RelationDescriptor relationDescriptor;
		list = element.getElementsByTagName("relation");
    	for(int i=0;i<list.getLength();i++)
    	{
	    	relationDescriptor = new RelationDescriptor(this);
			relationDescriptor.load((Element)list.item(i));
			relations.put(relationDescriptor.getFullName(),relationDescriptor);
		}

		// Load reports.
		reports.clear();
		ReportDescriptor reportDescriptor;
		list = element.getElementsByTagName("report");
		for(int i=0;i<list.getLength();i++)
		{
			reportDescriptor = new ReportDescriptor(this);
			reportDescriptor.load((Element)list.item(i));
			reports.put(createFullName("reports."+reportDescriptor.getName()),reportDescriptor);
		}

        // Load permissions.
        permissions.clear();
        PermissionDescriptor permissionDescriptor;
        list = element.getElementsByTagName("permission");
        for(int i=0;i<list.getLength();i++)
        {
            permissionDescriptor = new PermissionDescriptor(this);
            permissionDescriptor.load((Element)list.item(i));
            permissions.put(permissionDescriptor.getName(),permissionDescriptor);
        }

		// Load languages.
		languages.clear();
		list = element.getElementsByTagName("language");
    	for(int i=0;i<list.getLength();i++)
    	{
    		languageDescriptor = new LanguageDescriptor(this);
    		languageDescriptor.load((Element)list.item(i));
    		languages.put(languageDescriptor.getName(),languageDescriptor);
    	}
		
		// If no language is defined, fall back to English
        if(languages.size()<=0)
        {
            languageDescriptor = new LanguageDescriptor(this);
            languageDescriptor.setName(Locale.ENGLISH.getLanguage());
            languages.put(languageDescriptor.getName(),languageDescriptor);
            defaultLanguage = new LanguageDescriptor(this);
            defaultLanguage.setName(Locale.ENGLISH.getLanguage());
        }
        if(defaultLanguage!=null)
        {
            // defaultLanguage is a separate descriptor from the map entry. It is matched to the
            // declared languages by name only.
            if(!languages.containsKey(defaultLanguage.getName()))
                defaultLanguage.setName(languages.containsKey(element.getAttribute("language")) ? element.getAttribute("language")
                        : languages.containsKey(Locale.ENGLISH.getLanguage()) ? Locale.ENGLISH.getLanguage() : (String)languages.keySet().toArray()[0]);
        }
        else
            defaultLanguage = ((LanguageDescriptor)languages.get(languages.keySet().toArray()[0]));
				
		clearModifiedItems();
	}

    /**
     * Load from XML-file.
     * 
     * @param inputSource class filename is accepted on the basis of a SAX parser.
     */
    protected void load(InputSource inputSource) throws RepositoryException
	{
		// Any parse or load failure is logged at debug level and raised as INVALID_BUSINESS_MODEL,
		// so callers such as create do not keep a partly loaded model.
		try{

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			documentBuilder.setEntityResolver(this);
			Document document = documentBuilder.parse(inputSource);
  			load(document.getDocumentElement());
	
			setModified(false);
		
		}catch(Exception e)
		{
            if(log.isDebugEnabled())
                log.debug("Load repository failed.",e);
            throw RepositoryException.generate("INVALID_BUSINESS_MODEL",e.getLocalizedMessage());
        }
	}

    /**
     * Create a string resource for LanguageDescriptor.
     *
     * @param fileName takes the form of takes name.
     * @param language takes the form of you language.
     * @return StringResource is given information about the string resource.
     */
    protected StringResource loadStringResource(String fileName, LanguageDescriptor language)
	{
        InputStream inputStream = null;
		return StringResource.create(fileName,language);
	}

    /**
     * Mark project an unkeeped.
     */
    public void markModified()
	{
		markModified(this);
	}

    /**
     * Mark modified descriptor.
     * 
     * @param namedDescriptor takes the form of named description.
     */
    protected void markModified(NamedDescriptor namedDescriptor)
	{
		setModified(true);
		// The map is used as an identity set: each key is its own value. Listeners are called
		// synchronously, in registration order, for every mark, including repeated marks of the
		// same descriptor.
		modifiedItemsMap.put(namedDescriptor,namedDescriptor);
		for(int i=0;i<modifiedListeners.size();i++)
			((IModifiedListener)modifiedListeners.get(i)).modifiedHandler(namedDescriptor);
	}

    /**
     * Renames of Class.
     *
     * @param oldFullName takes the form of the name of the line.
     * @throws RepositoryException
     */
    protected void refreshClassName(String oldFullName) throws RepositoryException
	{
		// The argument is qualified with createFullName here, so callers pass the previous simple
		// name. The descriptor is re-keyed under its current full name.
		if(containsClassDescriptor(createFullName(oldFullName)))
		{
			ClassDescriptor newClassDescriptor = getClassDescriptor(createFullName(oldFullName));
			classes.remove(createFullName(oldFullName));
			classes.put(newClassDescriptor.getFullName(),newClassDescriptor);
		}
	}

    /**
     * Renames of an enum.
     *
     * @param oldFullName takes the form of the name of the line.
     * @throws RepositoryException
     */
    protected void refreshEnumName(String oldFullName) throws RepositoryException
	{
		if(containsEnumDescriptor(createFullName(oldFullName)))
		{
			EnumDescriptor newEnumDescriptor = getEnumDescriptor(createFullName(oldFullName));
			enums.remove(createFullName(oldFullName));
			enums.put(newEnumDescriptor.getFullName(),newEnumDescriptor);
        }
	}

    /**
     * Renames the permits.
     *
     * @param oldName takes the form of the name of the line.
     * @throws RepositoryException
     */
    protected void refreshPermissionName(String oldName) throws RepositoryException
    {
        // Permissions are keyed by plain name, so the old name is used directly.
        if(containsPermissionDescriptor(oldName))
        {
            PermissionDescriptor newPermissionDescriptor = getPermissionDescriptor(oldName);
            permissions.remove(oldName);
            permissions.put(newPermissionDescriptor.getName(),newPermissionDescriptor);
        }
    }

    /**
     * Renames an image list.
     *
     * @param oldName takes the form of the name of the line.
     * @throws RepositoryException
     */
    protected void refreshImageListName(String oldName) throws RepositoryException
    {
        if(containsImageListDescriptor(oldName))
        {
            ImageListDescriptor newImageListDescriptor = getImageList(oldName);
            imageLists.remove(oldName);
            imageLists.put(newImageListDescriptor.getName(),newImageListDescriptor);
        }
    }

    /**
     * Renames link.
     *
     * @param oldName takes the form of the name of the line.
     * @throws RepositoryException
     */
    protected void refreshRelationName(String oldName) throws RepositoryException
	{
		if(containsRelationDescriptor(oldName))
		{
			RelationDescriptor newRelationDescriptor = getRelation(oldName);
			relations.remove(createFullName(oldName));
			relations.put(newRelationDescriptor.getFullName(),newRelationDescriptor);
        }
	}

    /**
     * Renames of the report.
     *
     * @param oldFullName takes the form of the name of the line.
     * @throws RepositoryException
     */
    protected void refreshReportName(String oldFullName) throws RepositoryException
	{
		if(containsReportDescriptor(createFullName("reports."+oldFullName)))
		{
			ReportDescriptor newReportDescriptor = getReportDescriptor(createFullName("reports."+oldFullName));
			reports.remove(createFullName("reports."+oldFullName));
			reports.put(createFullName("reports."+newReportDescriptor.getName()),newReportDescriptor);
		}
	}

    /**
     * Reload the project.
     * 
     * @return RepositoryDescriptor is given information about the project.
     * @throws RepositoryException
     */
    public RepositoryDescriptor reload() throws RepositoryException
	{
		RepositoryDescriptor descriptor = null;
		if(!isReadOnly())
		{
	    	// The entry is removed from ProjectHash first. Otherwise create(fileName) would find
	    	// the cached instance by name and version and return it instead of re-parsing the
	    	// file.
	    	ProjectHash.removeProject(this);
			stringResourceMap.clear();
			descriptor = RepositoryDescriptor.create(this.getFileName());
		}
	    
			// Rollback all existing string resources
	    LanguageDescriptor[] languages = getLanguages();
	   	for(int i=0;i<languages.length;i++)
	   	{
	   		StringResource stringResource = getStringResource(languages[i]);
	   		try {
				stringResource.roleBack();
			} catch (IOException e) {
                if(log.isDebugEnabled())
                    log.debug("Reload '"+languages[i].name+"' string resource failed.",e);
            }
	   	}
	   	
	   	return descriptor;
	}
	
	/**
	 * Remove Dependency Repository.
	 * 
	 * @param name - repository name
	 */
	public void removeDependModel(String name)
	{
		ImportDescriptor importDescriptor1 = new ImportDescriptor(name);
		importsMap.remove(importDescriptor1);
	}
	
	/**
	 * Logout handler of listen for modification of an element.
	 * 
	 * @param  modifiedListener
	 */
	public boolean removeModifiedListener(IModifiedListener modifiedListener)
	{
		return modifiedListeners.remove(modifiedListener);
	}
	
    /**
	 * Resolves every external entity to the stream of bm.dtd
	 * loaded next to this class.
	 * 
     * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
	 */
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
	{
		// Every external entity resolves to bm.dtd next to this class, whatever its public or
		// system id. The parser therefore never fetches a DTD from the file's location.
		return new InputSource(getClass().getResourceAsStream("bm.dtd"));
	}
	
	/**
	 * Save all changes.
     * 
     * @throws RepositoryException
	 */
	public void save() throws RepositoryException
	{
		// Only an XML-backed model with a file name is written. For any other source, this call
		// does nothing.
		if(!isReadOnly())
		{
			try{
				// Create complete model document
				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document document = db.newDocument();
				Element element = document.createElement("repositoryDescriptor");
				document.appendChild(element);
				// Save metadata
			    save(element);
			    
			    // Save modelname description 
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
	            // Indented XML output keeps the saved model readable.
	            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
	            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	            // The file named by fileName is overwritten in full. For a new project, that is
	            // <folder>/bm.xml.
	            FileOutputStream fileOutputStream = new FileOutputStream(fileName);
				DOMSource domSource = new DOMSource(document);
	            StreamResult streamResult = new StreamResult(fileOutputStream);
	            try{
	                transformer.transform(domSource,streamResult);
	            }finally{
	                fileOutputStream.close();
	            }
	
				// Modified flags are cleared only after the transform succeeded. On failure, the
				// model stays marked modified.
				clearModifiedItems();
				
			}catch(Exception e)
			{
				throw RepositoryException.generate("INVALID_BUSINESS_MODEL_SERIALIZING",e.getLocalizedMessage());
			}
		}
	}	
	
	/**
	 * Save to DOM elements.
     * 
     * @param element the takes the form of a description element.
     * @throws RepositoryException
	 */
	protected void save(Element element)throws RepositoryException
	{
        // Deletion errors are logged as warnings, and saving continues.
        String fileName = null;
        for(int i=0;i<temporaryFilesList.size();i++)
        {
            fileName = (String)temporaryFilesList.get(i);
            try{
                new File(fileName).delete();
            }catch (Exception e) {
                log.warn("save()", e);
            }
        }
        super.save(element);
		// A default language is required here. Every creation path sets one.
		element.setAttribute("language", getDefaultLanguage().getName());
		element.setAttribute("version", getVersion());
        if(getProvider()!=null)
		    element.setAttribute("provider", getProvider());
		
		Element e;

		// Save import
		Object[] imports = importsMap.keySet().toArray();
		for(int i=0;i<imports.length;i++)
		{
			ImportDescriptor importDescriptor1 = (ImportDescriptor)imports[i];
			// The implicit base model import and imports without a name are not written.
			// load(Element) restores the base import when needed.
			if(!importDescriptor1.getName().equals("com.belmemex.models.base") && importDescriptor1.getName()!=null && !importDescriptor1.getName().equals(""))
			{
				e = element.getOwnerDocument().createElement("import");
				element.appendChild(e);
				importDescriptor1.save(e);
			}
		}
			
		// Save language.
		Iterator it = languages.keySet().iterator();
		LanguageDescriptor languageDescriptor;
		while(it.hasNext())
		{
			languageDescriptor = (LanguageDescriptor)languages.get(it.next());
			e = element.getOwnerDocument().createElement("language");
			element.appendChild(e);
			languageDescriptor.save(e);
		}
		
        // Save classes.
		it = classes.keySet().iterator();
		ClassDescriptor classDescriptor;
		while(it.hasNext())
		{
			classDescriptor = (ClassDescriptor)classes.get(it.next());
			e = element.getOwnerDocument().createElement("class");
			element.appendChild(e);
			classDescriptor.save(e);
		}
		
		// Save enum.
		it = enums.keySet().iterator();
		EnumDescriptor enumDescriptor;
		while(it.hasNext())
		{
			enumDescriptor = (EnumDescriptor)enums.get(it.next());
			e = element.getOwnerDocument().createElement("enum");
			element.appendChild(e);
			enumDescriptor.save(e);
		}

		// Save Relations.
		it = relations.keySet().iterator();
		RelationDescriptor relationDescriptor;
		while(it.hasNext())
		{
			relationDescriptor = (RelationDescriptor)relations.get(it.next());
			e = element.getOwnerDocument().createElement("relation");
			element.appendChild(e);
			relationDescriptor.save(e);
			}

		// Save Reports.
		it = reports.keySet().iterator();
		ReportDescriptor reportDescriptor;
		while(it.hasNext())
		{
			reportDescriptor = (ReportDescriptor)reports.get(it.next());
			e = element.getOwnerDocument().createElement("report");
			element.appendChild(e);
			reportDescriptor.save(e);
		}

		// Save permissions.
		it = permissions.keySet().iterator();
		PermissionDescriptor permissionDescriptor;
		while(it.hasNext())
		{
			permissionDescriptor = (PermissionDescriptor)permissions.get(it.next());
			e = element.getOwnerDocument().createElement("permission");
			element.appendChild(e);
			permissionDescriptor.save(e);
		}

        // Save imagelists.
        it = imageLists.keySet().iterator();
        ImageListDescriptor imageListDescriptor;
        while(it.hasNext())
        {
            imageListDescriptor = (ImageListDescriptor)imageLists.get(it.next());
            e = element.getOwnerDocument().createElement("imagelist");
            element.appendChild(e);
            imageListDescriptor.save(e);
        }

		// Save string resources (StringResource.properties)
		Iterator itl = languages.keySet().iterator();
	    while(itl.hasNext())
		{
			if(getRepositoryDescriptor().fileType == RepositoryDescriptor.fileTypeXml)
			{
				LanguageDescriptor language = (LanguageDescriptor)languages.get(itl.next());
				try{
					// Each declared language's string resource is written under
					// <path>/model/StringResource.
					StringResource stringResource = StringResource.create(getRepositoryDescriptor().getPath() + "/" + "model" + "/" + "StringResource",language);
					stringResource.store();
				}catch(IOException ioe)
				{
					if(log.isDebugEnabled())
                        log.debug("String resource storing failed.",ioe);
                }
			}
		}
	   	// The cache is emptied and refilled from storage, so later lookups see the stored
	   	// resources rather than stale entries.
	   	stringResourceMap.clear();
	   	
	   	LanguageDescriptor[] languages = getLanguages();
	   	for(int i=0;i<languages.length;i++)
	   		getStringResource(languages[i]);
		
	}
	
	/**
	 * Instal view name.
	 * 
	 * @param caption - repository name
	 */
	public void setCaption(String caption) throws RepositoryException
	{
		super.setCaption(caption);
		markModified(this);
	}

	public void setCaption(String caption, LanguageDescriptor language) throws RepositoryException
    {
		super.setCaption(caption,language);
		markModified(this);
	}
	
	/**
	 * Set language in default
	 */
	public void setDefaultLanguage(LanguageDescriptor language)
	{
		defaultLanguage = language;
		markModified(this);
	}

    /**
     * Set type of file for modelname.
     *
     * @param fileType takes the form of type of file.
     */
    protected void setFileType(int fileType)
    {
        this.fileType = fileType;
    }

    /**
	 * Modified element properties.
	 */
	public void setModified(boolean value)
	{
		// Clearing the flag also forgets every recorded modified item. Setting it leaves the map
		// untouched, because markModified adds the item itself.
		if(value)
			modified = true;
		else
		{
			modified = false;
			modifiedItemsMap.clear();
		}
	}

	/**
	 * Set model name
	 * @param name - model name
	 * @throws RepositoryException - if name is not unique or no maintenance distribution
	 */
	public void setName(String name) throws RepositoryException
	{
        // Check model name
        JavaLexicalStructure.checkRepositoryNameValid(name);
        // The package declarations must be rewritten before super.setName, because getName() still
        // supplies the old prefix here. For example, renaming "shop" to "store" turns
        // "shop.forms.Order" into "store.forms.Order" and "shop.reports" into "store.reports".
        ClassDescriptor[] classDescriptor = getClasses();
        for(int i=0;i<classDescriptor.length;i++)
        {
            FormDescriptor[] forms = classDescriptor[i].getForms();
            for(int j=0;j<forms.length;j++)
                forms[j].updatePackageDeclaration(getName()+"."+"forms"+"."+classDescriptor[i].getName(),name+"."+"forms"+"."+classDescriptor[i].getName());
        }

        ReportDescriptor[] reportDescriptor = getReports();
        for(int i=0;i<reportDescriptor.length;i++)
            reportDescriptor[i].updatePackageDeclaration(getName()+"."+"reports",name+"."+"reports");
        EnumDescriptor[] enumDescriptor = getEnums();
        RelationDescriptor[] relationDescriptor = getRelations();
		super.setName(name);
        classes.clear();
        for(int i=0;i<classDescriptor.length;i++)
            classes.put(createFullName(classDescriptor[i].getName()),classDescriptor[i]);
        enums.clear();
        for(int i=0;i<enumDescriptor.length;i++)
            enums.put(createFullName(enumDescriptor[i].getName()),enumDescriptor[i]);
        relations.clear();
        for(int i=0;i<relationDescriptor.length;i++)
            relations.put(createFullName(relationDescriptor[i].getName()),relationDescriptor[i]);
        reports.clear();
        for(int i=0;i<reportDescriptor.length;i++)
            reports.put(createFullName("reports."+reportDescriptor[i].getName()),reportDescriptor[i]);
        markModified(this);
	}

    /**
     * Set the model file location inside the project directory.
     *
     * @param projectDir project directory.
     */
    private void setProjectDirectory(String projectDir)
	{
		// New projects keep their model in bm.xml directly inside the project directory.
		this.fileName = projectDir + "/" + "bm.xml";
	}

    /**
     * Set provider.
     *
     * @param provider takes the form of the provider.
     */
    public void setProvider(String provider)
    {
        this.provider = provider;
        markModified(this);
    }

    /**
     * Set negsupported version of current metadata.
     * 
     * @param newVersion takes the form version.
     */
    public void setVersion(String newVersion)
	{
		version = newVersion;
		markModified(this);
	}
}
