/*
 * Base for form controls. It holds position, size, border, enabled state, tab order and required
 * permissions read from a DOM node, plus a parent link through which each control finds its
 * enclosing form. Setters for geometry, border and enabled push the new value to every registered
 * change listener, and updateValue forwards a refresh the same way. applyPermission asks the
 * connection's permission manager whether all listed permissions are granted, and isPermited
 * combines that answer with the enabled flag and the form's read-only state.
 */
package com.belmemex.forms;

import com.belmemex.forms.util.LoadNodeUtil;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.ILanguageDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class UIComponent
{
  protected String name;
  protected int top;
  protected int left;
  /**
   * These defaults are overwritten whenever getAttributes runs, since it sets height and width
   * from the node unconditionally.
   */
  protected int height = 21;
  protected int width = 75;

  protected boolean border = true;
  protected boolean enabled = true;
  /**
   * Starts true, so a component counts as permitted until applyPermission runs with both a form
   * and a connection.
   */
  private boolean permited = true;
  protected List permissonList;
  protected UIContainer parent;
  protected int tabOrder;
  protected List componentCahngeListenersList = new ArrayList();

  protected void applyPermission() {
    if (getForm() != null) {
      IConnection conn = getForm().getConnection();
      List perms = getPermissonList();
      if (conn != null) {
        this.permited = conn.getPermissionManager().isAllPermitted(perms);
      }

    }

  }

  public void addComponentCahngeListener(IUIComponentChangeListener listener)
  {
    this.componentCahngeListenersList.add(listener);
  }

  public void removeComponentCahngeListener(IUIComponentChangeListener listener) {
    this.componentCahngeListenersList.remove(listener);
  }

  public UIComponent() {
  }

  /**
   * Setters are used instead of plain assignments, so listeners already registered are notified.
   * enabled is read with an explicit true default, and border is read without one.
   */
  protected void getAttributes(Node node) {
    NamedNodeMap attrs = node.getAttributes();

    setName(LoadNodeUtil.getStrFromNode(attrs.getNamedItem("name")));

    setTop(LoadNodeUtil.getIntFromNode(attrs.getNamedItem("top")));

    setLeft(LoadNodeUtil.getIntFromNode(attrs.getNamedItem("left")));

    setHeight(LoadNodeUtil.getIntFromNode(attrs.getNamedItem("height")));

    setWidth(LoadNodeUtil.getIntFromNode(attrs.getNamedItem("width")));

    setBorder(LoadNodeUtil.getBoolFromNode(attrs.getNamedItem("border")));

    setEnabled(LoadNodeUtil.getBoolFromNode(attrs.getNamedItem("enabled"), true));

    setPermissonList(LoadNodeUtil.getListFromNode(attrs.getNamedItem("permissions"), ";"));

    this.tabOrder = LoadNodeUtil.getIntFromNode(attrs.getNamedItem("taborder")); }

  public boolean getBorder() {
    return this.border;
  }

  /**
   * Needs the component to be attached beneath a form that has a form descriptor.
   */
  protected IClassDescriptor getClassDescriptor() {
    return getForm().getFormDescriptor().getClassDescriptor();
  }

  /**
   * The walk starts at this component itself, so a form returns itself. It returns null when no
   * ancestor is a form.
   */
  public UIForm getForm() {
    UIComponent obj = this;
    while ((!(obj instanceof UIForm)) && (obj != null))
    {
      obj = obj.getParent();
    }
    return (UIForm)obj;
  }

  public int getHeight()
  {
    return this.height;
  }

  public IObject getIcebergObject() {
    return getForm().getFormDataController().getCurrentObject();
  }

  protected ILanguageDescriptor getLanguageDescriptor() {
    ILanguageDescriptor ld = null;
    return getForm().getLanguageDescriptor();
  }

  public int getLeft() {
    return this.left;
  }

  public String getName() {
    return this.name;
  }

  public UIContainer getParent() {
    return this.parent;
  }

  public List getPermissonList() {
    return this.permissonList;
  }

  public int getTabOrder() {
    return this.tabOrder;
  }

  public int getTop() {
    return this.top;
  }

  public int getWidth() {
    return this.width;
  }

  protected abstract void initialize();

  public boolean isEnabled() {
    return this.enabled;
  }

  /**
   * Example: a permitted component named Cancel, in any letter case, is allowed even when disabled
   * or on a read-only form. Any other permitted component also needs enabled true and a writable
   * form, and without permission the result is false.
   */
  public boolean isPermited() {
    if (this.permited) {
      if (getName().equalsIgnoreCase("cancel")) return true;
      if ((!this.enabled) || (getForm().isReadOnly())) return false;
      return true;
    }
    return false;
  }

  public void setBorder(boolean border) {
    this.border = border;
    int i = 0;
    while (i < this.componentCahngeListenersList.size()) {
      IUIComponentChangeListener listener = (IUIComponentChangeListener)this.componentCahngeListenersList.get(i);
      if (listener != null) listener.changeBorder(border);
      i++;
    }
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    int i = 0;
    while (i < this.componentCahngeListenersList.size()) {
      IUIComponentChangeListener listener = (IUIComponentChangeListener)this.componentCahngeListenersList.get(i);
      if (listener != null) listener.changeEnabled(this.enabled);
      i++;
    }
  }

  /**
   * Size changes send width and height together. getAttributes sets height before width, so a
   * listener first sees the new height paired with the old width.
   */
  public void setHeight(int height) {
    this.height = height;
    int i = 0;
    while (i < this.componentCahngeListenersList.size()) {
      IUIComponentChangeListener listener = (IUIComponentChangeListener)this.componentCahngeListenersList.get(i);
      if (listener != null) listener.changeSize(this.width, this.height);
      i++;
    }
  }

  /**
   * setLeft and setTop each report the full left and top pair, so changing both coordinates
   * produces two location calls.
   */
  public void setLeft(int left) {
    this.left = left;
    int i = 0;
    while (i < this.componentCahngeListenersList.size()) {
      IUIComponentChangeListener listener = (IUIComponentChangeListener)this.componentCahngeListenersList.get(i);
      if (listener != null) listener.changeLocation(this.left, this.top);
      i++;
    }
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setParent(UIContainer parent) {
    this.parent = parent;
  }

  public void setPermissonList(List permissonList) {
    this.permissonList = permissonList;
  }

  public void setTop(int top) {
    this.top = top;
    int i = 0;
    while (i < this.componentCahngeListenersList.size()) {
      IUIComponentChangeListener listener = (IUIComponentChangeListener)this.componentCahngeListenersList.get(i);
      if (listener != null) listener.changeLocation(this.left, this.top);
      i++;
    }
  }

  public void setWidth(int width) {
    this.width = width;
    int i = 0;
    while (i < this.componentCahngeListenersList.size()) {
      IUIComponentChangeListener listener = (IUIComponentChangeListener)this.componentCahngeListenersList.get(i);
      if (listener != null) listener.changeSize(this.width, this.height);
      i++;
    }
  }

  public String toString()
  {
    return "[Name:" + getName() + ",top:" + String.valueOf(getTop()) + ",left:" + String.valueOf(getLeft()) + ",width:" + String.valueOf(getWidth()) + ",height:" + String.valueOf(getHeight());
  }

  /**
   * Only this component's own listeners are notified here; UIContainer overrides this to refresh
   * its children first.
   */
  public void updateValue()
  {
    int i = 0;
    while (i < this.componentCahngeListenersList.size()) {
      IUIComponentChangeListener listener = (IUIComponentChangeListener)this.componentCahngeListenersList.get(i);
      if (listener != null) listener.updateValue();
      i++;
    }
  }
}
