package com.belmemex.workplace.util;

/**
 * The Enum MessageDialogType.
 */
public enum MessageDialogType {
    
    /** The error dialog. */
    Error,
    
    /** The warning dialog. */
    Warning,

    /** The information dialog. */
    Info,
    
    /** The confirm dialog. */
    Confirm
}
