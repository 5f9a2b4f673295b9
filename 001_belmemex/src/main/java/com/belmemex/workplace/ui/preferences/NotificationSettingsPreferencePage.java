/*
 * Shows a preference page that lists every notification event type in a table, with one row per
 * type holding its name and four on/off flags: monitoring, audio, balloon and red mark. init loads
 * the labels, the checkbox images and the event type set from the business layer. createContents
 * then builds the table viewer, whose content provider reads that shared set and whose cell
 * modifier edits the EventType objects in place. Nothing is written back until apply, OK or
 * defaults pass the whole set to the business layer. The three sub-flags can only be edited while
 * monitoring is on for their row, and are otherwise drawn with disabled icons and gray text.
 */
package com.belmemex.workplace.ui.preferences;

import com.belmemex.changelogs.bl.BLLayer;
import com.belmemex.changelogs.vobjects.EventType;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.util.UIPropertiesHelper;

import java.util.Set;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class NotificationSettingsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	private TableViewer viewer;
	/**
	 * Shared by the content provider, the cell modifier and apply/defaults. It stays null if
	 * loading in init fails, which leaves the table empty and makes apply fall back to the
	 * superclass and defaults do nothing.
	 */
	private Set<EventType> eventTypes;
	/**
	 * Empty until init fills it from the UI properties; getBooleanText returns this or
	 * disabledText for each flag cell.
	 */
	private String enabledText = "";
	private String disabledText = "";
	/**
	 * Four checkbox icons loaded in init; getBooleanImage picks one from a flag value and whether
	 * its row is active.
	 */
	private Image checkedImage;
	private Image checkedDisabledImage;
	private Image uncheckedImage;
	private Image uncheckedDisabledImage;

	public NotificationSettingsPreferencePage() {
		super();
		setDescription(UIPropertiesHelper.getProperty("preference.notification.settings.description"));
		setImageDescriptor(ImageFactory.getImageDescriptor(UIPropertiesHelper
				.getProperty("preference.notification.image")));
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite root = new Composite(parent, SWT.NONE);
		// FillLayout makes the single table fill the whole page area.
		root.setLayout(new FillLayout());
		
		createContent(root);
		
		return root;
	}

	/**
	 * The workbench calls this before createContents, so the texts, images and event types are
	 * ready when the table first asks for them.
	 */
	public void init(IWorkbench workbench) {
		enabledText = UIPropertiesHelper.getProperty("preference.notification.settings.enabled");
		disabledText = UIPropertiesHelper.getProperty("preference.notification.settings.disabled");
		checkedImage = ImageFactory.getImage("checkbox.png");
		checkedDisabledImage = ImageFactory.getImage("checkbox_disabled.png");
		uncheckedImage = ImageFactory.getImage("checkbox_unchecked.png");
		uncheckedDisabledImage = ImageFactory.getImage("checkbox_unchecked_disabled.png");
		try {
			// A failure is only printed, and eventTypes then stays null on a first load.
			eventTypes = BLLayer.getAllNotificationEventTypes();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void performApply() {
		// The edits already sit in the EventType objects, so applying sends the whole set back in
		// one call.
		if (eventTypes != null) {
			BLLayer.getInstance().updateNotificationEventType(eventTypes);
		} else
			super.performApply();
	}
	
	@Override
	protected void performDefaults() {
		if (eventTypes == null)
			return;
		for (EventType event : eventTypes) {
			// Defaults switch every flag on for every event type and save at once, before the
			// refresh redraws the rows.
			event.setDoMonitoring(true);
			event.setIsAudio(true);
			event.setIsBaloon(true);
			event.setIsRedMark(true);
		}
		BLLayer.getInstance().updateNotificationEventType(eventTypes);
		viewer.refresh();
	}

	@Override
	public boolean performOk() {
		// Returns true so the dialog closes even when there was nothing to save.
		if (eventTypes != null)
			this.performApply();
		return true;
	}
	
	@Override
	protected Button getDefaultsButton() {
		// the defaults button is always disabled on this page
		Button button = super.getDefaultsButton();
		button.setEnabled(false);
		return button;
	}

	private void createContent(Composite parent) {
		// V_SCROLL lets a long list of event types scroll; FULL_SELECTION highlights whole rows.
		viewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);

		Table table = viewer.getTable();

		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		TableLayout tableLayout = new TableLayout();
		// The weights sum to 100: the name column gets 40 percent of the width and each of the
		// four flag columns gets 15 percent.
		tableLayout.addColumnData(new ColumnWeightData(40));
		tableLayout.addColumnData(new ColumnWeightData(15));
		tableLayout.addColumnData(new ColumnWeightData(15));
		tableLayout.addColumnData(new ColumnWeightData(15));
		tableLayout.addColumnData(new ColumnWeightData(15));

		// This column order, the cell editor array and the column property array must line up
		// index by index, since JFace maps a column to its editor and property string by position.
		TableColumn column0 = new TableColumn(table, SWT.NONE);
		column0.setText(UIPropertiesHelper.getProperty("preference.notification.settings.table.column.name"));
		column0.setAlignment(SWT.LEFT);

		TableColumn column1 = new TableColumn(table, SWT.NONE);
		column1.setText(UIPropertiesHelper.getProperty("preference.notification.settings.table.column.monitor"));

		TableColumn column2 = new TableColumn(table, SWT.NONE);
		column2.setText(UIPropertiesHelper.getProperty("preference.notification.settings.table.column.audio"));

		TableColumn column3 = new TableColumn(table, SWT.NONE);
		column3.setText(UIPropertiesHelper.getProperty("preference.notification.settings.table.column.balloon"));

		TableColumn column4 = new TableColumn(table, SWT.NONE);
		column4.setText(UIPropertiesHelper.getProperty("preference.notification.settings.table.column.redMark"));

		table.setLayout(tableLayout);

		viewer.setContentProvider(contentProvider);
		viewer.setLabelProvider(new NotificationSettingTableLabelProvider());

		viewer.setCellModifier(new ICellModifier() {

			// Name is read-only and monitoring is always editable. The other three flags can only
			// change while monitoring is on, so turning monitoring off freezes them at their
			// current values.
			public boolean canModify(Object element, String property) {
				if (element instanceof EventType) {
					EventType eventType = (EventType) element;
					if (property.equals(EventTypeProperties.NAME.toString()))
						return false;
					else if (property.equals(EventTypeProperties.MONITOR.toString()))
						return true;
					else if (property.equals(EventTypeProperties.AUDIO.toString()))
						return eventType.getDoMonitoring();
					else if (property.equals(EventTypeProperties.BALLOON.toString()))
						return eventType.getDoMonitoring();
					else if (property.equals(EventTypeProperties.REDMARK.toString()))
						return eventType.getDoMonitoring();
				}
				return false;
			}

			// Returns the Boolean the CheckboxCellEditor starts from; the empty string is the
			// fallback for unknown elements or properties.
			public Object getValue(Object element, String property) {
				if (element instanceof EventType) {
					EventType eventType = (EventType) element;
					if (property.equals(EventTypeProperties.NAME.toString()))
						return eventType.getName();
					else if (property.equals(EventTypeProperties.MONITOR.toString()))
						return eventType.getDoMonitoring();
					else if (property.equals(EventTypeProperties.AUDIO.toString()))
						return eventType.getIsAudio();
					else if (property.equals(EventTypeProperties.BALLOON.toString()))
						return eventType.getIsBaloon();
					else if (property.equals(EventTypeProperties.REDMARK.toString()))
						return eventType.getIsRedMark();
				}
				return "";
			}

			public void modify(Object element, String property, Object value) {
				// JFace passes modify the TableItem rather than the row element, so the EventType
				// is read from the item's data.
				Object data = ((TableItem) element).getData();
				// Only Boolean values from the checkbox editors are applied; a click passes the
				// toggled value, so true becomes false.
				if (data instanceof EventType && value instanceof Boolean) {
					EventType eventType = (EventType) data;
					Boolean v = (Boolean) value;
					if (property.equals(EventTypeProperties.MONITOR.toString()))
						eventType.setDoMonitoring(v);
					if (property.equals(EventTypeProperties.AUDIO.toString()))
						eventType.setIsAudio(v);
					if (property.equals(EventTypeProperties.BALLOON.toString()))
						eventType.setIsBaloon(v);
					if (property.equals(EventTypeProperties.REDMARK.toString()))
						eventType.setIsRedMark(v);
					// Refreshing just this row updates its texts, icons and gray state; the change
					// stays in memory until apply.
					viewer.refresh(eventType);
				}
			}

		});

		// The name column also gets a checkbox editor, but canModify returns false for it, so it
		// never opens.
		viewer.setCellEditors(new CellEditor[] { new CheckboxCellEditor(table), new CheckboxCellEditor(table),
				new CheckboxCellEditor(table), new CheckboxCellEditor(table), new CheckboxCellEditor(table) });

		viewer.setColumnProperties(new String[] { EventTypeProperties.NAME.toString(),
				EventTypeProperties.MONITOR.toString(), EventTypeProperties.AUDIO.toString(),
				EventTypeProperties.BALLOON.toString(), EventTypeProperties.REDMARK.toString() });

		ColumnViewerEditorActivationStrategy activationSupport = new ColumnViewerEditorActivationStrategy(viewer);

		// ColumnViewerEditor feature flags
		int feature = ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR
				| ColumnViewerEditor.TABBING_VERTICAL;

		// The focus cell manager is null. The flags let Tab move across a row, wrap to the
		// neighboring row and move vertically between editable cells.
		TableViewerEditor.create(viewer, null, activationSupport, feature);

		// The content provider ignores the input, so any object works here; setting it is what
		// makes the viewer call getElements and fill the rows.
		viewer.setInput(new Object());
	}

	private String getBooleanText(boolean isEnabled) {
		return isEnabled ? enabledText : disabledText;
	}

	/**
	 * isChecked is the flag value and isRowActive whether the row is active. Each of the four
	 * combinations picks a checked or unchecked image in normal or disabled look.
	 */
	private Image getBooleanImage(boolean isChecked, boolean isRowActive) {
		if (isChecked && isRowActive)
			return checkedImage;
		if (isChecked && !isRowActive)
			return checkedDisabledImage;
		if (!isChecked && isRowActive)
			return uncheckedImage;

		return uncheckedDisabledImage;
	}

	/**
	 * Returns the current eventTypes as an array, or no rows when loading failed. The set's
	 * iteration order decides the row order.
	 */
	private IStructuredContentProvider contentProvider = new IStructuredContentProvider() {

		public Object[] getElements(Object inputElement) {
			if (eventTypes != null)
				return eventTypes.toArray();
			else
				return new Object[0];
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}

		public void dispose() {

		}

	};

	private class NotificationSettingTableLabelProvider implements ITableLabelProvider, ITableColorProvider {
		/**
		 * Column 0 shows the name, and each flag column shows the enabled or disabled text beside
		 * its icon.
		 */
		public String getColumnText(Object element, int columnIndex) {
			String columnText = "";
			if (element instanceof EventType) {
				EventType eventType = (EventType) element;
				switch (columnIndex) {
				case 0:
					columnText = eventType.getName();
					break;
				case 1:
					columnText = getBooleanText(eventType.getDoMonitoring());
					break;
				case 2:
					columnText = getBooleanText(eventType.getIsAudio());
					break;
				case 3:
					columnText = getBooleanText(eventType.getIsBaloon());
					break;
				case 4:
					columnText = getBooleanText(eventType.getIsRedMark());
					break;
				}
			}
			return columnText;
		}

		/**
		 * Monitoring in column 1 always uses the active look, while columns 2 to 4 use the
		 * disabled look when monitoring is off. For example, audio on with monitoring off gives
		 * the checked-disabled icon. Column 0 has no icon.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			Image image = null;
			if (element instanceof EventType) {
				EventType eventType = (EventType) element;
				switch (columnIndex) {
				case 0:
					break;
				case 1:
					image = getBooleanImage(eventType.getDoMonitoring(), true);
					break;
				case 2:
					image = getBooleanImage(eventType.getIsAudio(), eventType.getDoMonitoring());
					break;
				case 3:
					image = getBooleanImage(eventType.getIsBaloon(), eventType.getDoMonitoring());
					break;
				case 4:
					image = getBooleanImage(eventType.getIsRedMark(), eventType.getDoMonitoring());
					break;
				}

			}
			return image;
		}

		public boolean isLabelProperty(Object element, String property) {
			// Returning true makes the viewer relabel a row on any property update.
			return true;
		}

		public Color getBackground(Object element, int columnIndex) {
			return null;
		}

		public Color getForeground(Object element, int columnIndex) {
			if (element instanceof EventType) {
				EventType eventType = (EventType) element;
				// Columns 2 to 4 get gray text when monitoring is off; null keeps the table's
				// default color.
				if (columnIndex > 1 && !eventType.getDoMonitoring())
					return Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
			}
			return null;
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void removeListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

	}

	/**
	 * Keys used as the viewer's column properties; toString yields the lowercase key that the cell
	 * modifier compares against.
	 */
	private enum EventTypeProperties {
		NAME("name"), MONITOR("monitor"), AUDIO("audio"), BALLOON("balloon"), REDMARK("redmark");

		private String name;

		EventTypeProperties(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

}
