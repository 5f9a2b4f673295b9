/*
 * Builds a text field paired with a push button in a margin-free grid composite, with the button
 * either below the text or to its right. Clicking the button hands this builder to a manipulator
 * callback, which reaches the text and button through the getters to change them. Options come in
 * through the constructors, each shorter one filling defaults into the next, and are read when
 * buildControl runs. The widgets and getters exist only after that call. A main method runs a
 * small demo window.
 */
package com.belmemex.workplace.ui.controls;

import com.belmemex.forms.swt.IControlBuilder;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TextAndButtonControlBuilder implements IControlBuilder {

	private ITextAndButtonControlManipulator updater; // Callback
	private boolean isVerticalLayout; // Place Button at right/below Text
	private int style = SWT.NONE;
	private String buttonText = "Update";
	/**
	 * SWT.DEFAULT means no size hint.
	 */
	private int textHeightHint = SWT.DEFAULT;
	private int textWidthHint = SWT.DEFAULT;

	private Button button;
	private Text text;

	public TextAndButtonControlBuilder(ITextAndButtonControlManipulator updater, String buttonText) {
		this(updater, buttonText, SWT.DEFAULT, SWT.DEFAULT);
	}

	public TextAndButtonControlBuilder(ITextAndButtonControlManipulator updater, String buttonText, int textHeightHint, int textWidthHint) {
		// Uses the vertical layout, with the button below the text.
		this(updater, buttonText, textHeightHint, textWidthHint, true);
	}

	public TextAndButtonControlBuilder(ITextAndButtonControlManipulator updater, String buttonText, int textHeightHint, int textWidthHint,
			boolean verticalLayout) {
		// Default text style: multi-line, wrapping, vertically scrolling, bordered and read-only.
		this(updater, buttonText, textHeightHint, textWidthHint, verticalLayout, SWT.MULTI
				|SWT.V_SCROLL
				|SWT.BORDER
				|SWT.WRAP
				|SWT.READ_ONLY
		);
	}

	public TextAndButtonControlBuilder(ITextAndButtonControlManipulator updater, String buttonText, int textHeightHint, int textWidthHint, boolean verticalLayout, int style) {
		this.updater = updater;
		this.buttonText = buttonText;
		this.textHeightHint = textHeightHint;
		this.textWidthHint = textWidthHint;
		this.isVerticalLayout = verticalLayout;
		this.style = style;
	}

	@Override
	public Composite buildControl(Composite parent) {
		// A null parent yields null and creates nothing; otherwise the parent itself, not the new
		// composite, is returned.
		if (parent == null) {
			return null;
		}
		Composite result = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, true);
		layout.marginHeight=0;
		layout.marginWidth=0;
		result.setLayout(layout);
		text = new Text(result, style);
		// hint takes width first, so the hints appear in the opposite order from the constructor's
		// parameters; grab lets the text take spare space in both directions.
		text.setLayoutData(GridDataFactory.fillDefaults().hint(textWidthHint, textHeightHint).grab(true, true).create());
		button = new Button(result, SWT.PUSH);
		if (isVerticalLayout == false) {
			// A second column puts the button to the right of the text. The column count is read
			// when the layout runs, so it can change after the children are created.
			layout.numColumns++; // horizontal layout
		}
		
		button.setText(buttonText);
		if (isVerticalLayout) {
			// Below the text, the button stretches across the column width.
			button.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).create());
		}else{
			button.setLayoutData(GridDataFactory.swtDefaults().create());
		}
		ButtonClickHandler handler = new ButtonClickHandler(this, updater);
		button.addSelectionListener(handler);
		return parent;
	}

	protected boolean isVerticalLayout() {
		return isVerticalLayout;
	}

	protected void setVerticalLayout(boolean isVerticalLayout) {
		this.isVerticalLayout = isVerticalLayout;
	}

	public Button getButton() {
		return button;
	}

	public Text getText() {
		return text;
	}

	/**
	 * Selection listener that forwards button clicks to the manipulator.
	 */
	private class ButtonClickHandler extends SelectionAdapter {
		
		private TextAndButtonControlBuilder control;
		private ITextAndButtonControlManipulator manipulator;
		
		private ButtonClickHandler(TextAndButtonControlBuilder control, ITextAndButtonControlManipulator manipulator){
			this.control = control;
			this.manipulator = manipulator;
		}
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			// With no manipulator, a click does nothing.
			if (manipulator != null) {
				manipulator.manipulateControl(this.control);
			}
		}
	}
	
	public static void main(String[] args) {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new GridLayout());

		TextAndButtonControlBuilder b = new TextAndButtonControlBuilder(new ITextAndButtonControlManipulator() {
			
			@Override
			public void manipulateControl(TextAndButtonControlBuilder builder) {
				builder.getText().setText("Nothing is working");
			}
		}, "Ping", SWT.DEFAULT, 100);
		
		b.buildControl(shell);

		shell.pack();
		shell.open();
		// Places the shell's top-left corner at the middle of the display's client area.
		shell.setLocation(display.getClientArea().width / 2, display.getClientArea().height / 2);
		// Standard SWT event loop: dispatch events until the shell is closed, then release the
		// display.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
}
