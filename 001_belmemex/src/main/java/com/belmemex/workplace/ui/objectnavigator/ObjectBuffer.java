package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.models.base.BObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one static buffer shared by every caller, keyed by each object's getId(). A later object
 * with an id already present replaces the earlier one.
 */
public class ObjectBuffer {
    //#####################################
    //#             Members               #
    //#####################################

    private static Map bufferedMap = null;

    //#####################################
    //#             Constructors          #
    //#####################################

    static {
        bufferedMap = new HashMap();
    }

    private ObjectBuffer() {

    }

    //#####################################
    //#           Public methods          #
    //#####################################

    /**
     * Returns the buffer-size.
     *
     * @return the buffer-size
     */
    public static int getBufferSize() {
        return bufferedMap.size();
    }

    /**
     * Returns all bufferedObjects.
     *
     * @return all bufferedObjects
     */
    public static BObject[] getObjects() {
        BObject[] buffer = new BObject[bufferedMap.size()];
        // Array order follows HashMap iteration, not the order the objects were put in.
        System.arraycopy(bufferedMap.values().toArray(), 0, buffer, 0, bufferedMap.size());

        return buffer;
    }

    /**
     * Store the list of new buffered objects
     *
     * @param objects a list of objects to be stored
     */
    public static void putObjects(BObject[] objects) {
        // Every putObjects replaces the whole buffer, and passing null leaves it empty.
        bufferedMap.clear();
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                bufferedMap.put(objects[i].getId(), objects[i]);
            }
        }
    }

    /**
     * Store the list of new buffered objects
     *
     * @param map a map whose values are to be stored
     */
    public static void putObjects(Map map) {
        bufferedMap.clear();
        if (map != null) {
            // Locking the map keeps its iteration consistent with other code that locks the same
            // map. Values that are not BObject are skipped.
            synchronized (map) {
                Iterator it = map.values().iterator();
                while (it.hasNext()) {
                    Object object = it.next();
                    if (object instanceof BObject) {
                        bufferedMap.put(((BObject) object).getId(), object);
                    }
                }
            }
        }
    }

    /**
     * Store the list of new buffered objects
     *
     * @param list a list of objects to be stored
     */
    public static void putObjects(List list) {
        bufferedMap.clear();
        if (list != null) {
            // Locking the list keeps it from changing between size() and get(i) for code that
            // locks the same list. Non-BObject elements are skipped.
            synchronized (list) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) instanceof BObject) {
                        bufferedMap.put(((BObject) list.get(i)).getId(), list.get(i));
                    }
                }
            }
        }
    }

}
