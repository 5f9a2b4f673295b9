/*
 * Properties page for document objects that adds a file-name row to the details of
 * BObjectPropertiesPage and fills it with the document's name. init must supply the space adapter
 * before fillDetailArea or getObjectImage runs, since both read it. fillDetailArea must run before
 * a selection is processed, because it creates fileNameLabel. Images come from the space's class
 * decoration manager and locations from the object's folders.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.IStringResourceFactory;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.dialog.properties.BObjectPropertiesPage;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DocumentPropertiesPage extends BObjectPropertiesPage {
	private IDynamicSpaceAdapter dsAdapter;
	private CLabel fileNameLabel;

	public DocumentPropertiesPage() {
	}

	public void init (IDynamicSpaceAdapter dsAdapter) {
		this.dsAdapter = dsAdapter;
	}

	@Override
	protected void fillDetailArea(Composite parent) {
		IConnection conn = dsAdapter.getConnection();
		IStringResourceFactory resourceFactory = conn.getResourceFactory();
		IRepositoryDescriptor rd = conn.getRepositoryDescriptor();
		// The row caption is the localized caption of the document class's name attribute,
		// followed by a colon.
		IClassDescriptor classDescriptor = rd.getClassDescriptor(DocumentWrapper.CLASS);

		Label label = new Label(parent, SWT.NONE);
		label.setText(resourceFactory.getCaption(classDescriptor, DocumentWrapper.ATTR_NAME)+':');
		fileNameLabel = new CLabel(parent, SWT.NONE);
		// The two row widgets are added to the parent before the base class adds its own detail
		// widgets.
		super.fillDetailArea(parent);
	}

	@Override
	protected Image getObjectImage(IObject object) {
		BObject bo = (BObject) object;
		Image image = dsAdapter.getGlobalSpaceAdapter().getClassDecorationManager().getResourceImage32(bo);
		// The decorator caches its images, so the page shows a copy of its own, which it disposes.
		return image != null ? new Image(image.getDevice(), image, SWT.IMAGE_COPY) : null;
	}

	@Override
	protected String getLocation(IObject object) {
		BObject bo = (BObject) object;
		StringBuffer sb = new StringBuffer();
		// The cast treats the folder collection as Collection<Folder>. Null folders are
		// skipped. Example: /A and /B give "/A; /B".
		for (Folder folder : (Collection<Folder>) bo.getFolders()) {
			if ( folder == null) continue;
			if (sb.length() > 0) sb.append(';').append(' ');
		sb.append(folder.getFullPath());
		}
		return sb.toString();
	}

	@Override
	protected void processSingleObjectSelection(IObject object) {
		super.processSingleObjectSelection(object);
		DocumentWrapper doc = DocumentWrapper.wrap((BObject) object);
		// The inherited name label and the file-name label both show the same name attribute.
		nameLabel.setText(doc.getName());
		fileNameLabel.setText(doc.getName());
	}
}
