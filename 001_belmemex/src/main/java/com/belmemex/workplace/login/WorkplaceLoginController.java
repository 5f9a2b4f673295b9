package com.belmemex.workplace.login;

import com.belmemex.workplace.services.data.FileDBHelper;
import com.belmemex.workplace.ui.dialog.login.LoginDialog;
import com.belmemex.workplace.ui.preferences.PreferenceUtils;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.swt.widgets.Shell;

/**
 * The Class WorkplaceLoginController.
 * 
 */
public class WorkplaceLoginController {

  /** The shell. */
  private Shell shell;

  /** The db helper. */
  private FileDBHelper dbHelper = new FileDBHelper();

  /**
   * Instantiates a new workplace login controller.
   *
   * @param shell the shell
   */
  public WorkplaceLoginController(Shell shell) {
    this.shell = shell;
  }

  /**
   * Login.
   *
   * @return the integer
   */
  public Integer login() {
    // Null means startup continues, and an Integer is an application exit code.
    Integer result = null;
    // The dialog is skipped only when auto login is enabled and both username and password are
    // stored.
    if (isAutoLogin() && performAutoLogin()) {
    } else {
      result = performLogin();
    }

    return result;
  }

  /**
   * Shows an a login dialog.
   * 
   * @return action to perform
   */
  private Integer performLogin() {
    Integer result;
    // With setBlockOnOpen, open() returns only after the dialog closes, so getAction reads the
    // final choice.
    LoginDialog loginDialog = new LoginDialog(shell, dbHelper);
    // The open method blocks until closed that suits us fine
    loginDialog.setBlockOnOpen(true);
    loginDialog.open();
    LoginAction action = loginDialog.getAction();
    switch (action) {
    case Exit:
      result = IApplication.EXIT_OK;
      break;
    case Restart:
      // Every action except Exit stores the database first. Restart asks for a relaunch, and all
      // others return null to continue startup.
      dbHelper.storeDB();
      result = IApplication.EXIT_RELAUNCH;
      break;
    default:
      dbHelper.storeDB();
      result = null;
    }

    return result;
  }

  /**
   * Performs an auto login.
   * 
   * @return true if stored credentials are present
   */
  private boolean performAutoLogin() {
    // This only checks that the credentials are stored. Nothing is verified against them here.
    boolean result = false;
    // Checks that username and password are stored
    if (dbHelper.exists() && dbHelper.isPresented(FileDBHelper.FileDBField.Username)
        && dbHelper.isPresented(FileDBHelper.FileDBField.Password)) {
      result = true;
    }
    return result;
  }

  /**
   * Gets the auto login property from property store.
   * 
   * @return the auto login
   */
  private boolean isAutoLogin() {
    return PreferenceUtils.getPreferenceStore()
        .getBoolean("account.management.autologin"); //$NON-NLS-1$
  }
}
