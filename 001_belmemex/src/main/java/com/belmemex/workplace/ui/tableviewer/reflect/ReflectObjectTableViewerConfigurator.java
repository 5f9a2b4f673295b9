package com.belmemex.workplace.ui.tableviewer.reflect;

import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.contacts.StructuredContentProviderAdapter;
import com.belmemex.workplace.ui.tableviewer.ITableColumnData;
import com.belmemex.workplace.ui.tableviewer.ITableViewerConfigurator;
import com.belmemex.workplace.ui.tableviewer.TableColumnData;
import com.belmemex.workplace.ui.tableviewer.reflect.objects.ReflectObject;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;

/**
 * A {@link ReflectObjectTableViewerConfigurator} class specified for setting up a viewer based on
 * {@link ReflectObject} model.
 * 
 */
public class ReflectObjectTableViewerConfigurator implements ITableViewerConfigurator {

	/**
	 * table viewer instance
	 */
	private TableViewer viewer;

	/**
	 * base class which fields will be imported to table view
	 */
	private Class<? extends ReflectObject> baseClass;

	/**
	 * A global {@link Map} object containing fields names display names mapping
	 */
	private Map<String, String> fieldNameMapping;

	/**
	 * A global {@link Map} object containing column index relative weight mapping
	 */
	private Map<Integer, Integer> columnWeightMapping;

	/**
	 * property getter object for translation purposes
	 */
	private IBundlePropertiesGetter propertyGetter;
	/**
	 * Level of superclass fields import to table view. Deep import is not present if value equal to zero.
	 */
	private int superClassFieldsImportLevel = 0;

	/**
	 * Constructor of class with specified {@link TableViewer} instance and base class.
	 * 
	 * @param viewer {@link TableViewer} instance
	 * @param baseClass {@link Class} of our data model
	 */
	public ReflectObjectTableViewerConfigurator(TableViewer viewer, Class<? extends ReflectObject> baseClass) {
		this(viewer, baseClass, null);
	}

