/*
 * Holds the string keys under which user-interface texts, image names, URLs and other display
 * settings are stored, together with one static lookup method. Callers pass one of these constants
 * to getProperty, which on its first call loads a resource bundle named after this class and then
 * reads the key with "ui." put in front of it. The bundle reference sits in a static field shared
 * by every caller, so it is loaded once and then reused by all later lookups. A second Properties
 * source, filled when the class is initialised, is read with the bare key and an empty-string
 * default when no bundle reference is held.
 */
package com.belmemex.workplace.util;

import com.belmemex.core.util.ClassProperties;

import java.util.Properties;
import java.util.ResourceBundle;

/*
 * UIPropertiesHelper class
 * 
 * Helps to load the properties for UI functionalities, Workbench, Views, Perspectives, Editors,
 * Dialogs, etc
 */
public class UIPropertiesHelper {

  /* Constants */
  public static final String UI_PROPERTIES_PREFIX = "ui";

  /**
   * Each constant is only a key, not the displayed text; getProperty turns
   * OPENWORKSPACE_ACTION_ERROR_TITLE into a bundle lookup of
   * "ui.openworkspace.action.error.title". Renaming a constant is harmless, but changing its
   * string breaks the lookup unless the matching entry in the properties files is renamed too.
   */
  public static final String OPENWORKSPACE_ACTION_ERROR_TITLE =
    "openworkspace.action.error.title";

  /**
   * Title and message keys come in pairs, so a caller fetches the two halves of an error dialog
   * with two getProperty calls; both strings of a pair must exist in the properties files or the
   * bundle lookup throws.
   */
  public static final String OPENWORKSPACE_ACTION_ERROR_MESSAGE =
    "openworkspace.action.error.message";

  public static final String INVITEUSER_ACTION_ERROR_TITLE = "inviteuser.action.error.title";

  public static final String INVITEUSER_ACTION_ERROR_MESSAGE = "inviteuser.action.error.message";

  public static final String INVITEUSER_ACTION_INCOMPATIBLE_ERROR_TITLE =
    "inviteuser.action.incompatible.error.title";

  public static final String INVITEUSER_ACTION_INCOMPATIBLE_ERROR_MESSAGE =
    "inviteuser.action.incompatible.error.message";

  public static final String INVITEUSER_ACCEPT_ACTION_INCOMPATIBLE_ERROR_TITLE =
    "inviteuser.accept.action.incompatible.error.title";

  public static final String INVITEUSER_ACCEPT_ACTION_INCOMPATIBLE_ERROR_MESSAGE =
    "inviteuser.accept.action.incompatible.error.message";

  /**
   * These key strings drop the "error" segment that the constant names carry and end in
   * "corrupted.title" and "corrupted.message"; lookups go by the string, so the properties entries
   * must use these exact spellings.
   */
  public static final String INVITEUSER_PROCESS_ACTION_CORRUPTED_ERROR_TITLE =
    "inviteuser.process.action.corrupted.title";

  public static final String INVITEUSER_PROCESS_ACTION_CORRUPTED_ERROR_MESSAGE =
    "inviteuser.process.action.corrupted.message";

  /**
   * There are two independent title/message pairs, marked "error1" and "error2" in both the names
   * and the keys; each resolves on its own, and nothing here links one pair to the other.
   */
  public static final String UNINVITEUSER_ACTION_ERROR1_TITLE =
    "uninviteuser.action.error1.title";

  public static final String UNINVITEUSER_ACTION_ERROR1_MESSAGE =
    "uninviteuser.action.error1.message";

  public static final String UNINVITEUSER_ACTION_ERROR2_TITLE =
    "uninviteuser.action.error2.title";

  public static final String UNINVITEUSER_ACTION_ERROR2_MESSAGE =
    "uninviteuser.action.error2.message";

  public static final String SENDMESSAGE_ACTION_ERROR_TITLE = "sendmessage.action.error.title";

  public static final String SENDMESSAGE_ACTION_ERROR_MESSAGE =
    "sendmessage.action.error.message";

  /**
   * Both menu keys end in ".label" although the constants end in TITLE; when adding an entry to a
   * properties file, copy the string value, not the constant name.
   */
  public static final String MENU_NEW_WORKSPACE_TITLE = "menu.new.workspace.label";

  public static final String MENU_NEW_FOLDER_TITLE = "menu.new.folder.label";

  /**
   * Keys starting with "preference." are grouped by the tab comments below; the shared prefix
   * means nothing to the lookup, which always uses the whole string after "ui.".
   */
  public static final String PREFERENCE_DIALOG_DESCRIPTION = "preference.description";

  public static final String PREFERENCE_DIALOG_IMAGE_NAME = "preference.image.name";

  public static final String PREFERENCE_DIALOG_SHOW_GLOBALSPACE_TITLE =
    "preference.globalspace.show.title";

  public static final String PREFERENCE_DIALOG_OPEN_ALL_MY_WS_TITLE =
    "preference.all.my.ws.open.title";

