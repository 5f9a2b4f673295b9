/*
 * Tests the identifier and package-name checks of JavaLexicalStructure: each valid name must pass
 * without exception, and each invalid one must make the check throw RepositoryException, which
 * assertRefused and the loop treat as success.
 */
package com.belmemex.repository.util;

import static org.junit.Assert.fail;

import com.belmemex.repository.RepositoryException;

import org.junit.Test;

public class JavaLexicalStructureTest {

    /**
     * fail() throws AssertionError, which the RepositoryException catch does not take, so an
     * accepted name fails the test.
     */
    private static void assertRefused(String name) {
        try {
            JavaLexicalStructure.checkValid(name);
            fail("accepted " + name);
        } catch (RepositoryException e) {
            // expected
        }
    }

    @Test
    public void refusesNamesThatAreNotJavaIdentifiers() throws RepositoryException {
        JavaLexicalStructure.checkValid("Order");
        JavaLexicalStructure.checkValid("_due2");
        assertRefused("2nd");
        assertRefused("class");
        assertRefused("first name");
        assertRefused("a.b");
        assertRefused("");
        assertRefused(null);
    }

    @Test
    public void modelNameMustBeAPackageName() throws RepositoryException {
        JavaLexicalStructure.checkRepositoryNameValid("com.belmemex.models.base");
        // Each entry breaks a different rule: empty segment, leading digit, leading or trailing
        // dot, keyword segment, empty name.
        String[] wrong = { "com..models", "com.1models", ".com", "com.", "com.new.x", "" };
        for (int i = 0; i < wrong.length; i++) {
            try {
                JavaLexicalStructure.checkRepositoryNameValid(wrong[i]);
                fail("accepted " + wrong[i]);
            } catch (RepositoryException e) {
                // expected
            }
        }
    }
}
