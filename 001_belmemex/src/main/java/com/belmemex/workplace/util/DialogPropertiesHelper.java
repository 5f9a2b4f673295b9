/*
 * Supplies dialog text by joining a dialog prefix and a field suffix into one flat resource-bundle
 * key of the form dialog.<prefix>.<key>. Most constants here are one of those two halves: prefix
 * constants pick a dialog and the PROP_ constants pick a field within it, so one suffix can serve
 * several dialogs. getProperty reads from a bundle for the JVM default locale, which is loaded
 * once and then kept. getLocalizedProperty reads from a bundle for a caller-chosen language and
 * reloads it whenever the cached bundle's locale differs. Both build the key the same way, and
 * both fall back to the Properties field loaded at class initialisation.
 */
package com.belmemex.workplace.util;

import com.belmemex.core.util.ClassProperties;

import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * All members are static, so the two cached bundles are shared by every caller in the JVM rather
 * than held per dialog.
 */
public class DialogPropertiesHelper {
    // dialog answers
    public static final int ANS_YES = 0;
    /**
     * The codes run from 0 to 3 in the order yes, yes to all, no, cancel; they are plain ints, so
     * callers compare them by value.
     */
    public static final int ANS_YES_TO_ALL = 1;
    public static final int ANS_NO = 2;
    public static final int ANS_CANCEL = 3;

    /**
     * This value has two roles: it is the first segment of every bundle key built by both lookup
     * methods, and it is also passed to ClassProperties when the fallback Properties are loaded.
     */
    public static final String DIALOG_PROPERTIES_PREFIX = "dialog";

    /**
     * From here on, values are passed as the prefix argument and become the middle of the key; for
     * example, SEND_EMAIL_PREFIX with PROP_TITLE gives dialog.SendEmailDialog.title.
     */
    public static final String NEW_DISCUSSION_PERFIX = "new.discussion";
    public static final String SEND_EMAIL_PREFIX = "SendEmailDialog";
    public static final String SUBMIT_FEEDBACK_PREFIX = "SubmitFeedbackDialog";
    public static final String NEW_FOLDER_PREFIX = "AddFolderDialog";
    /**
     * A prefix may itself contain dots, because it is only concatenated; RENAME_FOLDER_ERROR with
     * PROP_TITLE resolves to dialog.RenameFolderDialog.error.title.
     */
    public static final String RENAME_FOLDER_ERROR = "RenameFolderDialog.error";
    public static final String FOLDER_PROPERTY_PREFIX = "folderProperties";
    public static final String PROPERTIES_PAGE_PREFIX = "propertiesPage";
    /**
     * Like RENAME_FOLDER_ERROR, this prefix already includes a trailing error segment, so its keys
     * read dialog.AddFileDialog.error.<key>.
     */
    public static final String NEW_FILE_ERROR_PREFIX = "AddFileDialog.error";
    public static final String WORKSPACE_RENAME_PREFIX = "WorkspaceRenameDialog";
    public static final String WORKSPACE_PROPERTIES_PREFIX = "WorkspacePropertiesDialog";

