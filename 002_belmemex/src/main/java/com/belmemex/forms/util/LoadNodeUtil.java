/*
 * Static helpers that turn the value of a DOM node into int, String, boolean or List results, each
 * falling back to a fixed default when the node is absent, plus emptiness checks and an on/true
 * test for plain strings.
 */
package com.belmemex.forms.util;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class LoadNodeUtil {
    private static final Log log = LogService.getLog(LoadNodeUtil.class);

    /**
     * Returns 0 for a null node and also for any value parseInt rejects, including a null node
     * value; the parse failure is logged rather than thrown.
     */
    public static int getIntFromNode(Node node) {
        int result = 0;
        if (node != null) {
            String val = node.getNodeValue();
            try {
                result = Integer.parseInt(val);
            } catch (NumberFormatException e) {
                //result will be set to 0.
                log.error("getIntFormNode()", e);
            }
        }
        return result;
    }

    /**
     * Gives an empty string only for a null node; a present node returns getNodeValue as it
     * stands.
     */
    public static String getStrFromNode(Node node) {
        String result = "";
        if (node != null) {
            result = node.getNodeValue();
        }
        return result;
    }

    public static boolean getBoolFromNode(Node node) {
        boolean result = false;
        if (node != null) {
            String val = node.getNodeValue();
            result = val.equalsIgnoreCase("true");
        }
        return result;
    }

    /**
     * The default applies only when the node is null; a present node yields true exactly when its
     * value equals true in any letter case, otherwise false.
     */
    public static boolean getBoolFromNode(Node node, boolean defValue) {
        boolean result = defValue;
        if (node != null) {
            String val = node.getNodeValue();
            result = val.equalsIgnoreCase("true");
        }
        return result;
    }

    public static boolean isTrue(String value) {
        if (isEmptyString(value)) {
            return false;
        } else {
            return value.equalsIgnoreCase("on")
                || value.equalsIgnoreCase("true")
                || value.equalsIgnoreCase("true");
        }
    }

    public static boolean isEmptyString(String value) {
        return value == null || value.trim().equals("");
    }

    /**
     * Treats an object as empty when it is null or its toString is blank after trimming, so values
     * such as 0 or false count as non-empty.
     */
    public static boolean isEmptryValue(Object obj) {
        if (obj == null) {
            return true;
        } else {
            return obj.toString().trim().equals("");
        }
    }

    /**
     * Splits the node value at the delimiter, adding each piece before a match and then the
     * non-empty remainder; for example "a,b,c" with "," loops twice to collect a and b, then adds
     * c. A null node or null value gives an empty list.
     */
    public static List getListFromNode(Node node, String delim) {
        List resultList = new ArrayList();
        if (node != null) {
            String listString = node.getNodeValue();
            if (listString != null) {
                while (listString.indexOf(delim) > 0) {
                    String tempStr = listString.substring(0, listString.indexOf(delim));
                    listString = listString.substring(listString.indexOf(delim) + 1);
                    resultList.add(tempStr);
                }
                if (listString != null && !listString.equals("")) {
                    resultList.add(listString);
                }
            }
        }
        return resultList;
    }

}