  public static final String PREFERENCE_DIALOG_SENDKEY_TITLE = "preference.sendkey.title";

  public static final String PREFERENCE_DIALOG_SENDKEY_ENTER_TITLE =
    "preference.sendkey.enter.title";

  public static final String PREFERENCE_DIALOG_SENDKEY_CTRL_ENTER_TITLE =
    "preference.sendkey.ctrlenter.title";

  public static final String PREFERENCE_DIALOG_CONFIRMEXIT_TITLE =
    "preference.confirmonexit.title";

  public static final String PREFERENCE_DIALOG_SHOW_RESOURCES_TITLE =
    "preference.resources.show.title";

  /**
   * This key ends in "pane.show" rather than the ".title" suffix its neighbours use, so its
   * properties entry must be named "ui.preference.relationship.pane.show".
   */
  public static final String PREFERENCE_DIALOG_SHOW_RELATIONSHIP_TITLE =
    "preference.relationship.pane.show";

  /* Traffic Preferences TAB Constants */
  public static final String PREFERENCE_TRAFFIC_DIALOG_DESCRIPTION =
    "preference.traffic.description";

  /**
   * Most traffic settings have a TITLE key and an ERROR_MESSAGE key whose strings differ only in
   * the ending, e.g. "preference.traffic.upload.limit.title" and
   * "preference.traffic.upload.limit.error.message"; a new setting should follow the same pattern
   * so both texts can be found.
   */
  public static final String PREFERENCE_TRAFFIC_DIALOG_IMAGE_NAME =
    "preference.traffic.image.name";

  public static final String PREFERENCE_TRAFFIC_DIALOG_UPLOAD_LIMIT_TITLE =
    "preference.traffic.upload.limit.title";

  public static final String PREFERENCE_TRAFFIC_DIALOG_UPLOAD_LIMIT_ERROR_MESSAGE =
    "preference.traffic.upload.limit.error.message";

  public static final String PREFERENCE_TRAFFIC_DIALOG_DOWNLOAD_LIMIT_TITLE =
    "preference.traffic.download.limit.title";

  public static final String PREFERENCE_TRAFFIC_DIALOG_DOWNLOAD_LIMIT_ERROR_MESSAGE =
    "preference.traffic.download.limit.error.message";

  public static final String PREFERENCE_TRAFFIC_DIALOG_UPLOADS_IN_PARALLEL_TITLE =
    "preference.traffic.parallel.uploads.title";

  public static final String PREFERENCE_TRAFFIC_DIALOG_UPLOADS_IN_PARALLEL_ERROR_MESSAGE =
    "preference.traffic.parallel.uploads.error.message";

  public static final String PREFERENCE_TRAFFIC_DIALOG_DOWNLOADS_IN_PARALLEL_TITLE =
    "preference.traffic.parallel.downloads.title";

  public static final String PREFERENCE_TRAFFIC_DIALOG_DOWNLOADS_IN_PARALLEL_ERROR_MESSAGE =
    "preference.traffic.parallel.downloads.error.message";

  public static final String PREFERENCE_TRAFFIC_DIALOG_DOWNLOAD_MANAGER_SLEEP_TIME_TITLE =
    "preference.traffic.download.manager.sleep.time.title";

  public static final String PREFERENCE_TRAFFIC_DIALOG_DOWNLOAD_MANAGER_SLEEP_TIME_ERROR_MESSAGE =
    "preference.traffic.download.manager.sleep.time.error.message";

  public static final String PREFERENCE_TRAFFIC_DIALOG_OBJECT_MAX_REAL_TIME_SIZE_TITLE =
    "preference.traffic.object.max.real.time.size.title";

  public static final String PREFERENCE_TRAFFIC_DIALOG_OBJECT_MAX_REAL_TIME_SIZE_ERROR_MESSAGE =
    "preference.traffic.object.max.real.time.size.error.message";

  public static final String PREFERENCE_TRAFFIC_DIALOG_REPLICA_MANAGER_SLEEP_TIME_TITLE =
    "preference.traffic.replica.manager.sleep.time.title";

  public static final String PREFERENCE_TRAFFIC_DIALOG_REPLICA_MANAGER_SLEEP_TIME_ERROR_MESSAGE =
    "preference.traffic.replica.manager.sleep.time.error.message";

  public static final String PREFERENCE_TRAFFIC_DIALOG_REPLICATION_RECONNECT_ANNOUNCE_MAX_TITLE =
    "preference.traffic.replication.reconnect.announce.max.title";

  public static final String PREFERENCE_TRAFFIC_DIALOG_REPLICATION_RECONNECT_ANNOUNCE_MAX_ERROR_MESSAGE =
    "preference.traffic.replication.reconnect.announce.max.error.message";

