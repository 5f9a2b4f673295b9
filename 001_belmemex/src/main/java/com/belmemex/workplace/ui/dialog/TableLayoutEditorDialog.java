/*
 * Shows a modal dialog for choosing which fields of a table layout are shown and in what order.
 * The left list holds entries of the field map that the layout does not yet contain, sorted by
 * label. The right list holds the layout's entries, sorted by their order value. The arrow buttons
 * and double-clicks add or remove layout entries, and the up and down buttons swap order values
 * with neighbours. After every change both viewers get their input again, so their content
 * providers rebuild the lists from the shared map and layout, and button states are refreshed.
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.objectnavigator.TableLayout;
import com.belmemex.workplace.ui.objectnavigator.TableLayoutItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class TableLayoutEditorDialog extends TitleAreaDialog 
{
	/**
	 * Size of the dialog when it first opens, returned by getInitialSize.
	 */
	private static final Point INITIAL_SIZE = new Point (500, 400);	
	
    private Button buttonOk;
    private Button buttonCancel;
    private Table availableTable;
    private Button leftAllButton;
    private Button leftButton;
    private Button rightButton;
    private Button rightAllButton;
    private Table showTable;
    private Button moveUpButton;
    private Button moveDownButton;
	
	private TableLayout tableLayout;
	/**
	 * Maps each field key to its display label; a null or blank label makes the key itself the
	 * displayed text.
	 */
	private Map fieldsMap;

	private TableViewer availableTableViewer;
	private AvailableContentProvider availableContentProvider;
	
	private SelectedContentProvider selectedContentProvider;
	private TableViewer selectedTableViewer;
	
	/**
	 * Keeps references to the caller's map and layout; the dialog edits the layout in place rather
	 * than working on a copy.
	 */
	public TableLayoutEditorDialog (Shell shell, Map newFieldsMap, TableLayout newTableLayout) 
	{
		super (shell);
		setShellStyle (SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		fieldsMap = newFieldsMap;
		tableLayout = newTableLayout;
	}

    protected void createButtonsForButtonBar(Composite parent) 
    {
        buttonOk = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        buttonOk.addSelectionListener (new SelectionListener ()
        {
    		public void widgetSelected (SelectionEvent e) 
    		{
    		    okPressed();		    
    		}

            public void widgetDefaultSelected(SelectionEvent e) 
            {
            }
        });
        
        buttonCancel = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        buttonCancel.addSelectionListener (new SelectionListener ()
        {
    		public void widgetSelected (SelectionEvent e) 
    		{
    		    cancelPressed();		    
    		}

            public void widgetDefaultSelected(SelectionEvent e) 
            {
            }
        });

        // JFace builds the dialog area before the button bar, so this is the first call that finds
        // the OK button, which is enabled only while the shown list is non-empty.
        updateOkButton();
    }

	protected Control createDialogArea (Composite parent) 
	{
		FormLayout layout = new FormLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
		
        // Label width widens from 75 to 105 on Linux and Mac, where the same text renders wider.
        int labelWidth = 75;
        if ( SystemHelper.isLinux() || SystemHelper.isMac())
        	labelWidth = 105;
        
		Composite composite = new Composite (parent, SWT.NONE);
		composite.setLayout (layout);		
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        composite.setFont(JFaceResources.getDialogFont());
        
		Composite buttonsPanel = new Composite(composite, SWT.NONE);
		// The arrow-button panel uses the same FormLayout instance as the outer composite, which
		// gives both zero margins.
		buttonsPanel.setLayout (layout);		
		buttonsPanel.setFont(JFaceResources.getDialogFont());
		
        Label availableLabel = new Label(composite, SWT.WRAP);
	    
        availableContentProvider = new AvailableContentProvider();
        
	    availableTableViewer = new TableViewer(composite, SWT.MULTI | SWT.BORDER);	    
	    availableTableViewer.setContentProvider(availableContentProvider);
	    availableTableViewer.setLabelProvider(availableContentProvider);	    
	    // The content provider ignores the input object and reads the fields map and layout
	    // directly, so setting the input serves only to make the viewer refresh.
	    availableTableViewer.setInput(fieldsMap);
	    availableTable = availableTableViewer.getTable();
	    	    	    
	    leftAllButton = new Button(buttonsPanel, SWT.NONE);	    
	    leftButton = new Button(buttonsPanel, SWT.NONE);	    	    
	    rightButton = new Button(buttonsPanel, SWT.NONE);	    	    
	    rightAllButton = new Button(buttonsPanel, SWT.NONE);	    
	    
	    Label showLabel = new Label(composite, SWT.WRAP);
	    
        selectedContentProvider = new SelectedContentProvider();
	    
	    selectedTableViewer = new TableViewer(composite, SWT.MULTI | SWT.BORDER);	    
	    selectedTableViewer.setContentProvider(selectedContentProvider);
	    selectedTableViewer.setLabelProvider(selectedContentProvider);	    
	    selectedTableViewer.setInput(tableLayout.getFieldsMap());	    
	    showTable = selectedTableViewer.getTable();
	    
	    moveUpButton = new Button(composite, SWT.NONE);
	    moveDownButton = new Button(composite, SWT.NONE);
	    	    
	    // LAYOUT

	    FormData availableLabelData = new FormData (labelWidth, SWT.DEFAULT);
	    // Both tables stretch from under their labels down to just above the move buttons; their
	    // left or right edges are set further down, once the arrow-button width is known.
	    availableLabelData.left = new FormAttachment(0, 10);
	    availableLabelData.top = new FormAttachment(0, 10);
	    availableLabel.setLayoutData(availableLabelData);	    
	    availableLabel.setText(WorkplacePlugin.getResourceString("TableLayoutEditor.fields.available"));

	    FormData availableTableData = new FormData(75, 18);
	    availableTableData.left = new FormAttachment(0, 10);
	    availableTableData.top = new FormAttachment(availableLabel, 5);
	    availableTableData.bottom = new FormAttachment(moveUpButton, -5);
	    availableTable.setLayoutData(availableTableData);	    

	    FormData showLabelData = new FormData (labelWidth, SWT.DEFAULT);
	    showLabelData.top = new FormAttachment(0, 10);
	    showLabel.setLayoutData(showLabelData);	    
	    showLabel.setText(WorkplacePlugin.getResourceString("TableLayoutEditor.fields.show"));

	    FormData showTableData = new FormData(75, 18);
	    showTableData.right = new FormAttachment(100, -10);
	    showTableData.top = new FormAttachment(showLabel, 5);
	    showTableData.bottom = new FormAttachment(moveUpButton, -5);
	    showTable.setLayoutData(showTableData);	    

	    FormData buttonsPanelData = new FormData();
	    buttonsPanelData.top = new FormAttachment(showLabel, 0);
	    buttonsPanelData.bottom = new FormAttachment(moveUpButton, -5);
	    buttonsPanel.setLayoutData(buttonsPanelData);

	    FormData leftAllButtonData = new FormData ();
	    leftAllButtonData.left = new FormAttachment(0, 0);
	    leftAllButtonData.top = new FormAttachment(0, 20);
	    leftAllButton.setLayoutData(leftAllButtonData);	    
	    leftAllButton.setText(">>");

	    // The width of the ">>" button sets the width of the centred button column, with a minimum
	    // of 36 pixels.
	    int buttonsMaxWidth = leftAllButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
	    
	    if (buttonsMaxWidth < 36)
	    {
	    	buttonsMaxWidth = 36;
	    	leftAllButtonData.width = buttonsMaxWidth;
	    }

	    // The column is placed around the horizontal centre. For example, if ">>" measures 30 it
	    // becomes 36 and halfWidth is 18: the available table ends at centre minus 28, the panel
	    // spans centre minus 23 to centre plus 18, and the shown label and table start at centre
	    // plus 18.
	    int halfWidth = buttonsMaxWidth / 2;

	    availableTableData.right = new FormAttachment(50, 0 - halfWidth - 10);
	    buttonsPanelData.left = new FormAttachment(50, 0 - halfWidth - 5);
	    buttonsPanelData.right = new FormAttachment(50, halfWidth);
	    showLabelData.left = new FormAttachment(50, halfWidth);
	    showTableData.left = new FormAttachment(50, halfWidth);

	    // The other three arrow buttons reuse the final column width, so all four are the same
	    // width.
	    FormData leftButtonData = new FormData (buttonsMaxWidth, SWT.DEFAULT);
	    leftButtonData.left = new FormAttachment(0, 0);
	    leftButtonData.top = new FormAttachment(leftAllButton, 5);
	    leftButton.setLayoutData (leftButtonData);

	    leftButton.setText(">");
	    
	    FormData rightButtonData = new FormData (buttonsMaxWidth, SWT.DEFAULT);
	    rightButtonData.left = new FormAttachment(0, 0);
	    rightButtonData.top = new FormAttachment(leftButton, 5);
	    rightButton.setLayoutData(rightButtonData);	    
	    rightButton.setText("<");

	    FormData rightAllData = new FormData (buttonsMaxWidth, SWT.DEFAULT);
	    rightAllData.left = new FormAttachment(0, 0);
	    rightAllData.top = new FormAttachment(rightButton, 5);
	    rightAllButton.setLayoutData(rightAllData);	    
	    rightAllButton.setText("<<");

	    FormData moveUpButtonData = new FormData();
	    moveUpButtonData.right = new FormAttachment(moveDownButton, -5);
	    moveUpButtonData.bottom = new FormAttachment(100, -5);
	    moveUpButton.setLayoutData(moveUpButtonData);	    
	    
	    String buttonLabel = WorkplacePlugin.getResourceString("TableLayoutEditor.button.up");
	    moveUpButton.setText(buttonLabel);
	    // The up and down buttons get equal widths: the larger of the two measured widths, but at
	    // least 75.
	    buttonsMaxWidth = moveUpButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
	    if (buttonsMaxWidth < 75)
	    	buttonsMaxWidth = 75;

	    FormData moveDownButtonData = new FormData();
	    moveDownButtonData.right = new FormAttachment(100, -10);
	    moveDownButtonData.bottom = new FormAttachment(100, -5);
	    moveDownButton.setLayoutData(moveDownButtonData);	    
	    buttonLabel = WorkplacePlugin.getResourceString("TableLayoutEditor.button.down");
	    moveDownButton.setText(buttonLabel);
	    int secondButtonWidth = moveDownButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;	    
	    // When the down button is wider, it keeps its natural size and only the up button is
	    // widened to match; otherwise both are forced to the common width.
	    if (secondButtonWidth > buttonsMaxWidth)	    
	    	buttonsMaxWidth = secondButtonWidth;
	    else
	    	moveDownButtonData.width = buttonsMaxWidth;
	    moveUpButtonData.width = buttonsMaxWidth;	    

	    // An exception from the first enablement pass is shown as an error in the title area
	    // instead of ending dialog creation; the second call then runs without that guard.
	    try
	    {
	    	updateButtonsEnablement();
	    }
	    catch (Exception e_)
	    {
	    	setMessage("Eror load:" + e_.getMessage(), IMessageProvider.ERROR);
	    }

	    updateButtonsEnablement();
	    
		setTitle(WorkplacePlugin.getResourceString("TableLayoutEditor.title"));
		getShell().setText (WorkplacePlugin.getResourceString("TableLayoutEditor.shell"));

		// Listeners are attached only after every widget exists, because the handlers touch both
		// tables and all buttons.
		initEvents();
		
		return composite;
	}
	
	private void initEvents()
	{
	    leftAllButton.addSelectionListener (new SelectionListener ()
        {
    		public void widgetSelected (SelectionEvent e) 
    		{
    			leftAllHandler();
    		}

            public void widgetDefaultSelected(SelectionEvent e) 
            {
            }
        });
	    
	    leftButton.addSelectionListener (new SelectionListener ()
        {
    		public void widgetSelected (SelectionEvent e) 
    		{
    			leftHandler();
    		}

            public void widgetDefaultSelected(SelectionEvent e) 
            {
            }
        });

	    rightAllButton.addSelectionListener (new SelectionListener ()
        {
    		public void widgetSelected (SelectionEvent e) 
    		{
    			rightAllHandler();
    		}

            public void widgetDefaultSelected(SelectionEvent e) 
            {
            }
        });
	    
	    rightButton.addSelectionListener (new SelectionListener ()
        {
    		public void widgetSelected (SelectionEvent e) 
    		{
    			rightHandler();
    		}

            public void widgetDefaultSelected(SelectionEvent e) 
            {
            }
        });
	    
	    moveUpButton.addSelectionListener (new SelectionListener ()
        {
    		public void widgetSelected (SelectionEvent e) 
    		{
    			moveUpHandler();    		    
    		}

            public void widgetDefaultSelected(SelectionEvent e) 
            {
            }
        });

	    moveDownButton.addSelectionListener (new SelectionListener ()
        {
    		public void widgetSelected (SelectionEvent e) 
    		{
    			moveDownHandler();    		    
    		}

            public void widgetDefaultSelected(SelectionEvent e) 
            {
            }
        });
	    
	    // Double-clicking the available list adds the selected fields to the layout, like the ">"
	    // button.
	    availableTable.addMouseListener (new MouseListener ()
        {
			public void mouseDoubleClick(MouseEvent e) 
			{
				leftHandler();
			}

			public void mouseDown(MouseEvent e) 
			{
			}

			public void mouseUp(MouseEvent e) 
			{
			}
        });

	    // Double-clicking the shown list removes the selected fields, like the "<" button.
	    showTable.addMouseListener (new MouseListener ()
        {
			public void mouseDoubleClick(MouseEvent e) 
			{
				rightHandler();
			}

			public void mouseDown(MouseEvent e) 
			{
			}

			public void mouseUp(MouseEvent e) 
			{
			}
        });

	    // Any change of selection in either table re-evaluates which arrow and move buttons apply.
	    availableTable.addSelectionListener (new SelectionListener ()
        {
			public void widgetSelected(SelectionEvent e) 
			{
				updateButtonsEnablement();				
			}

            public void widgetDefaultSelected(SelectionEvent e) 
            {
            }
        });

	    showTable.addSelectionListener (new SelectionListener ()
        {
			public void widgetSelected(SelectionEvent e) 
			{
				updateButtonsEnablement();				
			}

            public void widgetDefaultSelected(SelectionEvent e) 
            {
            }
        });
	}
	
	protected Point getInitialSize() 
	{
		return INITIAL_SIZE;
	}
	
	/**
	 * Called before the button bar exists as well as after, hence the null check.
	 */
	private void updateOkButton ()
	{
        if (buttonOk != null)
        	buttonOk.setEnabled(showTable.getItemCount() > 0);		
	}
	
	/**
	 * Moves the selected shown fields up one place by swapping order values with their upper
	 * neighbour. It acts only when the first selected key is in the layout and its order is above
	 * 0.
	 */
	private void moveUpHandler()
	{
		if (!selectedTableViewer.getSelection().isEmpty() &&
			selectedTableViewer.getSelection() instanceof IStructuredSelection)
    	{       		
			Object selected = ((IStructuredSelection) selectedTableViewer.getSelection()).getFirstElement();   

			if (tableLayout.getFieldsMap().containsKey(selected) &&
				tableLayout.getFieldItem((String)selected).getOrder() > 0)
			{
				// Index of order value to layout item, built from the rows as currently listed.
				// getElements has just renumbered those to 0..n-1, so each slot holds exactly one
				// item.
				Map positions = new HashMap ();

				Object[] tableLayoutItems = selectedContentProvider.getElements(null);				
				for (int i = 0; i < tableLayoutItems.length; i++)
				{
					if (tableLayoutItems[i] instanceof String)
					{
						TableLayoutItem item = tableLayout.getFieldItem((String)tableLayoutItems[i]);							
						positions.put(new Integer(item.getOrder()), item);
					}
				}
				
				Object[] selectedItems = ((IStructuredSelection)selectedTableViewer.getSelection()).toArray();
				// After each swap both items are stored again under their new order values, so
				// later selected items see the updated neighbours. For example, if the selection
				// lists rows 1 and 2 in that order: row 1 swaps with row 0, then row 2 swaps with
				// the item that has moved into slot 1, so the selected block rises together.
				for (int i = 0; i < selectedItems.length; i++)
				{
					TableLayoutItem selectedItem = tableLayout.getFieldItem((String)selectedItems[i]);					
					if (selectedItem != null)
					{
						TableLayoutItem upperItem = (TableLayoutItem)positions.get(new Integer(selectedItem.getOrder() - 1));    					
						if (upperItem != null)
						{
							selectedItem.setOrder(selectedItem.getOrder() - 1);
							upperItem.setOrder(upperItem.getOrder() + 1);
							positions.put(new Integer(selectedItem.getOrder()), selectedItem);
							positions.put(new Integer(upperItem.getOrder()), upperItem);
						}
					}
				}
			}
			
			// Resetting the input makes the viewer call getElements again, which sorts by the new
			// order values and renumbers them.
			selectedTableViewer.setInput(tableLayout.getFieldsMap());			
			updateButtonsEnablement();
    	}    	
	}
	
	/**
	 * Mirror of moveUpHandler. The first selected key must not already be on the last row,
	 * measured by the table's item count.
	 */
	private void moveDownHandler()
	{
		if (!selectedTableViewer.getSelection().isEmpty() &&
			selectedTableViewer.getSelection() instanceof IStructuredSelection)
    	{       		
			Object selected = ((IStructuredSelection) selectedTableViewer.getSelection()).getFirstElement();   
			
			if (tableLayout.getFieldsMap().containsKey(selected) &&
				tableLayout.getFieldItem((String)selected).getOrder() < showTable.getItemCount() - 1)
			{
				Map positions = new HashMap ();

				Object[] tableLayoutItems = selectedContentProvider.getElements(null);				
				for (int i = 0; i < tableLayoutItems.length; i++)
				{
					if (tableLayoutItems[i] instanceof String)
					{
						TableLayoutItem item = tableLayout.getFieldItem((String)tableLayoutItems[i]);							
						positions.put(new Integer(item.getOrder()), item);
					}
				}
				
				Object[] selectedItems = ((IStructuredSelection)selectedTableViewer.getSelection()).toArray();
				// The selection is walked from its last element backwards, so when the selection
				// is in table order the lowest item moves first and frees the slot for the one
				// above it.
				for (int i = selectedItems.length - 1; i >= 0; i--)
				{
					TableLayoutItem selectedItem = tableLayout.getFieldItem((String)selectedItems[i]);					
					if (selectedItem != null)
					{
						TableLayoutItem lowerItem = (TableLayoutItem)positions.get(new Integer(selectedItem.getOrder() + 1));    					
						if (lowerItem != null)
						{
							selectedItem.setOrder(selectedItem.getOrder() + 1);
							lowerItem.setOrder(lowerItem.getOrder() - 1);
							positions.put(new Integer(selectedItem.getOrder()), selectedItem);
							positions.put(new Integer(lowerItem.getOrder()), lowerItem);
						}
					}
				}
			}
			
			selectedTableViewer.setInput(tableLayout.getFieldsMap());			
			updateButtonsEnablement();
    	}    	
	}	
	
	private void leftAllHandler()
	{
		// Every field still listed as available gets a layout entry. Its order is the layout's
		// current field count, which places it after the existing entries; any clashes are
		// resolved by the shown-list provider.
		Object[] items = availableContentProvider.getElements(null);
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] instanceof String)
			{
				TableLayoutItem tableItem = new TableLayoutItem ((String)items[i], tableLayout.getFieldsCount());
				tableLayout.addField(tableItem);				
			}
		}

		availableTableViewer.setInput(fieldsMap);
		selectedTableViewer.setInput(tableLayout.getFieldsMap());					
		
		// Once the available list is empty, focus moves to the shown list.
		if (availableTable.getItemCount() <= 0) 
		    showTable.setFocus();
		
		updateButtonsEnablement();		
	}
	
	/**
	 * Adds only the selected available fields, in the same way as leftAllHandler; an empty
	 * selection does nothing.
	 */
	private void leftHandler()
	{
		if (!availableTableViewer.getSelection().isEmpty() &&
			availableTableViewer.getSelection() instanceof IStructuredSelection)
    	{       		
				Object[] selectedItems = ((IStructuredSelection)availableTableViewer.getSelection()).toArray();
			    for (int i = 0; i < selectedItems.length; i++)
			    {
			    	if (selectedItems[i] instanceof String)
			    	{
			    		TableLayoutItem item = new TableLayoutItem ((String)selectedItems[i], tableLayout.getFieldsCount());
			    		tableLayout.addField(item);
			    	}
			    }		
		    	
				availableTableViewer.setInput(fieldsMap);
				selectedTableViewer.setInput(tableLayout.getFieldsMap());					
				
				if (availableTable.getItemCount() <= 0) 
				    showTable.setFocus();

				updateButtonsEnablement();
    	}
	}
	
	private void rightAllHandler()
	{
		// Removes every field known to fieldsMap from the map held by the layout itself, so each
		// goes back to the available list.
		tableLayout.getFieldsMap().keySet().removeAll(fieldsMap.keySet());

		availableTableViewer.setInput(fieldsMap);
		selectedTableViewer.setInput(tableLayout.getFieldsMap());					
		
		if (showTable.getItemCount() <= 0) 
		    availableTable.setFocus();
		
		updateButtonsEnablement();
	}
	
	/**
	 * Removes the selected shown fields from the layout, and each one reappears in the available
	 * list because that list is computed as the difference of the two maps.
	 */
	private void rightHandler()
	{
		if (!selectedTableViewer.getSelection().isEmpty() &&
    		selectedTableViewer.getSelection() instanceof IStructuredSelection)
		{       		
    		Object[] selectedItems = ((IStructuredSelection)selectedTableViewer.getSelection()).toArray();
    	    for (int i = 0; i < selectedItems.length; i++)
    	    {
    	    	if (selectedItems[i] instanceof String)
    	    		tableLayout.removeField((String)selectedItems[i]);
    	    }
    	    
    		availableTableViewer.setInput(fieldsMap);
    		selectedTableViewer.setInput(tableLayout.getFieldsMap());					

    	    if (availableTable.getItemCount() <= 0) 
    	        showTable.setFocus();
    	    
    	    updateButtonsEnablement();
		}
		
	    // These checks run whether or not anything was selected, so focus moves to the available
	    // list whenever the shown list is empty.
	    if (showTable.getItemCount() <= 0) 
	        availableTable.setFocus();
	    
	    updateButtonsEnablement();		

	}
	
	/**
	 * Derives every button state from the current contents and selections of the two tables. The
	 * "Add" pair needs a selection or any item on the left, and the "Remove" pair needs the same
	 * on the right.
	 */
	private void updateButtonsEnablement ()	
	{
		leftButton.setEnabled(availableTable.getSelectionCount() > 0);
		rightButton.setEnabled(showTable.getSelectionCount() > 0);
	    
	    leftAllButton.setEnabled(availableTable.getItemCount() > 0);
	    rightAllButton.setEnabled(showTable.getItemCount() > 0);

	    if (showTable.getSelectionCount() > 0)
	    {
	    	// Up is enabled when the topmost selected row is not row 0. Down is disabled if any
	    	// selected row is the last one.
	    	moveUpButton.setEnabled(showTable.getSelectionIndex() > 0);
	    	moveDownButton.setEnabled(true);
			int[] selectedItems = showTable.getSelectionIndices();	    	
			for (int i = 0; i < selectedItems.length; i++)
			{
				if (selectedItems[i] == showTable.getItemCount() - 1)
					moveDownButton.setEnabled(false);
			}
	    }
	    else
	    {
	    	moveUpButton.setEnabled(false);
	    	moveDownButton.setEnabled(false);
	    }
	    
	    // Both tables are enabled only when a layout was supplied.
	    if (tableLayout != null)
		{
	    	showTable.setEnabled(true);
			availableTable.setEnabled(true);
		}
		else
		{
		    showTable.setEnabled(false);
			availableTable.setEnabled(false);
		}
		
		updateOkButton();
	}
		
	/**
	 * Produces the shown list from the layout's items and labels each entry through the fields
	 * map. Building the list also rewrites the items' order values.
	 */
	private class SelectedContentProvider implements IStructuredContentProvider, ILabelProvider
    {
		public Object[] getElements(Object inputElement) 
		{
			// TreeMap keyed by order value keeps the items sorted ascending by order.
			Map orders = new TreeMap ();
			
			Object[] items = tableLayout.getFieldsMap().values().toArray();		
			for (int i = 0; i < items.length; i++)
			{
				if (items[i] instanceof TableLayoutItem)
				{
					TableLayoutItem item = (TableLayoutItem)items[i];
					// Layout items whose name is not in the fields map are left out of the list,
					// and their order values are left unchanged.
					if (fieldsMap.containsKey(item.getName()))
					{
						int count = item.getOrder();
						// A duplicate order is bumped to the next free value. For example, orders
						// 0, 2, 2 become 0, 2, 3, depending on which 2 arrives first.
						while (orders.containsKey(new Integer(count)))
							count++;
						
						item.setOrder(count);
						orders.put(new Integer(item.getOrder()), item);
					}
				}
			}
			
			Object[] items2 = orders.values().toArray();
			
			List fields = new ArrayList ();
			// Orders are then renumbered densely in sorted order, so 0, 2, 3 become 0, 1, 2; the
			// move handlers rely on these consecutive values to find neighbours.
			for (int i = 0; i < items2.length; i++)
			{
				TableLayoutItem item = (TableLayoutItem)items2[i];
				item.setOrder(i);
				fields.add(item.getName());
			}
			
			// Returns the field names, not the items, so selections in this viewer are String keys
			// of the layout map.
			return fields.toArray();
		}

		public void dispose() 
		{
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) 
		{
		}

		public Image getImage(Object element) 
		{
			return null;
		}

		/**
		 * The label comes from the fields map entry, trimmed. A missing, null or blank label falls
		 * back to the key itself, and non-String elements get an empty string.
		 */
		public String getText(Object element) 
		{
			String text = "";
			
			if (element instanceof String)
			{
				if (fieldsMap.containsKey(element))
				{
					text = (String)fieldsMap.get(element);
					if (text == null)
						text = (String)element;
					text = text.trim();
					if (text.equals(""))
						text = (String)element;					
				}
				else
					text = (String)element;
			}			
			
			return text;
		}

		public void addListener(ILabelProviderListener listener) 
		{
		}

		public boolean isLabelProperty(Object element, String property) 
		{
			return false;
		}

		public void removeListener(ILabelProviderListener listener) 
		{
		}
    }
	
	/**
	 * Produces the available list: the keys of the fields map that have no entry in the layout,
	 * sorted by their display label.
	 */
	private class AvailableContentProvider implements IStructuredContentProvider, ILabelProvider
    {
		public Object[] getElements(Object inputElement) 
		{
			Map tableItems = tableLayout.getFieldsMap();
			
			// Sorted map from display label to field key, so the list is ordered alphabetically by
			// label rather than by key.
			Map result = new TreeMap ();			
			
			Iterator keys = fieldsMap.keySet().iterator();
			while (keys.hasNext())
			{
				String key = (String)keys.next();
				if (!tableItems.containsKey(key))
				{
					String label = (String)fieldsMap.get(key);
					// The label falls back to the key when it is null, or blank after trimming, in
					// the same way as getText below.
					if (label == null)
						label = key;
					
					label = label.trim();
					if (label.equals(""))
						label = key;
					
					// keep entries with equal labels apart in the sorted map
					String postfix = "";
					// Equal labels would overwrite each other in the map, so a growing suffix of
					// "A" is appended. For example, two fields labelled "Name" are stored under
					// "Name" and "NameA".
					while (result.containsKey(label + postfix))
					{
						postfix += "A";
					}
					
					result.put(label + postfix, key);
				}				
			}
			
			// Returns the field keys in label order; the suffixed labels are used only for sorting
			// and never displayed.
			return result.values().toArray();
		}

		public void dispose() 
		{
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) 
		{
		}

		public Image getImage(Object element) 
		{
			return null;
		}

		/**
		 * Same label rule as the shown list: the trimmed label from the fields map, or the key
		 * when that label is missing or blank.
		 */
		public String getText(Object element) 
		{
			String text = "";
			
			if (element instanceof String)
			{
				if (fieldsMap.containsKey(element))
				{
					text = (String)fieldsMap.get(element);
					if (text == null)
						text = (String)element;
					
					text = text.trim();
					if (text.equals(""))
						text = (String)element;					
				}
				else
					text = (String)element;
			}			
			
			return text;
		}

		public void addListener(ILabelProviderListener listener) 
		{
		}

		public boolean isLabelProperty(Object element, String property) 
		{
			return false;
		}

		public void removeListener(ILabelProviderListener listener) 
		{
		}
    }
	
	/**
	 * The handlers change this layout directly, so it holds whatever additions, removals and order
	 * changes have been made in the dialog.
	 */
	public TableLayout getTableLayout() 
	{
		return tableLayout;
	}	
}
