package com.belmemex.workplace.ui.members;

import com.belmemex.workplace.ui.WorkplacePlugin;

import java.text.MessageFormat;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * DeadMemberToolTipWindow is a window class based on the class Window that will present a
 * tooltip like popup window with a message about a Member that has a lastPeerId address for
 * a peer device that no longer exists. This class will not dispose itself and is controlled
 * by some other class like a tooltip builder or a MouseListener.
 * 
 */
public class DeadMemberToolTipWindow extends Window {

  private static final String TITLE = WorkplacePlugin.getResourceString("MembersView.MembersPage.member.dead.messagebuilder.title");
  private static final String UNKNOWN = "[unknown]";

  private Point location;
  private Point size;
  private Composite container;

  private String userFullName;
  private String userBelmemexName;
  private StyledText infoText;

  public DeadMemberToolTipWindow(Shell parent, Point location) {
    this(parent, location, "");
  }

  DeadMemberToolTipWindow(Shell parent, Point location, String userFullName) {
    super(parent);
    this.setShellStyle(SWT.TOOL);
    this.location = location;
    this.userFullName = userFullName;
    this.setUserBelmemexName(UNKNOWN);
  }

  DeadMemberToolTipWindow(Shell parent, Point location, Point size) {
    super(parent);
    this.setShellStyle(SWT.TOOL);
    this.location = location;
    this.size = size;
    this.setUserFullName(UNKNOWN);
    this.setUserBelmemexName(UNKNOWN);
  }

  DeadMemberToolTipWindow(Shell parent, Point location, Point size, String fullname, String belmemexName) {
    super(parent);
    this.setShellStyle(SWT.TOOL);
    this.location = location;
    this.size = size;
    this.setUserFullName(fullname);
    this.setUserBelmemexName(belmemexName);
  }

  @Override
  protected Control createContents(Composite parent) {
    container = new Composite(parent, SWT.NO_FOCUS);

    GridLayout gl = new GridLayout(1, true);
    container.setLayout(gl);

    Color background = container.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND);

    drawMessage(container, background);
    container.layout();
    container.setBackground(background);

    return container;
  }

  @Override
  protected Point getInitialLocation(Point display) {
    if (this.location != null) {
      return location;
    }

    return super.getInitialLocation(display);
  }

  @Override
  protected Point getInitialSize() {
    if (size != null) {
      return size;
    }

    Point point = super.getInitialSize();
    point.x = 300;

    return point;
  }

  public String getUserFullName() {
    return userFullName;
  }

  public void setUserFullName(String userFullName) {
    if (userFullName == null) {
      this.userFullName = UNKNOWN;
    } else {
      this.userFullName = userFullName;
    }
  }

  public Point getLocation() {
    return location;
  }

  public void setLocation(Point point) {
    this.location = point;
    super.getShell().setLocation(point);
  }

  /**
   * Will try to find a substring within a string. If the substring does not
   * exist, -1 will be returned. If found, then the start index in the string
   * will be returned.
   * 
   * @param wholeString - String that will be searched
   * @param subString - Substring that we are trying to find in the wholeString
   * @return The start index of the sub string or -1 if non-existence
   */
  private int getSubStringStartIndex(String wholeString, String subString) {
    if (!wholeString.contains(subString)) {
      return -1;
    }

    return wholeString.indexOf(subString);
  }

  public String getUserBelmemexName() {
    return userBelmemexName;
  }

  public void setUserBelmemexName(String userBelmemexName) {
    if (userBelmemexName == null) {
      this.userBelmemexName = UNKNOWN;
    } else {
      this.userBelmemexName = userBelmemexName;
    }
  }

  /**
   * Calling this method will update the tooltip message as well as causing the Dialog to be
   * repainted.
   */
  public void refresh() {

    if (container != null) {
      drawMessage(container, container.getBackground());
    }

    Shell _shell = this.getShell();
    if (_shell != null) {
      _shell.layout(true, true);
      _shell.pack();
    }
  }

  /**
   * This method will create and draw the message in the text field.
   * 
   * @param parent
   * @param background
   */
  private void drawMessage(Composite parent, Color background) {

    if (infoText != null && !infoText.isDisposed()) {
      infoText.dispose();
    }

    infoText = new StyledText(parent, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP);
    GridData saGridData = new GridData(this.getInitialSize().x - 14, SWT.DEFAULT);
    saGridData.grabExcessVerticalSpace = true;

    infoText.setLayoutData(saGridData);
    Color foreground = parent.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND);

    infoText.setBackground(background);

    /**
     * First add the title, underlined and bold
     */
    infoText.append(TITLE + "\n");
    StyleRange aStyleRange = new StyleRange(0, TITLE.length(), foreground, background);
    aStyleRange.underline = true;
    aStyleRange.fontStyle = SWT.BOLD;

    infoText.setStyleRange(aStyleRange);

    /**
     * Add the informational message
     */
    String infoMessage =
        MessageFormat.format(WorkplacePlugin
            .getResourceString("MembersView.MembersPage.member.dead.messagebuilder.infomessage"),
            getUserFullName())
            + " ";
    aStyleRange = new StyleRange(infoText.getCharCount(), infoMessage.length(), foreground, background);
    infoText.append(infoMessage);
    infoText.setStyleRange(aStyleRange);

    /**
     * Add the guidance message if the user wants to try and reinstate their connection to the
     * peer.
     */
    String guidanceMessagePattern =
        WorkplacePlugin.getResourceString("MembersView.MembersPage.member.dead.messagebuilder.guidance.pattern");
    String boldString =
        WorkplacePlugin.getResourceString("MembersView.MembersPage.member.dead.messagebuilder.guidance.boldArg");

    String guidanceMessage = MessageFormat.format(guidanceMessagePattern, boldString, getUserFullName(), getUserBelmemexName());

    aStyleRange = new StyleRange(infoText.getCharCount(), guidanceMessage.length(), foreground, background);
    infoText.append(guidanceMessage);
    infoText.setStyleRange(aStyleRange);

    int start = getSubStringStartIndex(infoText.getText(), boldString);
    if (start > -1) {
      aStyleRange = new StyleRange(start, boldString.length(), foreground, background);
      aStyleRange.fontStyle = SWT.BOLD;
      infoText.setStyleRange(aStyleRange);
    }
  }

}
