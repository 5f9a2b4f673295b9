/*
 * Checkbox input that stores its value as a Boolean and builds a multilingual caption from the
 * node's caption attribute. The caption gets the repository of the form's class descriptor. When
 * sourceAttribute names a known attribute of that class, the caption also gets that attribute,
 * which then overrides the caption text.
 */
package com.belmemex.forms;

import com.belmemex.forms.util.LoadNodeUtil;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IClassDescriptor;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class UICheck extends UIInput
{
  private MLCaption caption;

  public UICheck(Node node, UIContainer parent)
  {
    super(node, parent);
  }

  /**
   * Any non-null value is converted through its string form with LoadNodeUtil.isTrue, and null
   * becomes false.
   */
  public void setValue(Object value)
  {
    boolean boolValue = false;
    if (value != null)
      boolValue = LoadNodeUtil.isTrue(value.toString());
    super.setValue(new Boolean(boolValue));
  }

  protected void getAttributes(Node node)
  {
    super.getAttributes(node);
    NamedNodeMap attrs = node.getAttributes();
    IClassDescriptor cd = getClassDescriptor();

    String captionStr = LoadNodeUtil.getStrFromNode(attrs.getNamedItem("caption"));
    MLCaption mlcaption = new MLCaption();
    mlcaption.setCaption(captionStr);
    mlcaption.setLanguaugeDescriptor(getLanguageDescriptor());
    // Without a class descriptor the caption has no repository or attribute source and shows the
    // raw attribute text.
    if (cd != null) mlcaption.setRepositoryDescriptor(cd.getRepositoryDescriptor());

    setCaption(mlcaption);

    String strSourceAttribute = LoadNodeUtil.getStrFromNode(attrs.getNamedItem("sourceAttribute"));
    if ((cd != null) && (!LoadNodeUtil.isEmptyString(strSourceAttribute))) {
      IAttributeDescriptor ad = cd.getAttributeDescriptor(strSourceAttribute);
      setSourceAttribute(ad);
      if (ad != null) {
        mlcaption.setSourceAttribute(ad);
      }

    }

  }

  public MLCaption getCaption()
  {
    return this.caption;
  }

  public void setCaption(MLCaption caption) {
    this.caption = caption;
  }
}
