package com.belmemex.forms;

import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.runtime.IFormDescriptor;

/**
 * Supplies a form with its objects and stores them: the toolkit-neutral form model asks the
 * controller for the current object, navigation and creation of new objects.
 *
 * @see UIForm#UIForm(IFormDataController)
 */
public interface IFormDataController
{
  /**
   * Releases whatever the controller holds.
   */
  public void dispose();

  public boolean canCreateNew();

  public boolean canNavigate();

  /**
   * Creates a new object, which becomes the current one.
   * @return the new object, or null if the controller does not create objects
   */
  public IObject createNew();

  public IConnection getConnection();

  /**
   * @return an option set by form code, or null if never set
   */
  public Object getCustomOption(String key);

  public void setCustomOption(String key, Object value);

  /**
   * @return the object the form shows and edits
   */
  public IObject getCurrentObject();

  public IObject getSelectedObject();

  public IObject getObject(int index);

  public int getObjectIndex(IObject obj);

  public int getObjectsCount();

  /**
   * @return style bits of the form window
   */
  public int getFormStyle();

  public IFormDescriptor getFormDescriptor();

  public void selectObject(IObject object);

  /**
   * Stores the current object.
   */
  public void store();
}
