package com.belmemex.objectmanager;

/**
 * Value of a model enum.
 */
public interface IEnumValue {

  /**
   * @return the name the value is stored by
   */
  public String getName();

  /**
   * @return the order of the value among the values of its enum
   */
  public int getOrder();
}
