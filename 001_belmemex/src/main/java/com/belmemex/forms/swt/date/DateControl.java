/*
 * A drop-down date field: a read-only text row shows the held date, and an arrow button opens a
 * popup calendar window (DateForm) under it. The popup hosts an EclipseDateChooser and passes its
 * change callbacks on to this control, which implements IDateChangeListener. Picking a day closes
 * the popup, and so does deactivation or, on Linux, activation or iconifying of the parent shell.
 * Each date written into the text is parsed back by a modify listener, and the result goes to the
 * registered IDateModifyListener objects: a date, null for empty text, or an incorrect-value
 * message when parsing fails.
 */
package com.belmemex.forms.swt.date;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.workplace.services.BelmemexDateFormatFlavor;
import com.belmemex.workplace.services.BelmemexDateFormatter;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DateControl extends Composite implements IDateChangeListener {

	static final int DATE_CONTROL_WIDTH = 202;

	static final int DATE_CONTROL_HEIGHT = 152;

	/**
	 * Extra popup height added to the base 152: 100 on Mac and 80 elsewhere, so height starts at
	 * 252 or 232.
	 */
	static final int HEIGHT_MORE = SystemHelper.isMac() ? 100 : 80;

	int width = DATE_CONTROL_WIDTH;

	int height = DATE_CONTROL_HEIGHT + HEIGHT_MORE;

	/**
	 * Defaults to DATE_TEXT_HEIGHT (17, or 23 on Mac), which makes the arrow button as wide as the
	 * text row is high.
	 */
	int buttonWidth = DateControlConstants.DATE_TEXT_HEIGHT;

	Composite composite;

	DateForm dateForm;

	Text text;

	Button select;

	/**
	 * Null means no date; updateText then shows an empty text.
	 */
	Date date = null;

	/**
	 * Notified in registration order by notifyDateModifyListeners and by the text modify listener.
	 */
	List<IDateModifyListener> dateModifyListeners = new ArrayList<IDateModifyListener>();

	/**
	 * DateControl Constructor
	 *
	 * @param parent
	 * @param style
	 */
	public DateControl(Composite parent, int style) {
		this(parent, style, DateControlConstants.DATE_TEXT_HEIGHT);
	}

	/**
	 * buttonWidth must be assigned before createControl, because the arrow button's layout width
	 * is derived from it there.
	 */
	public DateControl(Composite parent, int style, int buttonWidth) {
		super(parent, style);
		this.buttonWidth = buttonWidth;
		createControl();
	}

	/**
	 * create control and initialize
	 */
	protected void createControl() {

		FormLayout layout = new FormLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);

		composite = new Composite(this, SWT.None);
		composite.setLayout(new FormLayout());

		FormData data = new FormData(100, DateControlConstants.DATE_TEXT_HEIGHT);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		composite.setLayoutData(data);
		// Flat style keeps the given button width and insets the text canvas by 1 px. Bordered
		// style widens the button by 10 on Linux (17 becomes 27) and narrows it by 2 elsewhere (17
		// becomes 15).
		int inset = 0, buttonComputedWidth = this.buttonWidth;
		int canvasStyle = SWT.BORDER;
		if ((getStyle() & SWT.FLAT) != 0) {
			canvasStyle = SWT.FLAT;
			inset = 1;
		} else {
			if (SystemHelper.isLinux()) {
				buttonComputedWidth = this.buttonWidth + 10;
			} else {
				buttonComputedWidth = this.buttonWidth - 2;
			}
		}

		Canvas textCanvas = new Canvas(composite, canvasStyle);
		textCanvas.setLayout(new FormLayout());
		textCanvas.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		FormData layoutData = new FormData(100, DateControlConstants.DATE_TEXT_HEIGHT);
		layoutData.left = new FormAttachment(0, inset);
		layoutData.right = new FormAttachment(100, -inset);
		layoutData.top = new FormAttachment(0, 2 * inset);
		layoutData.bottom = new FormAttachment(100, -2 * inset);
		textCanvas.setLayoutData(layoutData);

		// In flat style the toolkit paints borders around the composite's children. It is disposed
		// together with the composite so that its resources are released.
		if ((getStyle() & SWT.FLAT) != 0) {
			final FormToolkit formToolkit = new FormToolkit(composite.getDisplay());
			formToolkit.paintBordersFor(composite);
			composite.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					formToolkit.dispose();
				}
			});
		}

		// READ_ONLY is always added, so the user cannot type a date and changes come from the
		// popup or from setDate.
		text = new Text(textCanvas, getStyle() | SWT.READ_ONLY);
		text.setBackground(text.getParent().getBackground());
		select = new Button(textCanvas, SWT.ARROW | SWT.DOWN | getStyle());
		FormData order = new FormData(110, DateControlConstants.DATE_TEXT_HEIGHT);
		order.left = new FormAttachment(0, 0);
		// The text's right edge is attached to the button, so the text takes whatever width the
		// button leaves in the row.
		order.right = new FormAttachment(select, 0);
		order.top = new FormAttachment(0, 0);
		order.bottom = new FormAttachment(100, 0);
		text.setLayoutData(order);

		// This runs before initializeEvents adds the modify listener, so the initial text does not
		// notify anyone.
		updateText();

		FormData layoutData1;
		// In READ_ONLY style the button gets zero width and is hidden, and the text spans the
		// whole row.
		if ((getStyle() & SWT.READ_ONLY) != 0) {
			layoutData1 = new FormData(0, DateControlConstants.DATE_TEXT_HEIGHT);
			select.setVisible(false);
		} else {
			layoutData1 = new FormData(buttonComputedWidth, DateControlConstants.DATE_TEXT_HEIGHT);
			select.setVisible(true);
		}
		layoutData1.right = new FormAttachment(100, 0);
		layoutData1.top = new FormAttachment(0, 0);
		layoutData1.bottom = new FormAttachment(100, 0);
		select.setLayoutData(layoutData1);

		initializeEvents();
	}

	/**
	 * initialize listeners
	 */
	private void initializeEvents() {
		// listener for select
		select.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				showDateForm();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// listener for text modification
		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {

				// SWT fires a modify event on every setText, so this runs for each updateText
				// call. Empty text sends null to the listeners and leaves the date field
				// unchanged.
				if (!text.getText().equals("")) {
					DateFormat simpleDateFormat = BelmemexDateFormatter.getDateFormat(BelmemexDateFormatFlavor.DATE_CONTROL);
					// The ParsePosition overload returns null on failure instead of throwing, and
					// any characters after a parsed date are ignored.
					ParsePosition pos = new ParsePosition(0);
					Date dateFromText = simpleDateFormat.parse(text.getText(), pos);

					if (dateFromText == null) {
						for (IDateModifyListener modifyListener : dateModifyListeners) {
							modifyListener.incorrectValue("Invalid date format. Use '" + ((SimpleDateFormat) SimpleDateFormat.getDateInstance()).toPattern() + "' format");
						}
						return;
					}

					// Only year, month and day come from the text. The time of day is kept from
					// the existing date, or taken from the current time when date is null. For
					// example, a date at 14:30 and text parsing to day D give day D at 14:30.
					Calendar cal = Calendar.getInstance();
					if (date != null) {
						cal.setTime(date);
					}

					Calendar calFromText = Calendar.getInstance();
					calFromText.setTime(dateFromText);

					cal.set(Calendar.YEAR, calFromText.get(Calendar.YEAR));
					cal.set(Calendar.MONTH, calFromText.get(Calendar.MONTH));
					cal.set(Calendar.DAY_OF_MONTH, calFromText.get(Calendar.DAY_OF_MONTH));

					date = cal.getTime();

					notifyDateModifyListeners(date);

				} else {
					notifyDateModifyListeners(null);
				}
			}
		});
	}

	/**
	 * show date form
	 */
	protected void showDateForm() {
		// The popup width is 202 by default. On Linux it scales with the dialog font: a 10 pt font
		// gives 22 × 10 = 220.
		int widthWin = width;
		Font font = JFaceResources.getDialogFont();
		FontData[] fd = font.getFontData();
		if (fd.length > 0) {
			if (SystemHelper.isLinux()) {
				float fontFactor = 22.0f;
				widthWin = Float.valueOf(fontFactor * fd[0].height).intValue();
			}
		}

		int firstStyle = SWT.NONE;
		if ((getStyle() & SWT.FLAT) != 0) {
			firstStyle = SWT.FLAT;
		}

		// x is the button's right edge minus the popup width, so the popup's right edge lines up
		// with the button. y is just below the button. The point is converted to display
		// coordinates through composite.
		dateForm = new DateForm(getShell(), composite.toDisplay(select.getLocation().x + select.getSize().x - widthWin, select.getLocation().y
				+ select.getSize().y), firstStyle);

		// When no date is held, DateForm.date stays null and the chooser shows today.
		if (date != null) {
			dateForm.setDate(date);
		}
		// The listener can be registered before open because DateForm stores it. Its dateChooser
		// is only created inside open, in createContents, which then merges the stored listeners.
		dateForm.addDateChangeListener(this);
		// A JFace Window does not block by default, so this returns at once; results arrive later
		// through dateChanged, monthChanged and yearChanged.
		dateForm.open();
	} 

	/**
	 * get Date
	 *
	 * @return
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * set Date
	 *
	 * @param date
	 */
	public void setDate(Date date) {
		// updateText fires the text modify listener, so setDate also notifies the modify
		// listeners, with the same date for a non-null value or with null for a null one.
		this.date = date;

		updateText();
	}

	/**
	 * update text from date
	 */
	protected void updateText() {

		// The guard covers calls made before createControl has built the text widget.
		if (text != null) {
			if (date != null) {
				text.setText(BelmemexDateFormatter.getFormattedDate(date, BelmemexDateFormatFlavor.DATE_CONTROL));
			} else {
				text.setText("");
			}
		}
	} 

	/**
	 * get Date text
	 *
	 * @return
	 */
	public String getDateText() {
		if (text != null) {
			return text.getText();
		} else {
			return null;
		}
	}

	/**
	 * changes date, month and year
	 *
	 * @param date
	 */
	public void dateChanged(Date date) {
		// Only a full date pick closes the popup. Month and year changes update the date but keep
		// it open.
		handleDateChange(date);
		if (dateForm != null) {
			dateForm.close();
		}
	}

	/**
	 * changes month
	 *
	 * @param date
	 */
	public void monthChanged(Date date) {
		handleDateChange(date);
	}

	/**
	 * changes year
	 *
	 * @param date
	 */
	public void yearChanged(Date date) {
		handleDateChange(date);
	}

	/**
	 * add modify listener
	 *
	 * @param modifyListener
	 */
	public void addModifyListener(IDateModifyListener modifyListener) {
		dateModifyListeners.add(modifyListener);
	}

	/**
	 * remove modify listener
	 *
	 * @param modifyListener
	 */
	public void removeModifyListener(IDateModifyListener modifyListener) {
		dateModifyListeners.remove(modifyListener);
	} 

	/**
	 * set enabled look and feel
	 *
	 * @param enabled
	 */
	public void setEnabledLookAndFeel(boolean enabled) {
		// Only the text and the button are toggled; this composite itself keeps its enabled state.
		select.setEnabled(enabled);
		text.setEnabled(enabled);
	}

	/**
	 * change date
	 *
	 * @param date
	 *            new date to set
	 */
	private void handleDateChange(Date date) {

		// Passing through Calendar stores a fresh Date, not the caller's instance. updateText then
		// runs the text modify listener, so listeners hear of the change from that path as well as
		// from the call below.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		this.date = cal.getTime();
		updateText();

		notifyDateModifyListeners(this.date);
	}

	/**
	 * notify all modify listeners
	 *
	 * @param date
	 */
	private void notifyDateModifyListeners(Date date) {
		for (IDateModifyListener modifyListener : dateModifyListeners) {
			modifyListener.dateModify(date);
		}
	}

	/**
	 * Main class for test only
	 *
	 * @param args
	 */
	public static void main(String[] args) {

		// default locale
		Locale.setDefault(Locale.GERMAN);

		// The German default locale is set before any widget, so the formatter and the parse
		// fallback use it. The SWT event loop then runs until the shell is closed.
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new GridLayout());

		DateControl dateControl = new DateControl(shell, SWT.DROP_DOWN);
		dateControl.setLayoutData(new GridData(SWT.DEFAULT, 20));

		shell.pack();
		shell.open();
		shell.setLocation(display.getClientArea().width / 2, display.getClientArea().height / 2);
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	/**
	 * Popup window holding the calendar chooser. It keeps its own date, separate from the outer
	 * control's field.
	 */
	class DateForm extends Window {

		AbstractDateChooser dateChooser;

		Point location;

		Date date;

		/**
		 * Kept here because the chooser does not exist until createContents runs.
		 */
		List<IDateChangeListener> dateChangeListeners = new ArrayList<IDateChangeListener>();

		/**
		 * Constructor
		 *
		 * @param parentShell
		 * @param location
		 * @param shellStyle
		 */
		protected DateForm(Shell parentShell, Point location, int shellStyle) {
			super(parentShell);
			setShellStyle(shellStyle);
			this.location = location;
		}

		/**
		 * add dateChange Listener
		 *
		 * @param dateChangeListener
		 */
		public void addDateChangeListener(IDateChangeListener dateChangeListener) {

			dateChangeListeners.add(dateChangeListener);
			// Once the contents exist, new listeners also go straight to the chooser.
			if (dateChooser != null) {
				dateChooser.addDateChangeListener(dateChangeListener);
			}
		}

		/**
		 * Create the layout for the form
		 *
		 * @param parent
		 *            The parent composite to contain the form
		 * @return Control
		 */
		@Override
		protected Control createContents(Composite parent) {
			FormLayout layout = new FormLayout();
			layout.marginHeight = 0;
			layout.marginWidth = 0;

			Composite res = new Composite(parent, SWT.None);
			res.setLayout(layout);
			res.setLayoutData(new GridData(GridData.FILL_BOTH));
			res.setFont(JFaceResources.getDialogFont());

			// The chooser follows the outer control's flat style.
			int chooserStyle = SWT.None;
			if ((DateControl.this.getStyle() & SWT.FLAT) != 0) {
				chooserStyle = SWT.FLAT;
			}
			this.dateChooser = new EclipseDateChooser(res, chooserStyle);
			// A null date makes the chooser show today without holding a date.
			dateChooser.setDate(date);

			// merge date change listeners
			mergeDateChangeListeners();

			// initialize Events
			initializeEvents();

			return parent;
		}

		/**
		 * merge currentListeners with new added dateChangeListeners
		 */
		private void mergeDateChangeListeners() {

			// Forwards every listener added before open to the newly built chooser.
			for (int i = 0; i < dateChangeListeners.size(); i++) {
				if (dateChangeListeners.get(i) instanceof IDateChangeListener) {
					dateChooser.addDateChangeListener(dateChangeListeners.get(i));
				}
			}
		}

		/**
		 * Initialize Shell Listeners
		 */
		private void initializeEvents() {

			// On Linux the popup closes when its parent shell is activated or iconified, instead
			// of when the popup itself is deactivated.
			if (SystemHelper.isLinux()) {
				// on Linux: close date form if parent shell is iconified or activated
				final Shell parentShell = getParentShell();
				final ShellListener parentListener = new ShellListener() {

					@Override
					public void shellActivated(ShellEvent e) {
						// close the date from
						close();
					}

					@Override
					public void shellDeiconified(ShellEvent e) {

					}

					@Override
					public void shellClosed(ShellEvent e) {

					}

					@Override
					public void shellDeactivated(ShellEvent e) {

					}

					@Override
					public void shellIconified(ShellEvent e) {
						// close the date form
						close();
					}
				};
				parentShell.addShellListener(parentListener);
				// Removes the parent-shell listener when the popup is disposed, so the parent no
				// longer calls close on it. It is skipped if the parent is already gone.
				getShell().addDisposeListener(new DisposeListener() {
					public void widgetDisposed(DisposeEvent e) {
						if (!parentShell.isDisposed()) {
							parentShell.removeShellListener(parentListener);
						}
					}
				});
			}

			// Add shell listener to close the date form when deactivated or iconified
			getShell().addShellListener(new ShellListener() {

				@Override
				public void shellActivated(ShellEvent e) {

				}

				@Override
				public void shellClosed(ShellEvent e) {

				}

				@Override
				public void shellDeactivated(ShellEvent e) {
					// on windows or Mac - if shell is deactivated the date form is closed
					if (!SystemHelper.isLinux()) {
						close();
					}
				}

				@Override
				public void shellDeiconified(ShellEvent e) {

				}

				@Override
				public void shellIconified(ShellEvent e) {
					close();
				}
			});
		}

		@Override
		protected Point getInitialLocation(Point initialSize) {
			// Places the popup at the point computed in showDateForm, whatever its size.
			return location;
		}

		/**
		 * get current date of date chooser
		 *
		 * @return
		 */
		public Date getDate() {
			// Copies the chooser's year, month and day into the stored date and keeps the stored
			// time of day.
			if (dateChooser != null) {
				Date newDate = dateChooser.getDate();
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);

				Calendar newCal = Calendar.getInstance();
				newCal.setTime(newDate);

				cal.set(Calendar.YEAR, newCal.get(Calendar.YEAR));
				cal.set(Calendar.MONTH, newCal.get(Calendar.MONTH));
				cal.set(Calendar.DAY_OF_MONTH, newCal.get(Calendar.DAY_OF_MONTH));

				date = cal.getTime();
				return date;
			} else {
				return date;
			}
		}

		/**
		 * set current date to date chooser
		 *
		 * @param date
		 */
		public void setDate(Date date) {
			// A null date is replaced by the current time, so the stored date is never null after
			// this call.
			if (date == null) {
				date = Calendar.getInstance().getTime();
			}
			this.date = date;
		}
	}
}
