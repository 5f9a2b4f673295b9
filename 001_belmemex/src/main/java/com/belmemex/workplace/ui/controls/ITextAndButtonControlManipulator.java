package com.belmemex.workplace.ui.controls;

/**
* The implementer direct own code to this callback to manipulate Text & Button control
*/
public interface ITextAndButtonControlManipulator {

	/**
	 * Called on every click of the button. It is passed the builder so it can reach getText and
	 * getButton.
	 */
	public void manipulateControl(TextAndButtonControlBuilder builder);

}
