/*
 * Checks that SortedProperties.store writes its entries sorted by key even when they were set out
 * of order, by reading the written lines back into a list of keys.
 */
package com.belmemex.repository.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class SortedPropertiesTest {

    /**
     * StringResource stores captions through SortedProperties, so the written file is ordered by
     * key whatever the insertion order.
     */
    @Test
    public void storeWritesKeysInOrder() throws IOException {
        SortedProperties prp = new SortedProperties();
        prp.setProperty("S_CLASS_ZONE", "Zone");
        prp.setProperty("S_ATTRIBUTE_ITEM_TITLE", "Title");
        prp.setProperty("S_ENUM_COLOR", "Color");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        prp.store(out, null);
        StringBuilder keys = new StringBuilder();
        // Properties.store writes ISO-8859-1 and begins with a timestamp comment line, which the
        // '#' check skips; every other line is key=value, so the text before '=' is the key.
        for (String line : out.toString("ISO-8859-1").split("\\r?\\n")) {
            if (!line.startsWith("#"))
                keys.append(line, 0, line.indexOf('=')).append(' ');
        }
        assertEquals("S_ATTRIBUTE_ITEM_TITLE S_CLASS_ZONE S_ENUM_COLOR ", keys.toString());
    }
}
