package com.belmemex.core.util;

/**
 * objects implementing this interface indicate that they
 * can be expressed or represented as a PropertyCollection object.
 */
public interface PropertyCollectionizalbe
{
  /**
   * should return an object of type PropertyCollection
   */
  PropertyCollection toPropertyCollection() throws Exception;
} // end of interface PropertyCollectionizalbe