  /**
   * The key strings for this pair leave out the "max" that the constant names include, giving
   * "preference.traffic.replication.announce.send.wait.title" and its ".error.message" partner.
   */
  public static final String PREFERENCE_TRAFFIC_DIALOG_REPLICATION_ANNOUNCE_SEND_WAIT_MAX_TITLE =
    "preference.traffic.replication.announce.send.wait.title";

  public static final String PREFERENCE_TRAFFIC_DIALOG_REPLICATION_ANNOUNCE_SEND_WAIT_MAX_ERROR_MESSAGE =
    "preference.traffic.replication.announce.send.wait.error.message";

  public static final String PREFERENCE_TRAFFIC_DIALOG_REPLICATION_SERVER_SLEEP_TIME_TITLE =
    "preference.traffic.replication.server.sleep.time.title";

  public static final String PREFERENCE_TRAFFIC_DIALOG_REPLICATION_SERVER_SLEEP_TIME_ERROR_MESSAGE =
    "preference.traffic.replication.server.sleep.time.error.message";

  /* Properties for Bandwidth Usage Type */
  public static final String PREFERENCE_BANDWIDTH_TYPE_DIALOG_TITLE =
    "preference.bandwidth.title";
  /**
   * One label key per selectable level plus an individual option; each returns only label text,
   * and no numeric limit is attached to any level in this class.
   */
  public static final String PREFERENCE_BANDWIDTH_TYPE_DIALOG_LOW = "preference.bandwidth.low";
  public static final String PREFERENCE_BANDWIDTH_TYPE_DIALOG_MEDIUM =
    "preference.bandwidth.medium";
  public static final String PREFERENCE_BANDWIDTH_TYPE_DIALOG_HIGH = "preference.bandwidth.high";
  public static final String PREFERENCE_BANDWIDTH_TYPE_DIALOG_INDIVIDUAL =
    "preference.bandwidth.individual";

  /* Properties for common UI */
  public static final String GLOBALSPACE_DEFAULT_IMAGE_NAME = "globalspace.default.image.name";

  /**
   * Image-name keys return only the string stored in the bundle; this class loads no image, so
   * resolving that string to a file or resource is left to the caller.
   */
  public static final String STATUSLINE_LOCK_IMAGE_NAME = "statusline.lock.image.name";

  /**
   * The full and empty variants share the stem "statusline.bin.image.name" and differ only in the
   * trailing ".full" or ".empty", unlike most other image keys here, which end in "name".
   */
  public static final String STATUSLINE_FULLBIN_IMAGE_NAME = "statusline.bin.image.name.full";

  public static final String STATUSLINE_EMPTYBIN_IMAGE_NAME = "statusline.bin.image.name.empty";

  public static final String STATUSLINE_LOCK_IMAGE_TOOLTIP = "statusline.lock.image.tooltip";

  public static final String STATUSLINE_BIN_IMAGE_TOOLTIP = "statusline.bin.image.tooltip";

  public static final String STATUSLINE_STATUS_TOOLTIP = "statusline.status.tooltip";

  public static final String STATUSLINE_CONNECTING_TEXT = "statusline.connecting.text";

  public static final String STATUSLINE_ARROW_IMAGE = "statusline.arrow.image";
  
  /**
   * The down and right variants map to "search.advanced.arrow.down" and
   * "search.advanced.arrow.right"; a caller swapping between them makes two separate lookups.
   */
  public static final String ADVANCED_SEARCH_DOWN_ARROW = "search.advanced.arrow.down";

  public static final String ADVANCED_SEARCH_RIGHT_ARROW = "search.advanced.arrow.right";
  
  /**
   * This key has an underscore where the other keys separate words with dots; ResourceBundle
   * treats the whole string as one opaque key, so it works the same way.
   */
  public static final String SEARCH_BELMEMEX_ICON = "search.belmemex_icon";
  
  public static final String STATUSLINE_ARROW_SELECTED_IMAGE =
    "statusline.arrow.selected.image";

  /**
   * Three pieces of text are stored under separate keys; any joining of them into one line is left
   * to the caller, since getProperty returns each piece on its own.
   */
  public static final String DOCUMENTLOADER_ADDING_FILES_TEXT =
    "documentloader.adding.files.text";

  public static final String DOCUMENTLOADER_PORTION_SEPARATOR_TEXT =
    "documentloader.portion.separator.text";

  public static final String DOCUMENTLOADER_ADDING_FILES_SUFFIX =
    "documentloader.adding.files.suffix";

  public static final String DISCUSSION_TAB_IMAGE_NAME = "discussion.tab.image.name";

  /**
   * URL keys return the address as a plain string with no parsing or checking here. The first key
   * string does not follow its constant name, so search the properties files by the string value,
   * not by the constant.
   */
  public static final String INVITE_TO_BELMEMEX_URL = "invitetocollanos.url";

  public static final String SEND_FEEDBACK_URL = "sendfeedback.url";

  public static final String ONLINE_TOUR_URL = "onlinetour.url";

  public static final String USER_FORUM_URL = "userforum.url";

