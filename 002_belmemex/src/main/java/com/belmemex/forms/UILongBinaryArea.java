package com.belmemex.forms;

import org.w3c.dom.Node;

/**
 * Input ("longBinaryArea" element) bound to a long binary attribute; its value is the
 * attribute's LongBinaryItem.
 */
public class UILongBinaryArea extends UIInput
{
  public UILongBinaryArea(Node node, UIContainer parent)
  {
    super(node, parent);
  }
}
