package com.belmemex.workplace.util;

import com.belmemex.core.util.ClassProperties;

import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Class to obtain information from workspace wizard properties file.
 */
public class NewWorkspaceWizardPropertiesHelper {
    
	/**
	 * The Constant for wizard's properties prefix.
	 */
    private static final String WIZARD_PROPERTIES_PREFIX = "wizard";
    
    /**
     * The list of properties.
     */
    private static Properties properties = 
        ClassProperties.getClassProperties(NewWorkspaceWizardPropertiesHelper.class, WIZARD_PROPERTIES_PREFIX, true);
    
    /**
     * The Constant for WorkspaceCreationTypePage property prefix.
     */
    public static final String WORKSPACE_CREATION_TYPE_PAGE_PREFIX = "WorkspaceCreationType";
    
    /**
     * The Constant for WorkspaceSourceSelectionPage property prefix.
     */
    public static final String WORKSPACE_SOURCE_SELECTION_PAGE_PREFIX = "WorkspaceSourceSelection";
    
    /**
     * The Constant for NewWorkspacePage property prefix.
     */
    public static final String NEW_WORKSPACE_PAGE_PREFIX = "NewWorkspace";
    
    /**
     * The Constant for AddFolder property prefix.
     */
    public static final String ADDFOLDER_PAGE_PREFIX = "AddFolder";
    
    /**
     * The Constant for image property.
     */
    public static final String PROP_IMAGE = "image";
    
    /**
     * The Constant for description property.
     */
    public static final String PROP_DESCRIPTION = "description";
    
    /**
     * The Constant for empty error property.
     */
    public static final String PROP_EMPTY_ERROR = "emptyerror";
    
    /**
     * The Constant for predefined (with  '&' error) property. 
     */
    public static final String PROP_AMP_ERROR = "nameWithAmpersandError";
    
    /**
     * The Constant for string separator.
     */
    public static final String PROP_SEPARATOR = ".";
    
    /**
     * The Constant for sub folder property.
     */
    public static final String PROP_SUBFOLDER_NAME = "subFolder";
    
    /**
     * The Constant for root folder property.
     */
    public static final String PROP_ROOTFOLDER_NAME = "rootFolder";
    
    /**
     * The Constant for search property prefix.
     */
    public static final String SEARCH_PREFIX = "search";
    
    /**
     * The Constant for search property timeout.
     */
    public static final String SEARCH_TIMEOUT = "timeout";
    
    /**
     * The Constant for invite member property prefix.
     */
    public static final String INVITEMEMBER_PROP_PREFIX = "InviteMember";
        
    /**
     * The Constant for title property.
     */
    public static final String PROP_TITLE = "pageTitle";
        
    /**
     * The Constant for description property.
     */
    public static final String PROP_DESCR = "description";
    
    /**
     * The Constant for stop property.
     */
    public static final String PROP_STOP = "stop";
    
    /**
     * The Constant for search property.
     */
    public static final String PROP_SEARCH = "search";
    
    /**
     * The Constant for search again label property.
     */
    public static final String PROP_AGAIN = "searchagain";
    
    /**
     * The Constant for done status property.
     */
    public static final String PROP_DONE_STATUS = "done";
    
    /**
     * The Constant for progess status property.
     */
    public static final String PROP_PROGRESS_STATUS = "inProgress";
    
    /**
     * The Constant for ready status property.
     */
    public static final String PROP_READY_STATUS = "ready";
    
    /**
     * The Constant for first name column property.
     */
    public static final String PROP_FNAME_COLUMN = "firstName";
    
    /**
     * The Constant for last name column property.
     */
    public static final String PROP_LNAME_COLUMN = "lastName";
    
    /**
     * The Constant for organization column property.
     */
    public static final String PROP_ORGANIZATION_COLUMN = "organization";
    
    /**
     * The Constant for remove button property.
     */
    public static final String PROP_REMOVE_BUTTON = "removeButton";
    