  public static final String OPENWORKSPACE_DIALOG_TITLE = "openworkspace.dialog.title";

  public static final String OPENWORKSPACE_DIALOG_SUBTITLE = "openworkspace.dialog.subtitle";

  public static final String OPENWORKSPACE_DIALOG_MESSAGE = "openworkspace.dialog.message";

  public static final String OPENWORKSPACE_DIALOG_IMAGE_PATH = "openworkspace.dialog.image.path";

  /**
   * Object and workspace load failures each have their own title/message pair, so changing the
   * text of one dialog does not affect the other.
   */
  public static final String LOAD_OBJECT_ERROR_TITLE = "load.object.error.title";

  public static final String LOAD_OBJECT_ERROR_MESSAGE = "load.object.error.message";

  public static final String LOAD_WORKSPACE_ERROR_TITLE = "load.workspace.error.title";

  public static final String LOAD_WORKSPACE_ERROR_MESSAGE = "load.workspace.error.message";

  /**
   * The two image keys differ only in their trailing number, "trayitem.image.16" and
   * "trayitem.image.8"; the marked variant has its own key.
   */
  public static final String TRAY_IMAGE_16 = "trayitem.image.16";

  public static final String TRAY_IMAGE_8 = "trayitem.image.8";

  public static final String TRAY_IMAGE_MARKED = "trayitem.image.marked";

  /**
   * Like every value here, this one comes back as a String; a caller that needs a number must
   * parse it and deal with text that is not numeric.
   */
  public static final String TRAY_TIMEOUT = "trayitem.timeout";

  public static final String TRAY_TOOLTIP_TEXT = "trayitem.tooltip";

  public static final String TRAY_RESTORE_TEXT = "trayitem.restore";

  public static final String TRAY_EXIT_TEXT = "trayitem.exit";

  /**
   * The "2all" segment is part of the key string itself, so entries read
   * "ui.sendmessage.2all.action.text" and "ui.sendmessage.2all.action.image".
   */
  public static final String SENDMESSAGE_TO_ALL_ACTION_TEXT = "sendmessage.2all.action.text";

  public static final String SENDMESSAGE_TO_ALL_ACTION_IMAGE = "sendmessage.2all.action.image";

  /* Properties for Alert TAB */
  public static final String PREFERENCE_ALERT_DIALOG_DESCR = "preference.alert.description";

  /**
   * Alert tab keys: a description, an image, the disable options and the level and frequency
   * option labels, each fetched by a separate lookup.
   */
  public static final String PREFERENCE_ALERT_DIALOG_IMAGE = "preference.alert.image";

  public static final String PREFERENCE_ALERT_DISABLE_TITLE = "preference.alert.disable.title";

  public static final String PREFERENCE_ALERT_LEVEL_TITLE = "preference.alert.level.title";

  public static final String PREFERENCE_ALERT_LEVEL_FULL_TITLE =
    "preference.alert.level.full.title";

  public static final String PREFERENCE_ALERT_LEVEL_ACTIVE_TITLE =
    "preference.alert.level.active.title";

  public static final String PREFERENCE_ALERT_LEVEL_NOWS_TITLE =
    "preference.alert.level.nows.title";

  public static final String PREFERENCE_ALERT_FREQUENCY_TITLE =
    "preference.alert.frequency.title";

  /**
   * Each frequency key holds only an option label; no interval is stored or computed here, so
   * adding an option means a new constant here and a new entry in the properties files.
   */
  public static final String PREFERENCE_ALERT_FREQUENCY_5SECONDS =
    "preference.alert.frequency.5seconds";

  public static final String PREFERENCE_ALERT_FREQUENCY_30SECONDS =
    "preference.alert.frequency.30seconds";

  public static final String PREFERENCE_ALERT_FREQUENCY_1MINUTE =
    "preference.alert.frequency.1minute";

  public static final String PREFERENCE_ALERT_SOUND_DISABLE_TITLE =
    "preference.alert.disable.sound.title";

  public static final String PREFERENCE_ALERT_CONTENT_DISABLE_TITLE =
    "preference.alert.disable.content.title";

  /* Properties for Notification TAB */
  public static final String PREFERENCE_NOTIFICATION_IMAGE = "preference.notification.image";

  /**
   * Notification tab keys; the task settings and the general enabled/disabled labels are stored
   * separately, so each can be reworded on its own.
   */
  public static final String PREFERENCE_NOTIFICATION_TASK_ENABLE_TITLE =
    "preference.notification.task.enable.title";

  public static final String PREFERENCE_NOTIFICATION_TASK_SETTINGS_TITLE =
    "preference.notification.task.settings.title";

  public static final String PREFERENCE_NOTIFICATION_TASK_DIALOG_DESCR =
    "preference.notification.task.settings.description";

  /**
   * Like the alert frequencies, these hold option labels only, for the 12, 24 and 48 hours
   * settings; the durations themselves are not kept here.
   */
  public static final String PREFERENCE_NOTIFICATION_TASK_SETTING_12HOURS_TITLE =
    "preference.notification.task.setting.12hours.title";

