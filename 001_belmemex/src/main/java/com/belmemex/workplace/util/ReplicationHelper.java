/*
 * Exposes one replication setting, whether compression is on, read from the class properties under
 * the replication prefix.
 */
package com.belmemex.workplace.util;

import com.belmemex.core.util.ClassProperties;

public class ReplicationHelper {

  /**
   * Properties prefix.
   */
  private static final String PROPERTIES_PREFIX = "replication";

  /*
   * PROPERTY_ constants.
   */
  private static final String PROPERTY_COMPRESSING = "compressing";

  private static ClassProperties properties = ClassProperties.getClassProperties(ReplicationHelper.class,
                                                                                 PROPERTIES_PREFIX,
                                                                                 true);

  private static boolean compressing = false;

  static {
    // Read once at class load. A missing property leaves compression off, and later changes to the
    // property are not seen.
    compressing = properties.getBoolean(PROPERTY_COMPRESSING, false);
  }

  public static boolean isCompressed() {
    return compressing;
  }
}
