/*
 * Button-like component that reads its caption, default flag and onExecute method name from its
 * node, and on execute calls that method by reflection on the enclosing form. A UIFormException
 * thrown by the method is rethrown wrapped in a new UIFormException. A missing method becomes a
 * NoSuchMethodException naming the form class and method, and any other failure is only logged.
 */
package com.belmemex.forms;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.forms.util.LoadNodeUtil;

import java.lang.reflect.Method;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class UICommand extends UIComponent
{
  protected MLCaption caption;
  protected boolean isDefault;
  protected String onExecuteFunction;
  private static final Log log = LogService.getLog(UICommand.class);

  protected void initialize()
  {
  }

  /**
   * The parent is set before the attributes are read because getAttributes reaches the form, its
   * language and its class descriptor through the parent chain.
   */
  public UICommand(Node node, UIContainer parent) {
    setParent(parent);
    getAttributes(node);
  }

  public void execute() throws NoSuchMethodException, UIFormException
  {
    Class cl;
    UIForm form = getForm();
    if (this.onExecuteFunction != null) {
      try {
        cl = Class.forName(form.getClass().getName());
        // The target must be public and take no arguments; getMethod also finds public methods
        // that the form class inherits.
        Method m = cl.getMethod(this.onExecuteFunction, null);
        m.invoke(form, null);
      }
      catch (Exception e)
      {
        if ((e.getCause() instanceof UIFormException)) {
          throw new UIFormException(e.getCause());
        }
        log.error("execute()", e);

        if ((e instanceof NoSuchMethodException)) {
          String strException = "Class is:" + form.getClass().getName() + ", function:" + this.onExecuteFunction;
          throw new NoSuchMethodException(strException);
        }
      }
    }
  }

  protected void getAttributes(Node node)
  {
    super.getAttributes(node);
    NamedNodeMap attrs = node.getAttributes();
    String strCaption = LoadNodeUtil.getStrFromNode(attrs.getNamedItem("caption"));
    MLCaption mlcaption = new MLCaption();
    mlcaption.setCaption(strCaption);
    mlcaption.setLanguaugeDescriptor(getLanguageDescriptor());
    mlcaption.setRepositoryDescriptor(getClassDescriptor().getRepositoryDescriptor());
    setCaption(mlcaption);
    this.onExecuteFunction = LoadNodeUtil.getStrFromNode(attrs.getNamedItem("onExecute"));

    this.isDefault = LoadNodeUtil.getBoolFromNode(attrs.getNamedItem("isDefault"));
  }

  public MLCaption getCaption()
  {
    return this.caption;
  }

  public boolean isDefault()
  {
    return this.isDefault;
  }

  public void setCaption(MLCaption caption) {
    this.caption = caption;
  }

  public void setDefault(boolean isDefault) {
    this.isDefault = isDefault;
  }
}
