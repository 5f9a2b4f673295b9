/*
 * Lets the user pick a program to launch from a filterable table that lists saved external editors
 * first and then the programs the operating system reports. The constructor fills the shared list
 * `programsCash`, and both the content provider and the viewer filter read that list. Typing in
 * the filter box updates `tableFilter` and refreshes the viewer. OK is enabled only while a row is
 * selected, and pressing it stores that row for `getSelectedLauncher`. Browsing for an executable
 * adds a new row and accepts it at once. On close, the row images are disposed, the external
 * editor paths are written to an XML settings file, and the list is cleared.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.workplace.ui.WorkplacePlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.internal.registry.EditorDescriptor;

/**
 * Shows all available external programs in dialog.
 * 
 */

public class ProgramSelectionDialog extends Dialog {

	/**
	 * Width in pixels shared by the table and the filter row; the filter text gets this width
	 * minus the label's preferred width.
	 */
	private static final int TABLE_WIDTH_HINT = 250;
	/**
	 * Built once at class load from the path part of the workspace instance location's URL, so the
	 * saved editors belong to that workspace.
	 */
	private static final String SETTINGS_FILE_PATH = Platform
			.getInstanceLocation()
			.getURL()
			.getPath()
			+ File.separator + "ProgramSelectionDialog.xml";
	/**
	 * Key of the string array of editor paths inside the `EDITORS_SECTION` section.
	 */
	private static final String EDITOR_PATHS_KEY = "editorPaths";
	private static final String EDITORS_SECTION = "ExternalEditors";
	/**
	 * Read by `getSavedExternalEditors` and written by `saveExternalEditors`.
	 */
	private File dialogSettingsFile = new File(SETTINGS_FILE_PATH);
	private Table programTable;
	private TableViewer programTableViewer;
	private TableLayout programTableLayout;
	private TableColumn programColumn;
	private Text filterText;
	/**
	 * Runs on every edit of `filterText`, including the programmatic clear in
	 * `promptForExternalEditor`. It copies the text into `tableFilter` and refreshes, so the
	 * viewer filters again at once; any other event source sets an empty clause, which shows all
	 * rows.
	 */
	ModifyListener filterModifyListener = new ModifyListener() {
		public void modifyText(ModifyEvent event) {
			Object source = event.getSource();
			
			String filterClause = "";
			if (source instanceof Text) {
				filterClause = ((Text) source).getText();
			}
			tableFilter.setFilterClause(filterClause);
			programTableViewer.refresh();
			
		}
	};
	
	/**
	 * Holds the current clause; it is installed on the viewer in `createDialogArea` and updated by
	 * `filterModifyListener`.
	 */
	ProgramTableFilter tableFilter = new ProgramTableFilter();
	// keep initialized programs in cash
	private List<ProgramWrapper> programsCash = null;
	/**
	 * Stays null until `createDialogArea` runs.
	 */
	private Button browseExternalEditorsButton;
	private Button okButton;
	/**
	 * Set only through `setSelectedProgram` on OK; it stays null if the dialog is cancelled or
	 * closed without a selection.
	 */
	private ProgramWrapper selectedLauncher;
	/**
	 * File dialog filter patterns: on win32, executables, batch files and then all files; on other
	 * platforms, every file.
	 */
	private static String[] Executable_Filters = { "*" };
	static {
		if (SWT.getPlatform().equals("win32"))
			Executable_Filters = new String[] { "*.exe", "*.bat", "*.*" };
	}

	public ProgramSelectionDialog(Shell parentShell) {
		// The list is filled before any widget exists, because the content provider reads it once
		// the viewer's input is set.
		super(parentShell);
		
		// init list if it is necessary
		if(programsCash == null || programsCash.isEmpty())
		{
			programsCash = Collections
					.synchronizedList(new ArrayList<ProgramWrapper>());
			// Saved editors are added before the system programs, so they appear at the top of the
			// table.
			getSavedExternalEditors();
			Program[] availblePrograms = getAllPrograms();
			for (int i = 0; i < availblePrograms.length; i++) {
				programsCash.add(new ProgramWrapper(availblePrograms[i]));
			}

		}
	}

