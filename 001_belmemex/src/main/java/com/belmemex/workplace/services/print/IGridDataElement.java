package com.belmemex.workplace.services.print;

import java.util.Map;

/**
 * Represents one grid row with cells
 * 
 *
 */
public interface IGridDataElement {
    
    /**
     * @return a map with column index as a key, cell text as a map value
     */
    Map<Integer, String> getValues();
}
