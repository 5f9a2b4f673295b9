package com.belmemex.forms;

import org.w3c.dom.Node;

/**
 * Multi-line text input ("textArea" element) bound to a string or long text attribute.
 */
public class UITextArea extends UIInput
{
  public UITextArea(Node node, UIContainer parent)
  {
    super(node, parent);
  }
}
