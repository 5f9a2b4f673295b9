package org.eclipse.update.ui;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;

/**
 * Stand-in for the user interface entry points of the Eclipse 3.x Update Manager
 * (org.eclipse.update.ui), which is not part of the Eclipse 4.x platform. It has only the members
 * the product calls:
 * <ul>
 * <li>openInstaller(Shell): lets the user choose plug-in archives (.jar) and installs and starts
 * them in the running OSGi framework;</li>
 * <li>openConfigurationManager(Shell): shows the plug-ins of the running framework with their
 * versions and states.</li>
 * </ul>
 * Outside an OSGi framework both tell the user that there is no configuration to work on.
 */
public class UpdateManagerUI {

	private static final String[] STATES = { "Uninstalled", "Installed", "Resolved", "Starting", "Stopping", "Active" };

	/**
	 * Lets the user choose plug-in archives and installs them.
	 * 
	 * @param shell the parent shell of the dialogs
	 */
	public static void openInstaller(Shell shell) {
		BundleContext context = getContext();
		if (context == null) {
			showMessage(shell, SWT.ICON_WARNING, "No plug-in configuration is running; nothing can be installed.");
			return;
		}
		FileDialog dialog = new FileDialog(shell, SWT.OPEN | SWT.MULTI);
		dialog.setText("Install plug-ins");
		dialog.setFilterExtensions(new String[] { "*.jar" });
		if (dialog.open() == null) {
			return;
		}
		StringBuilder report = new StringBuilder();
		for (String name : dialog.getFileNames()) {
			File file = new File(dialog.getFilterPath(), name);
			try {
				Bundle bundle = context.installBundle(file.toURI().toString());
				if (bundle.getHeaders().get("Fragment-Host") == null) {
					bundle.start();
				}
				report.append(bundle.getSymbolicName()).append(' ').append(bundle.getVersion()).append(": installed\n");
			} catch (BundleException e) {
				report.append(name).append(": ").append(e.getMessage()).append('\n');
			}
		}
		showMessage(shell, SWT.ICON_INFORMATION, report.toString());
	}

	/**
	 * Shows the installed plug-ins in a modal window.
	 * 
	 * @param shell the parent shell of the window
	 */
	public static void openConfigurationManager(Shell shell) {
		BundleContext context = getContext();
		if (context == null) {
			showMessage(shell, SWT.ICON_WARNING, "No plug-in configuration is running.");
			return;
		}
		final Shell window = new Shell(shell, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		window.setText("Product configuration");
		window.setLayout(new GridLayout());
		Table table = new Table(window, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 600;
		data.heightHint = 400;
		table.setLayoutData(data);
		String[] titles = { "Plug-in", "Version", "State" };
		for (String title : titles) {
			new TableColumn(table, SWT.NONE).setText(title);
		}
		for (Bundle bundle : context.getBundles()) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { String.valueOf(bundle.getSymbolicName()), bundle.getVersion().toString(),
					getStateName(bundle.getState()) });
		}
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
		Button close = new Button(window, SWT.PUSH);
		close.setText("Close");
		close.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		close.addListener(SWT.Selection, e -> window.close());
		window.setDefaultButton(close);
		window.pack();
		window.open();
		Display display = window.getDisplay();
		while (!window.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	private static String getStateName(int state) {
		// Bundle states are single bits: UNINSTALLED 1, INSTALLED 2, RESOLVED 4, STARTING 8,
		// STOPPING 16, ACTIVE 32.
		int index = Integer.numberOfTrailingZeros(state);
		return index < STATES.length ? STATES[index] : String.valueOf(state);
	}

	private static BundleContext getContext() {
		Bundle bundle = FrameworkUtil.getBundle(UpdateManagerUI.class);
		return bundle != null ? bundle.getBundleContext() : null;
	}

	private static void showMessage(Shell shell, int icon, String message) {
		MessageBox box = new MessageBox(shell, icon | SWT.OK);
		box.setText("Update Manager");
		box.setMessage(message);
		box.open();
	}
}