    /**
     * Prefixes are case-sensitive key segments, because ResourceBundle keys match exactly;
     * LoginDialog and logindialog would look up different entries.
     */
    public static final String LOGIN_PREFIX = "LoginDialog";
    public static final String REGISTER_PREFIX = "RegisterDialog";
    public static final String USER_NOT_FOUND_PREFIX = "UserNotFoundDialog";
    public static final String RECOVER_PASSWORD_PREFIX = "RecoverPasswordDialog";
    public static final String PROXY_SETTINGS_PREFIX = "ProxySettingsDialog";
    public static final String LOGIN_PROCESS_PREFIX = "LoginProcessDialog";
    public static final String CONFIRM_REGISTRATION_PREFIX = "ConfirmRegistrationDialog";
    public static final String NEW_OBJECT_PREFIX = "newobject";
    public static final String DEPLOY_MODEL_PREFIX = "deploy";
    public static final String EDIT_ACCOUNT_PREFIX = "edit.account";
    public static final String EDIT_PERMISSIONS_PREFIX = "edit.permissions";
    public static final String MEMBER_PROFILE_PREFIX = "member.profile";
    public static final String PREFIX_GS_PROPERTIES = "GSproperties";
    public static final String PREFIX_STATUS = "Status";
    /**
     * Combined with PROP_TITLE or PROP_MESSAGE, these give keys such as
     * dialog.delete.object.notallowed.title and dialog.delete.object.notallowed.message.
     */
    public static final String DELETE_OBJECT_PREFIX = "delete.object.notallowed";
    public static final String DELETE_FOLDER_PREFIX = "delete.folder.notallowed";
    public static final String RESTART_DEFAULT_PREFIX = "restart.default";
    public static final String DATA_RESTORE_RESTART_PREFIX = "data.restore.restart";
    public static final String DATA_MOVE_RESTART_PREFIX = "data.move.restart";
    public static final String DATA_BACKUP_SUCCESSFULL_PREFIX = "data.backup.successfull";
    public static final String DATA_MANIPULATION_FAILED_PREFIX = "data.manipulation.failed";
    public static final String DATA_INTEGRITY_FAILED_PREFIX = "data.integrity.failed";
    public static final String CHANGE_BELMEMEX_NAME_PREFIX = "ChangeBelmemexNameDialog";
    public static final String INVITE_TO_BELMEMEX_PREFIX = "InviteToBelmemexDialog";
    public static final String WEBMAIL_CONTACTS_IMPORT_PREFIX = "WebmailContactsImportDialog";

    /**
     * From here on, values are passed as the key argument and form the last part of the bundle
     * key; on their own they name no dialog.
     */
    public static final String PROP_WORKPLACE_DATA_LOCATION_LABEL = "label.workplaceDataLocation";

    public static final String PROP_REGISTER_LABEL = "label.register";
    /**
     * This has the same text as PROP_IMAGE, so both constants resolve to the same entry for a
     * given prefix.
     */
    public static final String PROP_REGISTER_IMAGE = "image";
    public static final String PROP_REGISTER_USERNAME = "label.userName";
    public static final String PROP_REGISTER_PASSWORD = "label.password";
    public static final String PROP_REGISTER_REQUIREMENTS = "label.passRequirements";
    public static final String PROP_REGISTER_REQUIREMENTS_CHARACTERS = "label.passRequirementsCharacters";
    public static final String PROP_REGISTER_REPEAT_LABEL = "label.repeatPassword";
    public static final String PROP_REGISTER_EMAIL_LABEL = "label.email";
    public static final String PROP_REGISTER_REPEAT_EMAIL_LABEL = "label.repeatEmail";
    public static final String PROP_REGISTER_IMPORTANT_LABEL = "label.importantEmail";
    public static final String PROP_REGISTER_REMEMBER_BUTTON = "button.rememberPassword";
    public static final String PROP_REGISTER_WARNING_CHARACTERS_TITLE = "warning.characters.title";
    public static final String PROP_REGISTER_WARNING_CHARACTERS_MESSAGE = "warning.characters.message";

    /**
     * PROP_PROXY_SETTINGS_PASSWORD_LABEL has the same text as PROP_REGISTER_PASSWORD. The two
     * entries stay distinct only because ProxySettingsDialog and RegisterDialog are passed as
     * different prefixes.
     */
    public static final String PROP_PROXY_SETTINGS_TOP_LABEL = "label.top";
    public static final String PROP_PROXY_SETTINGS_ADDRESS_LABEL = "label.address";
    public static final String PROP_PROXY_SETTINGS_PORT_LABEL = "label.port";
    public static final String PROP_PROXY_SETTINGS_USERNAME_LABEL = "label.username";
    public static final String PROP_PROXY_SETTINGS_PASSWORD_LABEL = "label.password";
    public static final String PROP_PROXY_SETTINGS_PROXY_ENABLE_LABEL = "label.proxyEnable";

