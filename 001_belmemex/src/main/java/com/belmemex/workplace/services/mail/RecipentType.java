package com.belmemex.workplace.services.mail;

/**
 * Enum RecipentType. Type of mail recipent.
 *
 */
public enum RecipentType {
    /**
     * Declaration order fixes ordinal() and compareTo(), so reordering changes both.
     */
    BCC, CC, TO
}
