package com.belmemex.workplace.ui.notification.users;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.util.UIPropertiesHelper;

import java.util.Collection;

import org.eclipse.jface.action.Action;

/**
 * Implements custom action to all online member to send some text message.
 * 
 */
public class SendNotification2AllAction extends Action {

	/**
	 * Set by the second constructor or by setDSAdapter; run and isEnabled pass it to
	 * ToolBarActionSet as it stands, including null.
	 */
	private IDynamicSpaceAdapter mDSAdapter;//currently selected workspace
	
	/**
	 * Creates an action.
	 */
	public SendNotification2AllAction() {
		setText(UIPropertiesHelper.getProperty("sendmessage.2all.action.text"));
		setImageDescriptor(ImageFactory.getImageDescriptor(
				UIPropertiesHelper.getProperty("sendmessage.2all.action.image")));
	}
	
	/**
	 * Create an action and assign the workspace property.
	 * @param dsadapter - The workspace to assign with.
	 */
	public SendNotification2AllAction(IDynamicSpaceAdapter dsadapter) {
		// Only the workspace is assigned here; label and image are set by the no-argument
		// constructor alone.
		this.mDSAdapter = dsadapter;
	}
	
	/**
	 * Set current adapter of workspace property.
	 * @param dsadapter - The IDynamicSpaceAdapter to set.
	 */
	public void setDSAdapter(IDynamicSpaceAdapter dsadapter) {
		this.mDSAdapter = dsadapter;
	}
	
	/**
	 * Returns true whatever the online member count, so the action is always enabled.
	 */
	@Override
	public boolean isEnabled() {
		Collection onlineMembers = ToolBarActionSet.getOnlineMembers(mDSAdapter);
		if (onlineMembers != null && onlineMembers.size() > 0) {
			setEnabled(true);
		} else {
			setEnabled(true);
		}
		return true;
	}

	@Override
	public void run() {
		// The chat action gets no viewer. When the workspace has online members they become its
		// preset recipients; otherwise it runs with none preset.
		final StartChatAction action = new StartChatAction(null, this.mDSAdapter);
		Collection onlineMembers = ToolBarActionSet.getOnlineMembers(mDSAdapter);
		if (onlineMembers != null && onlineMembers.size() > 0) {
			action.setSelectedMembers(onlineMembers);
			action.run();
		} else {
			action.run();
		}
	}

}
