/*
 * Open action for the first selected object. The superclass run comes first; an IObject selection
 * is then wrapped as a DocumentWrapper, the open is counted by WPStatisticService, and WatchDog
 * opens the document. Other or empty selections get only the superclass handling.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.objectmanager.IObject;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.objectnavigator.AbstractUnreadMarkObjectActionDelegate;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import org.eclipse.jface.viewers.IStructuredSelection;

public class OpenDocumentDelegate extends AbstractUnreadMarkObjectActionDelegate {

    @Override
    public void run( IObjectsContentProvider objectsContentProvider, IStructuredSelection selection ) {
	    super.run(objectsContentProvider, selection);
        Object selectedObject =  selection.getFirstElement();
        if( selectedObject != null && selectedObject instanceof IObject ) {
            IObject object = (IObject)selectedObject;
            DocumentWrapper document = DocumentWrapper.wrap( object );

			WPStatisticService.getInstance().operate( "Open ", "com.belmemex.models.standard.Document" );

            WatchDog.getInstance().open( document );
        }
    }

}
