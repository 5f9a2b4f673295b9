/*
 * Runs a call or conference on the local phone application, using a parent shell for its dialogs.
 * It reloads timing and address preferences, starts the phone if its TCP port is closed, logs in,
 * may check the balance, and then sends the command. Any failing step shows a warning and stops
 * the sequence. A configurable pause separates the remote commands. The singleton reads the
 * account name and password once, on the first getInstance, and hands every remote call to
 * rcpService.
 */
package com.belmemex.workplace.services.phone;

import com.belmemex.database.Personal;
import com.belmemex.workplace.services.ExternalAppRunService;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.dialog.PhoneLocationDialog;
import com.belmemex.workplace.ui.event.conference.Conference;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class BelmemexPhoneService {

	/** Minimal monetary amount poverty line in units */
	private static final double MIN_BALANCE = 10;

	private static BelmemexPhoneService instance = null;

	private IPreferenceStore preferenceStore = WorkplacePlugin.getDefault().getPreferenceStore();

	private static IBundlePropertiesGetter propertyGetter;
	
	private String login = "";

	private String password = "";

	private long time_out = 1000; // in milliseconds

	private int attemptsAmount = 30;

	private long pause = 1000;

	private String ip = "127.0.0.1";

	private int port = 32000;

	private boolean checkBalance = true;

	private IXMLRPCProvider rcpService = new SimpleHttpProvider();
	
	static{
		// Loaded in a static block so the bundle exists before BALANCE_PATTERN, declared below it,
		// is initialized.
		propertyGetter = new DefaultBundlePropertiesGetter(ResourceBundle.getBundle("com.belmemex.workplace.services.phone.CPInteraction")); //$NON-NLS-1$
	}
	
	/**
	 * Formatted with four arguments in order: account currency, account balance, base currency,
	 * base balance.
	 */
	private static final String BALANCE_PATTERN = propertyGetter
			.getBundleProperty("CpBalance.pattern"); //$NON-NLS-1$

	private BelmemexPhoneService() {
		super();
		// The credentials are captured once, so account changes after the first getInstance are
		// not seen by login.
		login = Personal.getAccount().getBelmemexName();
		password = Personal.getAccount().getPassword();
	}

	public static BelmemexPhoneService getInstance() {
		if (instance == null) {
			instance = new BelmemexPhoneService();
		}
		return instance;
	}
	
	private CPInteractionResult getBalance() {
		System.out.println("Get user balance"); //$NON-NLS-1$

		double baseBalanceValue = 0.00;
		double accountBalanceValue = 0.00;
		String accountBalance;
		String baseBalance;
		String accountCurrencyCode;
		String baseCurrencyCode;

		try {

			// A non-OK remote result is passed on unchanged, so its own code and reason reach the
			// warning dialog.
			CPInteractionResult result = rcpService.getBalance();
			if (!result.isSuccessfull()) {
				return result;
			}

			// A null attachment fails at the next line, and the catch below turns that into
			// BALANCE_FAILED.
			HashMap<String,String> response = result.getAttachment();

			if (response.isEmpty()) {
				// noop
			}

			accountCurrencyCode = "";
			if (response.containsKey("accountCurrencyCode")) {
				accountCurrencyCode = response.get("accountCurrencyCode");
				if (accountCurrencyCode == null)
					accountCurrencyCode = ""; //$NON-NLS-1$
			}

			accountBalance = ""; //$NON-NLS-1$
			if (response.containsKey("accountBalance")) {
				accountBalance = response.get("accountBalance");
			}

			if (accountBalance == null) {
				accountBalance = ""; //$NON-NLS-1$
			} else if (accountBalance.trim().length() > 0) {
				try {
					// An empty or unparseable balance leaves its value at 0.0, which counts as
					// below the minimum.
					accountBalanceValue = Double.parseDouble(accountBalance.trim());
				} catch (NumberFormatException e) {
					// noop
				}
			}

			baseCurrencyCode = ""; //$NON-NLS-1$
			if (response.containsKey("baseCurrencyCode")) {
				baseCurrencyCode = response.get("baseCurrencyCode");
			}

			if (baseCurrencyCode == null) {
				baseCurrencyCode = ""; //$NON-NLS-1$
			}

			baseBalance = ""; //$NON-NLS-1$
			if (response.containsKey("baseBalance")) {
				baseBalance = response.get("baseBalance");
			}

			if (baseBalance == null) {
				baseBalance = ""; //$NON-NLS-1$
			} else if (baseBalance.trim().length() > 0) {
				try {
					baseBalanceValue = Double.parseDouble(baseBalance.trim());
				} catch (NumberFormatException e) {
					// noop
				}
			}

			// Example: account "12.5" and base "3" give 12.5 and 3.0, so the check passes. If both
			// are empty, 0.0 and 0.0 fail and the raw strings appear in the message.
			if ((baseBalanceValue < MIN_BALANCE)
					&& (accountBalanceValue < MIN_BALANCE)) {
				return new CPInteractionResult(CPInteractionResult.BALANCE_FAILED, MessageFormat
						.format(BALANCE_PATTERN, new Object[] {
								accountCurrencyCode, accountBalance,
								baseCurrencyCode, baseBalance }));
			}
		} catch (Throwable t) {
			return new CPInteractionResult(CPInteractionResult.BALANCE_FAILED, t.getMessage());
		}
		return new CPInteractionResult(CPInteractionResult.OK,"");
	}

	private CPInteractionResult login() {
		System.out.println("Login to belmemex phone"); //$NON-NLS-1$
		return rcpService.login(login, password);
	}

	/**
	 * The IOException in the signature can arise only from close, because connection errors are
	 * swallowed and simply give false.
	 */
	private boolean isPortOpen() throws IOException {
		boolean res = false;
		Socket socket = null;
		try {
			// to check if phone is started
			socket = new Socket(ip, port);
			res = socket.isConnected();
		} catch (Exception e) {
			// noop
		} finally {
			if (res == true) {
				// Closes only a connected socket; when the connection fails, the constructor has
				// thrown, so socket is still null.
				socket.close();
			}
		}

		return res;
	}

	private void getDefaultProperties() {

		// The preferences hold whole seconds, converted here to milliseconds.
		time_out = 1000*preferenceStore.getInt("workplace.phone.start.pause"); // in milliseconds //$NON-NLS-1$
		pause = 1000*preferenceStore.getInt("workplace.phone.pause.between.command"); //$NON-NLS-1$
		// Example: a start pause of 30 and a command pause of 2 give 30000 / 2000 = 15 attempts. A
		// zero command pause makes this long division throw ArithmeticException.
		attemptsAmount = (int) (time_out/pause);
		ip = preferenceStore.getString("workplace.phone.address"); //$NON-NLS-1$
		// A non-numeric port preference throws NumberFormatException here, before any connection
		// is attempted.
		port = Integer.parseInt( preferenceStore.getString("workplace.phone.port")); //$NON-NLS-1$
		checkBalance = preferenceStore.getBoolean("workplace.phone.check.balance"); //$NON-NLS-1$
	}
	
	/**
	 * Polls the port after each pause until it opens or more than time_out milliseconds have
	 * passed since entry. An interrupt ends the wait with false.
	 */
	private boolean isPhoneStarted() {
		long t0 = System.currentTimeMillis();
		while (true) {
			System.out.println("Wait while phone is started"); //$NON-NLS-1$
			try {
				Thread.sleep(pause);
			} catch (InterruptedException e) {
				return false;
			}
			try {
				if (isPortOpen()) {
					System.out.println("Port is reachable for communication with phone"); //$NON-NLS-1$
					return true;
				}
			} catch (IOException ignore) {
				// nothing
			}
			if (System.currentTimeMillis() - t0 > time_out) {
				System.out.println("Exceeded time-out getting phone connection"); //$NON-NLS-1$
				return false;
			}
		}
	}
	
	private boolean runPhone(Shell shell) {					
		String location = preferenceStore.getString("workplace.phone.location"); //$NON-NLS-1$
		// An empty or blank stored location makes the dialog ask for one. Cancelling aborts the
		// launch, and the choice is saved only when the dialog requests it.
		if(location == null || "".equals(location.trim())){ //$NON-NLS-1$
			System.out.println("Does not exist belmemex phone location"); //$NON-NLS-1$
			
			PhoneLocationDialog dialog = new PhoneLocationDialog(shell);
			
			if(dialog.open()!= Window.OK){
				return false;
			}
			
			location = dialog.getBelmemexPhoneLocation();
			
			System.out.println("belmemex phone location is " + location); //$NON-NLS-1$
			
			if(dialog.needSaveLocation()){
				System.out.println("set belmemex phone location to preference storage"); //$NON-NLS-1$
				preferenceStore.setValue("workplace.phone.location", location); //$NON-NLS-1$
			}
		}
		
		try {
			System.out.println("Start belmemex phone application"); //$NON-NLS-1$

			// Any exception from launching lands in the catch below, which shows the
			// incorrect-path warning and returns false.
			ExternalAppRunService.getInstance().runApplication(location);

			boolean success = startPhone(shell);

			if (! success){
				MessageDialog.openWarning(shell, propertyGetter.getBundleProperty("CpBadInstance.warning.title"), //$NON-NLS-1$
						propertyGetter.getBundleProperty("CpBadInstance.warning.message")); //$NON-NLS-1$

			}
			return success;

		} catch (Exception e) {
			System.out.println("Belmemex phone is not started" + e.getMessage()); //$NON-NLS-1$
			e.printStackTrace();
			MessageDialog.openWarning(shell, propertyGetter.getBundleProperty("CpIncorrectPath.warning.title"),  //$NON-NLS-1$
					propertyGetter.getBundleProperty("CpIncorrectPath.warning.message")); //$NON-NLS-1$

			return false;
		}
	}

	/**
	 * Waits in a cancelable progress dialog for the launched phone to open its port, then returns
	 * a fresh port check. A cancel or a timeout therefore still succeeds if the port opened
	 * meanwhile.
	 */
	private boolean startPhone(Shell shell) throws IOException {
		
		IRunnableWithProgress worker = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {

				monitor.beginTask(propertyGetter
						.getBundleProperty("CpStartUp.progress.message"), attemptsAmount); //$NON-NLS-1$

				// long for timer
				long t1 = System.currentTimeMillis();
				boolean firstTestHasMade = false;
			
				// Runs attemptsAmount - 1 iterations with one pause each. For example, 15 attempts
				// with a 2000 ms pause wait up to about 28 seconds.
				for (int i = 1; i < attemptsAmount; i++) {
					if (monitor.isCanceled()) {
						monitor.done();
						return;
					}

					System.out.println("Count number: " + i); //$NON-NLS-1$
					monitor.worked(1);

					Thread.sleep(pause);

					// get first test only after 5 seconds
					if (firstTestHasMade == false) {
						// Port checks begin only after 5 seconds have passed; with a 2000 ms
						// pause, the first check happens on the third iteration.
						firstTestHasMade = ((System.currentTimeMillis() - t1) > 5000);
					}

					// check port only when  firstTestHasMade is turned on 
					// this for little decrease test iteration
					if (firstTestHasMade) {
						try {
							if (isPortOpen()) {
								System.out.println("Port is opened " + i); //$NON-NLS-1$
								monitor.done();
								return;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				monitor.done();
			}
		};

		ProgressMonitorDialog pmd = new ProgressMonitorDialog(shell);

		try {
			// Forks the worker off the UI thread and lets the user cancel it.
			pmd.run(true, true, worker);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return isPortOpen();
	}

	private void makePause() {
		try {
			Thread.sleep(pause);
		} catch (InterruptedException e) {
			System.out.println(e.getMessage()); //$NON-NLS-1$
		}
	}

	public void makeConference(Conference conference, Shell shell) {
		
		// Default properties
		getDefaultProperties();
		
		boolean isAfterStart = false;

		try {
			if (!isPortOpen()) {
				boolean success = runPhone(shell);
				if(!success){ 
					return; 
				}else{
					isAfterStart = true;
				}
			}
		} catch (IOException e) {
			MessageDialog.openWarning(shell,
					propertyGetter.getBundleProperty("CpBadInstance.warning.title"), //$NON-NLS-1$
					e.getMessage());
			return;
		}

		// After a fresh start, a login is forced even if the flag is still true, because the new
		// phone process has no session.
		if (rcpService.isLogin() == false || isAfterStart) {
			System.out.println("Login to phone");  //$NON-NLS-1$
			
			CPInteractionResult result = login();

			if(!result.isSuccessfull()) {
				MessageDialog
				.openWarning(
						shell,
						propertyGetter
								.getBundleProperty("CpLoginFailed.warning.title"), result.getMessage()); //$NON-NLS-1$
				return;
			} 

			makePause();
		}

		// get balance

		if ((conference.isNeedCheckBalance() == true) && (checkBalance == true)) {
			System.out.println("Get balance"); //$NON-NLS-1$
			CPInteractionResult result = getBalance();
			if (!result.isSuccessfull()) {
				MessageDialog
						.openWarning(
								shell,
								propertyGetter
										.getBundleProperty("CpBalanceFailed.warning.title"), //$NON-NLS-1$
								result.getMessage());
				return;
			}
			makePause();
		}

		System.out.println("Make belmemex phone conference"); //$NON-NLS-1$
		CPInteractionResult result = rcpService.makeConference(conference.getParticipants());

		if (!result.isSuccessfull()) {
			MessageDialog
					.openWarning(
							shell,
							propertyGetter
									.getBundleProperty("CpConferenceFailed.warning.title"), //$NON-NLS-1$
							result.getMessage());
		}
	}

	public void makeCall(BelmemexPhoneCall call, Shell shell) {
		
		// Default properties
		getDefaultProperties();
		
		boolean isAfterStart = false;
			
		try {
			if (!isPortOpen()) {
				boolean success = runPhone(shell);
				if(!success){ 
					return; 
				}
				else{
					isAfterStart = true;
				}
			}
				
		} catch (IOException e) {
			MessageDialog.openWarning(shell, propertyGetter.getBundleProperty("CpBadInstance.warning.title"), //$NON-NLS-1$
					e.getMessage());
			return;
		}

		// Logs in again after a fresh start or after any earlier failure, because handleException
		// logs out and clears the flag.
		if (rcpService.isLogin() == false || isAfterStart) {
			System.out.println("Login to phone"); //$NON-NLS-1$

			CPInteractionResult result = login();
			if(! (result.isSuccessfull())){
				MessageDialog
						.openWarning(
								shell,
								propertyGetter
										.getBundleProperty("CpLoginFailed.warning.title"), result.getMessage()); //$NON-NLS-1$
				return;
			} 
			makePause();
		}

		// get balance
		if ((call.isNeedCheckBalance() == true) && (checkBalance == true)) {
			System.out.println("Get balance"); //$NON-NLS-1$

			CPInteractionResult result = getBalance();
			if (!result.isSuccessfull()) {
				MessageDialog
						.openWarning(
								shell,
								propertyGetter
										.getBundleProperty("CpBalanceFailed.warning.title"), //$NON-NLS-1$
								result.getMessage());
				return;
			} 
			makePause();
		}

		System.out.println("Make belmemex phone call"); //$NON-NLS-1$
		CPInteractionResult result = rcpService.makeCall(call.getParticipant());
		if (!result.isSuccessfull()) {
			MessageDialog
					.openWarning(
							shell,
							propertyGetter
									.getBundleProperty("CpCallFailed.warning.title"), //$NON-NLS-1$
							result.getMessage());
		}
	}
}
