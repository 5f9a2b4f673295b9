package com.belmemex.workplace.ui.console;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * View that shows the dumps of all registered dump listeners in a read-only
 * text area.
 */

public class ConsoleView extends ViewPart {
	/**
	 * Shared by all view instances. It is rebuilt on every dump with one slot per registered
	 * listener.
	 */
	static private StringBuffer [] buffer;
	/**
	 * The registry is static, so listeners added before the view opens are still dumped.
	 */
	static private List dumpListeners=new ArrayList();
	private Text text;
	private Action dumpAction;
	
	/**
	 * The constructor.
	 */
	public ConsoleView() {
	}

	static public void addDumpListener(IDumpListener listener){
		dumpListeners.add(listener);
	}

	static public void removeDumpListener(IDumpListener listener){
		dumpListeners.remove(listener);
	}

	    
	 /**
	  * This is a callback that will allow us
	  * to create the viewer and initialize it.
	  */
	 public void createPartControl(Composite parent) {
		 text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		makeActions();
		contributeToActionBars();
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(dumpAction);
		manager.add(new Separator());
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(dumpAction);
	}

	private void makeActions() {
		dumpAction = new Action() {
			public void run() {
				// Each dump replaces the previous output.
				text.setText("");
				buffer = new StringBuffer[dumpListeners.size()];
				for(int j=0;j<dumpListeners.size();j++){
					IDumpListener listener = (IDumpListener)dumpListeners.get(j);
					// A null listener is skipped and its slot stays null.
					if(listener != null){
						try{
							buffer[j] = listener.getDump();
							// The header is written only after getDump returns. A dumper that
							// throws therefore leaves no header.
							text.append("***" + listener.getName() + "***\n");
							text.append( buffer[j].toString());
						} catch(Exception e){
							// a failing dumper must not stop the others
						}
					}
				}

			}
			};
			dumpAction.setText("Dump");
			dumpAction.setToolTipText("Dump");
			dumpAction.setImageDescriptor(PlatformUI.
			    getWorkbench().getSharedImages().
			        getImageDescriptor(ISharedImages.IMG_DEF_VIEW));
	}

	/**
	 * Passing the focus request to the text control.
	 */
	public void setFocus() {
		text.setFocus();
	}
}
