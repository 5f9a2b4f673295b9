package com.belmemex.repository;

/**
 * The StringTypeDescriptor class that describes the built-in string type.
 * 
 */
class StringTypeDescriptor extends TypeDescriptor {

  /**
   * Base constructor.
   * 
   * @param typeName
   *            The type name.
   */
  StringTypeDescriptor(String typeName) {
    // String values allow only the LIKE, EQUAL and NOT_EQUAL conditions.
    super(typeName, String.class, false, new Condition[] { Condition.LIKE, Condition.EQUAL, Condition.NOT_EQUAL });
  }

  /**
   * Constructor with an additional flag passed to the base type descriptor.
   * 
   * @param typeName
   *            The type name.
   * @param withLength
   *            The length flag.
   */
  StringTypeDescriptor(String typeName, boolean withLength) {
    // Offers the same conditions, with withLength passed on to the base descriptor.
    super(typeName, String.class, false, withLength, new Condition[] { Condition.LIKE, Condition.EQUAL, Condition.NOT_EQUAL });
  }
}
