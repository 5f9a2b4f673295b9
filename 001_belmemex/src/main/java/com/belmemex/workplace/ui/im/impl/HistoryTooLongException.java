package com.belmemex.workplace.ui.im.impl;

/**
 * Signals that a Chat history is too long to be displayed.
 */

public class HistoryTooLongException extends Exception
{

}