    /**
     * The Constant for add button property.
     */
    public static final String PROP_ADD_BUTTON = "addButton";
    
    /**
     * The Constant for root label property.
     */
    public static final String PROP_ROOT = "rootFolder";
    
    /**
     * The Constant for new folder label property.
     */
    public static final String PROP_NEW_FOLDER = "newFolder";
    
    /**
     * The Constant for new folder name label property.
     */
    public static final String PROP_NEWFOLDER_NAME = "newFolderName";
    
    /**
     * The Constant for search label property.
     */
    public static final String PROP_SEARCH_LABEL = "searchLabel";
    
    /**
     * The Constant for invite label property.
     */
    public static final String PROP_INVITE_LABEL = "inviteLabel";
    
    /**
     * The Constant for description label property.
     */
    public static final String PROP_DESCR_LABEL = "descrLabel";
    
    /**
     * The Constant for new global space name.
     */
    public static final String PROP_NEWGS_NAME = "NewGlobalSpace";
    
    /**
     * The Constant for new Workspace name.
     */
    public static final String PROP_NEWDS_NAME = "NewWorkspace";
    
    /**
     * The Constant for image16 property.
     */
    public static final String PROP_IMAGE16 = "image16";
    
    /**
     * The Constant for exit message property.
     */
    public static final String PROP_EXIT_MESSAGE = "exit_message";
    
    /**
     * The Constant for tip property.
     */
    public static final String PROP_TIP = "tip";
    
    /**
     * The Constant for folder label property.
     */
    public static final String PROP_FOLDER_LABEL = "folderLabel";
    
    /**
     * The Constant for exit dialog title property.
     */
    public static final String PROP_EXIT_TITLE = "exit_title";
    
    /**
     * The Constant for from scratch button text property.
     */
    public static final String PROP_BUTTON_FROM_SCRATCH_TEXT = "button.fromScratch.text";
    
    /**
     * The Constant for from scratch button hint text property.
     */
    public static final String PROP_BUTTON_FROM_SCRATCH_TEXT_HINT = "button.fromScratch.text.hint";

    /**
     * The Constant for from template button text property.
     */
    public static final String PROP_BUTTON_FROM_SPACE_TEXT = "button.fromSpace.text";
    
    /**
     * The Constant for from template button hint text property.
     */
    public static final String PROP_BUTTON_FROM_SPACE_TEXT_HINT = "button.fromSpace.text.hint";
    
    /** The Constant BUNDLE_NAME. */
    private static final String BUNDLE_NAME =
        NewWorkspaceWizardPropertiesHelper.class.getName();
 
    /** The resource bundle. */
    private static ResourceBundle RESOURCE_BUNDLE =
            null;

    /**
     * Method to receive value for property with name <code>property</code>.
     * @param property the string name of property.
     * @param page the string name of page.
     * @return the property value.
     */
    public static String getProperty(String property, String page) {
        String result;
        if (RESOURCE_BUNDLE == null) {
            // The bundle is named after this class and loaded once, using the default locale
            // current at the first call. A later locale change does not affect the cached bundle.
            RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
        }
        if (RESOURCE_BUNDLE != null) {
            // The key is "wizard", the page and the property joined by dots, e.g.
            // "wizard.NewWorkspace.pageTitle". A missing key throws MissingResourceException
            // rather than returning an empty string. Several property constants share a value,
            // such as "description" and "rootFolder", so they resolve to the same key on a page.
            result = RESOURCE_BUNDLE.getString(WIZARD_PROPERTIES_PREFIX + PROP_SEPARATOR + page + PROP_SEPARATOR + property);
        } else {
            // These keys lack the "wizard." prefix, e.g. "NewWorkspace.pageTitle". A missing key
            // gives "".
            result = properties.getProperty(page + PROP_SEPARATOR + property, "");
        }
        return result;
    }
}
