/*
 * A month picker: a read-only text shows the name of the held month index, and an arrow button
 * opens a blocking popup list of month names below the control. The popup (MonthForm) writes a
 * clicked index into both itself and the outer control, closes with OK and forwards the list's
 * selection event to the registered SelectionListener objects. openMonthForm then copies the index
 * back through setMonth, which refreshes the text. Deactivation, or on Linux activation or
 * iconifying of the parent shell, closes the popup with CANCEL and leaves the month as it was.
 */
package com.belmemex.forms.swt.date;

import com.belmemex.core.util.SystemHelper;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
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
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class MonthControl extends Canvas {

    /**
     * Popup offsets used in openMonthForm: 3 px right, 1 px below the bottom edge, 12 px narrower
     * than the control and 160 px tall.
     */
    private static final int DY = -1;
    private static final int DX = -3;
    private static final int DW = 12;
    private static final int LIST_HEIGHT = 160;
    /**
     * Month index as used by DateFormatSymbols, with -1 before any month is set.
     */
    private int month = -1;
    private Text monthText;
    private Button selectButton;
    /**
     * True while the blocking popup is showing, between the assignments in openMonthForm.
     */
    private boolean monthFormOpenedFlag = false;
    /**
     * Holds SelectionListener objects; at notify time, entries of any other type are skipped by an
     * instanceof check.
     */
    private ArrayList selectionListeners = new ArrayList();
    
    public MonthControl(Composite parent, int style) {
        super(parent, style);
        createControl();
    }

    private void createControl() {
        setLayout(new GridLayout());
        
        Composite composite = new Composite(this, SWT.BORDER);
        FormLayout layout = new FormLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);
        
        GridData compositeData = new GridData(GridData.FILL_BOTH);
        GridData compositeDataLinux = new GridData(GridData.FILL_HORIZONTAL);
        // On Linux the composite fills only horizontally, with a 34 px height hint (17 + 17);
        // elsewhere it fills both ways.
        if (SystemHelper.isLinux()) {
            compositeDataLinux.heightHint = DateControlConstants.DATE_TEXT_HEIGHT + 17;
            composite.setLayoutData(compositeDataLinux);
        } else {
            composite.setLayoutData(compositeData);
        }
        
        if((getStyle() & SWT.FLAT) != 0)
        {
            final FormToolkit formToolkit = new FormToolkit(composite.getDisplay());   
            formToolkit.paintBordersFor(composite);
            composite.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent e) {
                    formToolkit.dispose();
                }
            });
        }
        
        monthText = new Text(composite, SWT.READ_ONLY | getStyle());
        selectButton = new Button(composite, SWT.ARROW | SWT.DOWN | getStyle());

        // The text row is 24 px high on Linux (17 + 7) and DATE_TEXT_HEIGHT elsewhere.
        int height = SystemHelper.isLinux() ? (DateControlConstants.DATE_TEXT_HEIGHT  + 7) : DateControlConstants.DATE_TEXT_HEIGHT;
        FormData monthTextFd = new FormData(100, height);
        monthTextFd.left = new FormAttachment(0, 0);
        monthTextFd.right = new FormAttachment(selectButton, 0);
        monthTextFd.top = new FormAttachment(0, 0);
        monthText.setLayoutData(monthTextFd);  
        
        // The button is 27×25 on Linux and 17×17 elsewhere, pinned top right, and the text
        // stretches up to its left edge.
        FormData datFs = SystemHelper.isLinux() ? new FormData(27, 25) : new FormData(17, 17);
        datFs.right = new FormAttachment(100, 0);
        datFs.top = new FormAttachment(0, 0);
        selectButton.setLayoutData(datFs);
        
        selectButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                openMonthForm();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
    }
    
    private synchronized void openMonthForm() {
        // Because MonthForm blocks in open, the flag stays true for exactly as long as the popup
        // is shown.
        monthFormOpenedFlag = true;
            Point location = toDisplay(getLocation());
            Point size = getSize();
            // Example: a control at display (100, 200) of size 150×20 gives a popup at (103, 221)
            // that is 138 wide and 160 tall.
            MonthForm monthForm = new MonthForm(getShell(), new Point(location.x - DX, location.y + size.y - DY), new Point(size.x - DW, LIST_HEIGHT),
                    SWT.NONE);
            monthForm.setMonth(month);

            // OK comes from the plain close() that follows a click in the list; the cancel paths
            // pass CANCEL and leave month unchanged.
            int retCode = monthForm.open();
            if (retCode == Dialog.OK) {
                setMonth(monthForm.getMonth());
            }
        monthFormOpenedFlag = false;
    }

    private void updateMonthText() {
        // Looks up the name in the default locale's month array, so month must already be a valid
        // index.
        DateFormatSymbols dfs = new DateFormatSymbols();
        monthText.setText(dfs.getMonths()[month]);
    }
    
    public int getMonth() {
        return month;
    }
    
    public void setMonth(int month) {
        this.month = month;
        updateMonthText();
    }

    /**
     * These listeners receive events from the popup's list, not from this canvas.
     */
    public void addSelectionListener(SelectionListener listener) {
        selectionListeners.add(listener);
    }

    public void removeSelectionListener(SelectionListener listener) {
        selectionListeners.remove(listener);
    }
    
    /**
     * Package-visible so other date widgets can tell whether the popup is showing.
     */
    boolean isMonthFormOpened() {
        return monthFormOpenedFlag;
    }
    
    public class MonthForm extends Window {

        /**
         * The popup's own copy, filled by setMonth before open and read by getMonth after open
         * returns.
         */
        private int month = -1;
        Point location;
        Point size;
        
        private List monthlist;

        /**
         * Constructor
         * @param parentShell
         * @param style
         * @param size
         * @param location
         */
        public MonthForm(Shell parentShell, Point location, Point size, int style) {
            super(parentShell);
            setShellStyle(style);
            
            // Blocking makes open return only after the popup closes, with the return code that
            // openMonthForm checks.
            setBlockOnOpen(true);            
                        
            this.location = location;
            this.size = size;
        }
        
        
        /**
         * Create the layout for the form
         * @param parent The parent composite to contain the form
         * @return Control
         */
        @Override
        protected Control createContents(Composite parent) {
            
            Canvas panel = new Canvas(parent, SWT.NONE);
            panel.setLayoutData(new GridData(GridData.FILL_BOTH));
            
            GridLayout gl = new GridLayout();
            gl.numColumns = 1;
            gl.marginHeight = 0;
            gl.marginWidth = 0;
            gl.horizontalSpacing = 0;
            gl.verticalSpacing = 0;
            panel.setLayout(gl);
            
            monthlist = new List(panel, SWT.SINGLE | SWT.V_SCROLL);
            monthlist.setLayoutData(new GridData(GridData.FILL_BOTH));            
            
            DateFormatSymbols dfs = new DateFormatSymbols();            
            String[] months = dfs.getMonths();
            // Empty names are skipped, so the list holds only named months; the list index matches
            // the month index as long as the empty entries come last.
            for (int i = 0; i < months.length; i++) {
                if (!months[i].equals("")) {
                    monthlist.add(months[i]);
                }
            }
            monthlist.setSelection(month);
            
            // move selection one line up (to show also first elemnt of the combo box)
            if (monthlist.getVerticalBar() != null && monthlist.getVerticalBar().getSelection() > 0) {
            monthlist.getVerticalBar().setSelection(monthlist.getVerticalBar().getSelection() - 1);
            }
            
            monthlist.addSelectionListener(new SelectionListener() {
                
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Both copies are set before close. Listeners run after close but before open
                    // returns in openMonthForm, so at that moment getMonth already gives the new
                    // index while the text still shows the old name.
                    month = monthlist.getSelectionIndex();
                    MonthControl.this.month = monthlist.getSelectionIndex();
                    MonthForm.this.close();
                    Object[] listeners = selectionListeners.toArray();
                    for (int i = 0; i < listeners.length; i++) {
                        if (listeners[i] instanceof SelectionListener) {
                            ((SelectionListener) listeners[i]).widgetSelected(e);
                        }                        
                    }
                }
                
                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                    // Default selection is only forwarded; the popup stays open and no month is
                    // stored.
                    Object[] listeners = selectionListeners.toArray();
                    for (int i = 0; i < listeners.length; i++) {
                        if (listeners[i] instanceof SelectionListener) {
                            ((SelectionListener) listeners[i]).widgetDefaultSelected(e);
                        }                        
                    }
                }
            });
            
            // On Linux, activating or iconifying the parent shell cancels the popup.
            if (SystemHelper.isLinux()) {
                final Shell parentShell = getParentShell();
                final ShellListener parentListener = new ShellListener() {
                    
                    @Override
                    public void shellIconified(ShellEvent e) {
                        close(Dialog.CANCEL);
                    }
                    
                    @Override
                    public void shellDeiconified(ShellEvent e) {
                    }
                    
                    @Override
                    public void shellDeactivated(ShellEvent e) {
                    }
                    
                    @Override
                    public void shellClosed(ShellEvent e) {
                    }
                    
                    @Override
                    public void shellActivated(ShellEvent e) {
                        close(Dialog.CANCEL);
                    }
                };
                parentShell.addShellListener(parentListener);
                // Removes the parent-shell listener on dispose, so the parent stops calling close
                // on a closed popup.
                getShell().addDisposeListener(new DisposeListener() {
                    @Override
                    public void widgetDisposed(DisposeEvent e) {
                        if (!parentShell.isDisposed()) {
                            parentShell.removeShellListener(parentListener);
                        }
                    }
                });
            }
            
            // cancel the form when it is deactivated (not on Linux)
            getShell().addShellListener(new ShellListener() {
                
                @Override
                public void shellIconified(ShellEvent e) {
                }
                
                @Override
                public void shellDeiconified(ShellEvent e) {
                }
                
                @Override
                public void shellDeactivated(ShellEvent e) {
                    // On other platforms, losing focus cancels the popup.
                    if (!SystemHelper.isLinux()) {
                    close(Dialog.CANCEL);
                    }
                }
                
                @Override
                public void shellClosed(ShellEvent e) {
                }
                
                @Override
                public void shellActivated(ShellEvent e) {
                }
            });
            
            return panel;
        }


        public boolean close(int returnCode) {
            // The code is set before the window closes, so the blocking open returns it.
            setReturnCode(returnCode);
            return super.close();
        }
        
        @Override
        public boolean close() {
            // A plain close reports OK; it is the path taken after a list click, while the cancel
            // paths call close(Dialog.CANCEL).
            setReturnCode(Dialog.OK);
            return super.close();
        }
        
        @Override
        protected Point getInitialSize() {            
            // The size given to the constructor replaces the computed one.
            return size;
        }
        
        @Override
        protected Point getInitialLocation(Point p) {            
            return location;
        }
        
        public int getMonth() {
            return month;
        }


        public void setMonth(int month) {
            this.month = month;
        }
    }
}
