/*
 * Builds a one-column view holding a label and a text-and-button control for pinging the CUD, with
 * the control taking the remaining space. The ping behaviour itself lives in the CUDPingController
 * passed to TextAndButtonControlBuilder.
 */
package com.belmemex.workplace.ui.techinfo;

import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.controls.TextAndButtonControlBuilder;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

/**
 * Workplace view for displaying technical info about system service related information:
 * - CUD ping information
 *
 */
public class SystemServiceTechInfoView extends ViewPart {
	
	public static final String ID = "com.belmemex.workplace.ui.techinfo.SystemServiceTechInfoView";

	@Override
	public void createPartControl(Composite parent) {
		IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter("com.belmemex.workplace.ui.techinfo.TechInfoView");

		Composite mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(new GridLayout(1, false));
		
		Label cudPingTopText = new Label(mainComposite, SWT.NONE);
		cudPingTopText.setText(propertyGetter.getBundleProperty("cudPing.panel.text"));
		cudPingTopText.setToolTipText(propertyGetter.getBundleProperty("cudPing.panel.text.tooltip"));
		
		Composite cudPingComposite = new Composite(mainComposite, SWT.NONE);
		GridData layoutData = GridDataFactory.fillDefaults().grab(true, true).create();
		cudPingComposite.setLayoutData(layoutData);
		FillLayout fillLayout = new FillLayout();
		cudPingComposite.setLayout(fillLayout);
		
		// The button caption is read from the shared TechInfoView bundle.
		buildCUDPinger(cudPingComposite, 
				propertyGetter.getBundleProperty("cudPing.button.text")
			);
		
	}

	

	@Override
	public void setFocus() {
	}
	
	private void buildCUDPinger(Composite parent, String buttonText) {
		
		// Each view creates its own CUDPingController, so the set of controls that receive ping
		// results is not shared with other views.
		new TextAndButtonControlBuilder(
				new CUDPingController(),
				buttonText,
				SWT.DEFAULT, 
				100
				).buildControl(parent);
	}

}
