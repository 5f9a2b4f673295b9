/*
 * Removes the contacts selected in a view, asking for confirmation on each one; the action's text,
 * tooltip and description are all the given name. isEnabled reads the selection provider and also
 * stores its result through setEnabled. run gathers the confirmed UserVO entries and passes them
 * in one call to IMGUIController, showing an error dialog when that call returns false.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.im.impl.IMGUIController;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;

public class RemoveContactAction extends Action
{
	private Shell shell;
	private String questionTitle, questionText, name;
	
	private ISimpleStructuredSelectionProvider selectionProvider;
	
	public RemoveContactAction(String name, String questionText, String questionTitle, Shell shell, ISimpleStructuredSelectionProvider selectionProvider)
	{
		this.name = name;
		this.questionText = questionText;
		this.questionTitle = questionTitle;
		this.shell = shell;
		this.selectionProvider = selectionProvider;
		// The disabled icon is set once here, while getImageDescriptor builds the enabled icon
		// afresh on every call.
		setDisabledImageDescriptor(ImageDescriptor.createFromImage(ImageFactory.getImage("user_delete_disabled_32.png")));
	}
	
	public void run()
	{
		if (selectionProvider != null)
		{
			IStructuredSelection selection = selectionProvider.getSelection();
			
			if (selection != null)
			{
				List<UserVO> toRemove = new ArrayList<UserVO>();
				
				Object[] objects = selection.toArray();
				
				// Every selected contact is confirmed separately
				for (int i = 0; i < objects.length; i++)
				{
					Object obj = objects[i];
					if (obj instanceof UserVO)
					{
						UserVO vo = (UserVO) obj;
						String fullName = vo.getFullName();
						if (fullName == null) fullName = "";
						// questionText is a MessageFormat pattern that receives the full name as
						// {0}. A null name becomes empty, so the dialog never shows the word null.
						String question = MessageFormat.format(questionText, fullName);
						if (MessageDialog.openQuestion(shell, questionTitle, question)) toRemove.add(vo);
					}
				}
				
				// If every question was declined, nothing is sent to the controller.
				if (!toRemove.isEmpty())
				{
					if (!IMGUIController.getInstance().removeContactList(toRemove))
					{
						// The bundle is loaded only on the failure path.
						DefaultBundlePropertiesGetter getter = new DefaultBundlePropertiesGetter("com.belmemex.workplace.ui.contacts.ContactPageBookBundle");
						MessageDialog.openError(shell, getter.getBundleProperty("toolbar.action.contact.remove.error.title"), getter.getBundleProperty("toolbar.action.contact.remove.error.message"));
					}
				}
			}
		}
		
	}
	
	public ImageDescriptor getImageDescriptor()
	{
		return ImageDescriptor.createFromImage(ImageFactory.getImage("user_delete_32.png"));
	}
	
	/**
	 * Enabled only when the provider returns a non-empty selection. The setEnabled call keeps the
	 * action's stored state matching the value returned.
	 */
	public boolean isEnabled()
	{
		boolean ret = false;
		
		if (selectionProvider != null)
		{
			IStructuredSelection selection = selectionProvider.getSelection();
			
			if (selection != null)
			{
				if (!selection.isEmpty())
				{
					ret = true;							
				}				
			}
		}
			
		setEnabled(ret);
		
		return ret;
	}
	
	public String getText()
	{
		return name;
	}
	
	public String getToolTipText()
	{
		return name;
	}
	
	public String getDescription()
	{
		return name;
	}
}
