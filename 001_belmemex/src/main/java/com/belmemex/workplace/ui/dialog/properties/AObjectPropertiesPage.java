/*
 * Extends the base properties page with creator, creation date, modifier and modification date
 * rows for objects that are AObject instances. fillDetailArea appends these rows after the base
 * rows. processSingleObjectSelection fills them once the base class has set the icon, name, type,
 * size and location. setDetailsVisible hides them together with the size and location rows, so
 * they appear only when exactly one object is selected. Each of these three overrides calls super
 * first, which keeps the row order and the shared label fields in step with the base class.
 */
package com.belmemex.workplace.ui.dialog.properties;

import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.IObject;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.TextUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;

public abstract class AObjectPropertiesPage extends AbstractPropertiesPage {

    protected CLabel    creatorLabel;
    protected CLabel    creatorCaptionLabel;
    protected CLabel    creationDateCaptionLabel;
    protected CLabel    creationDateLabel;
    protected CLabel    modifierCaptionLabel;
    protected CLabel    modifierLabel;
    protected CLabel    modificationDateCaptionLabel;
    protected CLabel    modificationDateLabel;    


    /**
     * Takes nothing from the adapter, so the page needs no setup before createPageArea.
     */
    @Override
    public void init(IDynamicSpaceAdapter dsAdapter) {
    }
    
    
    @Override
    protected void fillDetailArea(Composite detailArea) {
        super.fillDetailArea(detailArea);

        // The detail area is a two-column grid, so each caption must be created just before its
        // value label to keep the pair on one row.
        creatorCaptionLabel = new CLabel(detailArea, SWT.NONE);
        creatorCaptionLabel.setText(WorkplacePlugin.getResourceString("DefaultPropertiesPage.creator.label")); //$NON-NLS-1$
        creatorLabel = new CLabel(detailArea, SWT.NONE);
       
        creationDateCaptionLabel = new CLabel(detailArea, SWT.NONE);
        creationDateCaptionLabel.setText(WorkplacePlugin.getResourceString("DefaultPropertiesPage.creationdate.label")); //$NON-NLS-1$
        creationDateLabel = new CLabel(detailArea, SWT.NONE);
                
        modifierCaptionLabel = new CLabel(detailArea, SWT.NONE);
        modifierCaptionLabel.setText(WorkplacePlugin.getResourceString("DefaultPropertiesPage.modifier.label")); //$NON-NLS-1$
        modifierLabel = new CLabel(detailArea, SWT.NONE);
                
        modificationDateCaptionLabel = new CLabel(detailArea, SWT.NONE);
        modificationDateCaptionLabel.setText(WorkplacePlugin.getResourceString("DefaultPropertiesPage.modificationdate.label")); //$NON-NLS-1$
        modificationDateLabel = new CLabel(detailArea, SWT.NONE);
    }

    @Override
    protected void processSingleObjectSelection(IObject object) {
        super.processSingleObjectSelection(object);
        // Throws ClassCastException if the single selected object is not an AObject.
        AObject aObject = (AObject)object;
        
        creatorLabel.setText(TextUtils.escapeSymbols(aObject.getCreatedByUserName()));
        creationDateLabel.setText(formatDate(aObject.getCreationTime()));
        modifierLabel.setText(TextUtils.escapeSymbols(aObject.getModifiedByUserName()));
        modificationDateLabel.setText(formatDate(aObject.getModificationTime()));
    }

    @Override
    protected void setDetailsVisible(boolean visible) {
        super.setDetailsVisible(visible);
        creationDateCaptionLabel.setVisible(visible);
        creationDateLabel.setVisible(visible);
        creatorCaptionLabel.setVisible(visible);
        creatorLabel.setVisible(visible);
        modificationDateCaptionLabel.setVisible(visible);
        modificationDateLabel.setVisible(visible);
        modifierCaptionLabel.setVisible(visible);
        modifierLabel.setVisible(visible);
    }

    /**
     * Nothing on this page is edited, so there is nothing to write back.
     */
    public void save() {
    
    }

}
