/*
 * Holds string constants for forms: the names of the UI control types, the tag and attribute names
 * of a form's XML, six event names, and two strings that stand for boolean true.
 */
package com.belmemex.repository;

public class FormsConstants {
    /**
     * Plain package name; the control names below are simple names without this package.
     */
    public static final String ICEBERG_FORMS_PACKAGE = "iceberg.forms";
    public static final String UICHECK = "UICheck";
    public static final String UICOMBO = "UICombo";
    public static final String UICOMMAND = "UICommand";
    public static final String UIEDIT = "UIEdit";
    public static final String UIFORM = "UIForm";
    public static final String UIIMAGE ="UIImage";
    public static final String UILABEL ="UILabel";
    public static final String UILONGBINARYAREA = "UILongBinaryArea";
    public static final String UITAB = "UITab";
    public static final String UITABITEM = "UITabItem";
    public static final String UIPANEL = "UIPanel";
    public static final String UISELECTIONAREA = "UISelectionArea";
    public static final String UITEXTAREA = "UITextArea";

    /**
     * Lists all thirteen UI control names above, with UIPANEL placed before UITAB and UITABITEM,
     * unlike the order in which they are declared.
     */
    public static String[] CONTROL_TYPES_ARRAY = {UICHECK, UICOMBO, UICOMMAND, UIEDIT, UIFORM, UIIMAGE,UILABEL, UILONGBINARYAREA, UIPANEL, UISELECTIONAREA, UITEXTAREA, UITAB, UITABITEM };

    /**
     * Element names. TAG_FORM equals the tag that FormDescriptor.getTagName returns and that
     * doChangeName matches in <form name="...">.
     */
    public static final String TAG_FORM = "form";
    public static final String TAG_PANEL = "panel";
    public static final String TAG_LABEL = "label";
    public static final String TAG_EDIT = "edit";
    public static final String TAG_CHECK = "check";
    public static final String TAG_COMBO = "combo";
    public static final String TAG_COMMAND = "command";
    public static final String TAG_TAB = "tab";
    public static final String TAG_TABITEM = "tabItem";
    public static final String TAG_LBA = "longBinaryArea";
    public static final String TAG_TEXTAREA = "textArea";
    public static final String TAG_IMAGE = "image";
    public static final String TAG_SELECTION = "selectionArea";

    /**
     * Attribute names. ATTR_NAME is the attribute that FormDescriptor.doChangeName rewrites in the
     * form tag.
     */
    public static final String ATTR_NAME ="name";
    public static final String ATTR_TOP = "top";
    public static final String ATTR_LEFT ="left";
    public static final String ATTR_WIDTH ="width";
    public static final String ATTR_HEIGHT = "height";
    public static final String ATTR_BORDER = "border";
    public static final String ATTR_SRC_ATTR = "sourceAttribute";
    public static final String ATTR_SRC_REL = "sourceRelation";
    public static final String ATTR_SRC_ROLE = "sourceRole";
    public static final String ATTR_IMAGERES = "imageResource";
    public static final String ATTR_IS_REQUIRED = "isRequired";
    public static final String ATTR_READ_ONLY = "readOnly";
    public static final String ATTR_PASSWORD = "password";
    public static final String ATTR_ENABLED = "enabled";
    public static final String ATTR_PERMISSIONS = "permissions";
    public static final String ATTR_TAB_ORDER = "taborder";
    public static final String ATTR_IS_DEFAULT = "isDefault";
    public static final String ATTR_HAS_BUTTON_BAR = "hasButtonBar";
    public static final String ATTR_CAPTION = "caption";

    /**
     * Event names; this class fixes only how they are spelled.
     */
    public static final String ON_EXECUTE = "onExecute";
    public static final String ON_APPLY = "onApply";
    public static final String ON_SAVE = "onSave";
    public static final String BEFORE_SHOW = "beforeShow";
    public static final String BEFORE_CANCEL = "beforeCancel";
    public static final String BEFORE_CLOSE = "beforeClose";

    /**
     * Two spellings of true: the literal "true" and "on", which is the value an HTML checkbox
     * submits by default when it is checked and has no value set.
     */
    public static final String VAL_BOOL_TRUE = "true";
    public static final String VAL_HTML_BOOL_TRUE = "on";
}
