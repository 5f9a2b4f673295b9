/*
 * Open-with action that shows a ProgramSelectionDialog and, on OK, opens the first selected
 * IObject as a DocumentWrapper with the chosen launcher through WatchDog, after counting the open
 * in WPStatisticService.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.objectmanager.IObject;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.objectnavigator.AbstractUnreadMarkObjectActionDelegate;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class OpenWithDocumentDelegate extends AbstractUnreadMarkObjectActionDelegate {

    @Override
    public void run( IObjectsContentProvider objectsContentProvider, IStructuredSelection selection ) {
	    super.run(objectsContentProvider, selection);
        // Display.getCurrent() is non-null only on the UI thread, so this action must run there.
        Shell shell = Display.getCurrent().getActiveShell();

        Cursor cursorTemp = shell.getCursor();
        // The wait cursor covers building and showing the dialog. Both branches restore the
        // previous cursor and dispose the new one, because an SWT Cursor holds a system resource
        // until it is disposed.
        Cursor waitCursor = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
        shell.setCursor( waitCursor );
        ProgramSelectionDialog dialog = new ProgramSelectionDialog( shell );
        // Only OK continues to the launch; cancelling just restores the cursor, with no statistics
        // call and no open.
        if( dialog.open() == IDialogConstants.OK_ID ) {
            shell.setCursor( cursorTemp );
            waitCursor.dispose();
            // The launcher is read after the dialog closes and is then passed unchanged to
            // WatchDog.openWith.
            ProgramWrapper launcher = dialog.getSelectedLauncher();
            Object selectedObject =  selection.getFirstElement();
            if( selectedObject != null && selectedObject instanceof IObject ) {
                IObject object = (IObject)selectedObject;
                DocumentWrapper document = DocumentWrapper.wrap( object );

				WPStatisticService.getInstance().operate( "Open ", "com.belmemex.models.standard.Document" );

                WatchDog.getInstance().openWith( document, launcher );
            }
        } else {
            shell.setCursor( cursorTemp );
            waitCursor.dispose();
        }

    }
}
