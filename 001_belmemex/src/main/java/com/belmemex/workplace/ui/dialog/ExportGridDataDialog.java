/*
 * Collects CSV export settings in a resizable JFace title-area dialog and hands the caller the
 * rows to export. Each control's listener writes straight into a private field, and the public
 * getters read those fields. The file path is the one value taken from its control only when the
 * dialog closes. Checking or unchecking a column rebuilds the set of checked table positions and
 * re-evaluates the OK button. getExportElements passes that set to the extractor and then builds
 * the result: an optional header row followed by the extracted data rows.
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.workplace.services.print.GridDataElement;
import com.belmemex.workplace.services.print.IGridDataElement;
import com.belmemex.workplace.services.print.IGridDataExtractor;
import com.belmemex.workplace.ui.BelmemexUIConstants;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.OSPathUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * <p>
 * This class builds a dialog which offers an user to export 'Grid' (tabular) data into an CSV document.
 * </p>
 * 
 * <p>
 * The dialog supports the following features:
 * </p>
 * 
 * <ol>
 * <li>The columns which are supposed to be exported may get selected (checked) by the users. We assume that all elements are selected
 * by default. In addition, the header row may get checked.</li>
 * <li>User are also able to select some separator characters (text, field), offered CharSets and the file destination.</li>
 * </ol>
 * 
 * @see IGridDataExtractor
 * @see IGridDataElement
 * @see FieldSeparatorModel
 * @see TextSeparatorModel
 */
public class ExportGridDataDialog extends TitleAreaDialog {

  // provider for the dialog texts and for captions of buttons and labels
  private static IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter(
      "com.belmemex.workplace.ui.dialog.ExportGridDataDialog");
  /**
   * Source of the column names shown in the table and of the data rows; the table's content
   * provider treats a null value as having no columns.
   */
  private IGridDataExtractor dataMiner;
  private File selectedFile;
  /**
   * Stays at this value until the user picks an entry in the text separator combo; the combo shows
   * index 0 selected but writes nothing until a selection event fires.
   */
  private Character textSeparator = TextSeparatorModel.NONE.getCharacter();
  /**
   * Same rule as the text separator: only the field separator combo's listener changes it.
   */
  private Character fieldSeparator = FieldSeparatorModel.COMMA.getCharacter();
  /**
   * The charset combo preselects the entry equal to this platform default, so the shown choice and
   * the field agree at start.
   */
  private Charset charSet = Charset.defaultCharset();
  /**
   * False matches the initial unchecked state of the header check box.
   */
  private boolean includeHeader = false;
  /**
   * Zero-based table positions of the checked columns; rebuilt by updateColumnIndices after every
   * check change and handed to the extractor in getExportElements.
   */
  private Set<Integer> columnIndices = new HashSet<Integer>();
  private CheckboxTableViewer viewer;
  private Text filePathText;

  /**
   * Only stores the extractor and adds SWT.RESIZE to the inherited shell style; no widgets exist
   * until JFace calls createDialogArea.
   */
  public ExportGridDataDialog(final Shell shell, final IGridDataExtractor dataMiner) {
    super(shell);
    setShellStyle(getShellStyle() | SWT.RESIZE);
    setTitleImage(ImageFactory.getBannerImage(propertyGetter.getBundleProperty("dialog.image")));
    this.dataMiner = dataMiner;
  }

  /**
   * Gets the value for the selectedFile
   * 
   * @return selectedFile
   */
  public File getSelectedFile() {
    // Null until close() has run, because only close() assigns it.
    return selectedFile;
  }

