/*
 * Shows technical details for each known peer in a master-details table, with an update button
 * beneath it. The table input is a list of PeerTechInfo built from the current contacts. The
 * content provider hands that list to TechInfoProvider, pairs each returned entry with its
 * contact, and wraps both in a PeerTechInfoAdapter for display. Pressing the button rebuilds the
 * input from the contacts, which makes the viewer run the content provider again. Rows are ordered
 * by their contacts using ContactComparator.
 */
package com.belmemex.workplace.ui.techinfo;

import com.belmemex.forms.swt.DirectedTableColumnEntryComparator;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.services.techinfo.PeerTechInfo;
import com.belmemex.workplace.services.techinfo.TechInfoProvider;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.contacts.ContactComparator;
import com.belmemex.workplace.ui.contacts.StructuredContentProviderAdapter;
import com.belmemex.workplace.ui.controls.StyledDetailsControlBuilder;
import com.belmemex.workplace.ui.im.impl.IContactsProvider;
import com.belmemex.workplace.ui.im.impl.IMGUIController;
import com.belmemex.workplace.ui.tableviewer.AbstractTableViewerAdjuster;
import com.belmemex.workplace.ui.tableviewer.ITableViewerConfigurator;
import com.belmemex.workplace.ui.tableviewer.MasterDetailsTableControlBuilder;
import com.belmemex.workplace.ui.tableviewer.TableViewerControlBuilder;
import com.belmemex.workplace.ui.tableviewer.reflect.ReflectObjectTableViewerConfigurator;
import com.belmemex.workplace.ui.tableviewer.reflect.ReflectUtils;
import com.belmemex.workplace.ui.tableviewer.reflect.objects.PeerTechInfoAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.part.ViewPart;

/**
 * Workplace view for displaying technical info about peers available in workplace network.
 *
 */
public class PeersTechInfoView extends ViewPart {
	
	public static final String ID = "com.belmemex.workplace.ui.techinfo.PeersTechInfoView";
	
	/**
	 * The contacts source is taken from the IMGUIController singleton when the view is
	 * constructed. It is queried again each time an input is built and each time elements are
	 * fetched.
	 */
	private IContactsProvider contactProvider = IMGUIController.getInstance();

