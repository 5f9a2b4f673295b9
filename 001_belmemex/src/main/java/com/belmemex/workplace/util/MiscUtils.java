package com.belmemex.workplace.util;

import com.belmemex.upgrade.db.DbUpgrader;

/**
 *Miscellaneous utility class.
 */
public class MiscUtils {
    
    /**
     * Checks if is version <code>smaller</code> is smaller or equal to version <code>bigger</code>.
     * 
     * @param smaller the smaller
     * @param bigger the bigger
     * 
     * @return true, if is version smaller or equal
     */
    public static boolean isVersionSmallerOrEqual(String smaller, String bigger) {
        // Delegates to DbUpgrader.isVersionSmaller with the same argument order, smaller first.
        return DbUpgrader.isVersionSmaller(smaller, bigger);
    }

}