    /**
     * These suffixes go with INVITE_TO_BELMEMEX_PREFIX; for example,
     * PROP_INVITE_TO_BELMEMEX_TAB_EMAIL resolves to dialog.InviteToBelmemexDialog.tab.email.
     */
    public static final String PROP_INVITE_TO_BELMEMEX_TAB_EMAIL = "tab.email";
    public static final String PROP_INVITE_TO_BELMEMEX_TAB_SN = "tab.socialNetwork";
    public static final String PROP_INVITE_TO_BELMEMEX_IMPORT_BUTTON = "button.import";
    public static final String PROP_INVITE_TO_BELMEMEX_IMPORT_COMBO_DEFAULT_TEXT = "combo.import.default";
    public static final String PROP_INVITE_TO_BELMEMEX_IMPORT_COMBO_THUNDERBIRDCSVFILE = "combo.import.thunderbirdCsvFile";
    public static final String PROP_INVITE_TO_BELMEMEX_IMPORT_COMBO_CLIPBOARD = "combo.import.clipboard";
    public static final String PROP_INVITE_TO_BELMEMEX_IMPORT_COMBO_WEBMAIL = "combo.import.webmail";
    public static final String PROP_INVITE_TO_BELMEMEX_FIRST_NAME = "contact.firstName";
    public static final String PROP_INVITE_TO_BELMEMEX_LAST_NAME = "contact.lastName";
    /**
     * Multi-segment suffixes work the same way as short ones, so this key becomes
     * dialog.InviteToBelmemexDialog.tab.socialNetwork.table.column.name.
     */
    public static final String PROP_INVITE_TO_BELMEMEX_COLUMN_NAME = "tab.socialNetwork.table.column.name";
    public static final String PROP_INVITE_TO_BELMEMEX_COLUMN_PICTURE = "tab.socialNetwork.table.column.picture";
    public static final String PROP_INVITE_TO_BELMEMEX_EMAIL = "contact.eMail";
    public static final String PROP_INVITE_TO_BELMEMEX_ADD_BUTTON = "button.add";
    public static final String PROP_INVITE_TO_BELMEMEX_ADD_SHORT_BUTTON = "button.add.short";
    public static final String PROP_INVITE_TO_BELMEMEX_ADD_BUTTON_TIP = "button.add.tip";
    public static final String PROP_INVITE_TO_BELMEMEX_REMOVE_BUTTON = "button.remove";
    public static final String PROP_INVITE_TO_BELMEMEX_INVITE_BUTTON = "button.invite";
    public static final String PROP_INVITE_TO_BELMEMEX_CANCEL_BUTTON = "button.cancel";
    public static final String PROP_INVITE_TO_BELMEMEX_TEMPLATE_LABEL = "label.template";
    public static final String PROP_INVITE_TO_BELMEMEX_TEMPLATE_COMBO_DEFAULT_TEXT = "combo.template.default";
    public static final String PROP_INVITE_TO_BELMEMEX_TEMPLATE_COMBO_EMPTY_TEXT = "combo.template.empty";
    public static final String PROP_INVITE_TO_BELMEMEX_TEMPLATE_COMBO_ROOT = "combo.template.root";
    public static final String PROP_INVITE_TO_BELMEMEX_TEMPLATE_WORKSPACE_ROOT = "workspace.template.root";
    public static final String PROP_INVITE_TO_BELMEMEX_TEMPLATE_COMBO_SEPARATOR = "combo.template.separator";
    public static final String PROP_INVITE_TO_BELMEMEX_LANGUAGE_LABEL = "label.language";
    public static final String PROP_INVITE_TO_BELMEMEX_LANGUAGE_COMBO_DEFAULT_TEXT = "combo.language.default";
    public static final String PROP_INVITE_TO_BELMEMEX_LANGUAGE_COMBO_EN = "combo.language.en";
    public static final String PROP_INVITE_TO_BELMEMEX_LANGUAGE_COMBO_DE = "combo.language.de";
    public static final String PROP_INVITE_TO_BELMEMEX_LANGUAGE_COMBO_ZH = "combo.language.zh";
    public static final String PROP_INVITE_TO_BELMEMEX_SUBJECT_LABEL = "label.subject";
    public static final String PROP_INVITE_TO_BELMEMEX_SALUTATION_LABEL = "label.salutation";
    public static final String PROP_INVITE_TO_BELMEMEX_SALUTATION_COMBO_ROOT = "combo.salutation.root";
    public static final String PROP_INVITE_TO_BELMEMEX_SALUTATION_FIRSTNAME_TAG = "label.salutation.firstNameTag";
    public static final String PROP_INVITE_TO_BELMEMEX_SALUTATION_LASTNAME_TAG = "label.salutation.lastNameTag";
    public static final String PROP_INVITE_TO_BELMEMEX_MESSAGE_LABEL = "label.message";
    public static final String PROP_INVITE_TO_BELMEMEX_IMPORT_ERROR_TITLE = "error.import.title";
    public static final String PROP_INVITE_TO_BELMEMEX_IMPORT_ERROR_CSV_PATTERN = "error.import.csvErrorPattern";
    public static final String PROP_INVITE_TO_BELMEMEX_IMPORT_ERROR_ADDRESSBOOK_PATTERN = "error.import.addressBookErrorPattern";
    public static final String PROP_INVITE_TO_BELMEMEX_IMPORT_ERROR_CLIPBOARD_PATTERN = "error.import.clipboardErrorPattern";
    public static final String PROP_INVITE_TO_BELMEMEX_IMPORT_ERROR_MESAGE = "error.import.message";
    public static final String PROP_INVITE_TO_BELMEMEX_IMPORT_ERROR_PATTERN = "error.import.errorPattern";
    public static final String PROP_INVITE_TO_BELMEMEX_IMPORT_ERROR_SOURCE_CSVFILE = "error.import.source.csvFile";
    public static final String PROP_INVITE_TO_BELMEMEX_IMPORT_ERROR_SOURCE_CSVFILE_TIP = "error.import.source.csvFile.tip";
    public static final String PROP_INVITE_TO_BELMEMEX_IMPORT_ERROR_SOURCE_CLIPBOARD = "error.import.source.clipboard";
    public static final String PROP_INVITE_TO_BELMEMEX_IMPORT_ERROR_SOURCE_CLIPBOARD_TIP = "error.import.source.clipboard.tip";
    public static final String PROP_INVITE_TO_BELMEMEX_IMPORT_ERROR_SOURCE_BOOK = "error.import.source.book";
    public static final String PROP_INVITE_TO_BELMEMEX_IMPORT_ERROR_SOURCE_BOOK_TIP = "error.import.source.book.tip";
    public static final String PROP_INVITE_TO_BELMEMEX_SEND_EMAIL_SUCCESS_TITLE = "success.title";
    public static final String PROP_INVITE_TO_BELMEMEX_SEND_EMAIL_SUCCESS_MESSAGE = "success.message";
    public static final String PROP_INVITE_TO_BELMEMEX_SEND_EMAIL_ERROR_TITLE = "error.sendEmail.title";
    public static final String PROP_INVITE_TO_BELMEMEX_SEND_SNMESSAGE_ERROR_TITLE = "error.sendSNMessage.title";
    public static final String PROP_INVITE_TO_BELMEMEX_SEND_EMAIL_ERROR_MESSAGE = "error.sendEmail.message";
    public static final String PROP_INVITE_TO_BELMEMEX_SEND_SNMESSAGE_ERROR_MESSAGE = "error.sendSNMessage.pattern";
    public static final String PROP_INVITE_TO_BELMEMEX_ADDON_MESSAGE = "message.addon";
    public static final String PROP_INVITE_TO_BELMEMEX_POPUP_SELECTALL_CONTACTS = "menu.popup.table.selectAllContacts";
    public static final String PROP_INVITE_TO_BELMEMEX_POPUP_SELECTALL_CONTACTS_TIP = "menu.popup.table.selectAllContacts.tip";
    public static final String PROP_INVITE_TO_BELMEMEX_POPUP_DESELECTALL_CONTACTS = "menu.popup.table.deselectAllContacts";
    public static final String PROP_INVITE_TO_BELMEMEX_POPUP_DESELECTALL_CONTACTS_TIP = "menu.popup.table.deselectAllContacts.tip";
    public static final String PROP_INVITE_TO_BELMEMEX_WARNING_NO_CONTACTS_TITLE = "warning.noContacts.title";
    public static final String PROP_INVITE_TO_BELMEMEX_WARNING_NO_CONTACTS_MESSAGE = "warning.noContacts.message";
    public static final String PROP_INVITE_TO_BELMEMEX_WARNING_PAIDNETWORK_TITLE = "warning.xing.title";
    public static final String PROP_INVITE_TO_BELMEMEX_WARNING_PAIDNETWORK_MESSAGE = "warning.xing.message";

