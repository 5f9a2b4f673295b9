/*
 * Shows a UICommand as a push button with its caption, placed from the component's geometry. A
 * click runs the command, and a failure is logged instead of thrown. A command marked default
 * becomes the shell's default button.
 */
package com.belmemex.forms.swt;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.SystemHelper;
import com.belmemex.forms.UICommand;
import com.belmemex.forms.UIComponent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SWTCommand extends SWTComponent {
	private static final Log log = LogService.getLog(SWTCommand.class);
	
	private static final int COMMAND_CONTROL_LEFT_OFFSET = 3;
	
	public SWTCommand(Composite parent, UIComponent component) {
		super(parent, component);
	}
	
	public Control createControl(Composite parent) {
		
		Control control = null;
	
		if ((getUIComponent() != null) && getUIComponent().getBorder()) {

			control = new Button(parent, SWT.NONE);
		}
		else {

			control = new Button(parent, SWT.FLAT);
		}

		((Button) control).setText(getUICommand().getCaption().getCaption());
		
		// As the shell's default button it is also triggered by the platform's default-button key,
		// such as Enter in a dialog.
		if (getUICommand().isDefault()) {

			if (parent.getShell() != null) {

				parent.getShell().setDefaultButton((Button) control);
			}
		}
		
		
		return control;
	}
	
	public UICommand getUICommand() {
		return (UICommand) getUIComponent();
	}
	
	protected void updateLayout() {
		
		int width = component.getWidth();
		int height = component.getHeight();
		
		// Windows makes the button five pixels shorter. isWin is tested first, so the Vista branch
		// runs only when isWin returns false; Linux and Mac keep the full height.
		if (SystemHelper.isWin()) {
			height -= 5;
		} else if (SystemHelper.isLinux()) {
			height += 0;
		} else if (SystemHelper.isMac()) {
			height += 0;
		} else if (SystemHelper.isVista()) {
			height -= 5; 
		}
	
		FormData ld = new FormData(width, height);
	
		// Shifted three pixels left of the component's position.
		ld.left = new FormAttachment(0, component.getLeft() - COMMAND_CONTROL_LEFT_OFFSET);
		ld.top = new FormAttachment(0, component.getTop());
	
		control.setLayoutData(ld);
	}
	
	/**
	 * Init events.
	 */
	protected void initEvents() {
		if (getControl() instanceof Button) {

			((Button) getControl()).addSelectionListener(new SelectionListener() {

				public void widgetSelected(SelectionEvent e) {

					try {
						// Any exception from the command is caught and logged, so it does not
						// leave the listener.
						getUICommand().execute();
					}
					catch (Exception ex) {
						log.error("Execute comand failed.", ex);
					}
				}

				public void widgetDefaultSelected(SelectionEvent e) {

				}
			});
		}
	}
	
	/**
	 * A command has no value to show, so nothing is refreshed.
	 */
	@Override
	public void updateValue() {
	}
}
