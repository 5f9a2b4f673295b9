/*
 * Builds an SWT panel that shows one global space: its title, creation date, creator and
 * description, plus the name, version and provider of its business model, with buttons for
 * properties, delete and deploy. The constructor creates the three actions and an object-change
 * listener, all bound to the same adapter. createControl builds the widget tree, fills it through
 * fillData, wires the buttons in initEvents and then registers the listener on the personal
 * connection. A matching change event makes the listener re-run fillData on the UI thread, and
 * disposing the root composite unregisters the listener again.
 */
package com.belmemex.workplace.ui;

import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.services.Personal;

import java.text.SimpleDateFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * setInput does nothing, so every value shown comes from the adapter given to the constructor,
 * never from a later input object.
 */
public class GlobalSpaceViewControl implements ISpaceViewControl {

	/**
	 * Every displayed value comes from here; fillData calls getGlobalSpaceInfo() again for each
	 * field, so a refresh shows whatever info object the adapter holds at that moment.
	 */
	private IGlobalSpaceAdapter globalSpaceAdapter;

	// controls
	private Composite composite;

	/**
	 * These value labels are written only by fillData; the caption labels beside them are local to
	 * createControl and never change after creation.
	 */
	private CLabel nameLabel;

	private CLabel dateCreatedLabel;

	private CLabel creatorLabel;

	private CLabel sizeLabel;

	private Button deleteButton;

	private Button moveButton;

	private Button backupButton;

	private Button restoreButton;

	private Text descriptionText;

	private CLabel bmNameLabel;

	private CLabel bmVersionLabel;

	private CLabel bmProviderLabel;

	private Button deployButton;
	
	//actions
	DeleteGlobalSpaceAction deleteGlobalSpaceAction;
	
	/**
	 * The actions are created once in the constructor, and createControl reads their isEnabled()
	 * only once, so button enablement does not follow later changes in the actions' state.
	 */
	DeployNewModelAction deployNewModelAction;
	
	PropertiesGlobalSpaceAction propertiesGlobalSpaceAction;

	private Button propertiesButton;

	// listeners
	private IObjectChangeListener gsInfoListener;