    /**
     * These suffixes go with WEBMAIL_CONTACTS_IMPORT_PREFIX.
     * PROP_WEBMAIL_CONTACTS_IMPORT_ADDRESS_LABEL shares the text label.address with the proxy
     * settings constant, so only the prefix keeps them apart.
     */
    public static final String PROP_WEBMAIL_CONTACTS_IMPORT_DESCRIPTION_START = "description.start";
    public static final String PROP_WEBMAIL_CONTACTS_IMPORT_DESCRIPTION_END = "description.end";
    public static final String PROP_WEBMAIL_CONTACTS_IMPORT_DESCRIPTION_PATTERN = "description.pattern";
    public static final String PROP_WEBMAIL_CONTACTS_IMPORT_ADDRESS_LABEL = "label.address";
    public static final String PROP_WEBMAIL_CONTACTS_IMPORT_LOGIN_LABEL = "label.login";
    public static final String PROP_WEBMAIL_CONTACTS_IMPORT_SUPPORTED_LINK = "link";
    public static final String PROP_WEBMAIL_CONTACTS_IMPORT_PASSWORD_LABEL = "label.password";
    public static final String PROP_WEBMAIL_CONTACTS_IMPORT_PASSWORD_INFO_LABEL = "label.password.info";

    public static final String PROP_HEAR_FROM_LABEL = "label.hearFrom";
    public static final String PROP_LAUNCH_BUTTON = "button.lauchBelmemex";

