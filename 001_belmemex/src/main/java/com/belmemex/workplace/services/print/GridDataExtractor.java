/*
 * Copies the selected rows of an SWT Table or Tree into row elements that map column index to cell
 * text, optionally keeping only the columns in columnIndices. extractGridData and getColumnNames
 * apply the same filter over the columns in getColumns order, so a kept column's header and its
 * cells appear at matching positions. A null index set keeps every column, and any other kind of
 * control yields empty lists.
 */
package com.belmemex.workplace.services.print;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Extractor data from widgets (Table and Tree).
 * Extracted data transfers into {@link IGridDataElement} instances
 * 
 *
 */
public class GridDataExtractor implements IGridDataExtractor {
    
    private Control sourceControl;
    
    /**
     * Null means all columns; indices beyond the widget's column count are ignored because only
     * existing columns are visited.
     */
    private Set<Integer> columnIndices;
    
    /**
     * Creates data extractor
     * 
     * @param sourceControl - data source
     * @param columnIndices - selected column in target widget
     */
    public GridDataExtractor(Control sourceControl, Set<Integer> columnIndices) {
        this.sourceControl = sourceControl;
        this.columnIndices = columnIndices;
    }

    /**
     * Returns the stored set itself, so changes made to it affect later extractions.
     */
    public Set<Integer> getColumnIndices() {
        return columnIndices;
    }
    
    /* (non-Javadoc)
     * @see com.belmemex.workplace.services.print.IGridDataExtractor#setColumnIndices(java.util.Set)
     */
    @Override
    public void setColumnIndices(final Set<Integer> columnIndices) {
        this.columnIndices = columnIndices;
    }
    
    /* (non-Javadoc)
     * @see com.belmemex.workplace.services.print.IGridDataExtractor#extractGridData()
     */
    @Override
    public List<IGridDataElement> extractGridData() {
        // Only Table and Tree sources are read; a null or other control gives an empty list, never
        // null.
        List<IGridDataElement> gridData = new ArrayList<IGridDataElement>();
        if (sourceControl != null) {
            if (sourceControl instanceof Table) {
                fillFromTable((Table) sourceControl, gridData);
            } else if (sourceControl instanceof Tree) {
                fillFromTree((Tree) sourceControl, gridData);
            }
        }
        return gridData;
    }
    
    /* (non-Javadoc)
     * @see com.belmemex.workplace.services.print.IGridDataExtractor#getColumnNames()
     */
    @Override
    public List<String> getColumnNames() {
        List<String> columnNames = new ArrayList<String>();
        if (sourceControl != null) {
            if (sourceControl instanceof Table) {
                final Table sourceTable = (Table) sourceControl;
                int index = 0;
                // The index is the column's position in getColumns, counted apart from the filter,
                // so skipped columns still advance it.
                for (TableColumn column : sourceTable.getColumns()) {
                    if (columnIndices != null) {
                        if (columnIndices.contains(index)) {
                            columnNames.add(column.getText());
                        }
                    } else {
                        columnNames.add(column.getText());
                    }
                    index++;
                }
            } else if (sourceControl instanceof Tree) {
                final Tree sourceTree = (Tree) sourceControl;
                int index = 0;
                for (TreeColumn column : sourceTree.getColumns()) {
                    if (columnIndices != null) {
                        if (columnIndices.contains(index)) {
                            columnNames.add(column.getText());
                        }
                    } else {
                        columnNames.add(column.getText());
                    }
                    index++;
                }
            }
        }
        return columnNames;
    }
    
    private void fillFromTable(final Table sourceTable, final List<IGridDataElement> gridData) {
        // Only the current selection is exported, not every row. Example: with four columns and
        // indices {0, 2, 7}, each row gets keys 0 and 2.
        for (TableItem item : sourceTable.getSelection()) {
            // A TreeMap keeps cells sorted by ascending column index, whatever order the index set
            // iterates in.
            Map<Integer, String> rawData = new TreeMap<Integer, String>();
            // With no columns this loop never runs, so each selected item becomes an element with
            // an empty map.
            for (int i = 0; i < sourceTable.getColumns().length; i++) {
                if (columnIndices != null) {
                    if (columnIndices.contains(i)) {
                        rawData.put(i, item.getText(i));
                    }
                } else {
                    rawData.put(i, item.getText(i));
                }
                
            }
            
            gridData.add(new GridDataElement(rawData));
        }
    }
    
    private void fillFromTree(final Tree tree, final List<IGridDataElement> gridData) {
        // getSelection returns selected items at any depth; each becomes a flat row with the same
        // column filtering as for a Table.
        for (TreeItem item : tree.getSelection()) {
            Map<Integer, String> rawData = new TreeMap<Integer, String>();
            for (int i = 0; i < tree.getColumns().length; i++) {
                if (columnIndices != null) {
                    if (columnIndices.contains(i)) {
                        rawData.put(i, item.getText(i));
                    }
                } else {
                    rawData.put(i, item.getText(i));
                }
                
            }
            
            gridData.add(new GridDataElement(rawData));
        }
    }
    
}
