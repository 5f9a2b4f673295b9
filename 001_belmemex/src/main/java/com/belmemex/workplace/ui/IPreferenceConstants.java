package com.belmemex.workplace.ui;

/**
 * Constant for preference names.
 */
public interface IPreferenceConstants {

    /** Show global spaces in space list. */
    public static final String SHOW_GLOBAL_SPACES = "ui.globalspace.show";

    /** Key for sending in discussion view. */
    public static final String DISCUSSION_SENDKEY = "ui.discussion.sendKey";

    /** Show resource on folder create. */
    public static final String SHOW_RESOURCE_ON_FOLDER_CREATE = "ui.folder.create.showResource";

    /** Show relationship pane. */
    public static final String SHOW_RELATIONSHIP_PANE = "ui.relationship.pane.show";
    
    // help paths
    public static final String HELP_CONTENTS_PATH = "help.workplace.help.contents.path";
    /**
     * Like the constants above, these values are preference names; renaming one loses any value
     * already saved under the old name.
     */
    public static final String HELP_FAQ_PATH = "help.workplace.faq.path";
    public static final String HELP_GETTING_STARTED_PATH = "help.workplace.getting.started.path";
    public static final String HELP_USER_GUIDE_PATH = "help.workplace.user.guide.path";
    public static final String HELP_ADVANCED_FEATURES_PATH = "help.workplace.advanced.features.path";
    
}
