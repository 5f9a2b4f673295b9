package com.belmemex.workplace.ui.console;

/**
 * A source of text for the dump console. Each listener registered with the console view is
 * asked for its dump when the user presses the dump button.
 */
public interface IDumpListener {

	/**
	 * @return the name written as the header above the dump
	 */
	String getName();

	/**
	 * @return the current state of the source as text
	 */
	StringBuffer getDump();

}