	/**
	 * The listener is built before the adapter field is assigned; that works because its body
	 * reads the field through GlobalSpaceViewControl.this only when an event arrives.
	 */
	public GlobalSpaceViewControl(IGlobalSpaceAdapter globalSpaceAdapter) {
		gsInfoListener = new IObjectChangeListener() {

			public void processBeforeChanging(ObjectBeforeChangeEvent objectBeforeChangeEvent) {
			}

			public void processAfterChanged(ObjectAfterChangeEvent objectAfterChangeEvent) {
				// A refresh is triggered only when the event's action equals 1 and its object
				// equals the adapter's current info; every other change to GlobalSpaceInfo objects
				// is ignored.
				if (objectAfterChangeEvent.getObject().equals(GlobalSpaceViewControl.this.globalSpaceAdapter.getGlobalSpaceInfo()) && objectAfterChangeEvent.getAction() == 1) {
					// Change events may be delivered off the display thread, and SWT widgets may
					// only be touched on that thread, so the refresh is posted there with
					// asyncExec instead of running inline.
					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
						public void run() {
							// The runnable runs later, when the view may already be disposed or
							// createControl may never have run (getControl then returns null);
							// without this guard fillData would hit disposed or null widgets.
							if (getControl() != null && !getControl().isDisposed())
								fillData();
						}
					});
				}
			}
		};

		this.globalSpaceAdapter = globalSpaceAdapter;
		deleteGlobalSpaceAction = new DeleteGlobalSpaceAction(globalSpaceAdapter);
		deployNewModelAction = new DeployNewModelAction(this.globalSpaceAdapter);
		propertiesGlobalSpaceAction = new PropertiesGlobalSpaceAction(globalSpaceAdapter);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belmemex.workplace.ui.ISpaceViewControl#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {

		// This composite is the root that getControl returns; its GridData assumes the parent uses
		// a GridLayout.
		composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		composite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		// Removing the listener when the root is disposed stops the connection from holding on to
		// this view and scheduling refreshes for widgets that no longer exist.
		composite.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				unregisterGsInfoChangeListener();
			}
		});

		nameLabel = new CLabel(composite, SWT.CENTER);
		nameLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		nameLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		// The title font is derived from the label's default: take the first FontData, add bold
		// and raise the height by 2, so a 9-point font becomes 11-point bold. Fonts made with new
		// Font must be disposed by their creator, hence the dispose listener; with no font data
		// the default font is kept.
		if (nameLabel.getFont().getFontData() != null && nameLabel.getFont().getFontData().length > 0) {
			FontData fd = nameLabel.getFont().getFontData()[0];
			fd.setStyle(fd.getStyle() | SWT.BOLD);
			fd.setHeight(fd.getHeight() + 2);
			final Font titleFont = new Font(nameLabel.getDisplay(), fd);
			nameLabel.setFont(titleFont);
			nameLabel.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					titleFont.dispose();
				}
			});
		}

		Label separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		separator.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		// Two columns: the info grid on the left, which fills the width, and the action buttons on
		// the right.
		Composite generalComposite = new Composite(composite, SWT.NONE);
		generalComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		layout = new GridLayout();
		layout.numColumns = 2;
		generalComposite.setLayout(layout);
		generalComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		// general info
		Composite infoComposite = new Composite(generalComposite, SWT.NONE);
		infoComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
		layout = new GridLayout();
		layout.numColumns = 2;
		// 20 pixels separate the caption column from the value column.
		layout.horizontalSpacing = 20;
		infoComposite.setLayout(layout);
		infoComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		Label dPropertyLabel = new Label(infoComposite, SWT.NONE);
		dPropertyLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		dPropertyLabel.setText(WorkplacePlugin.getResourceString("DynamicSpaceViewControl.dateCreated.label"));
		dateCreatedLabel = new CLabel(infoComposite, SWT.RIGHT);
		dateCreatedLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		dPropertyLabel = new Label(infoComposite, SWT.NONE);
		dPropertyLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		dPropertyLabel.setText(WorkplacePlugin.getResourceString("DynamicSpaceViewControl.creator.label"));
		creatorLabel = new CLabel(infoComposite, SWT.NONE);
		creatorLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		creatorLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		dPropertyLabel = new Label(infoComposite, SWT.NONE);
		dPropertyLabel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		dPropertyLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		dPropertyLabel.setText(WorkplacePlugin.getResourceString("DynamicSpaceViewControl.description.label"));

		// disabled wrapper keeps the description text read-only
		Composite descriptionComposite = new Composite(infoComposite, SWT.NONE);
		// The height hint fixes the description area at 60 pixels whatever the text length; with
		// SWT.WRAP and no scroll bar, longer text is cut off at the bottom.
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 60;
		descriptionComposite.setLayoutData(gd);
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		descriptionComposite.setLayout(layout);
		descriptionComposite.setEnabled(false);

		descriptionText = new Text(descriptionComposite, SWT.WRAP);
		descriptionText.setLayoutData(new GridData(GridData.FILL_BOTH));
		descriptionText.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		// buttons
		Composite buttonsComposite = new Composite(generalComposite, SWT.NONE);
		buttonsComposite.setLayoutData(new GridData(GridData.BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING));
		layout = new GridLayout();
		buttonsComposite.setLayout(layout);
		buttonsComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		// buttons backed by actions
		propertiesButton = new Button(buttonsComposite, SWT.FLAT);
		propertiesButton.setText(WorkplacePlugin.getResourceString("PropertiesGlobalSpaceAction.name")); //$NON-NLS-1$
		propertiesButton.setLayoutData(new GridData(UIConstants.BUTTON_WIDTH, UIConstants.BUTTON_HEIGHT));
		// Enablement is taken from the action once, here; the delete button below follows the same
		// rule.
		propertiesButton.setEnabled(propertiesGlobalSpaceAction.isEnabled());

		deleteButton = new Button(buttonsComposite, SWT.FLAT);
		deleteButton.setText(WorkplacePlugin.getResourceString("DeleteDynamicSpaceAction.name")); //$NON-NLS-1$
		deleteButton.setLayoutData(new GridData(UIConstants.BUTTON_WIDTH, UIConstants.BUTTON_HEIGHT));
		deleteButton.setEnabled(deleteGlobalSpaceAction.isEnabled());

		// buttons without function
		moveButton = new Button(buttonsComposite, SWT.FLAT);
		moveButton.setLayoutData(new GridData(UIConstants.BUTTON_WIDTH, UIConstants.BUTTON_HEIGHT));
		moveButton.setText(WorkplacePlugin.getResourceString("MoveGlobalSpaceAction.name")); //$NON-NLS-1$
		// Move, backup and restore are always disabled, and initEvents gives them only empty
		// selection listeners.
		moveButton.setEnabled(false);

		backupButton = new Button(buttonsComposite, SWT.FLAT);
		backupButton.setLayoutData(new GridData(UIConstants.BUTTON_WIDTH, UIConstants.BUTTON_HEIGHT));
		backupButton.setText(WorkplacePlugin.getResourceString("BackupGlobalSpaceAction.name")); //$NON-NLS-1$
		backupButton.setEnabled(false);

		restoreButton = new Button(buttonsComposite, SWT.FLAT);
		restoreButton.setLayoutData(new GridData(UIConstants.BUTTON_WIDTH, UIConstants.BUTTON_HEIGHT));
		restoreButton.setText(WorkplacePlugin.getResourceString("RestoreGlobalSpaceAction.name")); //$NON-NLS-1$
		restoreButton.setEnabled(false);

		// business model section
		Composite bmComposite = new Composite(composite, SWT.NONE);
		bmComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		layout = new GridLayout();
		layout.numColumns = 3;
		bmComposite.setLayout(layout);
		bmComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		separator = new Label(bmComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		gd = new GridData();
		gd.widthHint = 30;
		separator.setLayoutData(gd);
		separator.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		Label bmCompositeLabel = new Label(bmComposite, SWT.NONE);
		bmCompositeLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		bmCompositeLabel.setText(WorkplacePlugin.getResourceString("GlobalSpaceViewControl.businessModelLabel"));
		// Same font derivation as the title, height plus 2 but without bold; the created font is
		// again released by the label's dispose listener.
		if (bmCompositeLabel.getFont().getFontData() != null && bmCompositeLabel.getFont().getFontData().length > 0) {
			FontData fd = bmCompositeLabel.getFont().getFontData()[0];
			fd.setHeight(fd.getHeight() + 2);
			final Font headingFont = new Font(bmCompositeLabel.getDisplay(), fd);
			bmCompositeLabel.setFont(headingFont);
			bmCompositeLabel.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					headingFont.dispose();
				}
			});
		}

		separator = new Label(bmComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		separator.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		// This section repeats the general section's layout: a two-column info grid on the left
		// and a button column on the right.
		Composite bmCompositeInfo = new Composite(composite, SWT.NONE);
		bmCompositeInfo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		layout = new GridLayout();
		layout.numColumns = 2;
		bmCompositeInfo.setLayout(layout);
		bmCompositeInfo.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		infoComposite = new Composite(bmCompositeInfo, SWT.NONE);
		infoComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
		layout = new GridLayout();
		layout.numColumns = 2;
		layout.horizontalSpacing = 20;
		infoComposite.setLayout(layout);
		infoComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		dPropertyLabel = new Label(infoComposite, SWT.NONE);
		dPropertyLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		dPropertyLabel.setText(WorkplacePlugin.getResourceString("GlobalSpaceViewControl.bmNamelabel"));
		bmNameLabel = new CLabel(infoComposite, SWT.NONE);
		bmNameLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bmNameLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		dPropertyLabel = new Label(infoComposite, SWT.NONE);
		dPropertyLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		dPropertyLabel.setText(WorkplacePlugin.getResourceString("GlobalSpaceViewControl.bmVersionlabel"));
		bmVersionLabel = new CLabel(infoComposite, SWT.NONE);
		bmVersionLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bmVersionLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		dPropertyLabel = new Label(infoComposite, SWT.NONE);
		dPropertyLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		dPropertyLabel.setText(WorkplacePlugin.getResourceString("GlobalSpaceViewControl.bmProviderlabel"));
		bmProviderLabel = new CLabel(infoComposite, SWT.NONE);
		bmProviderLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bmProviderLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		// deploy button

		buttonsComposite = new Composite(bmCompositeInfo, SWT.NONE);
		buttonsComposite.setLayoutData(new GridData(GridData.BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING));
		layout = new GridLayout();
		buttonsComposite.setLayout(layout);
		buttonsComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		deployButton = new Button(buttonsComposite, SWT.FLAT);
		deployButton.setText(WorkplacePlugin.getResourceString("DeployBusinessModelAction.name")); //$NON-NLS-1$
		deployButton.setLayoutData(new GridData(UIConstants.BUTTON_WIDTH, UIConstants.BUTTON_HEIGHT));
		deployButton.setEnabled(deployNewModelAction.isEnabled());

		// Order matters: the labels are filled before the listener is registered, so a refresh can
		// never be posted before the widgets it writes to exist.
		fillData();
		initEvents();

		// register for events of possible modifications on logged user personal global space
		registerGsInfoChangeListener();
	}

	private void registerGsInfoChangeListener() {
		// Looks up the class descriptor for GlobalSpaceInfo in the connection's repository and
		// registers the listener for that class only; each call to createControl registers the
		// same listener again.
		IConnection pConn = Personal.getConnection();
		IRepositoryDescriptor repositoryDescriptor = pConn.getRepositoryDescriptor();
		IClassDescriptor classdesc = repositoryDescriptor.getClassDescriptor(GlobalSpaceInfo.class);
		pConn.addObjectChangeListener(classdesc, gsInfoListener);
	}

	private void unregisterGsInfoChangeListener() {
		// The same listener instance is removed, which is why it is kept in a field rather than
		// created inline at registration.
		Personal.getConnection().removeObjectChangeListener(gsInfoListener);
	}

	/**
	 * Only properties, delete and deploy do anything on selection, each by running its action; the
	 * listeners added to move, backup and restore have empty bodies.
	 */
	private void initEvents() {
		moveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			}
		});

		backupButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			}
		});

		propertiesButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				propertiesGlobalSpaceAction.run();
			}
		});

		deleteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteGlobalSpaceAction.run();
			}
		});

		restoreButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			}
		});
		restoreButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			}
		});
		deployButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deployNewModelAction.run();
			}
		});
	}

	private void fillData() {
		// The title is the localized prefix, one space, then the space name; a prefix P and a name
		// N give "P N".
		nameLabel.setText(WorkplacePlugin.getResourceString("GlobalSpaceViewControl.titlePrefix") + " " + globalSpaceAdapter.getGlobalSpaceInfo().getName());
		// Any exception while formatting the creation time or reading the owner's name is
		// swallowed, so those two labels keep their previous text and the remaining fields are
		// still filled.
		try {
			// getDateTimeInstance uses the default locale's date and time style.
			dateCreatedLabel.setText(SimpleDateFormat.getDateTimeInstance().format(globalSpaceAdapter.getGlobalSpaceInfo().getCreationTime()));
			creatorLabel.setText(globalSpaceAdapter.getGlobalSpaceInfo().getOwnerFullName());
		} catch (Exception e) {
		}

		String description = globalSpaceAdapter.getGlobalSpaceInfo().getDescription();
		// SWT's Text.setText rejects null, so a missing description is shown as an empty string;
		// the model labels below are CLabels and get no such substitution.
		descriptionText.setText(description == null ? new String() : description);

		bmNameLabel.setText(globalSpaceAdapter.getGlobalSpaceInfo().getModelName());
		bmVersionLabel.setText(globalSpaceAdapter.getGlobalSpaceInfo().getModelVersion());
		bmProviderLabel.setText(globalSpaceAdapter.getGlobalSpaceInfo().getModelProvider());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belmemex.workplace.ui.ISpaceViewControl#getControl()
	 */
	public Control getControl() {
		// Returns null until createControl has run; the asynchronous refresh relies on this to
		// skip its work.
		return composite;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belmemex.workplace.ui.ISpaceViewControl#setInput(java.lang.Object)
	 */
	public void setInput(Object newInput) {
	}

}
