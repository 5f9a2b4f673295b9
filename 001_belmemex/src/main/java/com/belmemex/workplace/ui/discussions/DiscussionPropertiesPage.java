/*
 * Shows read-only properties of one selected object in a page with a title row and a details grid.
 * The title row holds a 32-pixel icon and the object's name. The details grid pairs caption labels
 * with value labels. createPageArea builds the widgets and keeps the value labels in fields, and
 * setSelection fills them, so createPageArea must run before setSelection or those fields are
 * still null. The page owns the icon images it creates: each new image replaces and disposes the
 * previous one, and dispose releases the last.
 */
package com.belmemex.workplace.ui.discussions;

import com.belmemex.forms.swt.util.ByteImageDescriptor;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.IPropertiesPage;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.text.SimpleDateFormat;
import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A discussion properties page.
 */
public class DiscussionPropertiesPage implements IPropertiesPage {

    /**
     * Shows an Image created by this page rather than a shared one, so this page must dispose it
     * in setSelection and dispose.
     */
    private Label iconLabel;
    /**
     * This label and the value labels below are null until createPageArea runs, and setSelection
     * writes into them.
     */
    private CLabel nameLabel;
    private Composite composite;
    private CLabel typeLabel;
    private CLabel creatorLabel;
    private CLabel creationDateLabel;
    private CLabel modifierLabel;
    private CLabel modificationDateLabel;
    private CLabel locationLabel;
    private CLabel sizeLabel;

    /**
     * Holds the last selection passed to setSelection, even when that selection is not shown.
     */
    IStructuredSelection selection;

    /**
     * Creates a properties view page.
     */
    public DiscussionPropertiesPage() {
	}

	/**
	 * @see com.belmemex.workplace.ui.IPropertiesPage#init(IDynamicSpaceAdapter)
	 */
	@Override
	public void init(IDynamicSpaceAdapter dsAdapter) {
	}

    /**
     * @see com.belmemex.workplace.ui.IPropertiesPage#createPageArea(org.eclipse.swt.widgets.Composite)
     */
	@Override
    public Control createPageArea(Composite parent) {
        // The outer single-column grid stacks the title area, the separator and the detail area
        // vertically; FILL_BOTH layout data assumes the parent uses a GridLayout.
        Composite pageArea = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 5;
        layout.marginWidth = 5;
        layout.verticalSpacing = 5;
        layout.horizontalSpacing = 5;
        pageArea.setLayout(layout);
        pageArea.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Titel-Bereich
        Composite titelArea = new Composite(pageArea, SWT.NONE);
        layout = new GridLayout();
        layout.marginHeight = 5;
        layout.marginWidth = 5;
        layout.verticalSpacing = 5;
        layout.horizontalSpacing = 5;
        // Two columns put the icon to the left of the name.
        layout.numColumns = 2;
        titelArea.setLayout(layout);
        titelArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        iconLabel = new Label(titelArea, SWT.NONE);
        nameLabel = new CLabel(titelArea, SWT.NONE);

        // Titel-Bereich Trennlinie
        Label titleBarSeparator = new Label(pageArea, SWT.HORIZONTAL | SWT.SEPARATOR);
        titleBarSeparator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Detail-Bereich (Zusammenfassungs-Bereich)
        Composite detailArea = new Composite(pageArea, SWT.NONE);

        layout = new GridLayout();
        layout.marginHeight = 5;
        layout.marginWidth = 5;
        layout.verticalSpacing = 5;
        layout.horizontalSpacing = 5;
        // Two columns pair each caption with the value label created right after it, so widgets
        // must be added in caption-then-value order; a single unpaired widget would shift every
        // later row.
        layout.numColumns = 2;
        detailArea.setLayout(layout);
        detailArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label typeCaptionLabel = new Label(detailArea, SWT.NONE);
        typeCaptionLabel.setText(WorkplacePlugin.getResourceString("DiscussionPropertiePage.type.label"));
        typeLabel = new CLabel(detailArea, SWT.NONE);

        CLabel locationCaptionLabel = new CLabel(detailArea, SWT.NONE);
        locationCaptionLabel.setText(WorkplacePlugin.getResourceString("DiscussionPropertiePage.location.label"));
        locationLabel = new CLabel(detailArea, SWT.NONE);

        CLabel creatorCaptionLabel = new CLabel(detailArea, SWT.NONE);
        creatorCaptionLabel.setText(WorkplacePlugin.getResourceString("DiscussionPropertiePage.creator.label"));
        creatorLabel = new CLabel(detailArea, SWT.NONE);

        CLabel creationDateCaptionLabel = new CLabel(detailArea, SWT.NONE);
        creationDateCaptionLabel.setText(WorkplacePlugin.getResourceString("DiscussionPropertiePage.creationdate.label"));
        creationDateLabel = new CLabel(detailArea, SWT.NONE);

        CLabel modifierCaptionLabel = new CLabel(detailArea, SWT.NONE);
        modifierCaptionLabel.setText(WorkplacePlugin.getResourceString("DiscussionPropertiePage.modifier.label"));
        modifierLabel = new CLabel(detailArea, SWT.NONE);

        CLabel modificationDateCaptionLabel = new CLabel(detailArea, SWT.NONE);
        modificationDateCaptionLabel.setText(WorkplacePlugin.getResourceString("DiscussionPropertiePage.modificationdate.label"));
        modificationDateLabel = new CLabel(detailArea, SWT.NONE);

        CLabel sizeCaptionLabel = new CLabel(detailArea, SWT.NONE);
        sizeCaptionLabel.setText(WorkplacePlugin.getResourceString("DiscussionPropertiePage.size.label"));
        sizeLabel = new CLabel(detailArea, SWT.NONE);

        return pageArea;
    }

