/*
 * Opens the blocking add-contact dialog with three tabs: a directory search of users, a web-mail
 * invitation and a social-network invitation. run creates the dialog, builds each tab builder
 * against it and wraps the tab folder in a decorator that adds the action buttons. It then opens
 * the dialog. Labels, the banner image name and the title all come from this class's resource
 * bundle. The name, tooltip and description all return the same label.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.database.Personal;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.im.impl.IMGUIController;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class AddContactAction extends Action {
	private String name;
	private Shell shell;
	private IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter(
			"com.belmemex.workplace.ui.contacts.AddContactAction");

	public AddContactAction(String name, Shell shell) {
		this.name = name;
		this.shell = shell;
	}

	/**
	 * The label falls back to the bundle's dialog title, the same text used as the dialog heading.
	 */
	public AddContactAction(Shell shell) {
		this.name = propertyGetter
				.getBundleProperty("dialog.addContact.title");
		this.shell = shell;
	}

	public void run() {
		String title = propertyGetter.getBundleProperty("dialog.addContact.title");
		String description = propertyGetter.getBundleProperty("dialog.addContact.description");
		String message = propertyGetter.getBundleProperty("dialog.addContact.message");
		String addContactImageName = propertyGetter.getBundleProperty("dialog.addContact.image");
		// The banner comes from the named bundle image, with JFace's standard title banner passed
		// to ImageFactory as the alternative.
		Image addContactImage = ImageFactory.getBannerImage(addContactImageName, JFaceResources
				.getImage(TitleAreaDialog.DLG_IMG_TITLE_BANNER)); 
		CustomInviteContactDialog dialog = new CustomInviteContactDialog(
				shell, title, description, message,
				addContactImage);
		List<IDialogDecorator> decorators = new ArrayList<IDialogDecorator>();
		List<ITabBuilder> tabBuilders = new ArrayList<ITabBuilder>();
		String cudSearchTabLabel = propertyGetter
				.getBundleProperty("dialog.addContact.tab.cud.label");
		// The connected contacts are handed to the search tab's filter, which matches result rows
		// by user ID through CUDSearchContactListFilter.
		List<UserVO> contactList = IMGUIController.getInstance().getAllConnectedContacts();
		ViewerFilter[] filters = new ViewerFilter[] { new CUDSearchContactListFilter(
				contactList) };
		// The add action gets no info provider here, so its run does nothing until one is set
		// through setInfoProvider. The dialog acts as its shell provider, so a successful add
		// closes the dialog.
		CUDSearchTabBuilder cudSearchTabBuilder = new CUDSearchTabBuilder(
				cudSearchTabLabel, null, dialog, filters,
				new AddCUDContactAction(title, null, dialog));

		String webMailTabLabel = propertyGetter
				.getBundleProperty("dialog.addContact.tab.webMail.label");
		DefaultMessageTemplateProvider messageTemplateProvider = new DefaultMessageTemplateProvider();
		String currentUserName = Personal.getAccount()
				.getFullName();
		// The current user's full name is the only replacement value for the message templates,
		// and the same provider is shared by the web-mail and social-network tabs.
		String[] replacements = new String[] { currentUserName };
		messageTemplateProvider.setReplacement(replacements);
		DefaultTemplateAreaBuilder defaultTemplateAreaBuilder = new DefaultTemplateAreaBuilder(
				messageTemplateProvider);
		WebMailTabBuilder webMailTabBuilder = new WebMailTabBuilder(
				webMailTabLabel, null, dialog, defaultTemplateAreaBuilder);

		// If fetching the networks fails, the trace is printed and the tab is built with this
		// empty list rather than aborting the dialog.
		List socialNetworks = new ArrayList();
		try {
			CUDClientCommunicationService service = CUDClientCommunicationService
					.getInstance();
			socialNetworks = service.getSocialNetworks();
		} catch (CUDCommunicationException e) {
			e.printStackTrace();
		}

		String socialNetworksTabLabel = propertyGetter
				.getBundleProperty("dialog.addContact.tab.sNetwork.label");
		SocialNetworkTabBuilder socialNetworksTabBuilder = new SocialNetworkTabBuilder(
				socialNetworksTabLabel, null, dialog,
				socialNetworks, new DefaultTemplateAreaBuilder(messageTemplateProvider));

		tabBuilders.add(cudSearchTabBuilder);
		tabBuilders.add(webMailTabBuilder);
		tabBuilders.add(socialNetworksTabBuilder);

		// The folder decorator holds the tab builders. The button decorator wraps it, registers
		// for the builders' availability events and labels its main button with the dialog title.
		DefaultTabFolderDecorator decorator = new DefaultTabFolderDecorator(
				tabBuilders);
		IDialogDecorator actionButtonDecorator = new AddContactTabFolderDecorator(
				decorator, title);
		decorators.add(actionButtonDecorator);
		dialog.setDecorators(decorators);
		// Blocking open keeps run from returning until the dialog is closed.
		dialog.setBlockOnOpen(true);
		dialog.open();
	}

	public ImageDescriptor getImageDescriptor() {
		return ImageDescriptor.createFromImage(ImageFactory
				.getImage("user_add_32.png"));
	}

	/**
	 * Always reports and records the action as enabled, whatever setEnabled was last called with.
	 */
	public boolean isEnabled() {
		setEnabled(true);
		return true;
	}

	public String getText() {
		return name;
	}

	public String getToolTipText() {
		return name;
	}

	public String getDescription() {
		return name;
	}

}
