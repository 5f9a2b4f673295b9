/*
 * Holds the shared constants for the repository's storage layout, xml tag and attribute names,
 * file extensions and default names. Descriptors compare the repository's file type against the
 * three type codes to choose where a report's xml and java sources are read from. They join
 * MODEL_DIR, REPORTS_DIR and a name plus an extension into file paths, and use the tag and
 * attribute names when loading and saving xml parts. Every value is a literal compile-time
 * constant except FILE_SEPARATOR, which is read from the system properties when the interface is
 * initialized.
 */
package com.belmemex.repository;

/**
 * System constants used to define the structure of the xml file.
 * 
 */
public interface RepositoryConstants {

  /**
   * Key that is used to refer to the list of images of the package in the System
   * Properties and the ResourceBundle.
   */
  public static final String REPOSITORY_IMAGE_LISTNAME = "REPOSITORY_IMAGE_LIST";

  /**
   * A file of the repository is in jar format.
   */
  public static final int JAR_TYPE = 0;

  /**
   * The repository is an xml file in a directory.
   */
  public static final int XML_TYPE = 1;

  /**
   * The repository is read through its class loader: report sources are looked up as resources
   * under the repository name with dots turned into slashes, so repository a.b gives
   * a/b/reports/Name.xml for report Name.
   */
  public static final int RUNTIME_TYPE = 2;

  /**
   * Taken from the running system's properties, so the value differs between platforms, while the
   * report paths built by the descriptors join their segments with a literal '/'.
   */
  public static final String FILE_SEPARATOR = System.getProperties().getProperty("file.separator");

  /**
   * Suffix added to to Form class name that defines VO object on the form.
   */
  public static final String VO_SUFFIX = "VO";

  /**
   * Prefix that defines system language resource keys.
   */
  public static final String SYSTEM_PREFIX = "S_";
  /**
   * Prefix that defines keys that define corresponding tag name in the tag list.
   */
  public static final String TAG_PREFIX = "TAG_";

  /**
   * Directory under the repository path that holds model files; for an xml repository, report Name
   * has its xml at path/model/reports/Name.xml and its java code beside it in Name.java.
   */
  public static final String MODEL_DIR = "model";

  /**
   * Also the middle segment of a report's full name, so report Sales in repository x.y is
   * x.y.reports.Sales; in jar repositories it follows the repository name with no MODEL_DIR
   * between.
   */
  public static final String REPORTS_DIR = "reports";

  public static final String FORMS_DIR = "forms";

  public static final String IMAGES_DIR = "images";

  public static final String BINARY_DIR = "bin";

  public static final String SOURCE_DIR = "src";

  public static final String BUSINESS_MODEL_FILE_NAME = "bm.xml";

  public static final String BUSINESS_MODEL_CONFIG_NAME = "BusinessModelName.config";


  public static final String MODELS_PACKAGE_NAME = "";

  public static final String MODELS_FOLDERS_NAME = "";

  public static final String MODELS_FILE_NAME = "bm.xml";
  
  public static final String STRING_RESOURCE_NAME = "StringResource";
  
  public static final String ICEBERG_DIR = "";
  public static final String MODELS_DIR = "";
  
  public static final String BASE_BUSINESS_MODEL_NAME = "com.belmemex.models.base";
  public static final String BASE_BUSINESS_MODEL_DIR = "com\\collanos\\models\\base";
  public static final String BASE_BUSINESS_MODEL_VERSION = "1.0.0";
  

  public static final String IMAGFE_FILE_NAME = "image";

  public static final String PROPERTY_FILE_EXTENSION = ".properties";

  public static final String CLASS_FILE_EXTENSION = ".class";

  public static final String JAVA_FILE_EXTENSION = ".java";

  public static final String JAR_FILE_EXTENSION = ".jar";

  public static final String XML_FILE_EXTENSION = ".xml";

  public static final String JASPER_FILE_EXTENSION = ".jasper";

  public static final String TAG_BM = "repositoryDescriptor";

  public static final String TAG_CLASS = "class";

  public static final String TAG_ATTRIBUTE = "attribute";

  public static final String TAG_ENUM = "enum";

  public static final String TAG_ENUMVALUE = "enum-value";

  /**
   * Report descriptors return this both as their xml tag name and as their string resource tag
   * name.
   */
  public static final String TAG_REPORT = "report";