	/**
	 * @see com.belmemex.workplace.ui.IPropertiesPage#setSelection(org.eclipse.jface.viewers.IStructuredSelection)
	 */
	@Override
	public void setSelection(IStructuredSelection selection) {
        this.selection = selection;
        // Only a selection of exactly one element fills the labels; an empty or multiple selection
        // leaves the previously shown values in place.
        if ((selection.size() > 0) && (selection.size() == 1)) {
            Object element = selection.getFirstElement();

            // Elements that are not BObject are ignored, which also keeps the old content.
            if (element instanceof BObject) {
                BObject discussion = (BObject) element;
                nameLabel.setText(discussion.toString());
                // The old image is captured before the label gets a new one, so it can be disposed
                // only once it is no longer displayed.
                Image oldImage = iconLabel.getImage();
                try {
                    // The icon is decoded from the class descriptor's 32-pixel icon bytes; any
                    // exception, such as a missing icon, falls back to the registry's "object.gif"
                    // descriptor.
                    iconLabel.setImage(new ByteImageDescriptor(discussion.getClassDescriptor().getIcon32()
                        .getImage()).createImage());
                } catch (Exception e) {
                    // createImage makes a new Image, so the fallback is also owned by this page
                    // and is disposed like any other icon.
                    iconLabel.setImage(WorkplacePlugin.getDefault().getImageRegistry().getDescriptor("object.gif")
                        .createImage());
                }
                if ((oldImage != null) && !oldImage.isDisposed()) {
                    oldImage.dispose();
                }
                // Joins the full paths of non-null folders, e.g. two folders with paths /A and /B
                // give "/A; /B"; with no folders the location stays empty.
                String location = "";
                Collection<Folder> folders = (Collection<Folder>) discussion.getFolders();
                for (Folder folder : folders) {
                    if (folder != null) {
                        // The separator is added only before the second and later paths, so there
                        // is no leading "; ".
                        if (!location.equals("")) {
                            location = location + "; ";
                        }
                        location = location + folder.getFullPath();
                    }
                }
                this.locationLabel.setText(location);

                this.typeLabel.setText(discussion.getClassDescriptor().getCaption());
                this.creatorLabel.setText(discussion.getCreatedByUserName());
                // Formats with the default locale's date-time style, using a fresh formatter on
                // each call.
                this.creationDateLabel.setText(SimpleDateFormat.getDateTimeInstance().format(discussion.getCreationTime()));
                this.modifierLabel.setText(discussion.getModifiedByUserName());
                this.modificationDateLabel.setText(SimpleDateFormat.getDateTimeInstance().format(discussion.getModificationTime()));
                // Size counts the objects reached through the "DiscussionItems" relation under
                // "items", e.g. three gives "3 " followed by the messages caption; a null
                // collection shows "0 ".
                Collection messages = discussion.getObjectsByRelation("DiscussionItems", "items");
                if (messages != null) {
                    this.sizeLabel.setText(messages.size() + " "
                        + WorkplacePlugin.getResourceString("DiscussionPropertiePage.messages.caption"));
                } else {
                    this.sizeLabel.setText("0 " + WorkplacePlugin.getResourceString("DiscussionPropertiePage.messages.caption"));
                }
            }
        }
    }

	/**
	 * @see com.belmemex.workplace.ui.IPropertiesPage#dispose()
	 */
	@Override
	public void dispose() {
        // The icon image is released only while the label still exists, because getImage cannot be
        // called on a disposed label.
        if ((iconLabel != null) && !iconLabel.isDisposed()) {
            Image image = iconLabel.getImage();
            
            if ((image != null) && !image.isDisposed()) {
            	image.dispose();
            }
        }

        if ((composite != null) && !composite.isDisposed()) {
            composite.dispose();
        }
    }
}
