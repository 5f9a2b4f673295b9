package com.belmemex.workplace.ui;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.objectmanager.IObject;

import java.util.List;

/**
 * Provides the objects of one dynamic space.
 */
public interface IDynamicSpaceObjectsProvider {

    /**
     * Returns the objects of the given dynamic space.
     * @param dynamicSpace the space to read the objects from
     * @return the objects of the space, empty if there are none
     */
    List<IObject> getDynamicSpaceObjects(DynamicSpace dynamicSpace);

}