  public static final String PREFERENCE_NOTIFICATION_TASK_SETTING_24HOURS_TITLE =
    "preference.notification.task.setting.24hours.title";

  public static final String PREFERENCE_NOTIFICATION_TASK_SETTING_48HOURS_TITLE =
    "preference.notification.task.setting.48hours.title";
  
  public static final String PREFERENCE_NOTIFICATION_SETTINGS_DESCRIPTION =
    "preference.notification.settings.description";
  
  public static final String PREFERENCE_NOTIFICATION_SETTINGS_ENABLED =
    "preference.notification.settings.enabled";
  
  public static final String PREFERENCE_NOTIFICATION_SETTINGS_DISABLED =
    "preference.notification.settings.disabled";

  /* Properties for Dashboard TAB */
  public static final String PREFERENCE_DASHBOARD_IMAGE = "preference.dashboard.image";

  /* Properties for Startup TAB */
  public static final String PREFERENCE_STARTUP_IMAGE = "preference.startup.image";

  /**
   * Startup tab keys; PREFERENCE_CONTACTS_STARTUP_TITLE sits in this group but its key starts with
   * "preference.contacts".
   */
  public static final String PREFERENCE_STARTUP_DESCRIPTION = "preference.startup.description";

  public static final String PREFERENCE_CONTACTS_STARTUP_TITLE =
    "preference.contacts.startup.title";

  /* Properties for Task TAB */
  public static final String PREFERENCE_TASK_IMAGE = "preference.task.image";

  /**
   * Many task keys follow "preference.task.group.<group>.<widget>.text"; for instance
   * PREFERENCE_TASK_GROUP_STARTTIME_LABEL_ROUNDUP_TEXT maps to
   * "preference.task.group.startTime.label.roundUp.text". ResourceBundle keys are case-sensitive,
   * so camel-case segments such as "startTime" must match exactly.
   */
  public static final String PREFERENCE_TASK_DESCRIPTION = "preference.task.description";

  public static final String PREFERENCE_TASK_MINUTES_TEXT = "preference.task.minutes.text";

  public static final String PREFERENCE_TASK_HOURS_TEXT = "preference.task.hours.text";

  public static final String PREFERENCE_TASK_DEFAULT_SETTINGS_GROUP_LABEL =
    "preference.task.group.default.settings";

  public static final String PREFERENCE_TASK_DEFAULT_START_TIME_LABEL =
    "preference.task.label.default.start.time";

  public static final String PREFERENCE_TASK_DEFAULT_END_TIME_LABEL =
    "preference.task.label.default.end.time";

  public static final String PREFERENCE_TASK_GROUP_TYPE_TEXT = "preference.task.group.type.text";

  public static final String PREFERENCE_TASK_GROUP_TYPE_LABEL_INFO_TEXT =
    "preference.task.group.type.label.info.text";

  public static final String PREFERENCE_TASK_GROUP_TYPE_RADIO_ALLDAY_TEXT =
    "preference.task.group.type.radio.allDay.text";

  public static final String PREFERENCE_TASK_GROUP_TYPE_RADIO_TIMEDAY_TEXT =
    "preference.task.group.type.radio.timeDay.text";

  public static final String PREFERENCE_TASK_GROUP_STARTTIME_TEXT =
    "preference.task.group.startTime.text";

  public static final String PREFERENCE_TASK_GROUP_STARTTIME_LABEL_INFO_TEXT =
    "preference.task.group.startTime.label.info.text";

  public static final String PREFERENCE_TASK_GROUP_STARTTIME_LABEL_INFO_TODAY_TEXT =
    "preference.task.group.startTime.label.info.today.text";

  public static final String PREFERENCE_TASK_GROUP_STARTTIME_LABEL_ROUNDUP_TEXT =
    "preference.task.group.startTime.label.roundUp.text";

  public static final String PREFERENCE_TASK_GROUP_STARTTIME_COMBO_MINUTES_TEXT =
    "preference.task.group.startTime.combo.minutes.text";

  public static final String PREFERENCE_TASK_GROUP_STARTTIME_LABEL_INFO_AFTERTODAY_TEXT =
    "preference.task.group.startTime.label.info.afterToday.text";

  public static final String PREFERENCE_TASK_GROUP_STARTTIME_LABEL_STARTTIME_TEXT =
    "preference.task.group.startTime.label.startTime.text";

  public static final String PREFERENCE_TASK_GROUP_DURATION_TEXT =
    "preference.task.group.duration.text";

  public static final String PREFERENCE_TASK_GROUP_DURATION_LABEL_INFO_TEXT =
    "preference.task.group.duration.label.info.text";

  public static final String PREFERENCE_TASK_GROUP_DURATION_LABEL_DURATION_TEXT =
    "preference.task.group.duration.label.duration.text";