	/**
	 * Constructor of class with specified {@link TableViewer} instance, base class and fields names display
	 * names mapping.
	 * 
	 * @param viewer {@link TableViewer} instance
	 * @param baseClass {@link Class} of our data model
	 * @param fieldNameMapping mapping of the column name and column header display name {@link Map}
	 */
	public ReflectObjectTableViewerConfigurator(TableViewer viewer, Class<? extends ReflectObject> baseClass,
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
	 * @param columnWeightMapping order number and relative column weight mapping {@link Map}
	 */
	public ReflectObjectTableViewerConfigurator(TableViewer viewer, Class<? extends ReflectObject> baseClass,
			Map<String, String> fieldNameMapping, Map<Integer, Integer> columnWeightMapping) {
		
		super();
		this.viewer = viewer;
		this.baseClass = baseClass;
		this.fieldNameMapping = fieldNameMapping;
		this.columnWeightMapping = columnWeightMapping;
		// Looked up once from baseClass. It is null when no bundle is found, and headers then fall
		// back to capitalized field names.
		propertyGetter = ReflectUtils.getDefaultPropertyGetter(baseClass);
	}

	/**
	 * Returns {@link ITableColumnData} array extracted from the data model.
	 */
	public ITableColumnData[] getColumnsData() {
		// Re-reads the field and weight mappings on every call, so setter changes apply to columns
		// built afterwards.
		return extractColumnData(baseClass);
	}

	/**
	 * Creates anonymous instance of {@link IStructuredContentProvider} which returns array of data model
	 * elements while calling of getElements method. You should override %getObjects()% method to create data
	 * model elements array. This method is responsible for displaying data items in the table.
	 */
	public IStructuredContentProvider getContentProvider() {

		return new StructuredContentProviderAdapter() {
			@Override
			public Object[] getElements(Object inputElement) {

				// The viewer input is ignored. Rows come from getObjects on each call, which gives
				// none unless a subclass overrides it.
				return getObjects();
			}
		};
	}

	/**
	 * Creates instance of {@link ReflectObjectTableLabelProvider}class. This class is for displaying some
	 * labels and images associated with data item types. Labels and images depends on item type such as fields
	 * of the class.
	 */
	public IBaseLabelProvider getLabelProvider() {

		// Each call creates a new provider bound to this configurator's viewer.
		return new ReflectObjectTableLabelProvider(getViewer());
	}

	/**
	 * Returns {@link Map} containing the corresponding mapping for fields of data model and table columns
	 * names.
	 * 
	 */
	protected Map<String, String> getFieldMapping() {

		return fieldNameMapping;
	}

	/**
	 * Sets {@link Map} containing the corresponding mapping for fields of data model and table columns names.
	 * 
	 */
	protected void setFieldMapping(Map<String, String> fieldNameMapping) {

		this.fieldNameMapping = fieldNameMapping;
	}

	/**
	 * Returns {@link Map} containing the corresponding mapping for columns index and columns weight.
	 * 
	 */
	protected Map<Integer, Integer> getColumnWeightMapping() {
		return columnWeightMapping;
	}

	/**
	 * Sets {@link Map} containing the corresponding mapping for columns index and columns weight.
	 * 
	 */
	protected void setColumnWeightMapping(Map<Integer, Integer> columnWeightMapping) {
		this.columnWeightMapping = columnWeightMapping;
	}

	/**
	 * Returns the property getter object of the current class.
	 * 
	 * @return the property getter object
	 */
	protected IBundlePropertiesGetter getPropertyGetter() {

		return propertyGetter;
	}

	/**
	 * Sets the property getter object of the current class
	 * 
	 * @param propertyGetter the propertyGetter to set
	 */
	protected void setPropertyGetter(IBundlePropertiesGetter propertyGetter) {

		this.propertyGetter = propertyGetter;
	}

	/**
	 * @return the viewer object of the current class.
	 */
	public TableViewer getViewer() {

		return viewer;
	}

	/**
	 * @return the value of superClassFieldsImportLevel field
	 */
	protected int getSuperClassFieldsImportLevel() {
		
		return superClassFieldsImportLevel;
	}

	/**
	 * Sets the value of superClassFieldsImportLevel field
	 */
	protected void setSuperClassFieldsImportLevel(int superClassFieldsImportDeepLevel) {

		// 0 imports only baseClass's own fields; 1 adds the direct superclass, 2 also its
		// superclass, and so on until the hierarchy ends. Ignored when a field name mapping is
		// set.
		this.superClassFieldsImportLevel = superClassFieldsImportDeepLevel;
	}

	/**
	 * Returns the data model elements; empty here, to be overridden by the concrete sub-class
	 * 
	 * @return an array of {@link ReflectObject}
	 */
	ReflectObject[] getObjects() {

		return new ReflectObject[] {};
	}

	/**
	 * Extracts {@link ITableColumnData} array from fields of object of {@linkplain baseClass} with set
	 * {@link fieldNameMapping} and {@link columnWeightMapping} fields.
	 * 
	 * @param baseClass {@link Class} of our data model
	 * @return an array of {@link ITableColumnData} elements
	 */
	ITableColumnData[] extractColumnData(Class<? extends ReflectObject> baseClass) {

		Object dataElement = null;

		// Column i describes fields[i]. The weight key is that position in the filtered array, not
		// the declaration position: with fields a, b, c and only a and c mapped, c's weight is
		// looked up under 1.
		Field[] fields = getFields(baseClass);

		ITableColumnData[] columnsData = new ITableColumnData[fields.length];
		IBundlePropertiesGetter propertyGetter = getPropertyGetter();
		for (int index = 0; index < fields.length; index++) {
			String fieldName = fields[index].getName();
			columnsData[index] = new TableColumnData(fieldName, getColumnHeaderText(fieldName,
					propertyGetter), getColumnWeight(index, fieldName, fields.length));
		}
		return columnsData;
	}

	/**
	 * Returns the fields of {@linkplain baseClass} in the order they were collected; if no field name
	 * mapping is set, superclass fields are added up to the import level.
	 * 
	 * @param baseClass {@link Class} of our data model
	 * @return the array of {@link Field}
	 */
	Field[] getFields(Class<? extends ReflectObject> baseClass) {
		// comparator never reports equality, so insertion order is kept
		Set<Field> fieldList = new TreeSet<Field>(new Comparator<Field>() {

			public int compare(Field o1, Field o2) {

				return 1;
			}
		});
		// getDeclaredFields returns every declared field whatever its modifiers, static ones
		// included, in no order guaranteed by the JVM.
		Field[] fields = baseClass.getDeclaredFields();
		if (fieldNameMapping == null) {
			fieldList.addAll(Arrays.asList(fields));
			int superFieldsImportLevel = getSuperClassFieldsImportLevel();
			Class<?> superClass = baseClass;
			// Stops at the top of the hierarchy even if import levels remain.
			while ((superClass = superClass.getSuperclass()) != null && superFieldsImportLevel >= 1) {
				fields = superClass.getDeclaredFields();
				fieldList.addAll(Arrays.asList(fields));
				superFieldsImportLevel--;
			}
		} else {
			// With a mapping, only baseClass's own fields are candidates. Superclass fields and
			// mapping keys with no matching field yield no column, and column order follows the
			// fields, not the map.
			Set<String> mappedFieldsName = fieldNameMapping.keySet();
			for (Field dataModelField : fields) {
				String fieldName = dataModelField.getName();
				if (mappedFieldsName.contains(fieldName)) {
					fieldList.add(dataModelField);
				}
			}
		}
		return fieldList.toArray(new Field[fieldList.size()]);
	}

	/**
	 * Returns column weight defined in {@linkplain columnWeightMapping} field by specified columnIndex
	 * parameter. If weight can't be obtained from {@linkplain columnWeightMapping} or this field is null
	 * the weight is divided evenly between all columns.
	 * 
	 * @param columnIndex the index of column
	 * @param fieldName the field Name of column
	 * @param columnsCount the amount of column
	 * @return weight of column with columnIndex index
	 */
	int getColumnWeight(int columnIndex, String fieldName, int columnsCount) {

		Integer ret = null;
		if (columnWeightMapping != null) {
			ret = columnWeightMapping.get(columnIndex);
			if (ret != null) {
				return ret;
			}
		}
		// Only reached with columnsCount of at least 1, since extractColumnData calls it inside
		// its field loop. Mapped weights are not rescaled: with {0: 30} and three columns the
		// weights are 30, 33, 33, totalling 96.
		return 100 / columnsCount;

	}

	/**
	 * Returns a text name for the header column. If a {@linkplain fieldNameMapping} is set, the mapped name is
	 * used (empty if the field is not mapped). Otherwise the property getter's value is used if a getter is
	 * present, else the field name with first letter capitalized.
	 * 
	 * @param fieldName Field of data model.
	 * @param propertyGetter The {@link IBundlePropertiesGetter} instance for localizing ui, may be null.
	 * @return A text name for the header column.
	 */
	String getColumnHeaderText(String fieldName, IBundlePropertiesGetter propertyGetter) {

		String headerText;
		if (fieldNameMapping != null) {
			headerText = fieldNameMapping.get(fieldName);
			// A field in the mapping with a null display name gets an empty header.
			if (headerText == null) {
				headerText = "";
			}
		} else if (propertyGetter != null) {
			// Whatever the getter returns is used as is.
			headerText = propertyGetter.getBundleProperty(fieldName);
		} else {
			// E.g. "firstName" becomes "FirstName". Java field names are never empty, so
			// substring(0, 1) always has a character.
			StringBuilder headerTextSB = new StringBuilder(fieldName.substring(0, 1).toUpperCase());
			headerTextSB.append(fieldName.substring(1, fieldName.length()));
			headerText = headerTextSB.toString();
		}

		return headerText;
	}

}
