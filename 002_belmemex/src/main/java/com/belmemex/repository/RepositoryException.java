/*
 * Builds repository exceptions whose messages come from a resource bundle in this package, looked
 * up by key and, when parameters are given, filled in with MessageFormat. When a key is missing or
 * maps to empty text, the first three factories fall back to the key itself, the second adding a
 * space and the message, while the overload taking params and a message returns the message alone.
 */
package com.belmemex.repository;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Exception that is generated when the metadata is incorrect.
 * 
 */
public class RepositoryException extends Exception {

  public static final String EXCEPTION_RESOURCE_NAME = "RepositoryException";

  /**
   * Loaded once at class initialization for the default locale of that moment; if the bundle
   * cannot be found, initialization of this class fails.
   */
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RepositoryException.class.getPackage().getName() + '.' + EXCEPTION_RESOURCE_NAME, Locale.getDefault());

  private RepositoryException(String message) {
    super(message);
  }

  public static RepositoryException generate(String key) {

    String res = null;

    try {
      res = resourceBundle.getString(key);
    } catch (MissingResourceException e) {
      // ignore exception
    }

    if ((res == null) || res.equals(""))
      res = key;
    return new RepositoryException(res);
  }

  public static RepositoryException generate(String key, String message) {

    String res = null;

    try {
      res = resourceBundle.getString(key);
    } catch (MissingResourceException e) {
      // ignore exception
    }

    if ((res == null) || res.equals(""))
      res = key;
    return new RepositoryException(res + ' ' + message);
  }

  public static RepositoryException generate(String key, String[] params) {

    String res = null;
    String mess = null;

    try {
      res = resourceBundle.getString(key);
    } catch (MissingResourceException e) {
      // ignore exception
    }

    if ((res == null) || res.equals("")) {
      mess = key;
    } else {
      MessageFormat mf = new MessageFormat(res, Locale.getDefault());
      // Parameters replace the numbered placeholders in order, so a pattern with {0} and params
      // holding a report name puts that name in place of {0}.
      mess = mf.format(params);
    }

    return new RepositoryException(mess);
  }

  public static RepositoryException generate(String key, String[] params, String message) {

    String res = null;
    String mess = null;

    try {
      res = resourceBundle.getString(key);
    } catch (MissingResourceException e) {
      // ignore exception
    }

    if ((res == null) || res.equals("")) {
      mess = message;
    } else {
      MessageFormat mf = new MessageFormat(res, Locale.getDefault());
      // The detail message follows a single space; when the key is missing, the params are ignored
      // and only the message is kept.
      mess = mf.format(params) + ' ' + message;
    }

    return new RepositoryException(mess);
  }
}
