/*
 * Builds context menu entries for a contact. These are a profile item that runs a given action,
 * and a cascading call menu with a direct call and three dial-out entries for office, home and
 * mobile numbers. Each handler asks the ICallTargetProvider for the current target at the moment
 * it runs, so the builder keeps no contact of its own. The dial-out items are held in fields:
 * checkEnableDialOutMenuItem runs each time their submenu opens, enables them and stores the
 * looked-up number on each item, and the selection handlers later read that number back.
 */
package com.belmemex.workplace.ui.im.impl;

import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.services.phone.BelmemexPhoneCall;
import com.belmemex.workplace.ui.actions.StartBelmemexPhoneCallAction;
import com.belmemex.workplace.ui.contacts.ISimpleStructuredSelectionProvider;
import com.belmemex.workplace.ui.contacts.UserProfileHelper;

import java.util.HashMap;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class ContactContextMenuBuilder {

	private ICallTargetProvider provider;

	private static final ResourceBundle BUNDLE = ResourceBundle
			.getBundle("com.belmemex.workplace.ui.contacts.ContactPageBookBundle");

	/**
	 * These stay null until createStartCallMenuItem assigns them, which happens before any of its
	 * menu listeners can fire.
	 */
	private MenuItem dialOutOfficeCallItem;
	private MenuItem dialOutHomeCallItem;
	private MenuItem dialOutMobileCallItem;

	public ContactContextMenuBuilder(ICallTargetProvider provider) {
		super();
		this.provider = provider;
	}

	public MenuItem createShowProfileMenuItem(Menu contextMenu,
			final IAction showProfileAction) {
		// Selecting the item simply runs the given action, which must not be null.
		MenuItem profileItem = new MenuItem(contextMenu, SWT.NONE);
		profileItem.setImage(IMGUIController.SHOW_MEMBER_PROFILE_IMAGE);
		profileItem.setText(getBundleProperty("menu.item.showProfile"));
		profileItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				showProfileAction.run();
			}

		});

		return profileItem;
	}

	public void createStartCallMenuItem(Menu parentMenu) {

		final MenuItem startCallItem = new MenuItem(parentMenu, SWT.CASCADE);
		startCallItem.setImage(IMGUIController.PHONE_CALL_IMAGE);
		startCallItem.setText(getBundleProperty(BUNDLE, "menu.item.call"));

		// A drop-down created from the parent menu and attached to the cascade item, so it opens
		// from that item.
		Menu callMenu = new Menu(parentMenu);
		startCallItem.setMenu(callMenu);

		MenuItem item = new MenuItem(callMenu, SWT.NONE);
		item.setText(getBundleProperty(BUNDLE, "menu.item.call.direct"));

		/*
		 * Start Direct Call processing
		 */
		final StartBelmemexPhoneCallAction cpDirectCallAction = new StartBelmemexPhoneCallAction(
				contactSelectionProvider);

		// One action instance is reused. Each click gives it a new call built from the current
		// target's GUID, and the action itself was built with contactSelectionProvider. Nothing
		// happens when there is no target.
		item.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				UserVO userVO = provider.getCallTarget();
				if (userVO != null) {
					cpDirectCallAction.setCpCall(new BelmemexPhoneCall(
							1, userVO
									.getGUID(), false));
					cpDirectCallAction.run();
				}
			}
		});

		// The enabled state is worked out again each time the parent menu opens, so the whole call
		// entry is greyed out whenever there is no call target.
		parentMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				if (provider.getCallTarget() == null) {
					startCallItem.setEnabled(false);
				} else {
					startCallItem.setEnabled(true);
				}
			}
		});

		MenuItem dialOutItem = new MenuItem(callMenu, SWT.CASCADE);
		dialOutItem.setText(getBundleProperty(BUNDLE, "menu.item.call.dialout"));

		Menu dialOutMenu = new Menu(dialOutItem);
		dialOutItem.setMenu(dialOutMenu);

		// Phone numbers are looked up only when this submenu is shown, not when the menu is built.
		dialOutMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				checkEnableDialOutMenuItem();
			}
		});

		dialOutMobileCallItem = new MenuItem(dialOutMenu, SWT.NONE);
		dialOutMobileCallItem.setText(getBundleProperty(BUNDLE,
				"menu.item.call.dialout.mobile.phone"));
		dialOutMobileCallItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				UserVO callTarget = provider.getCallTarget();
				if (callTarget != null) {
					// Reads the number that checkEnableDialOutMenuItem stored on the item. The
					// item is enabled only when that number was not blank.
					BelmemexPhoneCall belmemexPhoneCall = new BelmemexPhoneCall(
							2,
							dialOutMobileCallItem.getData("mobile_phone")
									.toString(), true);
					// Each click gets a fresh action with no selection provider, carrying the
					// explicit number.
					new StartBelmemexPhoneCallAction(null, belmemexPhoneCall)
							.run();
				}
			}
		});

		dialOutHomeCallItem = new MenuItem(dialOutMenu, SWT.NONE);
		dialOutHomeCallItem.setText(getBundleProperty(BUNDLE,
				"menu.item.call.dialout.home.phone"));
		dialOutHomeCallItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				UserVO callTarget = provider.getCallTarget();
				if (callTarget != null) {
					BelmemexPhoneCall belmemexPhoneCall = new BelmemexPhoneCall(
							2,
							dialOutHomeCallItem.getData("home_phone")
									.toString(), true);
					new StartBelmemexPhoneCallAction(null, belmemexPhoneCall)
							.run();
				}
			}
		});

		dialOutOfficeCallItem = new MenuItem(dialOutMenu, SWT.NONE);
		dialOutOfficeCallItem.setText(getBundleProperty(BUNDLE,
				"menu.item.call.dialout.office.phone"));
		dialOutOfficeCallItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				UserVO callTarget = provider.getCallTarget();
				if (callTarget != null) {
					BelmemexPhoneCall belmemexPhoneCall = new BelmemexPhoneCall(
							2,
							dialOutOfficeCallItem.getData("office_phone")
									.toString(), true);
					new StartBelmemexPhoneCallAction(null, belmemexPhoneCall)
							.run();
				}
			}
		});

	}

	/**
	 * Every text lookup goes through IMGUIController.getBundleProperty.
	 */
	private String getBundleProperty(ResourceBundle bundle, String key) {
		return IMGUIController.getBundleProperty(bundle, key);
	}

	private String getBundleProperty(String key) {
		return getBundleProperty(BUNDLE, key);
	}

	/**
	 * Check if the call target has any phone numbers available. Leave disabled
	 * where not available.
	 */
	private void checkEnableDialOutMenuItem() {

		// Assume for now.
		boolean result = false;
		// All three items start disabled, so a missing target or profile leaves every dial-out
		// entry off.
		dialOutOfficeCallItem.setEnabled(result);
		dialOutHomeCallItem.setEnabled(result);
		dialOutMobileCallItem.setEnabled(result);

		UserVO callTarget = this.provider.getCallTarget();
		if (callTarget == null) {
			return;
		}
		// A raw map keyed by the field names used below; a null map ends the check with the items
		// still disabled.
		@SuppressWarnings("rawtypes")
		HashMap userByBelmemexName = UserProfileHelper
				.getUserByBelmemexName(callTarget.getGUID());
		if (userByBelmemexName == null) {
			return;
		}

		String phone = (String) userByBelmemexName.get("office_phone");
		// A number counts only if it contains a non-whitespace character: "  " disables the item,
		// while "123" enables it. The raw value is stored on the item either way.
		result = phone != null && phone.trim().length() > 0;
		this.dialOutOfficeCallItem.setEnabled(result);
		// Writes each result to standard output.
		System.out.println("office is " + result);
		dialOutOfficeCallItem.setData("office_phone", phone);

		phone = (String) userByBelmemexName.get("home_phone");
		result = phone != null && phone.trim().length() > 0;
		this.dialOutHomeCallItem.setEnabled(result);
		System.out.println("home is " + result);
		dialOutHomeCallItem.setData("home_phone", phone);

		phone = (String) userByBelmemexName.get("mobile_phone");
		result = phone != null && phone.trim().length() > 0;
		this.dialOutMobileCallItem.setEnabled(result);
		System.out.println("mobile is " + result);
		dialOutMobileCallItem.setData("mobile_phone", phone);

	}

	/**
	 * Wraps the provider's selected targets in a new StructuredSelection each time it is asked. As
	 * a field initialiser, it is created before the constructor body runs, and it reads the
	 * provider only when called.
	 */
	private ISimpleStructuredSelectionProvider contactSelectionProvider = new ISimpleStructuredSelectionProvider() {

		@Override
		public IStructuredSelection getSelection() {
			return new StructuredSelection(provider.getSelectedCallTargets());
		}

	};

}
