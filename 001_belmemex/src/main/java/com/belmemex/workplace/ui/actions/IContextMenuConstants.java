/*
 * Holds the string identifiers of the context-menu groups for opening and for creating items.
 */
package com.belmemex.workplace.ui.actions;

public interface IContextMenuConstants {

    public static final String GROUP_OPEN = "group.open";
    public static final String GROUP_NEW  = "group.new";
}
