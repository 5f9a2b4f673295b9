/*
 * Opens the profile of the contact chosen in a selection provider, through the IM GUI controller
 * and the shell from the shell provider. isEnabled reads the provider's current selection each
 * time, requires a UserVO first element, and then filters on invite type and status. run shows the
 * profile for the first element. The label and icons come from the contact page bundle and the
 * image factory.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.services.im.bl.impl.InviteStatus;
import com.belmemex.workplace.services.im.bl.impl.InviteType;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.contacts.ISimpleStructuredSelectionProvider;
import com.belmemex.workplace.ui.im.impl.IMGUIController;

import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.IShellProvider;

public class ShowContactProfileAction extends Action{
    
    private ISimpleStructuredSelectionProvider selectionProvider;
    private IShellProvider shellProvider;
    
    public ShowContactProfileAction(IShellProvider shellProvider, ISimpleStructuredSelectionProvider selectionProvider){
        this.shellProvider = shellProvider;
        this.selectionProvider = selectionProvider;
        // The bundle is loaded once, at construction.
        ResourceBundle bundle = ResourceBundle.getBundle("com.belmemex.workplace.ui.contacts.ContactPageBookBundle");
        setText(IMGUIController.getBundleProperty(bundle, "menu.item.showProfile"));//NON-NLS-1
        setImageDescriptor(ImageFactory.getImageDescriptor("id_card_view_32.png"));//NON-NLS-1
        setDisabledImageDescriptor(ImageDescriptor.createFromImage(ImageFactory.getImage("id_card_view_disabled_32.png")));//NON-NLS-1
    }

    @Override
    public boolean isEnabled() {
        boolean enabled = false;
        if (selectionProvider != null){
            IStructuredSelection selection = selectionProvider.getSelection();
            if (selection != null && !selection.isEmpty()){
                Object selected = selection.getFirstElement();
                // The action stays disabled when there is no provider, the selection is empty, or
                // the first element is not a UserVO.
                if (selected instanceof UserVO){
                    UserVO user = (UserVO)selected;
                    String inviteType = user.getInviteType();
                    String inviteStatus = user.getInviteStatus();
                    // Only pending invites that are not of type BELMEMEX are disabled. A null
                    // status does not equal PENDING, so it counts as not pending and the action is
                    // enabled.
                    if (InviteType.BELMEMEX.getStringIdentifier().equals(inviteType) || 
                            !(InviteStatus.PENDING.getStringIdentifier().equals(inviteStatus))){
                        enabled = true;
                    }
                }
            }
        }
        // setEnabled makes the action's stored state follow the computed value.
        setEnabled(enabled);
        return enabled;
    }

    @Override
    public void run() {
        IStructuredSelection selection = selectionProvider.getSelection();
        if (selection != null && selection.size() > 0){
            // The first element is cast to UserVO directly, so any other type throws
            // ClassCastException here.
            UserVO user = (UserVO)selection.getFirstElement();
            IMGUIController.getInstance().showProfileByUserVO(shellProvider.getShell(), user);
        }
    }
}
