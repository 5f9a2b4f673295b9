/*
 * Orders UI components by named properties, each read by reflection through a public no-argument
 * getter on UIComponent, checking the fields in turn until one differs. Nulls sort first, two
 * non-null values use their own compareTo, and DESC negates each field's result.
 */
package com.belmemex.forms.swt;

import com.belmemex.forms.UIComponent;

import java.lang.reflect.Method;
import java.util.Comparator;

public class UIControlComparator implements Comparator {
    public static final String SORT_DIRECTION_ASC = "ASC";
    public static final String SORT_DIRECTION_DESC = "DESC";
    String[] fields;
    String direction;

    public UIControlComparator(String[] fields, String direction) {
        this.fields = fields;
        this.direction = direction;
    }

    public int compare(Object o1, Object o2) {
        UIComponent ui1 = (UIComponent) o1;
        UIComponent ui2 = (UIComponent) o2;
        int result = 0;
        Object value1, value2;
        for (int i = 0; i < fields.length; i++) {
            value1 = value2 = null;
            try {
                // The getter name is built from the field, so "tabOrder" becomes getTabOrder.
                Method m = UIComponent.class.getMethod("get" + fields[i].substring(0, 1).toUpperCase() + fields[i].substring(1));
                value1 = m.invoke(ui1);
                value2 = m.invoke(ui2);
            } catch (Exception e) {
                // Any reflection failure makes the pair equal and skips the remaining fields.
                return 0;
            }
            result = nullCompare(value1, value2);
            // nullCompare returns -2 only when both values are non-null.
            if (result == -2) {
                try {
                    // let's try to invoke compareTo dynamically
                    result = ((Integer) value1.getClass().getMethod("compareTo", value2.getClass()).invoke(value1, value2)).intValue();
                } catch (Exception e) {
                    result = 0;
                }
            }
            // Any direction other than "DESC" sorts ascending.
            if (SORT_DIRECTION_DESC.equals(direction)) {
                result = -result;
            }
            if (result != 0) {
                return result;
            }
        }
        return result;
    }

    private int nullCompare(Object o1, Object o2) {
        if (o1 == null) {
            if (o2 == null) {
                return 0;
            }
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        return -2;
    }
}
