/*
 * Lets the user choose, for each class derived from the BObject class descriptor, which form opens
 * as its default. The table lists those classes sorted by caption, with an icon, the class caption
 * and the current default form. Selecting a row fills the read-only combo editor with that class's
 * forms and rebuilds indexedForms, which maps each combo index to its form. An edit stores the
 * chosen form in defaultForms. defaultForms also caches forms read from FormManager, and performOk
 * writes every entry back through FormManager.setDefaultForm.
 */
package com.belmemex.workplace.ui;

import com.belmemex.forms.swt.util.ByteImageDescriptor;
import com.belmemex.models.base.BObject;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IFormDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.util.NewWorkspaceWizardPropertiesHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class DefaultDialogsPreferencePage extends PreferencePage
{
	/**
	 * Column indexes shared by the table columns, the cell editor array, the fields array and the
	 * label provider's column checks.
	 */
	private static final int ICON = 0;
	private static final int CLASS = 1;
	private static final int FORM = 2;
	
	/**
	 * These titles also serve as the viewer's column properties, so the cell modifier receives one
	 * of these strings as its property; the icon column's property is the empty string.
	 */
	private String[] fields = { "", 
								WorkplacePlugin.getResourceString("DefaultDialogsPreferencePage.classcolumn.titel"), 
								WorkplacePlugin.getResourceString("DefaultDialogsPreferencePage.formcolumn.titel") };
	private ComboBoxCellEditor comboBoxCellEditor;
	private TableViewer tableViewer;

	private IGlobalSpaceAdapter globalSpaceAdapter;

	private DefaultFormsContentProvider contentProvider;
	
	/**
	 * Class descriptor to chosen form descriptor. getDefaultForm fills it from FormManager on
	 * first lookup, modify overwrites entries, and performOk writes back every entry it holds.
	 */
	private Map defaultForms = new HashMap();
	/**
	 * Integer combo index to form descriptor, for the currently selected row only; onChangeRow
	 * rebuilds it and getValue and modify read it.
	 */
	private Map indexedForms = new HashMap();


	/**
	 * DefaultDialogsPreferencePage constructor.
	 * 
	 * @param globalSpaceAdapter
	 */
	public DefaultDialogsPreferencePage(IGlobalSpaceAdapter globalSpaceAdapter)
	{
		this.globalSpaceAdapter = globalSpaceAdapter;
		
		setTitle(WorkplacePlugin.getResourceString("DefaultDialogsPreferencePage.titel"));
		String property = NewWorkspaceWizardPropertiesHelper.getProperty("image", "NewGlobalSpace");
		setImageDescriptor(ImageFactory.getImageDescriptor(property));
		// With Restore Defaults and Apply removed, choices reach FormManager only through
		// performOk.
		noDefaultAndApplyButton();
	}

	/**
	 * Creates the table(page content)
	 * 
	 * @return Control
	 */
	protected Control createContents(Composite parent)
	{
		GridLayout layout= new GridLayout();
		layout.numColumns = 1;
		
		Composite tableComposite = new Composite(parent,SWT.NONE);
		tableComposite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		tableComposite.setLayoutData(data);

		Table table = new Table(tableComposite, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText(fields[ICON]);
		column.setWidth(25);

		column = new TableColumn(table, SWT.NONE);
		column.setText(fields[CLASS]);
		column.setWidth(150);

		column = new TableColumn(table, SWT.NONE);
		column.setText(fields[FORM]);
		column.setWidth(250);

		CellEditor cellEditors[] = new CellEditor[3];
		cellEditors[ICON] = new TextCellEditor(table);
		cellEditors[CLASS] = new TextCellEditor(table);
		// The placeholder items are replaced for each row in onChangeRow; with READ_ONLY the
		// editor's value is the selected item's Integer index.
		cellEditors[FORM] = comboBoxCellEditor = new ComboBoxCellEditor(table, new String[] {"", "", ""}, SWT.READ_ONLY);

		tableViewer = new TableViewer(table);
		contentProvider = new DefaultFormsContentProvider();
		tableViewer.setContentProvider(contentProvider);
		tableViewer.setLabelProvider(contentProvider);
		tableViewer.setColumnProperties(fields);
		tableViewer.setCellEditors(cellEditors);
		// getElements ignores the input, so any non-null value just makes the viewer load the
		// class list.
		tableViewer.setInput("");

		initEvents();

		return tableComposite;
	}

	/**
	 * 
	 * @see org.eclipse.jface.preference.IPreferencePage#performOk()
	 */
	public boolean performOk()
	{
		// Entries that were only cached for display are written back too, with the form
		// FormManager already returned for them.
		Object[] keys = this.defaultForms.keySet().toArray();
		for (int i = 0; i < keys.length; i++)
			if (keys[i] instanceof IClassDescriptor 
				&& this.defaultForms.get(keys[i]) instanceof IFormDescriptor)
			{
				IClassDescriptor classDescriptor = (IClassDescriptor) keys[i];
				IFormDescriptor defaultForm = (IFormDescriptor) this.defaultForms.get(keys[i]);
				
				FormManager.setDefaultForm(globalSpaceAdapter, classDescriptor, defaultForm);
			}
		
		return true;
	}

	/**
	 * Is called when the page model elment is changed.
	 * Sets the values for dropdown fields.
	 * 
	 * @param event SelectionChangedEvent
	 */
	protected void onChangeRow(SelectionChangedEvent event)
	{
		// Cleared first so indexes from the previously selected row cannot be applied to this one;
		// if the new selection is not a class, the map stays empty and modify ignores edits.
		this.indexedForms.clear();
		
		IStructuredSelection selection = (IStructuredSelection) event.getSelection();

		if (!selection.isEmpty() && selection.getFirstElement() instanceof IClassDescriptor)
		{
			IClassDescriptor classDescriptor = (IClassDescriptor) selection.getFirstElement();
			List formCaptionList = new ArrayList();
			
			IFormDescriptor defaultForm = getDefaultForm(classDescriptor);
			IFormDescriptor[] formDescriptors = classDescriptor.getForms();
			
			// Example: forms A, B, C with default B gives captions A, B, C and index 1; with no
			// matching default the index stays -1 and the combo shows no selection.
			int index = -1;
			for (int i = 0; i < formDescriptors.length; i++)
			{
				formCaptionList.add(formDescriptors[i].getCaption());
				this.indexedForms.put(new Integer(i), formDescriptors[i]);
				
				if (defaultForm != null && defaultForm.equals(formDescriptors[i]))
					index = i;
			}

			if (formCaptionList.size() > 0)
			{
				String formCaptions[] = (String[]) formCaptionList.toArray(new String[formCaptionList.size()]);
				comboBoxCellEditor.setItems(formCaptions);
				comboBoxCellEditor.setValue(new Integer(index));
			}
			else
				comboBoxCellEditor.setItems(new String[] { "" });
		}
	}

	/**
	 * Initializes the page events.
	 */
	private void initEvents()
	{
		// getValue and modify depend on indexedForms, which only this listener fills.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				onChangeRow(event);
			}
		});

		tableViewer.setCellModifier(new ICellModifier()
		{
			public boolean canModify(Object element, String property)
			{
				// Only the form column is editable; the icon and class columns have editors but
				// are never activated.
				return property.equals(fields[FORM]);
			}

			public Object getValue(Object element, String property)
			{
				Integer result = null;
				if (property.equals(fields[FORM]) && element instanceof IClassDescriptor)
				{
					// Classes without forms return null, so the editor gets no initial index.
					if (((IClassDescriptor) element).getForms().length > 0)
					{
						Object defaultForm = defaultForms.get(element);
						result = new Integer(-1);
		
						if (defaultForm != null)
						{
							// Looks for the current default among the forms indexed for the
							// selected row; if none matches, -1 is returned.
							Object[] descriptors = indexedForms.values().toArray();
							for (int i = 0; i < descriptors.length; i++)
								if (defaultForm.equals(descriptors[i]))
									result = new Integer(i);
						}
					}
				}
					
				return result;                                
			}

			public void modify(Object element, String property, Object value)
			{
				// The viewer can pass the table item instead of the model element, so the element
				// is unwrapped from the item's data.
				if (element instanceof Item)
					element = ((Item) element).getData();
				
				// An index that is not a key of indexedForms, such as -1 when nothing was chosen,
				// leaves defaultForms unchanged.
				if (property.equals(fields[FORM]) &&
					value instanceof Integer &&
					element instanceof IClassDescriptor &&
					indexedForms.containsKey(value) &&
					indexedForms.get(value) instanceof IFormDescriptor)
				{
					defaultForms.put(element, indexedForms.get(value));
					// Refreshing re-runs getColumnText, which now finds the new choice in
					// defaultForms and shows its caption.
					tableViewer.refresh(element);
				}
			}
		});
	}

	/**
	 * Gets the default form descriptor for the class descriptor.
	 * 
	 * @param classDescriptor IClassDescriptor
	 * @return IFormDescriptor
	 */
	private IFormDescriptor getDefaultForm(IClassDescriptor classDescriptor)
	{
		// A cached choice wins; otherwise FormManager is asked and a non-null answer is cached,
		// while a null answer is not, so that class is queried again on each call.
		IFormDescriptor descriptor = null;
		
		if (defaultForms.containsKey(classDescriptor) && defaultForms.get(classDescriptor) instanceof IFormDescriptor)
			descriptor = (IFormDescriptor) defaultForms.get(classDescriptor);
		else
		{
			descriptor = FormManager.getDefaultForm(globalSpaceAdapter, classDescriptor);
			if (descriptor != null)
				defaultForms.put(classDescriptor, descriptor);
		}
			
		return descriptor;
	}

	/**
	 * Table content provider class.
	 */
	private class DefaultFormsContentProvider implements IStructuredContentProvider, ITableLabelProvider
	{
		/**
		 * Icons created per class descriptor, reused on later paints and disposed by this provider
		 * in dispose.
		 */
		Map imageMap = new HashMap();
		/**
		 * A blank 16x16 image returned for every form-column cell; it is created with the current
		 * display and disposed in dispose.
		 */
		private Image emptyImage = new Image(null, 16, 16);
		
		/**
		 * Gets the elements this provider contains.
		 * 
		 * @param element Object
		 * @return Object[]
		 */
		public Object[] getElements(Object element)
		{
			IRepositoryDescriptor repositoryDescriptor = globalSpaceAdapter.getRepositoryDescriptor();
			
			IClassDescriptor[] derivedDescriptors = repositoryDescriptor.
				getDeepDerivedClasses(repositoryDescriptor.getClassDescriptor(BObject.class));
			
			Map sortedDescriptors = new TreeMap();
			
			for(int i=0; i<derivedDescriptors.length; i++)
			{
				// Captions need not be unique, so a suffix of "A"s is grown until the key is free:
				// three classes captioned "Order" get keys "Order", "OrderA", "OrderAA", and the
				// TreeMap keeps all three in key order.
				String uniqueCaption = "";
				while(sortedDescriptors.containsKey(derivedDescriptors[i].getCaption() + uniqueCaption))
					uniqueCaption += "A";
				sortedDescriptors.put(derivedDescriptors[i].getCaption() + uniqueCaption, derivedDescriptors[i]);
			}

			return sortedDescriptors.values().toArray();
		};

		public void dispose()
		{
			// Only images not yet disposed are disposed, then the cache is emptied.
			Object[] images = imageMap.values().toArray();
			for (int i = 0; i < images.length; i++)
				if (images[i] instanceof Image &&
					((Image) images[i]).isDisposed() == false)
				{
					((Image) images[i]).dispose();
				}
			
			imageMap.clear();
			
			if (emptyImage != null &&
				emptyImage.isDisposed() == false)
			{
				emptyImage.dispose();
			}
		};

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		};

		public Image getColumnImage(Object element, int columnIndex)
		{
			Image image = null;
			if (columnIndex == ICON)
			{
				if (element instanceof IClassDescriptor)
				{
					IClassDescriptor classDescriptor = (IClassDescriptor) element;
					
					if (imageMap.containsKey(classDescriptor) && imageMap.get(classDescriptor) instanceof Image)
						image = (Image) imageMap.get(classDescriptor);
					else if(classDescriptor.getIcon16()!=null && classDescriptor.getIcon16().getImage()!=null)
						try {
							image = new ByteImageDescriptor(classDescriptor.getIcon16().getImage()).createImage();
							imageMap.put(classDescriptor, image);
						} catch (Exception e) {}
				}
			}
			else if(columnIndex == FORM)
				image = emptyImage;
			
			return image;
		}

		public String getColumnText(Object element, int columnIndex)
		{
			String columnText = null;
		
			if (element instanceof IClassDescriptor)
			{
				if (columnIndex == CLASS)
				{
					columnText = ((IClassDescriptor) element).getCaption();
				}
				else if (columnIndex == FORM)
				{
					IClassDescriptor clazz = (IClassDescriptor) element;
					// A class without forms shows a fixed message; a class with forms but no
					// default shows an empty cell.
					if (clazz.getForms().length > 0)
					{
						IFormDescriptor defaultForm = getDefaultForm(clazz);
						
						if (defaultForm != null)
							columnText = defaultForm.getCaption();
					}
					else
						columnText = WorkplacePlugin.getResourceString("DefaultDialogsPreferencePage.noavailable.message");
				}
			}

			// The viewer always gets a string, never null.
			if (columnText == null)
				columnText = "";
	
			return columnText;
		}

		public void addListener(ILabelProviderListener listener)
		{
		};

		public boolean isLabelProperty(Object element, String property)
		{
			// No property change triggers a relabel; rows are updated through tableViewer.refresh
			// in modify.
			return false;
		};

		public void removeListener(ILabelProviderListener listener)
		{
		};
	};
};
