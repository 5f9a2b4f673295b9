/*
 * Builds the rows of a details table from the selected rows. Each IDetailsProvider in a collection
 * input adds its details as key and value rows, and a separator row ends each element's group. The
 * label provider draws the cells itself. It wraps long text into as many lines as the column width
 * needs, and it fills separator rows with a band of color instead of text.
 */
package com.belmemex.workplace.ui.tableviewer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class PropertyKeyValueObjectTableConfiguratorAdapter extends KeyValueObjectTableConfigurator {
	
	/**
	 * Used as both key and value of separator rows, and recognized again by text in paint.
	 */
	public static final String SEPARATOR = "*********************";
	
	/**
	 * Kept so that measure and paint can read the current column widths.
	 */
	private TableViewer viewer;
	
	public PropertyKeyValueObjectTableConfiguratorAdapter(TableViewer tableViewer) {
		viewer = tableViewer;
	}

	@Override
	IKeyValueObject[] getObjects(Object inputElement) {
		
		List<IKeyValueObject> list = new ArrayList<IKeyValueObject>();

		// property details is made for collection input only?
		if (inputElement instanceof Collection) {

			// for every element in the collection
			for (Object object : (Collection<?>) inputElement) {

				// get the properties and its values
				if (object instanceof IDetailsProvider) {

					IDetailsProvider detailsProvider = (IDetailsProvider) object;
					Collection<Object> details = detailsProvider.getDetails();
					
					for(Object detail : details) {

						if (detail instanceof IKeyValueObject) {
							list.add((IKeyValueObject)detail);
						} else {
							// Details that are not key and value objects become a row with an
							// empty key and their toString text as the value.
							list.add(new KeyValueObject("", detail.toString()));
						}
					}
				}
				
				// insert separator
				list.add(new KeyValueObject(SEPARATOR, SEPARATOR));
			}
		} else {
			// Input that is not a collection shows as a single row holding its toString text.
			list.add(new KeyValueObject("", inputElement.toString()));
		}
		
		return list.toArray(new IKeyValueObject[list.size()]);
	}

	@Override
	public IBaseLabelProvider getLabelProvider() {
		return new OwnerDrawLabelProvider() {

			@Override
			protected void measure(Event event, Object element) {
				TableColumn column = viewer.getTable().getColumn(event.index);
				String text = getColumnElementText(element, event.index).replaceAll("\t", "").trim();
				
				Point size = event.gc.textExtent(text);
			
				event.width = column.getWidth();
				
				// Example: text 250 pixels wide in a 100 pixel column gives 250 / 100 + 1 = 3
				// lines, and the row is three text heights tall. A column of zero width counts as
				// one line.
				int rows = event.width > 0 ? (size.x / event.width) + 1 : 1;
				event.height = size.y * rows;
			}

			@Override
			protected void paint(Event event, Object element) {
				Table table = viewer.getTable();
				TableColumn column = table.getColumn(event.index);
				
				String text = getColumnElementText(element, event.index).replaceAll("\t", "").trim();
				
				// A separator cell draws no text; it fills the full column width and one item
				// height with the title gradient color.
				if (text.equals(SEPARATOR)) {
					text = "";
					Color color = event.display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT);
					event.gc.setBackground(color);
					event.gc.fillRectangle(event.x, event.y, column.getWidth(), table.getItemHeight());
				}
				
				// Drawn transparent, so the background set for a separator stays visible.
				event.gc.drawText(text, event.x, event.y, true);
			}
		};
	}	
}
