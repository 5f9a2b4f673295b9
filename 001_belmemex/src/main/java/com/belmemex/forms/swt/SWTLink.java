/*
 * Displays a UICommand's caption as a clickable SWT Link; the command behaviour itself comes from
 * SWTCommand.
 */
package com.belmemex.forms.swt;

import com.belmemex.forms.UIComponent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class SWTLink extends SWTCommand{

	public SWTLink(Composite parent, UIComponent component) {
		super(parent, component);
	}

	@Override
	public Control createControl(Composite parent) {
		Link link = new Link(parent, 67109888);
		// Link shows only text inside the anchor tags as a link, so the caption is wrapped in one.
		link.setText("<a href=\"www.forms-vendor.example\">" + getUICommand().getCaption().getCaption() +"</a>");
		return link;
	}

	/**
	 * Stand-alone entry point that opens its own Display and a shell with a time-mode DateTime and
	 * a Spinner. It runs the event loop until the shell is closed, then disposes the display.
	 */
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Date Time Example");
		shell.setLayout(new GridLayout());

		DateTime systemDateTime = new DateTime(shell, SWT.BORDER | SWT.TIME);
		Point size = systemDateTime.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		systemDateTime.setSize(size.x, 2 * size.y);
		
		Spinner spinner = new Spinner(shell, SWT.BORDER);
		
		shell.pack();
		shell.open();

		// dispose the display object when the shell is closed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();	
			}
		}

		display.dispose();

	}
}
