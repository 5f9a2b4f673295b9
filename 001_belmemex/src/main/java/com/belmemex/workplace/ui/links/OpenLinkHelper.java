package com.belmemex.workplace.ui.links;

import com.belmemex.models.base.BObject;
import com.belmemex.workplace.ui.WorkplacePlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class OpenLinkHelper {

	/** public property used to indicate a HTTP reference */
	public static final String TYPE_HTTP_LINK = "HTTP";
	
	/** public property used to indicate a File reference */
	public static final String TYPE_FILE_LINK = "File";

	/** protocol prefix for HTTP files */
	private static final String PREFIX_HTTP = "http://";
	
	/**
	 * Message key for the title of the Window, if the URL cannot be opened.
	 */
	public static final String PROP_NFOUND_TITLE = "url.notFound.title";
	
	/**
	 * Message key for the Message of the Window, if the URL cannot be opened.
	 */
	public static final String PROP_NFOUND_MESS = "url.notFound.message";

	static public void open(BObject bo) {
		String url = bo.getProperty("url").toString();
		boolean result = Program.launch(url);
		if (!result) {
			String title = WorkplacePlugin.getResourceString(PROP_NFOUND_TITLE);
			String message = "\"" + url + "\" " + WorkplacePlugin.getResourceString(PROP_NFOUND_MESS);
			IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow(); 
			MessageDialog.openWarning(activeWindow.getShell(), title, message);
		}
	}

}
