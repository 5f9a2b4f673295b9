/*
 * Builds the second wizard page, which shows a header text and a "launch create" checkbox and
 * reports the checkbox state. The constructor first fills the static texts and image from the
 * initialization properties, then uses them for the title, subtitle and image; createControl later
 * reads the header and check texts from the same fields. A selection listener copies the checkbox
 * state into an instance field that getLaunchChecked returns. The page is marked complete only
 * while it is visible.
 */
package com.belmemex.workplace.init;

import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.util.InitializationPropertiesHelper;
import com.belmemex.workplace.util.TextUtils;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Wizard page for showing the getting oriented information
 * 
 */
public class GettingOrientedWizardPage extends WizardPage {

    private static String ID = "com.belmemex.workplace.init.GettingOrientedWizardPage";

    /**
     * Starts true to match the checkbox's initial selection, so getLaunchChecked returns true
     * before any toggle or if the controls were never created.
     */
    private boolean launchCreateChecked = true;

    private static final int PAGE_WIDTH = 1500;

    /**
     * These statics are shared by every instance and are overwritten each time a page is
     * constructed.
     */
    private static String sTitleMessage;

    private static String sSubtitleMessage;

    private static String sHeaderMessage;

    private static String sCheckMessage;

    private static ImageDescriptor sPageImageDescriptor;

    /**
     * The default constructor.
     */
    public GettingOrientedWizardPage() {

        super(ID);

        readInitProperties();

        setTitle(sTitleMessage);

        setMessage(sSubtitleMessage);

        // When no image descriptor was resolved, the page keeps the wizard's default image.
        if (sPageImageDescriptor != null) {
            setImageDescriptor(sPageImageDescriptor);
        }
    }

    /**
     * Reads the page texts and image from the initialization properties
     */
    private static void readInitProperties() {

        // Get the title
        sTitleMessage = InitializationPropertiesHelper.getOrientedProperty("title");

        // Get the sub title
        sSubtitleMessage = TextUtils.compact(InitializationPropertiesHelper.getOrientedProperty("subtitle"), PAGE_WIDTH);

        // Get the message header
        sHeaderMessage = TextUtils.compactWithNewLines(InitializationPropertiesHelper.getOrientedProperty("header"),
            PAGE_WIDTH);

        // Get the check message
        sCheckMessage = InitializationPropertiesHelper.getOrientedProperty("check");

        // The page image
        sPageImageDescriptor = ImageFactory.getImageDescriptor(InitializationPropertiesHelper.getOrientedProperty("image"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createControl(Composite parent) {

        // Define the wizard page control
        Composite container = new Composite(parent, SWT.NONE);

        FormLayout layout = new FormLayout();
        layout.marginHeight = 15;
        layout.marginWidth = 0;
        container.setLayout(layout);

        // layout for information label
        FormData labelData = new FormData();
        // The label spans from 5% to 95% of the container width.
        labelData.left = new FormAttachment(5, 0);
        labelData.right = new FormAttachment(95, 0);
        Label label = new Label(container, SWT.LEFT);
        label.setText(sHeaderMessage);
        label.setLayoutData(labelData);

        // layout for check
        FormData checkData = new FormData();
        checkData.left = new FormAttachment(label, 0, SWT.LEFT);
        // With SWT.DEFAULT on a top attachment, the checkbox sits 15 pixels below the label's
        // bottom edge, left-aligned with it.
        checkData.top = new FormAttachment(label, 15, SWT.DEFAULT);

        final Button checkLaunchCreate = new Button(container, SWT.CHECK);
        checkLaunchCreate.setText(sCheckMessage);

        // Must stay consistent with the initial value of launchCreateChecked.
        checkLaunchCreate.setSelection(true);
        checkLaunchCreate.setLayoutData(checkData);

        checkLaunchCreate.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                // Mirrors each toggle into the field, so the state can be read without touching
                // the widget.
                launchCreateChecked = checkLaunchCreate.getSelection();
            }
        });

        // The page is completed only once it becomes visible
        setPageComplete(false);

        setControl(container);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVisible(boolean visible) {

        super.setVisible(visible);

        // Relies on createControl having already set the control; pack resizes it to its preferred
        // size on every show or hide.
        getControl().pack();

        // Complete is true while shown and false once hidden.
        setPageComplete(visible);
    }

    /**
     * Returns the 'launch create' checked state
     */
    public boolean getLaunchChecked() {

        return launchCreateChecked;
    }
}
