/*
 * Holds key names for sample objects and looks up their texts. getProperty reads a resource bundle
 * named after this class, loaded on first use, with keys of the form samples.<dialogName>.<key>.
 */
package com.belmemex.workplace.util;

import com.belmemex.core.util.ClassProperties;

import java.util.Properties;
import java.util.ResourceBundle;

public class SampleObjectPropertiesHelper {
  /**
   * Properties prefix.
   */
  private static final String SAMPLE_PROPERTIES_PREFIX = "samples";

  private static Properties properties = ClassProperties.getClassProperties(SampleObjectPropertiesHelper.class,
      SAMPLE_PROPERTIES_PREFIX, true);

  public static final String SAMPLE_DISCUSSION_PREFIX = "SampleDiscussion";

  public static final String SAMPLE_NOTE_PREFIX = "SampleNote";

  public static final String SAMPLE_TASK_PREFIX = "SampleTask";

  public static final String SAMPLE_FILE_PREFIX = "SampleFile";

  public static final String SAMPLE_LINK_PREFIX = "SampleLink";
  
  public static final String SAMPLE_DISCUSSIONITEM_PREFIX = "SampleDiscussionItem";
 
  /*
   * PROPERTY_ constants.
   */

  public static final String PROPERTY_SUBJECT = "subject";

  public static final String PROPERTY_TEXT = "text";

  public static final String PROPERTY_COMMENTS = "comments";

  public static final String PROPERTY_NUMBER = "number";

  public static final String PROPERTY_CLASS = "class";

  public static final String PROPERTY_FILENAME = "fileName";

  public static final String PROPERTY_URL = "url";

  public static final String PROPERTY_NAME = "name";

  public static final String PROPERTY_DESCR = "description";

  public static final String PROPERTY_USERNAME = "userName";

  /**
   * The bundle base name is the fully qualified class name, so its properties file sits beside the
   * class in the same package.
   */
  private static final String BUNDLE_NAME = SampleObjectPropertiesHelper.class.getName(); //$NON-NLS-1$

  private static ResourceBundle RESOURCE_BUNDLE = null;

  /**
   * For example, dialogName SampleNote and key subject read samples.SampleNote.subject.
   * ResourceBundle.getString throws MissingResourceException for an absent key. The
   * class-properties branch uses dialogName.key without the prefix and returns an empty string
   * when the key is absent.
   */
  public static String getProperty(String key, final String dialogName) {
    if (RESOURCE_BUNDLE == null)
      RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    String value = null;
    if (RESOURCE_BUNDLE != null)
      value = RESOURCE_BUNDLE.getString(SAMPLE_PROPERTIES_PREFIX + "." + dialogName + "." + key);
    else
      value = properties.getProperty(dialogName + "." + key, "");

    return value;
  }

}
