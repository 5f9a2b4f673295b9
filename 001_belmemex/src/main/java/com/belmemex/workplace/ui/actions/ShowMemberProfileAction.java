/*
 * Opens a profile dialog for the member stored by setSelectedMember.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.User;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.dialog.MemberProfileDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;

public class ShowMemberProfileAction extends Action{
    
    private IDynamicSpaceAdapter dsAdapter;
    private User selectedMember;
    
    @Override
    public void run(){
        // Uses the member that was last set, which is null before any call to setSelectedMember.
        MemberProfileDialog dialog = new MemberProfileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), selectedMember);
        dialog.open();
    }
    
    public void setSelectedMember(User user){
        this.selectedMember = user;
    }
}