  public static final String PREFERENCE_TASK_GROUP_DURATION_BUTTON_RECALCULATE_TEXT =
    "preference.task.group.duration.button.recalculate.text";

  public static final String PREFERENCE_MISCELLANEOUS_DESCRIPTION_TEXT =
    "preference.miscellaneous.description";

  /**
   * The key ends in ".title" although the constant ends in TEXT; the properties entry must use the
   * string as written.
   */
  public static final String PREFERENCE_MISCELLANEOUS_DND_DRAG_FINISH_CLEAN_TEXT =
    "preference.miscellaneous.dnd.drag.finish.clean.title";

  /* Properties for Dashboard TAB */
  public static final String PREFERENCE_DASHBOARD_DIALOG_DESCR =
    "preference.dashboard.description";

  /* Properties for BelmemexPhone TAB */
  public static final String PREFERENCE_BELMEMEX_PHONE_IMAGE = "preference.belmemex.phone.image";

  /**
   * Phone tab keys; the connection and timeout group labels and the individual field labels are
   * kept under separate keys.
   */
  public static final String PREFERENCE_BELMEMEX_PHONE_DESCR =
    "preference.belmemex.phone.description";

  public static final String PREFERENCE_BELMEMEX_PHONE_CONNECTION_GROUP =
    "preference.belmemex.phone.connection.group";

  public static final String PREFERENCE_BELMEMEX_PHONE_TIMEOUT_GROUP =
    "preference.belmemex.phone.timeout.group";

  /**
   * Constant names and key strings do not line up here: CP_RUN_PAUSE maps to "timeout.running" and
   * CMD_PAUSE to "timeout.pause", so go by the string when editing the properties files.
   */
  public static final String PREFERENCE_BELMEMEX_PHONE_CP_RUN_PAUSE =
    "preference.belmemex.phone.timeout.running";

  public static final String PREFERENCE_BELMEMEX_PHONE_CMD_PAUSE =
    "preference.belmemex.phone.timeout.pause";

  public static final String PREFERENCE_BELMEMEX_PHONE_CP_TIMEOUT_RESPONSE =
    "preference.belmemex.phone.timeout.response";

  public static final String PREFERENCE_BELMEMEX_PHONE_PORT_WARNING =
    "preference.belmemex.phone.port.warning";

  public static final String PREFERENCE_BELMEMEX_PHONE_CHECK_BALANCE =
    "preference.belmemex.phone.balance.label";

  public static final String PREFERENCE_BELMEMEX_PHONE_AUTO_STARTUP =
    "preference.belmemex.phone.auto.startup.label";

  public static final String PREFERENCE_DASHBOARD_UPCOMINGTASKS_TITLE =
    "preference.dashboard.upcomingTasks.title";

  public static final String PREFERENCE_DASHBOARD_STARTUP_TITLE =
    "preference.dashboard.startup.title";

  /* Properties for Data TAB */
  public static final String PREFERENCE_DATA_DIALOG_DESCR = "preference.dataManipulation.description";

  /**
   * All data tab keys share the camel-case segment "dataManipulation", which must keep its capital
   * M to match the properties entries.
   */
  public static final String PREFERENCE_DATA_DIALOG_IMAGE = "preference.dataManipulation.image";

  public static final String PREFERENCE_DATA_MOVE_LABEL = "preference.dataManipulation.label.move";

  public static final String PREFERENCE_DATA_RESTORE_LABEL =
    "preference.dataManipulation.label.restore";

  public static final String PREFERENCE_DATA_BACKUP_LABEL =
    "preference.dataManipulation.label.backup";

  public static final String PREFERENCE_DATA_LOCATION_GROUP_LABEL =
    "preference.dataManipulation.group.label.location";

  public static final String PREFERENCE_DATA_CHOOSE_ACTION_LABEL =
    "preference.dataManipulation.group.label.chooseAction";

  public static final String PREFERENCE_DATA_BROWSE_CAPTION =
    "preference.dataManipulation.caption.browse";

  /* Properties for Password TAB */
  public static final String PREFERENCE_PASSWORD_OLD_LABEL =
    "preference.passwordManagement.label.oldPassword";

  /**
   * Password tab keys return label and caption text only; no password value passes through this
   * class.
   */
  public static final String PREFERENCE_PASSWORD_NEW_LABEL =
    "preference.passwordManagement.label.newPassword";

  public static final String PREFERENCE_PASSWORD_CONFIRM_LABEL =
    "preference.passwordManagement.label.confirmPassword";

  public static final String PREFERENCE_PASSWORD_CHANGE_LABEL =
    "preference.passwordManagement.label.changePassword";

  public static final String PREFERENCE_PASSWORD_INVALID_TITLE =
    "preference.passwordManagement.error.title.invalidPasswords";

  public static final String PREFERENCE_PASSWORD_CURRENT_CAPTION =
    "preference.passwordManagement.caption.currentPassword";

