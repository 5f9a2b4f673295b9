package com.belmemex.workplace.ui.contacts;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * The Class CustomInviteContactDialog.
 */
public class CustomInviteContactDialog extends TitleAreaDialog {

	/** The decorators. */
	private List<IDialogDecorator> decorators;

	/** The title. */
	private String title;

	/** The message. */
	private String message;

	/** The description. */
	private String description;

	/** The image. */
	private Image image;

	/** The Constant INITIAL_HEIGHT. */
	private static final int INITIAL_HEIGHT = 650;

	/** The Constant INITIAL_WIDTH. */
	private static final int INITIAL_WIDTH = 500;

	/** The Constant SHELL_OFFSET. */
	private static final int SHELL_OFFSET = 50;

	/**
	 * Instantiates a new custom invite contact dialog.
	 * 
	 * @param parent
	 *            the parent
	 * @param aTitle
	 *            the title
	 * @param aMessage
	 *            the message
	 * @param aDescription
	 *            the description
	 * @param anImage
	 *            the image
	 */
	public CustomInviteContactDialog(Shell parent, String aTitle,
			String aMessage, String aDescription, Image anImage) {
		super(parent);
		this.title = aTitle;
		this.message = aMessage;
		this.description = aDescription;
		this.image = anImage;
		// Only this constructor makes the dialog resizable; the decorator constructor keeps the
		// default shell style.
		setShellStyle(getShellStyle()| SWT.RESIZE);
	}

	/**
	 * Instantiates a new custom invite contact dialog.
	 * 
	 * @param parent
	 *            the parent
	 * @param decorators
	 *            the decorators
	 */
	public CustomInviteContactDialog(Shell parent, List<IDialogDecorator> decorators) {
		super(parent);
		this.decorators = decorators;
	}

	/**
	 * Gets the decorators.
	 * 
	 * @return the decorators
	 */
	public List<IDialogDecorator> getDecorators() {
		return decorators;
	}

	/**
	 * Sets the decorators.
	 * 
	 * @param decorators
	 *            the new decorators
	 */
	public void setDecorators(List<IDialogDecorator> decorators) {
		this.decorators = decorators;
	}

	/**
	 * Gets the description.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Gets the image.
	 * 
	 * @return the image
	 */
	public Image getImage() {
		return image;
	}

	/**
	 * Gets the message.
	 * 
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Gets the title.
	 * 
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The title area heading shows the description, while the window title bar shows the title
		// (see configureShell).
		setTitle(getDescription());
		setTitleImage(getImage());
		setMessage(getMessage());

		Composite composite = (Composite) super.createDialogArea(parent);

		composite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true)
				.create());
		// Each decorator adds its content to the same composite, in list order.
		if (decorators != null) {
			for (IDialogDecorator decorator : decorators) {
				decorator.decorateDialogArea(composite);
			}
		}
		return composite;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		// When decorators are set, the standard OK/Cancel buttons are not created. An empty list
		// leaves the button bar empty.
		if (decorators != null) {
			for (IDialogDecorator decorator : decorators) {
				decorator.decorateButtonsArea(parent, getShell());
			}
		} else {
			super.createButtonsForButtonBar(parent);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		String customTitle = getTitle();
		if (customTitle != null) {
			newShell.setText(customTitle);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#getInitialSize()
	 */
	@Override
	protected Point getInitialSize() {
		// The size starts at 500 by 650. If 650 is taller than the screen's client area, the
		// height becomes the screen height minus 50. For example, a 600-pixel screen gives 550.
		Point sh = super.getInitialSize();
		Display d = Display.getCurrent();
		if (d == null) {
			d = Display.getDefault();
		}
		Rectangle bounds = d.getClientArea();
		int height = INITIAL_HEIGHT;
		if (height > bounds.height) {
			height = bounds.height - SHELL_OFFSET;
		}
		Point p = new Point(INITIAL_WIDTH, height);
		// Neither side is ever smaller than the size the content asks for, even if that exceeds
		// the screen.
		if (sh.x > p.x) {
			p.x = sh.x;
		}
		if (sh.y > p.y) {
			p.y = sh.y;
		}

		return p;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#getInitialLocation(org.eclipse.swt.graphics.Point)
	 */
	@Override
	protected Point getInitialLocation(Point initialSize) {
		Point p = super.getInitialLocation(initialSize);
		// Moves the dialog 50 pixels down from the default position.
		return new Point(p.x, p.y + SHELL_OFFSET);
	}

	/**
	 * Stand-alone launcher: opens the dialog with one email invite tab and blocks until it is
	 * closed.
	 */
	public static void main(String[] args) {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		CustomInviteContactDialog dlg = new CustomInviteContactDialog(
				shell, "Add Contact", "Add Contact",
				"Add Contact", display.getSystemImage(SWT.ICON_QUESTION));

		List<IDialogDecorator> decorators = new ArrayList<IDialogDecorator>();
		List<ITabBuilder> tabBuilders = new ArrayList<ITabBuilder>();
		tabBuilders.add(new WebMailTabBuilder("Invite via Email", null, dlg,
				new ContactListMailInviteAction()));
		DefaultTabFolderDecorator defaultDecorators = new DefaultTabFolderDecorator(
				tabBuilders);
		IDialogDecorator dlgDecorator = new AddContactTabFolderDecorator(
				defaultDecorators);
		decorators.add(dlgDecorator);
		dlg.setDecorators(decorators);
		dlg.setBlockOnOpen(true);
		dlg.open();
	}
}