  public static final String TAG_LANGUAGE = "language";

  public static final String TAG_FORM = "form";

  public static final String TAG_FORM_PAGE = "form-page";

  public static final String TAG_ATTR_REF = "attribute-ref";

  public static final String TAG_FORM_CODE = "form-code";

  public static final String TAG_IMAGE = "image";

  public static final String TAG_IMAGELIST = "imagelist";

  public static final String TAG_METHODS = "methods";

  /**
   * Role descriptors return this both as their xml tag name and as their string resource tag name.
   */
  public static final String TAG_ROLE = "role";

  public static final String TAG_ROLE_A = "role-a";

  public static final String TAG_ROLE_B = "role-b";

  public static final String TAG_RELATION = "relation";

  public static final String TAG_IMPORT = "import";

  public static final String TAG_PERMISSION = "permission";

  public static final String TAG_PERMISSIONOPERATION = "permission-item";

  public static final String ATTR_NAME = "name";

  public static final String ATTR_CAPTION = "caption";

  public static final String ATTR_LANGUAGE = "language";

  public static final String ATTR_ID = "id";

  public static final String ATTR_TYPE = "type";

  public static final String ATTR_ENUM = "enum";

  public static final String ATTR_LENGTH = "length";

  public static final String ATTR_ORDER = "order";

  public static final String ATTR_ICON_8 = "icon8";

  public static final String ATTR_ICON_16 = "icon16";

  public static final String ATTR_ICON_32 = "icon32";

  public static final String ATTR_ICON_ADD = "icon_add";

  public static final String ATTR_ISSYSTEM = "issystem";

  public static final String ATTR_REQUIRED = "required";

  /**
   * Parsed with Integer.parseInt when a role is loaded, so a non-numeric value throws
   * NumberFormatException, and the parsed number must still pass the cardinality check; saving
   * always writes it.
   */
  public static final String ATTR_CARDINALITY = "cardinality";

  /**
   * Only text exactly equal to VALUE_TRUE turns auto-delete on when a role is loaded; saving
   * writes the attribute only while auto-delete is set.
   */
  public static final String ATTR_AUTODELETE = "auto-delete";

  public static final String ATTR_PARENTNAME = "parent-name";

  /**
   * Holds the full name of a role's source class; if the lookup fails on load, the error is
   * ignored and the class stays unset.
   */
  public static final String ATTR_CLASSNAME = "class-name";

  public static final String ATTR_FILENAME = "file-name";

  public static final String ATTR_VERSION = "version";

  public static final String ATTR_PROVIDER = "provider";

  public static final String ATTR_DIRECTION = "direction";

  public static final String ATTR_VISIBLE = "visible";

  public static final String VALUE_DESIGNED = "designed";

  public static final String VALUE_STRIPE = "stripe";

  public static final String VALUE_EMBEDDED = "embedded";

  public static final String VALUE_TRUE = "true";

  public static final String VALUE_FALSE = "false";

  public static final String DEFAULT_CLASS_NAME = "NewClass";

  public static final String DEFAULT_ENUM_NAME = "NewEnum";

  public static final String DEFAULT_REPORT_NAME = "NewReport";

  public static final String DEFAULT_FORM_NAME = "NewForm";

  public static final String DEFAULT_ATTRIBUTE_NAME = "NewAttribute";

  public static final String DEFAULT_ENUMVALUE_NAME = "NewEnumValue";

  public static final String DEFAULT_PERMISSION_NAME = "NewPermission";

  public static final String DEFAULT_PERMISSIONOPERATION_NAME = "NewPermissionItem";

  public static final String MANIFEST_CREATED_BY = "Created-By";

  public static final String MANIFEST_IMPLEMENTATION_TITLE = "Implementation-Title";

  public static final String MANIFEST_IMPLEMENTATION_VERSION = "Implementation-Version";

  public static final String MANIFEST_IMPLEMENTATION_VENDOR = "Implementation-Vendor";

  public static final String MANIFEST_X_COLLANOSHEADMODELNAME = "X-BelmemexHeadModelName";

  public static final String MANIFEST_X_COLLANOSHEADMODELVERSION = "X-BelmemexHeadModelVersion";

  public static final String MANIFEST_X_COLLANOSHEADMODELPROVIDER = "X-BelmemexHeadModelProvider";
}
