package com.belmemex.workplace.ui.dialog;

/**
 * Text separator characters with their display names.
 */
public enum TextSeparatorModel
{
	/**
	 * NONE carries a space character, and its display name is a bracketed label rather than the
	 * character itself.
	 */
	NONE		(' ', "[NONE]"),
	QUOTE		('"', "\""),
	APOSTROPHE	('\'', "'");

	/** The display name */
	private String displayName;

	/** The separator character */
	private Character character;

	/**
	 * Returns the displayName.
	 *
	 * @return displayName.
	 */
	public String getDisplayName() { return displayName; }

	/**
	 * Returns the character.
	 *
	 * @return character.
	 */
	public Character getCharacter() { return character; }

	/**
	 * Creates a separator with its character and display name
	 */
	TextSeparatorModel(Character character, String displayName)
	{
		this.character = character;
		this.displayName = displayName;
	}
}