    /**
     * These suffixes go with USER_NOT_FOUND_PREFIX; PROP_USER_NOT_FOUND_INFO_LABEL, for example,
     * becomes dialog.UserNotFoundDialog.label.info.
     */
    public static final String PROP_USER_NOT_FOUND_INFO_LABEL = "label.info";
    public static final String PROP_USER_NOT_FOUND_MANUALLY_BUTTON = "button.manually";
    public static final String PROP_USER_NOT_FOUND_MANUALLY_LABEL = "label.manually";
    public static final String PROP_USER_NOT_FOUND_INSTALL_BUTTON = "button.freshInstall";
    public static final String PROP_USER_NOT_FOUND_INSTALL_LABEL = "label.freshInstall";
    public static final String PROP_USER_NOT_FOUND_RADIO_GROUP_LABEL = "label.radio.group";
    public static final String PROP_USER_NOT_FOUND_LOCATION_GROUP_LABEL = "label.location.group";

    /**
     * These short suffixes pair with LOGIN_PREFIX, as in dialog.LoginDialog.label.signIn.
     */
    public static final String PROP_SIGNIN_LABEL = "label.signIn";
    public static final String PROP_LOGIN_PASS_LABEL = "label.pass";
    public static final String PROP_LOGIN_USER_LABEL = "label.user";
    public static final String PROP_LOGIN_WELCOME_LABEL = "label.welcome";
    public static final String PROP_LOGIN_REMEMBER_LABEL = "label.remember";
    public static final String PROP_LOGIN_FORGOT_LABEL = "label.forgot";
    public static final String PROP_LOGIN_PROXY_LABEL = "label.proxy";

    public static final String PROP_INVALID_INPUT = "input.invalid";
    public static final String PROP_INVALID_WORKPLACE_DATA_LOCATION = "invalid.workplaceDataLocation";

    public static final String PROP_NO_CONNECTION_MESSAGE = "error.message.noConnection";
    public static final String PROP_OLD_DATA_MESSAGE = "error.message.oldData";

