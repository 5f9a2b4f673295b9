/*
 * Component that holds child components in a hash set, so children have no fixed order and the
 * same child instance is kept only once. createControls rebuilds the children from a DOM element
 * by matching each child element's tag name, ignoring case, to a component class, and skips
 * unknown tags and non-element nodes. Permission application and value updates recurse through the
 * children. getControlsMap flattens the whole subtree into a map keyed by name.
 */
package com.belmemex.forms;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class UIContainer extends UIComponent
{
  protected Set items = new HashSet();

  public void addChild(UIComponent child)
  {
    this.items.add(child);
  }

  /**
   * The container applies its own permission first, then each direct child's, and child containers
   * recurse in turn. Children are left untouched when no form is reachable.
   */
  protected void applyPermission() {
    super.applyPermission();
    if (getForm() != null) {
      for (Iterator it = this.items.iterator(); it.hasNext(); ) {
        UIComponent comp = (UIComponent)it.next();
        comp.applyPermission();
      }
    }
  }

  public int getChildCount()
  {
    return this.items.size();
  }

  public Iterator getChildrenIterator() {
    return this.items.iterator();
  }

  public Collection getChildrenCollection() {
    return this.items;
  }

  /**
   * Names are keys, so a later component with the same name replaces an earlier one, and because
   * the set has no order, which one wins is not fixed. A child container's own entry is put before
   * its descendants, so a descendant with the same name replaces it.
   */
  protected Map getControlsMap() {
    Map map = new HashMap();
    Iterator iterator = getChildrenIterator();
    while (iterator.hasNext()) {
      Object obj = iterator.next();
      if ((obj instanceof UIComponent)) {
        UIComponent component = (UIComponent)obj;

        map.put(component.getName(), component);
        if ((obj instanceof UIContainer)) {
          map.putAll(((UIContainer)obj).getControlsMap());
        }
      }
    }
    return map;
  }

  /**
   * Existing children are dropped first. Each new component receives this container as parent, so
   * it can reach the form while it reads its attributes. Example: an element named Edit becomes a
   * UIEdit, text and comment nodes are skipped, and an element named grid produces nothing.
   */
  protected void createControls(Element element) {
    this.items.clear();
    NodeList nodeList = element.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);

      if ((node instanceof Element)) {
        Element childElement = (Element)node;

        String str = childElement.getNodeName();
        if (str != null) {
          UIComponent component = null;

          if (str.equalsIgnoreCase("tab")) {
            component = new UITab(childElement, this);
          }

          if (str.equalsIgnoreCase("tabItem")) {
            component = new UITabItem(childElement, this);
          }

          if (str.equalsIgnoreCase("panel")) {
            component = new UIPanel(childElement, this);
          }

          if (str.equalsIgnoreCase("tab")) {
            component = new UITab(childElement, this);
          }

          if (str.equalsIgnoreCase("panel")) {
            component = new UIPanel(childElement, this);
          }

          if (str.equalsIgnoreCase("label")) {
            component = new UILabel(childElement, this);
          }
          if (str.equalsIgnoreCase("edit")) {
            component = new UIEdit(childElement, this);
          }
          if (str.equalsIgnoreCase("check")) {
            component = new UICheck(childElement, this);
          }
          if (str.equalsIgnoreCase("combo")) {
            component = new UICombo(childElement, this);
          }
          if (str.equalsIgnoreCase("command")) {
            component = new UICommand(childElement, this);
          }
          if (str.equalsIgnoreCase("longBinaryArea")) {
            component = new UILongBinaryArea(childElement, this);
          }

          if (str.equalsIgnoreCase("textArea")) {
            component = new UITextArea(childElement, this);
          }
          if (str.equalsIgnoreCase("image")) {
            component = new UIImage(childElement, this);
          }
          if (str.equalsIgnoreCase("selectionArea")) {
            component = new UISelectionArea(childElement, this);
          }

          if (component != null)
            addChild(component);
        }
      }
    }
  }

  public void showTree()
  {
    showTree(0);
  }

  /**
   * Each level of depth adds one "-->" to the prefix printed on standard output before a child's
   * toString, so depth 2 prints "-->-->".
   */
  protected void showTree(int depth) {
    String prefix = "";
    for (int i = 0; i < depth; i++) {
      prefix = prefix + "-->";
    }

    Iterator it = getChildrenIterator();
    while (it.hasNext()) {
      Object child = it.next();
      System.out.println(prefix + ((UIComponent)child).toString());
      if ((child instanceof UIContainer)) {
        UIContainer cont = (UIContainer)child;
        cont.showTree(depth + 1);
      }
    }
  }

  /**
   * Children are refreshed before this container's own listeners are notified.
   */
  public void updateValue()
  {
    for (Iterator it = getChildrenCollection().iterator(); it.hasNext(); ) {
      UIComponent comp = (UIComponent)it.next();
      comp.updateValue();
    }

    super.updateValue();
  }
}