  /**
   * These two description keys sit among the password keys but use their own
   * "preference.rememberMe" and "preference.autoStartUp" stems.
   */
  public static final String PREFERENCE_REMEMBER_ME_DESC =
    "preference.rememberMe.label.description";

  public static final String PREFERENCE_AUTOSTARTUP_DESC =
    "preference.autoStartUp.label.description";

  /* Properties for Connections TAB */
  public static final String PREFERENCE_CONNECTIONS_DIALOG_DESCR =
    "preference.connections.description";

  public static final String PREFERENCE_CONNECTIONS_DIALOG_IMAGE =
    "preference.connections.image";

  /**
   * Every proxy field has a title key; only the address and port also have an error-message key,
   * ending in ".error".
   */
  public static final String PREFERENCE_PROXY_ENABLE_TITLE = "preference.proxy.enable";

  public static final String PREFERENCE_PROXY_ADDRESS_TITLE = "preference.proxy.address";

  public static final String PREFERENCE_PROXY_ADDRESS_ERROR_MESSAGE =
    "preference.proxy.address.error";

  public static final String PREFERENCE_PROXY_PORT_TITLE = "preference.proxy.port";

  public static final String PREFERENCE_PROXY_PORT_ERROR_MESSAGE =
    "preference.proxy.port.error";

  public static final String PREFERENCE_PROXY_USERNAME_TITLE = "preference.proxy.username";

  public static final String PREFERENCE_PROXY_PASS_TITLE = "preference.proxy.password";

  /* Properties for AutoAccept TAB */
  public static final String PREFERENCE_AUTO_ACCEPT_TITLE = "preference.autoaccept.title";

  /* Properties for Language TAB */
  public static final String PREFERENCE_LANGUAGE_TITLE = "preference.language.title";

  public static final String PREFERENCE_LANGUAGE_DESCRIPTION = "preference.language.description";

  public static final String PREFERENCE_LANGUAGE_LABEL_TEXT = "preference.language.label.text";

  public static final String PREFERENCE_LANGUAGE_IMAGE_NAME = "preference.language.image.name";

  /**
   * The bin key ends in "alert.sound.bin.exceed", without the "ed" of its constant name.
   */
  public static final String ALERT_SOUND_NOTIFICATION = "alert.sound.notification";

  public static final String ALERT_SOUND_BIN_EXCEEDED = "alert.sound.bin.exceed";

  public static final String ALERT_SOUND_NEWCONTENT = "alert.sound.new.content";

  /* Report constants */
  public static final String REPORT_CATEGORY_PROBLEM = "report.category.problem";

  /**
   * The report keys cover two category labels and the name for the log archive; any file naming
   * from that value happens outside this class.
   */
  public static final String REPORT_CATEGORY_FEEDBACK = "report.category.feedback";

  public static final String REPORT_ZIP_NAME = "report.archive.logs.name";

  /* Constants for Validation */
  public static final String VALIDATOR_EMAIL_ERROR_MESSAGE = "validation.error.message.email";

  /**
   * Validation messages come back as raw text; getProperty does no argument substitution, so any
   * placeholders in the stored text stay as they are.
   */
  public static final String VALIDATOR_EMPTY_ERROR_MESSAGE = "validation.error.message.empty";

  public static final String VALIDATOR_LENGTH_ERROR_MESSAGE = "validation.error.message.length";

  public static final String VALIDATOR_LENGTH_RANGE_ERROR_MESSAGE =
    "validation.error.message.length.range";

  /**
   * The "not equal" constant maps to the key "validation.error.message.equal", without any "not".
   */
  public static final String VALIDATOR_NOT_EQUAL_ERROR_MESSAGE =
    "validation.error.message.equal";

  public static final String VALIDATOR_WRITE_ACCESS_ERROR_MESSAGE =
    "validation.error.message.noWriteAccess";

  public static final String VALIDATOR_READ_ACCESS_ERROR_MESSAGE =
    "validation.error.message.noReadAccess";

  public static final String VALIDATOR_INVALID_DIRECTORY_ERROR_MESSAGE =
    "validation.error.message.invalidDirectory";

  public static final String VALIDATOR_INVALID_BIN_SIZE_MESSAGE =
    "validation.error.message.invalidBinSize";

  public static final String VALIDATOR_INVALID_WORKPLACE_DATA_DIRECTORY_ERROR_MESSAGE =
    "validation.error.message.invalidWorkplaceDataDirectory";

  public static final String VALIDATOR_CHOOSE_VALID_DIRECTORY_MESSAGE =
    "validation.message.chooseValidDirectory";

  /**
   * This key uses "validation.message." instead of the "validation.error.message." stem used by
   * most keys in this group.
   */
  public static final String VALIDATOR_DB_EXCEED_LENGTH =
    "validation.message.db.exceed.length";

  /**
   * Dialog-title keys in this group use the "validation.dialogTitle." stem.
   */
  public static final String INVALID_WORKPLACE_DATA_DIRECTORY_TITLE =
    "validation.dialogTitle.invalidDirectory";