    /**
     * These generic suffixes are not tied to one dialog; PROP_TITLE yields a different text for
     * each prefix it is paired with.
     */
    public static final String PROP_IMAGE = "image";
    public static final String PROP_LOGO = "logo";
    public static final String PROP_NAME = "name";
    public static final String PROP_MESSAGE = "message";
    public static final String PROP_SUGGESTION = "suggestion";
    public static final String PROP_NAME_EMPTY = "nameIsEmptyError";
    public static final String PROP_TITLE = "title";
    public static final String PROP_FILE_MISSING_TITLE = "error.title.iniFileMissing";
    public static final String PROP_FILE_MISSING_MESSAGE = "error.message.iniFileMissing";
    public static final String PROP_ERROR_TITLE = "error.title";
    public static final String PROP_NO_CONNECTION_ERROR_TITLE = "error.title.noConnection";
    public static final String PROP_OLD_DATA_ERROR_TITLE = "error.title.oldData";
    public static final String PROP_COLLANOSNAME_TAKEN_ERROR_TITLE = "error.title.collanosnameTaken";
    public static final String PROP_BAD_EMAIL_ERROR_TITLE = "error.title.badEmail";
    public static final String PROP_BAD_EMAIL_ERROR_MESSAGE = "error.message.badEmail";
    public static final String PROP_NONMATCHING_ERROR_TITLE = "error.title.nonMatching";
    public static final String PROP_WARNING_TITLE = "warning.title";
    public static final String PROP_INVALID_EMAIL_WARNING_TITLE = "warning.title.invalidEmail";
    public static final String PROP_MATCHING_INFO_TITLE = "info.title.matching";
    public static final String PROP_TITLE_LABEL = "label.title";
    public static final String PROP_PROPERTIES_TITLE = "properties.title";
    public static final String PROP_ERROR_MESSAGE = "error.message.common";
    /**
     * The lookup methods return the stored text as a String. Entries such as the limit suffixes
     * below therefore come back as text, and any numeric use needs parsing by the caller.
     */
    public static final String PROP_CAPTION = "caption";
    public static final String PROP_DESCR = "description";
    public static final String PROP_DESCR_LABEL = "label.description";
    public static final String PROP_NAME_AMPERSANT = "nameAmpersant";
    public static final String PROP_NAME_NOTUNIQUE = "nameIsNotUnique";
    public static final String PROP_RES_EMPTY = "resourceIsEmptyError";
    public static final String PROP_RES_LABEL = "resourceLabel";
    public static final String PROP_BROWSE_LABEL = "browseLabel";
    public static final String PROP_REMOVE_LABEL = "label.remove";
    public static final String PROP_CATEGORY_LABEL = "label.category";
    public static final String PROP_ANONYMOUS_LABEL = "label.anonymous";
    /**
     * Two different prefixes can hold separate limits under this same suffix, each resolving to
     * its own dialog.<prefix>.description.limit entry.
     */
    public static final String PROP_DESCR_LIMIT = "description.limit";
    public static final String PROP_MESSAGE_LIMIT = "message.limit";
    public static final String PROP_FNAME_LABEL = "label.fname";
    public static final String PROP_LNAME_LABEL = "label.lname";
    public static final String PROP_EMAIL_LABEL = "label.email";
    public static final String PROP_EMAIL_CAPTION = "caption.email";
    public static final String PROP_EMAIL_MATCH_LABEL = "label.email.match";
    public static final String PROP_EMAIL_DOESNT_MATCH_LABEL = "label.email.doesntMatch";
    public static final String PROP_CONFIRMATION_TITLE_LABEL = "label.confirmation.title";
    public static final String PROP_CONFIRMATION_CODE_LABEL = "label.confirmation.code";
    public static final String PROP_CONFIRMATION_FAILURE_TITLE = "failure.title";
    public static final String PROP_CONFIRMATION_FAILURE_MESSAGE = "failure.message";
    public static final String PROP_ADD_FILE_REPLICATION_SYNCH_ERROR = "replication.synch";
    /**
     * These profile caption suffixes form keys such as dialog.<prefix>.tm.caption.city, with the
     * prefix supplied by the caller.
     */
    public static final String PROP_TM_CAPTION_USER_NAME = "tm.caption.user.name";
    public static final String PROP_TM_CAPTION_TITLE = "tm.caption.title";
    public static final String PROP_TM_CAPTION_ORGANIZATION = "tm.caption.organization";
    public static final String PROP_TM_CAPTION_COUNTRY = "tm.caption.country";
    public static final String PROP_TM_CAPTION_STATE = "tm.caption.state";
    public static final String PROP_TM_CAPTION_CITY = "tm.caption.city";
    public static final String PROP_TM_CAPTION_LANGUAGE = "tm.caption.language";
    public static final String PROP_TM_CAPTION_BIRTHDAY = "tm.caption.birthday";
    public static final String PROP_TM_CAPTION_PRIMARY_EMAIL = "tm.caption.primary.email";
    public static final String PROP_TM_CAPTION_SECONDARY_EMAIL = "tm.caption.secondary.email";
    public static final String PROP_TM_CAPTION_OFFICE_PHONE = "tm.caption.office.phone";
    public static final String PROP_TM_CAPTION_MOBILE_PHONE = "tm.caption.mobile.phone";
    public static final String PROP_TM_CAPTION_HOME_PHONE = "tm.caption.home.phone";
    public static final String PROP_TM_CAPTION_HOME_PAGE = "tm.caption.home.page";
    public static final String PROP_TM_CAPTION_BLOG = "tm.caption.blog";
    public static final String PROP_TM_PROFILE_HEADER = "tm.profile.header";
    public static final String PROP_DEFAULT_IMAGE = "default.image";
    public static final String PROP_ATTACHMETS_LABEL = "label.attachments";
    public static final String PROP_ORGANIZATION_LABEL = "label.organization";
    public static final String PROP_FILE_TITLE = "file.title";
    public static final String PROP_FILE_FEEDBACK_MESSAGE = "file.message.feedback";
    public static final String PROP_FILE_BUG_MESSAGE = "file.message.bug";
    public static final String PROP_FILE_HEADER_MESSAGE = "file.message.header";
    public static final String PROP_FILE_MAILTO_MESSAGE = "file.message.mailto";
    public static final String PROP_FILE_FOOTER_MESSAGE = "file.message.footer";
    public static final String PROP_ZIPFILE_NAME = "file.zip.name";
    public static final String PROP_SENT_TITLE = "sent.title";
    public static final String PROP_SENT_MESSAGE = "sent.message";
    public static final String PROP_BUTTON_YES = "button.yes";
    public static final String PROP_BUTTON_NO = "button.no";
    /**
     * This value sits among the suffixes but is used as a prefix; paired with PROP_BUTTON_YES it
     * gives dialog.YesNoBox.button.yes.
     */
    public static final String YES_NO_BOX_PREFIX = "YesNoBox";
    /**
     * This prefix is combined with suffixes in the same way as the other prefix constants, giving
     * dialog.showProfile.<key>.
     */
    public static final String PREFIX_SHOWPROFILE="showProfile";

