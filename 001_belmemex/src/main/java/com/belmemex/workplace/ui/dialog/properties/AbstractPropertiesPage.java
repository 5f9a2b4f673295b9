/*
 * Builds the common layout of a properties page and fills it from a structured selection.
 * createPageArea lays out a title row (icon and name), a separator, and a two-column detail grid.
 * It calls the overridable fillTitleArea and fillDetailArea so that subclasses can append rows.
 * setSelection must come after it, because it writes into the labels those methods create. A
 * single selection fills every row from that object. Several objects show a count and a shared or
 * generic type, and, when all share one type, their summed size and the first object's location.
 * Subclasses supply computeSize and getLocation, and the icons shown are new Images that the page
 * disposes when they are replaced or when the icon label is disposed.
 */
package com.belmemex.workplace.ui.dialog.properties;

import com.belmemex.forms.swt.util.ByteImageDescriptor;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.BelmemexDateFormatter;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.IPropertiesPage;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.BytesFormat;
import com.belmemex.workplace.util.SelectionUtils;
import com.belmemex.workplace.util.TextUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public abstract class AbstractPropertiesPage implements IPropertiesPage {

    /**
     * Replaced on every setSelection call; getSelection and subclasses such as
     * FolderPropertiesPage.save read it.
     */
    protected IStructuredSelection  selection;
    protected Label     iconLabel;
    protected CLabel    nameLabel;
    protected CLabel    typeLabel;
    protected CLabel    sizeLabel;
    protected CLabel    sizeCaptionLabel;
    protected CLabel    locationLabel;
    protected CLabel    locationCaptionLabel;

    public Control createPageArea(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        GridLayout l = new GridLayout();
        l.marginHeight = 5;
        l.marginWidth = 5;
        l.verticalSpacing = 5;
        l.horizontalSpacing = 5;
        area.setLayout(l);
        area.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH));

        createTitleArea(area);
        Label separator = new Label(area, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        createDetailArea(area);
        return area;
    }

    private void createTitleArea(Composite parent) {
        Composite titleArea = new Composite(parent, SWT.NONE);
        GridLayout l = new GridLayout();
        l.marginHeight = 5;
        l.marginWidth = 5;
        l.verticalSpacing = 5;
        l.horizontalSpacing = 5;
        l.numColumns = 2;
        titleArea.setLayout(l);
        titleArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        fillTitleArea(titleArea);
    }

    protected void fillTitleArea(Composite titleArea) {
        // Created before nameLabel so that the two-column title grid puts the icon to the left of
        // the name.
        iconLabel = new Label(titleArea, SWT.NONE);
        // The properties dialog never calls dispose(), so the icon is freed with its label.
        iconLabel.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                dispose();
            }
        });
        nameLabel = new CLabel(titleArea, SWT.NONE);
    }

    private void createDetailArea(Composite parent) {
        Composite detailArea = new Composite(parent, SWT.NONE);
        GridLayout l = new GridLayout();
        l.marginHeight = 5;
        l.marginWidth = 5;
        l.verticalSpacing = 5;
        l.horizontalSpacing = 5;
        l.numColumns = 2;
        detailArea.setLayout(l);
        detailArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        fillDetailArea(detailArea);
    }

    protected void fillDetailArea(Composite detailArea) {
        Label lt = new Label(detailArea, SWT.NONE);
        lt.setText(WorkplacePlugin.getResourceString("DefaultPropertiesPage.type.label")); //$NON-NLS-1$
        typeLabel = new CLabel(detailArea, SWT.NONE);

        sizeCaptionLabel = new CLabel(detailArea, SWT.NONE);
        sizeCaptionLabel.setText(WorkplacePlugin.getResourceString("DefaultPropertiesPage.size.label")); //$NON-NLS-1$
        sizeLabel = new CLabel(detailArea, SWT.NONE);

        locationCaptionLabel = new CLabel(detailArea, SWT.NONE);
        locationCaptionLabel.setText(WorkplacePlugin.getResourceString("DefaultPropertiesPage.location.label")); //$NON-NLS-1$
        locationLabel = new CLabel(detailArea, SWT.NONE);

        // Only the location value stretches across the rest of the row, which gives long paths
        // room.
        locationLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    public void init(IDynamicSpaceAdapter adapter) {
    }

    public void setSelection(IStructuredSelection selection) {
        this.selection = selection;
        
        // An empty selection leaves every label as it was created. One object shows the size and
        // location rows; several objects hide them first, and processMultipleObjectsSelection
        // shows them again only when all objects share a type.
        if (selection.size() > 0) {
            setDetailsVisible(selection.size() == 1);
            if (selection.size() == 1) {
                IObject object = (IObject)selection.getFirstElement();
                processSingleObjectSelection(object);
            } else {
                processMultipleObjectsSelection();
            }
        }
    }

    protected void processSingleObjectSelection(IObject object) {
       
        // The new image is set before the old one is disposed, so the label never holds a disposed
        // image. getObjectImage creates a fresh Image on each call, so disposing the previous one
        // frees only this page's copy.
        Image oldImage = iconLabel.getImage();
        iconLabel.setImage(getObjectImage(object));
        if (oldImage != null && !oldImage.isDisposed()) oldImage.dispose();
        nameLabel.setText(TextUtils.escapeSymbols(object.toString()));
        typeLabel.setText(object.getClassDescriptor().getCaption());
        sizeLabel.setText(getSize(object));
        locationLabel.setText(TextUtils.escapeSymbols(getLocation(object)));
    }

    protected void processMultipleObjectsSelection() {
        // If the resource text contains a {0} placeholder, MessageFormat puts the count there, so
        // for three objects {0} becomes 3. If MessageFormat rejects the pattern, the raw text is
        // used instead.
        String objects = WorkplacePlugin.getResourceString("DefaultPropertiesPage.objects.caption"); //$NON-NLS-1$
        String propertyCaptionText = objects;
        try {
            propertyCaptionText= MessageFormat.format(objects, new Object[] {new Integer(selection.size())});
        }
        catch(Exception e) {
            propertyCaptionText= objects;
        }

        nameLabel.setText(propertyCaptionText);
        Image oldImage = iconLabel.getImage();
        iconLabel.setImage(getMultipleObjectsImage());
        if (oldImage != null && !oldImage.isDisposed()) oldImage.dispose();


        // The type caption comes from the first object, and is used only when haveEqualTypes
        // reports a single type and that object has a descriptor.
        boolean sameclass = SelectionUtils.haveEqualTypes( selection);
        IObject sampleObject = (IObject)selection.getFirstElement();
        IClassDescriptor descriptor = sampleObject.getClassDescriptor();

        if (sameclass && descriptor != null)
            typeLabel.setText(descriptor.getCaption());
        else
            typeLabel.setText(WorkplacePlugin.getResourceString("DefaultPropertiesPage.multipletypes.caption")); //$NON-NLS-1$


        if (sameclass) {
            // Size is summed over every selected object, but location is read from the first
            // object alone.
            List<IObject> objectList = getSelection();

            sizeLabel.setVisible(true);
            sizeLabel.setText(getSize(objectList));
            sizeCaptionLabel.setVisible(true);

            locationLabel.setVisible(true);
            locationLabel.setText(getLocation(objectList.get(0)));
            locationCaptionLabel.setVisible(true);
        }
    }

    
    /**
     * Copies the selection into a typed list; every element must be an IObject, or the cast
     * throws.
     */
    protected List<IObject> getSelection() {
        List<IObject> objectsList = new ArrayList<IObject>(selection.size());
        for (Iterator iter = selection.iterator(); iter.hasNext();) {
            IObject object = (IObject)iter.next();
            objectsList.add(object);
        }
        return objectsList;
    }
    
    protected Image getObjectImage(IObject object) {
        // Decodes the class descriptor's 32-pixel icon bytes into a new Image that the caller must
        // dispose. BObjectPropertiesPage falls back to a default image if this throws.
        ImageDescriptor descriptor = new ByteImageDescriptor(object.getClassDescriptor().getIcon32().getImage());
        return descriptor.createImage();
    }

    
    protected Image getMultipleObjectsImage() {
        // A single shared type shows that type's icon. Mixed types, or a first element that is not
        // an IObject, get the generic objects.gif image.
        if (SelectionUtils.haveEqualTypes( selection)) {

            Object object = selection.getFirstElement();
            if (object instanceof IObject)
                return getObjectImage((IObject)object);
            else
                return getDefaultImage("objects.gif"); //$NON-NLS-1$
        }
        else {
            return getDefaultImage("objects.gif"); //$NON-NLS-1$

        }
    }

    
    protected Image getDefaultImage(String name) {
        // Creates a new Image from the plugin registry's descriptor rather than taking the
        // registry's shared image, so the page can dispose it like any other icon.
        ImageDescriptor descriptor = WorkplacePlugin.getDefault().getImageRegistry().getDescriptor(name);
        return descriptor.createImage();
    }
    
    
    /**
     * Returns the byte size of one object; getSize formats it, and the list version sums it.
     */
    protected abstract long computeSize(IObject object);
    
    
    protected String getSize(IObject object) {
        return BytesFormat.format(computeSize(object));
    }
    
    
    /**
     * Sums the per-object sizes: sizes 100 and 250 give 350 before BytesFormat formats the total.
     * An empty list gives 0.
     */
    protected long computeSize(List<IObject> objectsList) {
        long size = 0;
        for (IObject object : objectsList) {
            size += computeSize(object);
        }
        
        return size;
    }
    
    
    protected String getSize(List<IObject> objectsList) {
        return BytesFormat.format(computeSize(objectsList));
    }

    
    protected abstract String getLocation(IObject object);
    
    
    protected String formatDate(Date date) {
        return BelmemexDateFormatter.getFormattedDate(date);
    }

    
    /**
     * Subclasses extend this to hide their own rows; setSelection passes false when several
     * objects are selected.
     */
    protected void setDetailsVisible(boolean visible) {
        sizeLabel.setVisible(visible);
        sizeCaptionLabel.setVisible(visible);

        locationLabel.setVisible(visible);
        locationCaptionLabel.setVisible(visible);
    }

    /**
     * Frees only the image currently on the icon label, since earlier images were disposed when
     * they were replaced. The isDisposed check stops a second call from disposing the same image
     * twice.
     */
    public void dispose() {
        if (iconLabel != null && !iconLabel.isDisposed()) {
            Image image = iconLabel.getImage();
            if (image != null && !image.isDisposed()) {
                image.dispose();
            }
        }
    }

}