  public static final String INVALID_CONFLICT_BIN_SIZE =
    "validation.dialogTitle.invalidBinSize";

  /* Language constants */
  public static final String LANGUAGE_CHANGED_TITLE = "preference.language.change.title";

  public static final String LANGUAGE_CHANGED_MESSAGE = "preference.language.change.message";

  /**
   * The language names are plain labels. Choosing the locale is not done here:
   * ResourceBundle.getBundle uses the default locale at the first lookup, and the cached bundle is
   * then reused, so a later change of the default locale does not reach getProperty.
   */
  public static final String LANGUAGE_ENGLISH = "preference.language.english";

  public static final String LANGUAGE_GERMAN = "preference.language.german";

  public static final String LANGUAGE_CHINESE = "preference.language.chinese";

  /* Dialog constants */
  public static final String ORGANIATION_LABEL = "AdvancedSearchComposite.organization.label";

  /**
   * These keys begin with a capitalised segment but still get the usual prefix, e.g.
   * "ui.AdvancedSearchComposite.organization.label".
   */
  public static final String COUNTRY_LABEL = "AdvancedSearchComposite.country.label";

  public static final String TITLE_LABEL = "AdvancedSearchComposite.title.label";

  public static final String LANGUAGE_LABEL = "AdvancedSearchComposite.language.label";

  public static final String STATE_LABEL = "AdvancedSearchComposite.state.label";

  public static final String CITY_LABEL = "AdvancedSearchComposite.city.label";

  public static final String PROFILE_IMAGE = "ShowUserProfileAction.image";

  /* Constants for Connection and Update */
  public static final String CUD_COMMON_ERROR_TITLE = "cud.error.title.common";

  /**
   * Titles live under "cud.error.title." and messages under "cud.error.message.", with the
   * specific part last, e.g. "cud.error.title.noConnection" and "cud.error.message.noConnection".
   */
  public static final String CUD_COMMON_ERROR_MESSAGE = "cud.error.message.common";

  public static final String CUD_CONNECTION_ERROR_TITLE = "cud.error.title.noConnection";

  public static final String CUD_CONNECTION_ERROR_MESSAGE = "cud.error.message.noConnection";

  public static final String CUD_EMAIL_ERROR_TITLE = "cud.error.title.email";

  public static final String CUD_EMAIL_ERROR_MESSAGE = "cud.error.message.email";

  public static final String CUD_REMEMBERME_ERROR_TITLE = "cud.error.title.rememberMeProblem";

  public static final String CUD_REMEMBERME_ERROR_MESSAGE =
    "cud.error.message.rememberMeProblem";

  public static final String CUD_INIT_ERROR_TITLE = "cud.error.title.init";

  public static final String CUD_INIT_ERROR_MESSAGE = "cud.error.message.init";

  /* Fallback properties for the "ui" prefix */
  private static Properties sProperties =
    ClassProperties.getClassProperties(UIPropertiesHelper.class, UI_PROPERTIES_PREFIX, true);

  /* Resource Bundle name */
  private static final String BUNDLE_NAME = UIPropertiesHelper.class.getName();

  /**
   * Stays null until the first getProperty call loads it; after that every call reuses the same
   * bundle instance.
   */
  private static ResourceBundle RESOURCE_BUNDLE = null;

  /**
   * Retrieves the value for a UI property.
   * 
   * @param pKey
   *          the property key for which the value should be retrieved.
   * @return The property value.
   */
  public static String getProperty(String pKey) {
    // The bundle is loaded on the first lookup only. ResourceBundle.getBundle throws
    // MissingResourceException when no bundle with this name is found, and that exception reaches
    // the caller of getProperty.
    if (RESOURCE_BUNDLE == null) {
      // BUNDLE_NAME is this class's fully qualified name, so the base file searched on the
      // classpath is com/belmemex/workplace/util/UIPropertiesHelper.properties, plus locale
      // variants of it such as a "_de" suffix.
      RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    }
    String result = null;
    // With a bundle held, the key gets the "ui." prefix; the other branch reads the bare key, so
    // one constant is looked up under two different names depending on the source used.
    if (RESOURCE_BUNDLE != null) {
      // Example: getProperty(TRAY_EXIT_TEXT) reads "ui.trayitem.exit". getString throws
      // MissingResourceException when the key is in neither the bundle nor its parents, so a
      // missing entry shows up as an exception, not as null or "". A null pKey becomes the key
      // "ui.null" through string concatenation.
      result = RESOURCE_BUNDLE.getString(UI_PROPERTIES_PREFIX + "." + pKey);
    } else {
      // Here a missing key yields "" instead of an exception, and the key has no prefix, e.g.
      // "trayitem.exit" for TRAY_EXIT_TEXT.
      result = sProperties.getProperty(pKey, "");
    }

    // The value is returned exactly as stored; no trimming or formatting is done, so callers that
    // need a number or formatted text must do that themselves.
    return result;
  }
}