	@Override
	public void createPartControl(Composite parent) {
		// Labels come from the same bundle name that the other tech info views use.
		IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter("com.belmemex.workplace.ui.techinfo.TechInfoView");
		
		Composite mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(new GridLayout(1, false));
		
		Label peersTableTopText = new Label(mainComposite, SWT.NONE);
		peersTableTopText.setText(propertyGetter.getBundleProperty("knownPeers.panel.text"));
		peersTableTopText.setToolTipText(propertyGetter.getBundleProperty("knownPeers.panel.text.tooltip"));
		
		Composite peersTableComposite = new Composite(mainComposite, SWT.NONE);
		// Only the table area grabs extra space, so the label and button keep their natural
		// height.
		GridData layoutData = GridDataFactory.fillDefaults().grab(true, true).create();		
		peersTableComposite.setLayoutData(layoutData);
		
		FillLayout fillLayout = new FillLayout();
		peersTableComposite.setLayout(fillLayout);
		
		// Held final so the button listener below can reach it.
		final TableViewerControlBuilder peersTableBuilder = buildKnownPeersTable(peersTableComposite);
		
		Button updateButton = new Button(mainComposite, SWT.PUSH);
		layoutData = GridDataFactory.
				swtDefaults().
				align(SWT.FILL, SWT.CENTER).
				create();
		updateButton.setLayoutData(layoutData);
				updateButton.setText(propertyGetter.getBundleProperty("button.update.text"));
		updateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A new input is built from the contacts on each press, so contacts added or
				// removed since the last update are reflected once the viewer fetches its elements
				// again.
				peersTableBuilder.setInput(getPeerTechInfoInput());
				
			}
		});
		

	}

	@Override
	public void setFocus() {
	}

	private TableViewerControlBuilder buildKnownPeersTable(Composite parent) {
		// Only the full-name field is mapped here, to the label that PeerTechInfoAdapter's bundle
		// gives for it. The map is then handed to the reflective configurator.
		final Map<String, String> fieldMapping = new HashMap<String, String>();
		
		IBundlePropertiesGetter propertyGetter = ReflectUtils.getDefaultPropertyGetter(PeerTechInfoAdapter.class);
		
		String fullName = PeerTechInfoAdapter.FIELD_DESCRIPTION.FULL_NAME.getFieldName();
		fieldMapping.put(fullName, propertyGetter.getBundleProperty(fullName));
		
		MasterDetailsTableControlBuilder peersTableBuilder = new MasterDetailsTableControlBuilder(
				new AbstractTableViewerAdjuster() {
					public ITableViewerConfigurator getTableConfigurator(TableViewer tableviewer) {
						return new ReflectObjectTableViewerConfigurator(tableviewer, PeerTechInfoAdapter.class, fieldMapping) {
							public IStructuredContentProvider getContentProvider() {
								return new StructuredContentProviderAdapter() {
									@Override
									public Object[] getElements(Object inputElement) {
										// Any input that is not a collection shows an empty table.
										if (inputElement instanceof Collection<?>) {
											Collection<?> input = (Collection<?>) inputElement;
											
											Collection<PeerTechInfo> peersTechInfo = 
													TechInfoProvider.getInstance().getPeersTechInfo( (Collection)input);
											Collection<PeerTechInfoAdapter> adapters = new ArrayList<PeerTechInfoAdapter>();
											
											Collection<UserVO> contacts = contactProvider.getAllContacts();
											// The contact map is rebuilt on every fetch and keyed
											// by GUID. If two contacts share a GUID, the later one
											// wins.
											Map<String, UserVO> contactMap = new HashMap<String, UserVO>();
											for (UserVO userVO : contacts) {
												contactMap.put(userVO.getGUID(), userVO);
											}
											
											for (PeerTechInfo peerTechInfo : peersTechInfo) {
												adapters.add(
														new PeerTechInfoAdapter(peerTechInfo, contactMap.get(peerTechInfo.getBelmemexName())));
											}
											
											
											return adapters.toArray(new PeerTechInfoAdapter[adapters.size()]);
										}
										
										return new Object[0];
									}
									
								};
							}
							protected int getSuperClassFieldsImportLevel() {
								return 1;
							};
						};
					}

					
					@Override
					public boolean isLinesVisible() {
						return false;
					}
					
				},
				new StyledDetailsControlBuilder()
				);
		
		// The master table gets 30 parts of the available space and the details pane 70.
		peersTableBuilder.setMasterWeight(30);
		peersTableBuilder.setDetailWeight(70);
		peersTableBuilder.buildControl(parent);
		
		Collection<PeerTechInfo> peerTechInfoInput = getPeerTechInfoInput();
		// The comparator is attached before the first setInput, so the initial rows are already
		// ordered.
		DirectedTableColumnEntryComparator comparator = new PeerContactsComparator();
		comparator.addToViewer(peersTableBuilder.getViewer());
		peersTableBuilder.setInput(peerTechInfoInput);

		
		return peersTableBuilder;
	}
	
	private Collection<PeerTechInfo> getPeerTechInfoInput() {
		Collection<PeerTechInfo> input = new ArrayList<PeerTechInfo>();
		
		Collection<UserVO> contacts = contactProvider.getAllContacts();
		
		for (UserVO userVO : contacts) {
			// One entry is created per contact from its GUID and belmemex id. TechInfoProvider
			// turns these into the displayed entries inside the content provider.
			input.add(new PeerTechInfo(userVO.getGUID(), userVO.getBelmemexId()));
		}		

		return input;
	}
	
	/**
	 * Sorts rows by their contacts whatever the column. Both entries must be non-null
	 * PeerTechInfoAdapters, and any other pair compares as equal.
	 */
	private class PeerContactsComparator extends DirectedTableColumnEntryComparator {
		
		private ViewerComparator comparator = new ContactComparator();
		
		public PeerContactsComparator() {
			super(SWT.NONE);
		}
		
		@Override
		public int objectCompare(Viewer viewer, Object entry1, Object entry2,	int columnIndex) {
			if (entry1 != null && entry2 != null && entry1 instanceof PeerTechInfoAdapter && entry2 instanceof PeerTechInfoAdapter) {
				PeerTechInfoAdapter peerTechInfoAdapter1 = (PeerTechInfoAdapter) entry1;
				PeerTechInfoAdapter peerTechInfoAdapter2 = (PeerTechInfoAdapter) entry2;
				UserVO contact1 = peerTechInfoAdapter1.getUserVO();
				UserVO contact2 = peerTechInfoAdapter2.getUserVO();
				return comparator.compare(viewer, contact1, contact2);
			} else {
				return 0;
			}
		}

	}
	
	
	

	/**
	 * Main method for testing PeersTechInfoView in simple stand-alone UI environment.
	 */
	public static void main(String[] args) {
		// Runs the view in a bare Shell outside the workbench, so only createPartControl is
		// exercised.
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		
		PeersTechInfoView peersTechInfoView = new PeersTechInfoView();
		peersTechInfoView.createPartControl(shell);
		
		shell.pack();
		shell.open();
		// Places the shell's top-left corner at the centre of the display. On a 1920 by 1080
		// client area, that is 960, 540.
		shell.setLocation(display.getClientArea().width / 2, display.getClientArea().height / 2);

		// Dispatches events until the shell is closed, sleeping when the queue is empty, and then
		// releases the display.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
		
	}	

}
