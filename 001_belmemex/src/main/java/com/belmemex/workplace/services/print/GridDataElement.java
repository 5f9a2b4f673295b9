package com.belmemex.workplace.services.print;

import java.util.Map;

/**
 * One grid row: the cell texts keyed by column index.
 */
public class GridDataElement implements IGridDataElement {

    private Map<Integer, String> values;

    /**
     * @param values cell texts keyed by column index; the map is kept, not copied
     */
    public GridDataElement(Map<Integer, String> values) {
        this.values = values;
    }

    public Map<Integer, String> getValues() {
        return values;
    }
}