    /**
     * These suffixes carry their own info.title or info.message segments, so a prefix such as
     * CHANGE_BELMEMEX_NAME_PREFIX yields
     * dialog.ChangeBelmemexNameDialog.info.title.incorrectBelmemexName.
     */
    public static final String PROP_CCN_INCORRECT_TITLE = "info.title.incorrectBelmemexName";
    public static final String PROP_CCN_INCORRECT_MESSAGE = "info.message.incorrectBelmemexName";
    public static final String PROP_CCN_ALREADY_EXISTS_TITLE = "info.title.belmemexNameAlreadyExists";
    public static final String PROP_CCN_ALREADY_EXISTS_MESSAGE = "info.message.belmemexNameAlreadyExists";
    public static final String PROP_CCN_WAS_CORRECT_TITLE = "info.title.belmemexNameWasCorrect";
    public static final String PROP_CCN_WAS_CORRECT_MESSAGE = "info.message.belmemexNameWasCorrect";
    // LoginDialog properties
    public static final String PROP_LOGIN_CCN_CHANGED_TITLE = "changeBelmemexName.info.title.belmemexNameChanged";
    /**
     * When paired with LOGIN_PREFIX, this resolves to
     * dialog.LoginDialog.changeBelmemexName.info.message.belmemexNameChanged.
     */
    public static final String PROP_LOGIN_CCN_CHANGED_MESSAGE = "changeBelmemexName.info.message.belmemexNameChanged";
    public static final String PROP_LOGIN_CCN_PROPOSITION_TITLE = "changeBelmemexName.question.title.changeProposition";
    public static final String PROP_LOGIN_CCN_PROPOSITION_MESSAGE = "changeBelmemexName.question.message.changeProposition";
    public static final String PROP_LOGIN_CCN_NOT_CHANGED_TITLE = "changeBelmemexName.warning.title.belmemexNameNotChanged";
    public static final String PROP_LOGIN_CCN_NOT_CHANGED_MESSAGE = "changeBelmemexName.warning.message.belmemexNameNotChanged";

    /**
     * These are bare suffixes, like the other PROP_ values, and still need a prefix argument to
     * form a full key.
     */
    public static final String PHONE_UPDATE_INCORRECTLY_DOWNLOAD = "incorrectlyDownloaded";
    public static final String PHONE_UPDATE_PHONE_RUNNING = "phoneRunning";
    public static final String PHONE_UPDATE_INCORRECTLY_UPDATED = "updatedIncorrectly";
    public static final String PHONE_UPDATE_SUCCESS = "success";

