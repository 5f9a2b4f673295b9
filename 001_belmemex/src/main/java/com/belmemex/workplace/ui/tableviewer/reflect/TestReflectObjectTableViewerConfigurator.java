package com.belmemex.workplace.ui.tableviewer.reflect;

import com.belmemex.workplace.ui.tableviewer.AbstractTableViewerAdjuster;
import com.belmemex.workplace.ui.tableviewer.ITableViewerConfigurator;
import com.belmemex.workplace.ui.tableviewer.TableViewerControlBuilder;
import com.belmemex.workplace.ui.tableviewer.reflect.objects.ReflectObject;
import com.belmemex.workplace.ui.tableviewer.reflect.objects.TestReflectObject;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Demo subclass supplying three TestReflectObject rows.
 */
public class TestReflectObjectTableViewerConfigurator extends ReflectObjectTableViewerConfigurator {
	/**
	 * Constructor of class with specified {@link TableViewer} instance. Uses {@link TestReflectObject} class
	 * as data model.
	 * 
	 * @param viewer {@link TableViewer} instance
	 */
	public TestReflectObjectTableViewerConfigurator(TableViewer viewer) {

		this(viewer, TestReflectObject.class, null);
	}

	/**
	 * Constructor of class with specified {@link TableViewer} instance, base class and fields names display
	 * names mapping.
	 * 
	 * @param viewer {@link TableViewer} instance
	 * @param baseClass {@link Class} of our data model
	 * @param fieldNameMapping mapping of the column name and column header display name {@link Map}
	 */
	public TestReflectObjectTableViewerConfigurator(TableViewer viewer, Class<? extends ReflectObject> baseClass,
			Map<String, String> fieldNameMapping) {

		this(viewer, baseClass, fieldNameMapping, null);
	}

	/**
	 * Constructor of class with specified {@link TableViewer} instance, base class and fields names display
	 * names mapping.
	 * 
	 * @param viewer {@link TableViewer} instance
	 * @param baseClass {@link Class} of our data model
	 * @param fieldNameMapping mapping of the column name and column header display name {@link Map}
	 * @param columnWeightMapping mapping of the column order number and column weight relatively other column
	 */
	public TestReflectObjectTableViewerConfigurator(TableViewer viewer, Class<? extends ReflectObject> baseClass,
			Map<String, String> fieldNameMapping, Map<Integer, Integer> columnWeightMapping) {

		super(viewer, baseClass, fieldNameMapping, columnWeightMapping);
	}

	/**
	 * Returns an array of {@link ReflectObject} elements containing 3 test elements.
	 */
	@Override
	ReflectObject[] getObjects() {

		// Two default-constructed rows and one built from two strings.
		return new ReflectObject[] { new TestReflectObject(), new TestReflectObject(),
				new TestReflectObject("kaka", "bukaka") };
	}

	public static void main(String[] args) {
		Display d = Display.getDefault();
		Shell mainShell = new Shell(d);
		mainShell.setLayout(new FillLayout());

		// create field name mapping
		Map<String, String> fieldMapping = new HashMap<String, String>();
		// Each field maps to its own name, so headers equal field names and only the enum's fields
		// become columns.
		for (TestReflectObject.TestExportColumnsEnumMapping mapping : TestReflectObject.TestExportColumnsEnumMapping.values()) {
			fieldMapping.put(mapping.getFieldName(), mapping.getFieldName());
		}
		Map<Integer, Integer> columnWeightMapping = new HashMap<Integer, Integer>();
		// Only column 0 gets an explicit weight of 30; the others get 100 divided by the column
		// count.
		columnWeightMapping.put(0, 30);

		TableViewerControlBuilder builderGroup1 = new TableViewerControlBuilder(new AbstractTableViewerAdjuster() {

			@Override
			public ITableViewerConfigurator getTableConfigurator(TableViewer viewer) {
				return new TestReflectObjectTableViewerConfigurator(viewer, TestReflectObject.class,
						fieldMapping, columnWeightMapping);
			}

		});
		builderGroup1.buildControl(mainShell);
		builderGroup1.setInput(new Object());

		TableViewerControlBuilder builderGroup2 = new TableViewerControlBuilder(new AbstractTableViewerAdjuster() {

			@Override
			public ITableViewerConfigurator getTableConfigurator(TableViewer viewer) {
				// Without a mapping, every declared field of TestReflectObject becomes a column,
				// with headers from its bundle or capitalized names.
				return new TestReflectObjectTableViewerConfigurator(viewer, TestReflectObject.class, null);
			}

		});
		builderGroup2.buildControl(mainShell);
		builderGroup2.setInput(new Object());
		// Both tables share the shell, whose FillLayout splits the space between them.
		mainShell.pack();
		mainShell.open();
		mainShell.setLocation(d.getClientArea().width / 2, d.getClientArea().height / 2);

		while (!mainShell.isDisposed()) {
			if (!d.readAndDispatch()) {
				d.sleep();
			}
		}
		d.dispose();
	}
}
