package com.belmemex.objectmanager;

import com.belmemex.repository.runtime.IClassDescriptor;

/**
 * Gives string resources and captions of the model in the language of a connection.
 *
 * @see IConnection#getResourceFactory()
 */
public interface IStringResourceFactory {

  /**
   * @param key resource key
   * @return the string resource
   */
  public String getString(String key);

  /**
   * @return caption of the attribute attrName of the class
   */
  public String getCaption(Class theClass, String attrName);

  /**
   * @return caption of the attribute attrName of the class
   */
  public String getCaption(IClassDescriptor theClass, String attrName);

  /**
   * @return caption of the class
   */
  public String getCaption(Class theClass);

  /**
   * @return caption of the class
   */
  public String getCaption(IClassDescriptor theClass);
}
