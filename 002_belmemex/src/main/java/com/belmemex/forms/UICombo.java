/*
 * Drop-down input backed by the enum of its source attribute. initialize rebuilds the item list
 * from the enum's values, sorted by their order numbers. setValue turns a plain value into the
 * matching runtime enum value from the form connection's object manager before storing it.
 */
package com.belmemex.forms;

import com.belmemex.objectmanager.IEnumValue;
import com.belmemex.repository.runtime.IEnumDescriptor;
import com.belmemex.repository.runtime.IEnumValueDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Node;

public class UICombo extends UIInput
{
  private List elements;

  public UICombo(Node node, UIContainer parent)
  {
    super(node, parent);
  }

  public void setValue(Object value) {
    if (value != null) {
      // A value that is not already an IEnumValue is compared with each runtime enum value's name
      // using equals. If nothing matches, the original value is stored unchanged.
      if (!(value instanceof IEnumValue)) {
        IEnumDescriptor enums = getSourceAttribute().getEnum();
        Map value_maps = (HashMap) getForm().getConnection().getObjectManager().getRuntimeEnumValues(enums);
        for (Iterator it = value_maps.keySet().iterator(); it.hasNext(); ) {
          Object key = it.next();
          IEnumValue iv = (IEnumValue)value_maps.get(key);
          if (iv.getName().equals(value)) {
            value = iv;
            break;
          }

        }

      }

    }

    super.setValue(value);
  }

  public UIComboItem[] getElements() {
    // Copies the list into a new array, so changing the array leaves the list alone. The result is
    // null while no list has been built.
    UIComboItem[] result = null;
    if (this.elements != null) {
      result = new UIComboItem[this.elements.size()];
      for (int i = 0; i < this.elements.size(); i++)
        result[i] = ((UIComboItem)this.elements.get(i));
    }
    else {
      return result;
    }

    return result;
  }

  protected void initialize()
  {
    super.initialize();
    IEnumDescriptor enums = getSourceAttribute().getEnum();

    if (enums != null) {
      if (this.elements == null)
        this.elements = new ArrayList();
      else this.elements.clear();
      IEnumValueDescriptor[] list = enums.getEnumValues();
      Map enumValues = new TreeMap();
      for (int i = 0; i < list.length; i++)
      {
        // For orders 1, 1, 2 the keys become 1, 2, 3, so the TreeMap keeps all three values and
        // the later duplicate sorts right after its twin.
        Integer order = new Integer(list[i].getOrder());

        // values with the same order are shifted to the next free slot
        while (enumValues.containsKey(order))
        {
          order = new Integer(order.intValue() + 1);
        }
        enumValues.put(order, list[i]);
      }
      for (Iterator it = enumValues.values().iterator(); it.hasNext(); ) {
        IEnumValueDescriptor evd = (IEnumValueDescriptor)it.next();
        UIComboItem item = new UIComboItem(evd.getName(), evd.getCaption(getLanguageDescriptor()));
        this.elements.add(item);
      }
    }
  }

  public void addElement(UIComboItem item)
  {
    this.elements.add(item);
  }

  public void removeElement(UIComboItem item)
  {
    this.elements.remove(item);
  }
}
