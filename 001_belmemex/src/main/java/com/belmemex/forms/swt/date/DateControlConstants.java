/*
 * Pixel sizes shared by the date widgets: text is 14 px high (20 on Mac), and date rows add a 3 px
 * gap, giving 17 or 23.
 */
package com.belmemex.forms.swt.date;

import com.belmemex.core.util.SystemHelper;

/**
 * Constants of DateControl
 *
 */
public interface DateControlConstants {

    public static final int TEXT_HEIGHT = SystemHelper.isMac() ? 20 : 14;

    public static final int CONTROL_GAP = 3;

    public static final int LABEL_HEIGHT = TEXT_HEIGHT + CONTROL_GAP;

    public static final int DATE_TEXT_HEIGHT = TEXT_HEIGHT + CONTROL_GAP;
}
