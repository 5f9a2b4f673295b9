/*
 * Shows SuperEdge and relay state in one master-details table with an update button. The content
 * provider ignores its input and asks TechInfoProvider for fresh SuperEdge and relay entries on
 * every fetch, wrapping each in a SuperEdgeInfoAdapter. Relay rows have their peer name replaced
 * by a localized relay label. The input therefore serves only as a trigger: both the initial build
 * and the button set a new plain Object, which makes the viewer fetch again.
 */
package com.belmemex.workplace.ui.techinfo;

import com.belmemex.forms.swt.DirectedTableColumnEntryComparator;
import com.belmemex.workplace.services.techinfo.SuperEdgeInfo;
import com.belmemex.workplace.services.techinfo.TechInfoProvider;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.contacts.StructuredContentProviderAdapter;
import com.belmemex.workplace.ui.controls.StyledDetailsControlBuilder;
import com.belmemex.workplace.ui.tableviewer.AbstractTableViewerAdjuster;
import com.belmemex.workplace.ui.tableviewer.ITableViewerConfigurator;
import com.belmemex.workplace.ui.tableviewer.MasterDetailsTableControlBuilder;
import com.belmemex.workplace.ui.tableviewer.TableViewerControlBuilder;
import com.belmemex.workplace.ui.tableviewer.reflect.ReflectObjectTableViewerConfigurator;
import com.belmemex.workplace.ui.tableviewer.reflect.ReflectUtils;
import com.belmemex.workplace.ui.tableviewer.reflect.objects.PeerTechInfoAdapter;
import com.belmemex.workplace.ui.tableviewer.reflect.objects.SuperEdgeInfoAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

/**
 * Workplace view for displaying technical info SuperPeer-related information:
 * - SuperEdge states
 * - Relay states
 *
 */
public class SuperPeerTechInfoView extends ViewPart {
	
	public static final String ID = "com.belmemex.workplace.ui.techinfo.SuperPeerTechInfoView";

	@Override
	public void createPartControl(Composite parent) {
		final IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter("com.belmemex.workplace.ui.techinfo.TechInfoView");
		
		Composite mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(new GridLayout(1, false));
		
		Label jxtaInfoTableTopText = new Label(mainComposite, SWT.NONE);
		jxtaInfoTableTopText.setText(propertyGetter.getBundleProperty("jxtaInfo.panel.text"));
		jxtaInfoTableTopText.setToolTipText(propertyGetter.getBundleProperty("jxtaInfo.panel.text.tooltip"));
		
		Composite jxtaInfoTableComposite = new Composite(mainComposite, SWT.NONE);
		GridData layoutData = GridDataFactory.fillDefaults().grab(true, true).create();		
		jxtaInfoTableComposite.setLayoutData(layoutData);
		FillLayout fillLayout = new FillLayout();
		jxtaInfoTableComposite.setLayout(fillLayout);
		
		// The relay label is read from the bundle once here and captured by the content provider,
		// so every relay row shows the same text.
		final TableViewerControlBuilder jxtaInfoTableBuilder = buildJxtaInfoTable(jxtaInfoTableComposite, 
				propertyGetter.getBundleProperty("jxtaInfo.table.relay.text"));
		
		
		Button updateButton = new Button(mainComposite, SWT.PUSH);
		updateButton.setText(propertyGetter.getBundleProperty("button.update.text"));
		layoutData = GridDataFactory.
				swtDefaults().
				align(SWT.FILL, SWT.CENTER).
				create();
		updateButton.setLayoutData(layoutData);
		updateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Any new object works as input because getElements never looks at it. Setting it
				// makes the viewer pull current data.
				jxtaInfoTableBuilder.setInput(new Object());
				
			}
		});
		
		
		
	}

	@Override
	public void setFocus() {
	}
	

	private TableViewerControlBuilder buildJxtaInfoTable(Composite parent, final String relayName) {
		final Map<String, String> fieldMapping = new HashMap<String, String>();
		
		// Only the peer-name field is mapped, labelled from the property bundle that ReflectUtils
		// gives for PeerTechInfoAdapter.
		IBundlePropertiesGetter propertyGetter = ReflectUtils.getDefaultPropertyGetter(PeerTechInfoAdapter.class);
		
		String peerName = SuperEdgeInfoAdapter.FIELD_DESCRIPTION.PEER_NAME.getFieldName();
		fieldMapping.put(peerName, propertyGetter.getBundleProperty(peerName));		
		
		MasterDetailsTableControlBuilder jxtaInfoTableBuilder = new MasterDetailsTableControlBuilder(			
				new AbstractTableViewerAdjuster() {
					public ITableViewerConfigurator getTableConfigurator(TableViewer tableviewer) {
						return new ReflectObjectTableViewerConfigurator(tableviewer, SuperEdgeInfoAdapter.class, fieldMapping) {
							public IStructuredContentProvider getContentProvider() {
								return new StructuredContentProviderAdapter() {
									@Override
									public Object[] getElements(Object inputElement) {
																				
										// SuperEdge rows come first, then relay rows, each group
										// in the order TechInfoProvider returns it.
										Collection<SuperEdgeInfo> superEdgeInfo = 
												TechInfoProvider.getInstance().getSuperEdgeInfo();
										
										Collection<SuperEdgeInfoAdapter> adapters = new ArrayList<SuperEdgeInfoAdapter>();
										
										for (SuperEdgeInfo info : superEdgeInfo) {
											adapters.add(new SuperEdgeInfoAdapter(info));
										}
										
										Collection<SuperEdgeInfo> relaysInfo = TechInfoProvider.getInstance().getRelaysInfo();
										for (SuperEdgeInfo info : relaysInfo) {
											SuperEdgeInfoAdapter adapter = new SuperEdgeInfoAdapter(info);
											// Relay rows overwrite their peer name with relayName,
											// so that label is what sets them apart from SuperEdge
											// rows.
											adapter.setPeerName(relayName);
											adapters.add(adapter);
										}
											

										return adapters.toArray(new SuperEdgeInfoAdapter[adapters.size()]);
									}						
								};
							}
						};						
					}
					
				},
				new StyledDetailsControlBuilder()
				);
		
		// The master table gets 30 parts of the available space and the details pane 70.
		jxtaInfoTableBuilder.setMasterWeight(30);
		jxtaInfoTableBuilder.setDetailWeight(70);
		
		jxtaInfoTableBuilder.buildControl(parent);
		
		// The comparator is set after buildControl and before the first input.
		jxtaInfoTableBuilder.setComparator(new DirectedTableColumnEntryComparator(SWT.NONE));		
		
		// This is the initial fill. With no input set, the viewer would show no rows until the
		// button is pressed.
		jxtaInfoTableBuilder.setInput(new Object());
		return jxtaInfoTableBuilder;
	}	

}
