package com.belmemex.workplace.services.print;

import java.io.File;
import java.util.List;

/**
 * Export Grid Data to CSV file format
 * 
 *
 */
public interface ICSVGridDataExporter {
    
    /**
     * Provide grid data export to CSV
     * 
     * @param collection of the {@link IGridDataElement} to export
     * @param file to export data
     * @return true if data exported successful, -false if export fail, or sourceData is null
     */
    boolean exportToCSV(final List<IGridDataElement> collection, final File file);
    
}
