package com.belmemex.workplace.services.print;

import java.util.List;
import java.util.Set;

/**
 * Extractor data from widgets (Table and Tree).
 * Extracted data transfers into {@link IGridDataElement} instances
 * 
 *
 */
public interface IGridDataExtractor {
    
    /**
     * Provides a list of data from the selected rows of  table or tree
     * 
     * @return IGridDataElement - presentation of grid element (row)
     */
    List<IGridDataElement> extractGridData();
    
    /**
     * Provides all names of columns selected column in target widget.
     * 
     * @return a list of all columns names at the selected indexes
     */
    List<String> getColumnNames();
    
    /**
     * @return a set of indexes to exported
     */
    Set<Integer> getColumnIndices();
    
    /**
     * Set all columns indexes shaped to display in the dialog
     * 
     * @param columnIndices - set of the columns indexes
     */
    void setColumnIndices(final Set<Integer> columnIndices);
    
}