  /**
   * Pushes the current column indices to the extractor before asking it for names or rows, so the
   * extracted data follows the latest check state.
   */
  public List<IGridDataElement> getExportElements() {
    List<IGridDataElement> retVal = new ArrayList<IGridDataElement>();
    // updates all selected columns which have to be part of the prepared data elements
    dataMiner.setColumnIndices(columnIndices);
    // prepare header and sets as first element if the users ask for it
    if (isIncludeHeader()) {
      // The keys run 0, 1, 2 in the order of getColumnNames, so the names "Id" and "Name" become
      // {0=Id, 1=Name}; a TreeMap keeps that ascending key order.
      Map<Integer, String> tmp = new TreeMap<Integer, String>();
      int idx = 0;
      for (String displayName : dataMiner.getColumnNames()) {
        tmp.put(idx, displayName);
        idx++;
      }
      // Added before the data rows so the header is always the first element of the list.
      retVal.add(new GridDataElement(tmp));
    }
    // retrieves the 'real' data elements and adds them to the result list
    retVal.addAll(dataMiner.extractGridData());
    // Without the header option this list holds only the extracted rows, and it may be empty.
    return retVal;
  }

  public Character getTextSeparator() {
    return textSeparator;
  }

  public Character getFieldSeparator() {
    return fieldSeparator;
  }

  public Charset getCharSet() {
    return charSet;
  }

  public boolean isIncludeHeader() {
    return includeHeader;
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    // Sets the window caption; the banner title and message are set separately in
    // createDialogArea.
    newShell.setText(propertyGetter.getBundleProperty("dialog.shell.text"));
  }

  @Override
  public boolean close() {
    // we save the current selected file before the dialog gets closed
    setSelectedFile(new File(filePathText.getText()));
    return super.close();
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    // Layout: a two-column grid holds the settings group on the left and the column table on the
    // right, with the file group spanning both columns in the row below.
    setTitle(propertyGetter.getBundleProperty("dialog.title"));
    setMessage(propertyGetter.getBundleProperty("dialog.message"));
    // main composite
    Composite viewArea = new Composite(parent, SWT.NONE);
    // The outer composite fills and grabs all available space, so resizing the shell grows the
    // dialog area.
    viewArea.setLayoutData(GridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).create());
    GridLayout viewAreaLayout = new GridLayout(2, false);
    viewAreaLayout.verticalSpacing = BelmemexUIConstants.VERTICAL_SPACING.getValue();
    viewAreaLayout.marginWidth = BelmemexUIConstants.MARGIN_WIDTH.getValue();
    viewAreaLayout.marginHeight = BelmemexUIConstants.MARGIN_HEIGHT.getValue();
    viewArea.setLayout(viewAreaLayout);

    // group for the general export settings
    Group importSettingsGroup = new Group(viewArea, SWT.NONE);
    importSettingsGroup.setText(propertyGetter.getBundleProperty("dialog.group.settings.export.title"));
    importSettingsGroup.setLayout(new RowLayout(SWT.VERTICAL));
    // fillDefaults keeps the settings group at its preferred size, leaving extra width to the
    // other cells.
    importSettingsGroup.setLayoutData(GridDataFactory.fillDefaults().create());
    buildExportSettingsControls(importSettingsGroup);

    Composite tableArea = new Composite(viewArea, SWT.NONE);
    tableArea.setLayout(new GridLayout());
    tableArea.setLayoutData(GridDataFactory.swtDefaults().align(GridData.FILL, GridData.BEGINNING).create());
    // builds the whole table area
    buildExportColumnsTable(tableArea);

    Group groupFile = new Group(viewArea, SWT.NONE);
    groupFile.setText(propertyGetter.getBundleProperty("dialog.group.file.export.title"));
    // span(2, 1) places the file group on its own row beneath the settings group and the table.
    groupFile.setLayoutData(GridDataFactory.swtDefaults().align(GridData.FILL, GridData.BEGINNING).grab(true, true)
        .span(2, 1).create());
    groupFile.setLayout(new GridLayout());

