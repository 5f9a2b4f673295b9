/*
 * Lists four field separators, each pairing the separator character with the text shown for it; a
 * tab is shown as "[TAB]" because it has no visible form.
 */
package com.belmemex.workplace.ui.dialog;

public enum FieldSeparatorModel {

    COMMA(',', ","),
    TAB('\t', "[TAB]"),
    SEMICOLON(';', ";"),
    PIPE('|', "|");

    private String displayName;

    private Character character;

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the character
     */
    public Character getCharacter() {
        return character;
    }

    private FieldSeparatorModel(Character character, String displayName) {
        this.character = character;
        this.displayName = displayName;
    }

}