	/**
	 * @return the dialog body
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogComposite = ((Composite) super.createDialogArea(parent));
		// Two columns: the first row holds the filter label and text, and the table and browse
		// button each span both columns.
		dialogComposite.setLayout(new GridLayout(2, false));
		dialogComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label filterLabel = new Label(dialogComposite, SWT.NONE);
		filterLabel.setText(WorkplacePlugin.getResourceString("OpenWithAction.ProgramSelectionDialog.label.filter"));

		filterText = new Text(dialogComposite, SWT.BORDER);
		filterText.setLayoutData(new GridData(TABLE_WIDTH_HINT
				- filterLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x,
				SWT.DEFAULT));
		filterText.addModifyListener(filterModifyListener);

		// the table for showing programs
		programTable = new Table(dialogComposite, SWT.V_SCROLL | SWT.SINGLE
				| SWT.FULL_SELECTION | SWT.BORDER | SWT.RESIZE);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.widthHint = TABLE_WIDTH_HINT;
		gridData.heightHint = 300;
		gridData.horizontalSpan = 2;
		programTable.setLayoutData(gridData);
		programTable.setLinesVisible(false);
		programColumn = new TableColumn(programTable, SWT.NONE);

		programTableLayout = new TableLayout();
		// One column that takes all spare width (weight 100), is at least 160 pixels wide and can
		// be resized.
		programTableLayout.addColumnData(new ColumnWeightData(100,
				160, true));
		programTable.setLayout(programTableLayout);
		programTableViewer = new TableViewer(programTable);
		programTableViewer.setContentProvider(programContentProvider);
		programTableViewer.setLabelProvider(new ProgramLabelProvider());
		// The input object is only a placeholder; the content provider ignores it and returns the
		// list.
		programTableViewer.setInput(new Object());
		// Keeps the OK button's state in step with the selection; it relies on
		// `createButtonsForButtonBar` having set `okButton` before the first selection event.
		programTableViewer
				.addPostSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						IStructuredSelection selection = (IStructuredSelection) programTableViewer
								.getSelection();
						if (selection != null && !selection.isEmpty())
							okButton.setEnabled(true);
						else
							okButton.setEnabled(false);
					}
				});
		// Set after the providers, so rows are filtered from the first refresh onward.
		programTableViewer.setFilters(new ViewerFilter[] {tableFilter});
		// browse button
		browseExternalEditorsButton = new Button(dialogComposite, SWT.PUSH);
		browseExternalEditorsButton.setText(WorkplacePlugin.getResourceString("OpenWithAction.ProgramSelectionDialog.button.browse"));
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		browseExternalEditorsButton.setLayoutData(gridData);
		browseExternalEditorsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				promptForExternalEditor();
			}
		});

		return dialogComposite;
	}

	/**
	 * Create the 'Ok' and 'Cancel' buttons. The 'Ok' button is disabled until a
	 * selection is made.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		// disable 'Ok' button initially
		okButton.setEnabled(false);
	}

	/**
	 * Set dialog title.
	 * 
	 */

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(WorkplacePlugin.getResourceString("OpenWithAction.ProgramSelectionDialog.title"));
	}

	/**
	 * Store the selected program when the 'Ok' button is pressed.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// Only OK records a selection; every button id, including Cancel, still goes to the
		// superclass, which closes the dialog.
		if (buttonId == IDialogConstants.OK_ID) {
			IStructuredSelection selection = (IStructuredSelection) programTableViewer
					.getSelection();
			if (selection != null && !selection.isEmpty()) {
				setSelectedProgram((ProgramWrapper) selection
						.getFirstElement());
			}

		}
		super.buttonPressed(buttonId);
	}
	
	
	/**
	 * Return all programs known to the operating system.
	 * 
	 */
	
	private Program[] getAllPrograms() {		
		return Program.getPrograms();
	}
	
	/**
	 * Return the selected <code>ProgramWrapper</code>
	 */

	public ProgramWrapper getSelectedLauncher() {
		return selectedLauncher;
	}

	/**
	 * Set the selected <code>ProgramWrapper</code>
	 */

	public void setSelectedProgram(ProgramWrapper selectedLauncher) {
		this.selectedLauncher = selectedLauncher;
	}
	
	/**
	 * Prompt the user for an external editor.
	 */
	protected void promptForExternalEditor() {
		// Primary modal, so the program dialog cannot be used while the file chooser is open.
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.PRIMARY_MODAL);
		dialog.setFilterExtensions(Executable_Filters);
		String selectedFileName = dialog.open();

		// A null name means the file chooser was cancelled; nothing is added and the dialog stays
		// open.
		if (selectedFileName != null) {
			final EditorDescriptor descriptor = EditorDescriptor
					.createForProgram(selectedFileName);
			ProgramWrapper newType = new ProgramWrapper(descriptor,
					selectedFileName);
			// The new wrapper goes into the list so it is saved on close, and into the viewer so
			// it shows without a full refresh. The filter is cleared first so the new row is visible.
			filterText.setText("");
			programsCash.add(newType);
			programTableViewer.add(newType);
			// The new row was added last and the filter is empty, so the last index is that row;
			// selecting it on the widget lets the viewer's selection return it.
			programTableViewer.getTable().setSelection(
					programTableViewer.getTable().getItemCount() - 1);
			// Accepts the new editor at once: the OK path stores the selected row and closes the
			// dialog.
			buttonPressed(IDialogConstants.OK_ID);
		}
	}
	
	public boolean close()
	{
		// Every wrapper made its own image, so each one is disposed here; the check avoids
		// disposing an image twice.
		for (ProgramWrapper wrapper : programsCash) {
			Image image = wrapper.getLauncherImage();
			if (image != null && !image.isDisposed())
				image.dispose();
			
		}
		// Must run before the list is cleared, since it collects paths from the list; it uses only
		// paths, so the images disposed above do not matter.
		saveExternalEditors();
		programsCash.clear();
			
		return super.close();	
	}
	
	/**
	 * Get saved external editors from the dialog settings file.
	 */
	private void getSavedExternalEditors() {
		// If there is no settings file, nothing is restored, and only system programs are listed.
		if (dialogSettingsFile.exists()) {
			DialogSettings dialogSettings = new DialogSettings(getClass()
					.getName());
			try {
				// If loading throws, the error is printed and no saved editor is added; system
				// programs are still listed afterward.
				dialogSettings.load(dialogSettingsFile.getAbsolutePath());
				// if there is editor, restore it
				String[] editorPaths = dialogSettings.getSection(
						EDITORS_SECTION).getArray(EDITOR_PATHS_KEY);
				// Each stored path becomes a program-based editor descriptor, wrapped with the
				// same path so it can be saved again.
				for (String path : editorPaths) {
					EditorDescriptor descriptor = EditorDescriptor
							.createForProgram(path);
					ProgramWrapper newType = new ProgramWrapper(descriptor,
							path);
					programsCash.add(newType);					
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
		
	private void saveExternalEditors() {
		// Builds a fresh settings tree each time, so the file holds exactly the editors in the
		// current list and drops any that are no longer there.
		DialogSettings dialogSettings = new DialogSettings(getClass().getName());
		DialogSettings externalEditorsSetting = new DialogSettings(
				EDITORS_SECTION);
		List<String> externalEditorPaths = new ArrayList<String>();
		for (ProgramWrapper wrapper : programsCash) {
			// Only file-based editors are saved; system programs are read again from the operating
			// system each time the dialog is built.
			if (wrapper.getLauncher() instanceof IEditorDescriptor)
				externalEditorPaths.add(wrapper.getLauncherPath());
		}
		externalEditorsSetting.put(EDITOR_PATHS_KEY, externalEditorPaths
				.toArray(new String[externalEditorPaths.size()]));
		dialogSettings.addSection(externalEditorsSetting);
		try {
			// Creates the file only if it is missing; `save` then writes the contents.
			dialogSettingsFile.createNewFile();
			dialogSettings.save(dialogSettingsFile.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	

	/*
	 * Content Provider for table with available external programs.
	 */
	private IStructuredContentProvider programContentProvider = new IStructuredContentProvider() {

		public Object[] getElements(Object inputElement) {
			if (programsCash != null) {
				// Returns a snapshot array, so later changes to the list show only after a refresh
				// or an explicit viewer add.
				return programsCash.toArray();
			}
			return new Object[] {};
		}

		public void dispose() {

		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	};

	/*
	 * LabelProvider for table with available external programs.
	 */
	class ProgramLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		/**
		 * There is one column, so the index is ignored and every row shows the launcher name.
		 */
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof ProgramWrapper)
				return ((ProgramWrapper) element).getLauncherName();
			return "";
		}

		public Image getColumnImage(Object element, int columnIndex) {
			if (element instanceof ProgramWrapper) {
				Image image = ((ProgramWrapper) element).getLauncherImage();
				if (image != null)
					return image;
			}
			return null;
		}
	}

	
	/**
	 * Case-insensitive substring match on the launcher name; for example, the clause "Pad" keeps
	 * "Notepad", because "notepad" contains "pad".
	 */
	private class ProgramTableFilter extends ViewerFilter {
		
		private String filterClause = "";
		
		@Override
		public boolean select(Viewer viewer, Object parentElement,
				Object element) {
			if(element instanceof ProgramWrapper)
			{
				boolean selected;
				ProgramWrapper wrapper = (ProgramWrapper) element;
				String filterClause = getFilterClause();
				// An empty clause keeps every wrapper without looking at its name.
				if(filterClause.equals(""))
				{
					return true;
				}
				String programName = wrapper.getLauncherName();
				programName = programName.toLowerCase();
				filterClause = filterClause.toLowerCase();
				
				selected = programName.contains(filterClause);
				
				return selected;
			}
			// Any element that is not a wrapper is always hidden.
			return false;
		}
		
		public String getFilterClause()
		{
			return filterClause;
		}
		
		public void setFilterClause(String filterString)
		{
			this.filterClause = filterString;
		}
		
	}
}
