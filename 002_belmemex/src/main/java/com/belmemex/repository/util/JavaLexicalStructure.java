package com.belmemex.repository.util;

import com.belmemex.repository.RepositoryException;

import javax.lang.model.SourceVersion;

/**
 * Checks names of model elements against the lexical rules of Java, because classes, attributes,
 * enums, forms and the model package are turned into Java code.
 */
public final class JavaLexicalStructure {

	/**
	 * Key of the message for a name that is not a valid Java identifier.
	 */
	private static final String INVALID_NAME = "INVALID_NAME";

	/**
	 * Key of the message for a model name that is not a valid Java package name.
	 */
	private static final String INVALID_BUSINESS_MODEL_NAME = "INVALID_BUSINESS_MODEL_NAME";

	private JavaLexicalStructure() {
	}

	/**
	 * Checks that the name is a Java identifier: it starts with a Java letter, goes on with Java
	 * letters or digits, and is neither a keyword nor a literal (true, false, null).
	 * @param name The name to check.
	 * @throws RepositoryException if the name is null or not a valid identifier.
	 */
	public static void checkValid(String name) throws RepositoryException {
		if (name == null || !SourceVersion.isName(name) || name.indexOf('.') >= 0)
			throw RepositoryException.generate(INVALID_NAME, String.valueOf(name));
	}

	/**
	 * Checks that the name is a Java package name: one or more identifiers joined by dots, e.g.
	 * "com.belmemex.models.base".
	 * @param name The model name to check.
	 * @throws RepositoryException if the name is null or not a valid package name.
	 */
	public static void checkRepositoryNameValid(String name) throws RepositoryException {
		if (name == null || !SourceVersion.isName(name))
			throw RepositoryException.generate(INVALID_BUSINESS_MODEL_NAME, String.valueOf(name));
	}
}
