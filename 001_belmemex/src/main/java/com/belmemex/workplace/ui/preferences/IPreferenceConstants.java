/*
 * Defines the preference keys and the fixed values some of them take. Each string is the key a
 * value is saved under in the preference store, so changing a string leaves values already saved
 * under the old key unread. The pages in this package use several of these keys as the names of
 * their field editors.
 */
package com.belmemex.workplace.ui.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public interface IPreferenceConstants {

	/**
	 * Keys beginning with ui. hold display and behavior choices; each is looked up by its exact
	 * string.
	 */
	public static final String SHOW_GLOBAL_SPACES = "ui.globalspace.show"; //$NON-NLS-1$

    public static final String OPEN_IN_ALL_MY_WS = "ui.allmyspaces.open"; //$NON-NLS-1$

	public static final String DISCUSSION_SENDKEY = "ui.discussion.sendKey"; //$NON-NLS-1$

	public static final String SHOW_RESOURCE_ON_FOLDER_CREATE = "ui.folder.create.showResource"; //$NON-NLS-1$

	public static final String SHOW_RELATIONSHIP_PANE = "ui.relationship.pane.show"; //$NON-NLS-1$

	public static final String AUTO_ACCEPT_INVITATIONS = "invitation.autoaccept.title"; //$NON-NLS-1$

	/**
	 * LanguagesPreferencePage binds its combo box to this key.
	 */
	public static final String WORKPLACE_LANGUAGE = "ui.workplace.language"; //$NON-NLS-1$
	public static final String SYSTEM_LANGUAGE = "ui.system.language"; //$NON-NLS-1$

	public static final String UPLOAD_SPEED_LIMIT = "upload.speed.limit"; //$NON-NLS-1$

	public static final String UPLOADS_IN_PARALLEL_LIMIT = "uploads.in.parallel.limit"; //$NON-NLS-1$

	public static final String DOWNLOAD_SPEED_LIMIT = "download.speed.limit"; //$NON-NLS-1$

	public static final String DOWNLOADS_IN_PARALLEL_LIMIT = "downloads.in.parallel.limit"; //$NON-NLS-1$

	public static final String DOWNLOAD_MANAGER_SLEEP_TIME = "download.manager.sleep.time"; //$NON-NLS-1$

    public static final String OBJECT_MAX_REAL_TIME_SIZE = "object.max.real.time.size"; //$NON-NLS-1$

	/**
	 * The constant's name and its key string are spelled differently; code refers to the name, the
	 * store to the string.
	 */
	public static final String REPLICA_MANAGER_SLEE_TIME = "replica.manager.sleep.time"; //$NON-NLS-1$

	public static final String REPLICATION_RECONNECT_ANNOUNCE_MAX = "replication.reconnect.announce.max"; //$NON-NLS-1$

	public static final String REPLICATION_ANNOUNCE_SEND_WAIT = "replication.announce.send.wait"; //$NON-NLS-1$

	public static final String REPLICATION_SERVER_SLEEP_TIME = "replication.server.sleep.time"; //$NON-NLS-1$

	/**
	 * Keys for the locations of the help pages, one per help topic.
	 */
	public static final String HELP_CONTENTS_PATH = "help.workplace.help.contents.path"; //$NON-NLS-1$

	public static final String HELP_FAQ_PATH = "help.workplace.faq.path"; //$NON-NLS-1$

	public static final String HELP_GETTING_STARTED_PATH = "help.workplace.getting.started.path"; //$NON-NLS-1$

	public static final String HELP_USER_GUIDE_PATH = "help.workplace.user.guide.path"; //$NON-NLS-1$

	public static final String HELP_ADVANCED_FEATURES_PATH = "help.workplace.advanced.features.path"; //$NON-NLS-1$

	/**
	 * Keys for the account management choices of logging in and starting up automatically.
	 */
	public static final String ACCOUNT_MANAGEMENT_AUTOLOGIN = "account.management.autologin"; //$NON-NLS-1$

	public static final String ACCOUNT_MANAGEMENT_AUTOSTARTUP = "account.management.autostartup"; //$NON-NLS-1$

	/**
	 * Key of the connection page's radio group, which stores the choice as the string "0" to
	 * "3".
	 */
	public static final String BANDWIDTH_TYPE = "ui.user.bandwidth.type"; //$NON-NLS-1$
	/**
	 * The radio group on the connection page stores these as the strings 0 to 3, so reading the
	 * key with the store's getInt gives one of these numbers, for example 2 for high.
	 */
	public static final int BANDWIDTH_TYPE_LOW = 0;
	public static final int BANDWIDTH_TYPE_MED = 1;
	public static final int BANDWIDTH_TYPE_HIGH = 2;
	public static final int BANDWIDTH_TYPE_IND = 3;

	public static final String ALERTS_DISABLED = "ui.alerts.disable"; //$NON-NLS-1$
	public static final String ALERTS_SOUND_DISABLED = "ui.soundalerts.disable"; //$NON-NLS-1$
	public static final String ALERTS_CONTENT_DISABLED = "ui.contentalerts.disable"; //$NON-NLS-1$
	public static final String ALERTS_LEVEL = "ui.alerts.level"; //$NON-NLS-1$
	/**
	 * Three alert levels numbered from 0, the values stored under ALERTS_LEVEL.
	 */
	public static final int ALERT_LEVEL_FULL = 0;
	public static final int ALERT_LEVEL_ACTIVE = 1;
	public static final int ALERT_LEVEL_NOWS = 2;
	public static final String ALERT_FREQUENCY = "ui.alerts.frequency"; //$NON-NLS-1$
	/**
	 * Values in milliseconds: 5000 is 5 seconds, 30000 is 30 seconds and 60000 is 1 minute.
	 */
	public static final int ALERT_FREQUENCY_5_SECONDS = 5000;
	public static final int ALERT_FREQUENCY_30_SECONDS = 30000;
	public static final int ALERT_FREQUENCY_1_MINUTE = 60000;

	public static final String WORKPLACE_DATA_LOCATION = "workplace.data.location"; //$NON-NLS-1$
	public static final String WORKPLACE_GARBAGE_FILES = "workplace.files.garbage"; //$NON-NLS-1$
	/**
	 * Keys for the phone settings: location, port, address, timing and startup choices.
	 */
	public static final String BELMEMEX_PHONE_LOCATION = "workplace.phone.location"; //$NON-NLS-1$
	public static final String BELMEMEX_PHONE_PORT = "workplace.phone.port"; //$NON-NLS-1$
	public static final String BELMEMEX_PHONE_ADDRESS = "workplace.phone.address"; //$NON-NLS-1$
    public static final String BELMEMEX_PHONE_TIME_OUT_RESPONSE = "workplace.phone.response.timeout";           //$NON-NLS-1$
    public static final String BELMEMEX_PHONE_START_PAUSE = "workplace.phone.start.pause";                     //$NON-NLS-1$
    public static final String BELMEMEX_PHONE_PAUSE_BETWEEN_COMMAND = "workplace.phone.pause.between.command"; //$NON-NLS-1$
    public static final String BELMEMEX_PHONE_CHECK_BALANCE = "workplace.phone.check.balance";                 //$NON-NLS-1$
    public static final String BELMEMEX_PHONE_AUTO_STARTUP = "workplace.phone.check.startup";                  //$NON-NLS-1$
    public static final String BELMEMEX_PHONE_NON_AUTO_STARTUP = "workplace.phone.uncheck.startup";            //$NON-NLS-1$

    /**
     * ConnectionSettingsPreferencePage binds its checkbox to this key and reads it as a boolean in
     * init.
     */
    public static final String PROXY_ENABLED = "connection.proxy.enabled";
    /**
     * The address and port are required on the connection page only while the proxy is enabled;
     * the port must lie between 1 and 65535.
     */
    public static final String PROXY_ADDRESS = "connection.proxy.address"; //$NON-NLS-1$
	public static final String PROXY_PORT = "connection.proxy.port"; //$NON-NLS-1$
	public static final String PROXY_USERNAME = "connection.proxy.username"; //$NON-NLS-1$
	/**
	 * The password is masked on screen but saved under this key as the text typed.
	 */
	public static final String PROXY_PASSWORD = "connection.proxy.pass"; //$NON-NLS-1$

	public static final String CONFLICT_BIN_SIZE = "workplace.data.bin.size"; //$NON-NLS-1$

	public static final String LAST_DATA_DIR = "last.data.location";  //$NON-NLS-1$

	public static final String ARCHIVING_TIMEOUT = "archiving.timeout";  //$NON-NLS-1$
	
    /**
     * TASK_NOTIFICATION_SETTING takes one of the hour values below.
     */
    public static final String TASK_NOTIFICATION_ENABLED = "ui.notification.task.enabled"; //$NON-NLS-1$

	public static final String TASK_NOTIFICATION_SETTING = "ui.notification.task.setting"; //$NON-NLS-1$

	/**
	 * Numbers of hours: 12, then 24 for one day and 48 for two days.
	 */
	public static final int TWELWE_HOURS_SETTING = 12 ;
	public static final int ONE_DAY_SETTING = 24 ;
	public static final int TWO_DAYS_SETTING = 48 ;
    public static final String UPCOMINGTASK_DASHBOARD_ENABLED = "ui.dashboard.upcomingTask.enabled"; //$NON-NLS-1$
    /**
     * DashboardsPreferencePage binds its single checkbox to this key.
     */
    public static final String DASHBOARDS_STARTUP_ENABLED = "ui.dashboard.startup.enabled"; //$NON-NLS-1$
    public static final String CONTACTS_PAGE_BOOK_AUTOSTARTUP = "ui.contactPageBook.autostartup"; //$NON-NLS-1$
    /**
     * MiscellaneousPreferencePage binds its single checkbox to this key.
     */
    public static final String DND_DRAG_FINISH_CLEANUP = "dnd.drag.finish.cleanup"; //$NON-NLS-1$

	// Defaults for task parameters
	public static final String TASK_DEFAULTS_TIME_START = "ui.task.defaults.time.start"; //$NON-NLS-1$
	/**
	 * The default duration is kept as separate hour and minute keys, and the start time likewise
	 * as separate hour and minute keys.
	 */
	public static final String TASK_DEFAULTS_DURATION_IN_HOURS = "ui.task.defaults.duration.hours"; //$NON-NLS-1$
	public static final String TASK_DEFAULTS_TYPE = "ui.task.defaults.type"; //$NON-NLS-1$
	public static final String TASK_DEFAULTS_AUTO_RECALCULATE_END_DATE = "ui.task.defaults.auto.recalculate.end.date"; //$NON-NLS-1$
	public static final String TASK_DEFAULTS_DURATION_IN_MINUTES = "ui.task.defaults.duration.minutes"; //$NON-NLS-1$
	public static final String TASK_DEFAULTS_START_TODAY = "ui.task.defaults.start.today"; //$NON-NLS-1$
	public static final String TASK_DEFAULTS_START_HOUR = "ui.task.defaults.start.hour"; //$NON-NLS-1$
	public static final String TASK_DEFAULTS_START_MINUTE = "ui.task.defaults.start.minute"; //$NON-NLS-1$
	public static final String TASK_DEFAULTS_TIME_END = "ui.task.defaults.start.end"; //$NON-NLS-1$
	public static final String TASK_DEFAULTS_START_ROUNDUP_TIME = "ui.task.defaults.start.roundUp"; //$NON-NLS-1$

	
}
