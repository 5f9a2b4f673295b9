package com.belmemex.forms.swt;

import com.belmemex.forms.swt.util.ByteImageDescriptor;
import com.belmemex.forms.swt.util.OverlayImageDescriptor;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.runtime.IImageDescriptor;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that describes the changes of the object's attribute(s) for the whole
 * period of the object existence.
 * 
 *
 */
public class ObjectChangeLogDialog extends TitleAreaDialog {
	/** The property key for the window title */
	private static final String WINDOW_TITLE = "history.dialog.window.title";
	/** The property key for the dialog title pattern */
	private static final String TITLE_PATTERN = "history.dialog.title.pattern";
	
	/** Preferred dialog size */
	private static final Point PREFERRED_SIZE = new Point(700, 350);
	
	/** Bundle properties getter */
	private static IBundlePropertiesGetter pg = new DefaultBundlePropertiesGetter(ResourceBundle.getBundle("com.belmemex.forms.swt.SWTStringResource")); 
	/** The BObject which this dialog is open for */
	private IObject object;
	/** The name of the impared object */
	private String objectName;
	/** The title image */
	private Image imaTitle;
	
	/**
	 * Creates a new {@link ObjectChangeLogDialog}.
	 * 
	 * @param parentShell The parent shell.
	 * @param object The object which represents an attribute changes. 
	 * @param objectName The name of the given object.
	 */
	public ObjectChangeLogDialog(Shell parentShell, IObject object, String objectName) {
		super(parentShell);
		// RESIZE is added to the default style so the user can enlarge the history table.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.object = object;
		this.objectName = objectName;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(MessageFormat.format(pg.getBundleProperty(TITLE_PATTERN), objectName));
		// make dialog with the object icon
		if(object != null) {
			IImageDescriptor imd = object.getClassDescriptor().getIcon32();
			// Without icon bytes imaTitle stays null, and null is passed as the overlay.
			if(imd.getImage() != null && imd.getImage().length > 0) {
				imaTitle = new ByteImageDescriptor(imd.getImage()).createImage();
			}
			Image titleImg = JFaceResources.getImage("dialog_title_banner_image");
			Image overlaid = new OverlayImageDescriptor(titleImg, imaTitle).createImage();
			// The icon is disposed once the overlay image exists; imaTitle then owns the overlaid
			// image, which close() disposes, while the banner stays in the JFaceResources
			// registry.
			if(imaTitle != null) {
				imaTitle.dispose();
			}
			imaTitle = overlaid;
			setTitleImage(imaTitle);
		}
		return compositeHistoricalGrid(parent);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(pg.getBundleProperty(WINDOW_TITLE));
	}

	/**
    * Constructs basic composite with the historical grid.
    * @param parent The parent composite.
    * @return The composite holding the historical grid.
	 */
	private Composite compositeHistoricalGrid(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 15;
    	layout.marginWidth = 15;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
	    // The table is placed directly in this composite, whose fill data lets it grab the dialog
	    // space.
	    new ObjectChangeLogTableBuilder(object).buildControl(composite);
		
		return composite;
	}
	
	@Override
	protected Point getInitialSize() {
		Point po = super.getInitialSize();
		Display dis = Display.getCurrent();
		if(dis == null) {
			dis = Display.getDefault();
		}
		Rectangle rec = dis.getClientArea();
		// Width rises to 700 only when narrower, capped by the display client area, so a 640-wide
		// area gives 640; height rises to 350 with no cap.
		if(po.x < PREFERRED_SIZE.x) {
			if(PREFERRED_SIZE.x < rec.width) {
				po.x = PREFERRED_SIZE.x;
			} else {
				po.x = rec.width;
			}
		}
		if(po.y < PREFERRED_SIZE.y) {
			po.y = PREFERRED_SIZE.y;
		}
		return po;
	}
	
	@Override
	public boolean close() {
		// Frees the title image from createDialogArea; clearing the field stops a second close
		// from disposing it again.
		if(imaTitle != null && !imaTitle.isDisposed()) {
			imaTitle.dispose();
			imaTitle = null;
		}
		return super.close();
	}
}
