/*
 * JFace action that opens a chat for the first selected element of a viewer. A UserVO goes to
 * openChatByUserVO, and a ChatVO goes to openExistingChat so that it opens not minimized. Any
 * other element type does nothing. The action counts as enabled only while the viewer exists and
 * has a non-empty selection.
 */
package com.belmemex.workplace.ui.im.impl;

import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.ui.ImageFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;

public class OpenChatAction extends Action {

	
	private IUIController controller;
	private Viewer viewer;	


	public OpenChatAction(final IUIController controller,
			Viewer viewer, String title) {
		this.controller = controller;
		this.viewer = viewer;		
		// The id is the canonical class name, so every instance of this action has the same id.
		setId(this.getClass().getCanonicalName());
		setText(title);
		setDescription(title);
		setToolTipText(title);
		setImageDescriptor(ImageDescriptor.createFromImage(ImageFactory.getImage("user_message_32.png")));
		setDisabledImageDescriptor(ImageDescriptor.createFromImage(ImageFactory.getImage("user_message_disabled_32.png")));

	}
	
	public Viewer getViewer() {
		return viewer;
	}
	
	/**
	 * Replacing the viewer retargets the action; passing null makes run do nothing and isEnabled
	 * return false.
	 */
	public void setViewer(Viewer _viewer) {
		viewer = _viewer;
	}


	@Override
	public void run() {

		if (viewer != null) {
			// The cast assumes a structured selection; a viewer that returns any other kind of
			// selection would throw ClassCastException here.
			IStructuredSelection selection = (IStructuredSelection) viewer
					.getSelection();
			if (selection != null && selection.size() > 0) {
				// Only the first element of a multi-selection is used.
				Object object = selection.getFirstElement();
				if (object instanceof UserVO) {
					UserVO userVO = (UserVO) object;
					controller.openChatByUserVO(userVO);
				} else if (object instanceof ChatVO) {
					ChatVO chatVO = (ChatVO) object;
					controller.openExistingChat(chatVO, false);
				}
			}
		}
	}
	
	/**
	 * Each query also stores its result through setEnabled, so asking for the state keeps the
	 * action's stored enablement in step with the current selection.
	 */
	@Override
	public boolean isEnabled() {
		boolean enabled = false;
		if(viewer != null) {
			if(viewer.getSelection() != null && !viewer.getSelection().isEmpty()) {
				enabled = true; 
			}
		}
		this.setEnabled(enabled);
		return enabled;
	}
}