    buildExportFileControls(groupFile);
    return viewArea;
  }

  /**
   * Builds the 'export-settings' group.
   * 
   * @param exportSettingsGroup
   *          the composite which gets the SWT controls
   */
  private void buildExportSettingsControls(Composite exportSettingsGroup) {
    // check-button
    final Button checkExportColumns = new Button(exportSettingsGroup, SWT.CHECK);
    // This check box sets includeHeader, which controls whether getExportElements puts a header
    // row first.
    checkExportColumns.setText(propertyGetter
        .getBundleProperty("dialog.group.settings.export.button.check.exportColumns"));
    checkExportColumns.setSelection(false);
    checkExportColumns.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        ExportGridDataDialog.this.setIncludeHeader(checkExportColumns.getSelection());
      }
    });

    Composite comboComposite = new Composite(exportSettingsGroup, SWT.NONE);
    GridLayout comboLayout = new GridLayout(2, false);
    comboLayout.horizontalSpacing = BelmemexUIConstants.HORIZONTAL_SPACING_TINY.getValue();
    comboComposite.setLayout(comboLayout);

    // charset
    Label labelCharset = new Label(comboComposite, SWT.NONE);
    labelCharset.setText(propertyGetter.getBundleProperty("dialog.group.settings.export.label.encoding"));
    labelCharset.setLayoutData(GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).grab(false, false)
        .create());

    final Combo comboCharset = new Combo(comboComposite, SWT.DROP_DOWN);
    comboCharset.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false)
        .create());
    // availableCharsets is a map sorted by canonical charset name. Copying its values into an
    // array fixes an order in which array index equals combo item index, and the selection
    // listener relies on that.
    SortedMap<String, Charset> sortedSets = Charset.availableCharsets();
    Charset defaultCharSet = Charset.defaultCharset();
    int idx = 0, defaultIdx = 0;
    final Charset[] availableCharsets = new Charset[sortedSets.values().size()];
    sortedSets.values().toArray(availableCharsets);
    for (Charset cs : availableCharsets) {
      comboCharset.add(new StringBuilder(cs.displayName()).toString());
      // Remembers the position of the platform default charset so it can be preselected; index 0
      // is used if no entry matches.
      if (cs.equals(defaultCharSet)) {
        defaultIdx = idx;
      }
      idx++;
    }
    comboCharset.select(defaultIdx);
    comboCharset.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        int index = comboCharset.getSelectionIndex();
        // Maps the combo index straight back into the array filled in the same order as the combo
        // items.
        ExportGridDataDialog.this.setCharSet(availableCharsets[index]);
      }
    });

    // field separator
    Label labelFieldSeparator = new Label(comboComposite, SWT.NONE);
    labelFieldSeparator.setText(propertyGetter.getBundleProperty("dialog.group.settings.export.label.fieldSeparator"));
    labelFieldSeparator.setLayoutData(GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).grab(false, false)
        .create());

    final Combo comboFieldSeparator = new Combo(comboComposite, SWT.DROP_DOWN);
    comboFieldSeparator.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false)
        .create());
    // The items are added in enum declaration order, so each combo index equals the ordinal of the
    // model it shows.
    for (FieldSeparatorModel model : FieldSeparatorModel.values()) {
      comboFieldSeparator.add(model.getDisplayName());
    }
    comboFieldSeparator.select(0);
    comboFieldSeparator.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        int index = comboFieldSeparator.getSelectionIndex();
        // Finds the model whose ordinal equals the selected index; if none matches, the field
        // separator keeps its previous value.
        for (FieldSeparatorModel model : FieldSeparatorModel.values()) {
          if (model.ordinal() == index) {
            ExportGridDataDialog.this.setFieldSeparator(model.getCharacter());
            break;
          }
        }
      }
    });

    // text separator

    Label labelTextSeparator = new Label(comboComposite, SWT.NONE);
    labelTextSeparator.setText(propertyGetter.getBundleProperty("dialog.group.settings.export.label.textSeparator"));
    labelTextSeparator.setLayoutData(GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).grab(false, false)
        .create());

    final Combo comboTextSeparator = new Combo(comboComposite, SWT.DROP_DOWN);
    comboTextSeparator.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false)
        .create());
    // Same index-equals-ordinal arrangement as the field separator combo.
    for (TextSeparatorModel model : TextSeparatorModel.values()) {
      comboTextSeparator.add(model.getDisplayName());
    }
    comboTextSeparator.select(0);
    comboTextSeparator.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        int index = comboTextSeparator.getSelectionIndex();
        // Searches by ordinal; with no match the text separator stays unchanged.
        for (TextSeparatorModel model : TextSeparatorModel.values()) {
          if (model.ordinal() == index) {
            ExportGridDataDialog.this.setTextSeparator(model.getCharacter());
            break;
          }
        }
      }
    });
  }

  /**
   * Builds the the option and controls within the 'columns' composite.
   * 
   * @param tableArea
   *          the composite which gets the SWT controls
   */
  private void buildExportColumnsTable(Composite tableArea) {
    // A check-list viewer gives each column name a check box; MULTI allows selecting several rows
    // at once.
    viewer = CheckboxTableViewer.newCheckList(tableArea, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
    final Table table = viewer.getTable();
    table.setHeaderVisible(true);
    // The width hint of 100 keeps the table narrow; grab(true, false) lets it widen but not take
    // extra height.
    table.setLayoutData(GridDataFactory.swtDefaults().align(GridData.FILL, SWT.BEGINNING).hint(100, SWT.DEFAULT)
        .grab(true, false).create());

    TableColumn column = new TableColumn(table, SWT.NONE);
    column.setText(propertyGetter.getBundleProperty("dialog.table.export.header"));

    TableLayout layout = new TableLayout();
    // A single weight-100 column takes the table's whole width.
    layout.addColumnData(new ColumnWeightData(100));
    table.setLayout(layout);

    // Ignores the viewer input and rereads the extractor's column names on each refresh, so row i
    // in the table shows column name i.
    viewer.setContentProvider(new IStructuredContentProvider() {
      @Override
      public void dispose() {
      }

      @Override
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      }

      @Override
      public Object[] getElements(Object inputElement) {
        if (dataMiner == null) {
          return new Object[] {};
        }
        return dataMiner.getColumnNames().toArray();
      }
    });

    viewer.setLabelProvider(new ITableLabelProvider() {
      @Override
      public void removeListener(ILabelProviderListener listener) {
      }

      @Override
      public boolean isLabelProperty(Object element, String property) {
        return false;
      }

      @Override
      public void dispose() {
      }

      @Override
      public void addListener(ILabelProviderListener listener) {
      }

      @Override
      public String getColumnText(Object element, int columnIndex) {
        // Column names are shown with toString(); the one table column ignores columnIndex.
        return element.toString();
      }

      @Override
      public Image getColumnImage(Object element, int columnIndex) {
        return null;
      }
    });
    // The dummy input exists only to start a refresh that calls getElements; the provider never
    // looks at it.
    viewer.setInput(new Object());
    // Every column starts checked, and the next call syncs columnIndices with that state before
    // any user action.
    viewer.setAllChecked(true);
    // updates the member which hold the related (checked) indices of all columns
    updateColumnIndices(viewer);

    viewer.addCheckStateListener(new ICheckStateListener() {
      @Override
      public void checkStateChanged(CheckStateChangedEvent event) {
        // recalculates the related indices
        updateColumnIndices(viewer);
        updateOkButton();
      }
    });

    // build the composition holding the select/deselect buttons
    Composite secondComposition = new Composite(tableArea, SWT.NONE);
    GridLayout glayout = new GridLayout();
    // Dialog.createButton adds one to the parent GridLayout's column count for each button it
    // creates, so starting at zero gives one column per button and lays both buttons out in a
    // single row.
    glayout.numColumns = 0;
    secondComposition.setLayout(glayout);
    secondComposition.setLayoutData(GridDataFactory.swtDefaults().align(SWT.END, SWT.END).grab(true, false)
        .create());

    // The custom ids keep these buttons apart from OK and Cancel; the inherited buttonPressed acts
    // only on those two, so the work is done by the listeners added here.
    Button selectAll = createButton(secondComposition, 101, propertyGetter
        .getBundleProperty("dialog.table.export.buttons.selectAll"), false);
    selectAll.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        viewer.setAllChecked(true);
        // recalculates the related indices
        updateColumnIndices(viewer);
        updateOkButton();
      }
    });

    Button deselectAll = createButton(secondComposition, 102, propertyGetter
        .getBundleProperty("dialog.table.export.buttons.deselectAll"), false);
    deselectAll.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // setAllChecked fires no check-state events, so the indices and the OK button are updated
        // by hand, exactly as in the select-all handler.
        viewer.setAllChecked(false);
        updateColumnIndices(viewer);
        updateOkButton();
      }
    });

  }

  /**
   * Builds the the option and controls within the 'filePath' composite.
   * 
   * @param groupFile
   *          the composite which gets the SWT controls
   */
  private void buildExportFileControls(Composite groupFile) {

    filePathText = new Text(groupFile, SWT.BORDER);
    filePathText.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
    // Default target is export.csv in the platform's default dialog folder, joined with the OS
    // file separator.
    StringBuilder path = new StringBuilder(OSPathUtil.getDefaultDialogFolder()).append(File.separator).append(
        "export.csv");
    filePathText.setText(path.toString());
    // Added after the initial setText, so filling in the default path does not call updateOkButton
    // before the dialog's buttons exist.
    filePathText.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        updateOkButton();
      }
    });

    Button buttonBrowse = createButton(groupFile, 103, propertyGetter
        .getBundleProperty("dialog.group.file.export.button.browse"), false);
    buttonBrowse.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // With setOverwrite(true), the SWT save dialog asks for confirmation before an existing
        // file is chosen.
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setFilterExtensions(new String[] { "*.csv" });
        dialog.setOverwrite(true);
        String path = dialog.open();
        // Null means the user cancelled, and the text field keeps its previous path.
        if (path != null) {
          // The test is case-sensitive: "report" becomes "report.csv", and "REPORT.CSV" becomes
          // "REPORT.CSV.csv".
          if (!path.endsWith(".csv")) {
            path = path + ".csv";
          }
          filePathText.setText(path);
        }
        updateOkButton();
      }
    });
  }

  /**
   * Updates the 'ok'-button. The button will be enabled, if there are selected columns and if a non-empty file path is set
   */
  private void updateOkButton() {
    // A path made only of spaces passes the empty-string check; only an empty field or zero
    // checked columns disable OK.
    if ((viewer != null) && (viewer.getCheckedElements().length > 0) && (filePathText != null)
        && (!filePathText.getText().equals(""))) {
      getButton(IDialogConstants.OK_ID).setEnabled(true);
    } else {
      getButton(IDialogConstants.OK_ID).setEnabled(false);
    }
  }

  /**
   * These private setters are called only from the widget listeners built in
   * buildExportSettingsControls.
   */
  private void setTextSeparator(Character character) {
    this.textSeparator = character;
  }

  private void setFieldSeparator(Character character) {
    this.fieldSeparator = character;
  }

  private void setCharSet(Charset set) {
    this.charSet = set;
  }

  private void setIncludeHeader(boolean newVal) {
    this.includeHeader = newVal;
  }

  /**
   * Calculates the related column indices of all checked (selected) elements which will be exported. Since the user is able to
   * deselect columns, we cannot access the indices in general.
   * 
   * @param givenViewer
   *          which hold the corresponding Table and checked elements.
   */
  private void updateColumnIndices(CheckboxTableViewer givenViewer) {
    // The set is cleared first so that unchecked columns drop out. For three columns with only the
    // middle one unchecked, the result is {0, 2}.
    columnIndices.clear();
    Table tab = givenViewer.getTable();
    for (int i = 0; i < tab.getItems().length; i++) {
      // Table positions match the order of getColumnNames, so each index refers to the extractor's
      // column at that position.
      if (givenViewer.getChecked(givenViewer.getElementAt(i))) {
        columnIndices.add(i);
      }
    }
  }

  /**
   * Sets the selected file.
   * 
   * @param newFile
   *          the new value which is given by the user
   */
  private void setSelectedFile(File newFile) {
    // Called only from close(), so the file reflects the text field at the moment the dialog
    // closed.
    this.selectedFile = newFile;
  }
}
