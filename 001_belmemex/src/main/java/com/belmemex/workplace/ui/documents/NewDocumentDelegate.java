/*
 * Action that lets the user pick one or more files in a native open dialog and queues them on
 * NewDocumentLoader for the given content provider. With a null provider it does nothing.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.workplace.ui.objectnavigator.IObjectActionDelegate;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class NewDocumentDelegate implements IObjectActionDelegate {
  private static final Log log = LogService.getLog( NewDocumentDelegate.class );

  public void run( IObjectsContentProvider objectsContentProvider, IStructuredSelection selection ) {
    if( objectsContentProvider == null )
      return;
    Shell activeShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    FileDialog fd = new FileDialog( activeShell, SWT.OPEN | SWT.MULTI );
    fd.open();

    // getFilterPath gives the directory of the chosen files; appending the separator lets the
    // loader build each full path by plain concatenation with the bare names.
    String path = fd.getFilterPath() + System.getProperty( "file.separator" );
    String[] files = fd.getFileNames();

    // An empty name list, as after cancelling the dialog, queues nothing and starts no load.
    if( files.length > 0 )
      NewDocumentLoader.getInstance().addFiles( objectsContentProvider, path, files );
  }
}