    /**
     * This field is loaded once when the class initialises, before either bundle exists. It is
     * read only in the fallback branches of the two lookup methods, and there its keys use the
     * form prefix.key without the dialog segment.
     */
    private static Properties properties = ClassProperties
            .getClassProperties(DialogPropertiesHelper.class,
                    DIALOG_PROPERTIES_PREFIX, true);

    /**
     * The bundle base name is the fully qualified class name. The files must therefore sit on the
     * classpath as com/belmemex/workplace/util/DialogPropertiesHelper.properties, with _<language>
     * variants beside it.
     */
    private static final String BUNDLE_NAME = DialogPropertiesHelper.class
            .getName();
    /**
     * This bundle is loaded on the first getProperty call using the default locale at that moment.
     * It is never reset afterwards, so a later change of the JVM default locale does not alter
     * what getProperty returns.
     */
    private static ResourceBundle RESOURCE_BUNDLE = null;
    /**
     * This holds only the most recently requested localized bundle. Alternating between two
     * languages replaces the cache on each switch.
     */
    private static ResourceBundle LOCALIZED_RESOURCE_BUNDLE = null;

    /**
     * Gets the text stored for the given key of a dialog.
     *
     * @param key the key
     * @param prefix the dialog prefix
     * @return the property text
     */
    public static String getProperty(String key, String prefix) {
        // The first call loads the bundle for the default locale. Every later call reuses it, so
        // only one bundle load happens over the life of the class.
        if (RESOURCE_BUNDLE == null) {
            RESOURCE_BUNDLE = ResourceBundle
                    .getBundle(BUNDLE_NAME);
        }

        if (RESOURCE_BUNDLE != null) {
            // The full key is always dialog.<prefix>.<key>; for example, getProperty("title",
            // "LoginDialog") reads dialog.LoginDialog.title. ResourceBundle.getString throws
            // MissingResourceException when that key is absent, rather than returning null.
            return RESOURCE_BUNDLE.getString(DIALOG_PROPERTIES_PREFIX
                    + "." + prefix + "." + key);
        }
        else {
            // This branch uses the Properties loaded at class initialisation with the shorter
            // prefix.key form, and returns an empty string rather than null when the key is
            // absent.
            return properties.getProperty(prefix + "." + key, "");
        }
    }

    /**
     * Returns dialog text in the language named by selectedLocale. It builds the same
     * dialog.<prefix>.<key> key as getProperty, but from a bundle chosen per call. A null
     * selectedLocale throws NullPointerException at the first comparison.
     */
    public static String getLocalizedProperty(String key, String prefix, String selectedLocale) {
        // English is served by the base bundle
        if (selectedLocale.equalsIgnoreCase("en")) {
            // Matching ignores case, so EN and En also select the base bundle. An empty language
            // gives the root locale, whose only candidate is the file without a language suffix.
            selectedLocale = "";
        }

        // Locale lowercases the language it is given, so de and DE produce equal locales and share
        // the same cached bundle.
        final Locale locale = new Locale(selectedLocale);

        // The bundle is reloaded when nothing is cached yet or when the cached bundle's locale
        // differs from the one requested. For example, a de call followed by a zh call replaces
        // the de bundle, and a second zh call reuses it.
        if (LOCALIZED_RESOURCE_BUNDLE == null || !LOCALIZED_RESOURCE_BUNDLE.getLocale().equals(locale)) {
            // ResourceBundle.getBundle searches the variants for this locale and can return a
            // bundle whose own locale differs from the one asked for. That returned locale is the
            // value the cache check on the next call compares against.
            LOCALIZED_RESOURCE_BUNDLE = ResourceBundle
                    .getBundle(BUNDLE_NAME, locale);
        }

        if (LOCALIZED_RESOURCE_BUNDLE != null) {
            // The key is formed exactly as in getProperty, so a key that exists only in the base
            // bundle is still found for other languages through the bundle parent chain.
            return LOCALIZED_RESOURCE_BUNDLE.getString(DIALOG_PROPERTIES_PREFIX
                    + "." + prefix + "." + key);
        }
        else {
            // As in getProperty, this branch reads the Properties loaded at class initialisation
            // using the prefix.key form. It returns an empty string when the key is absent and
            // ignores selectedLocale.
            return properties.getProperty(prefix + "." + key, "");
        }
    }
}
