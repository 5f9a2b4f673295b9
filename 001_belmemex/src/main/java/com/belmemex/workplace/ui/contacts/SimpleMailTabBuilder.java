/*
 * Builds a tab with a labelled text field for an email address and, when the action runs, sends a
 * workspace invitation to that address. Typing fires availability notifications only when the
 * field switches between empty and non-empty, and isActionAvailable reports whether the field has
 * text. performAction closes the supplied shell, then hands a single email contact to
 * IMGUIController together with dsAdapter. createTabControl must run before performAction, because
 * inputText is created there.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.services.cud.userinfo.EmailContactAdapter;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.im.impl.IMGUIController;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SimpleMailTabBuilder extends DefaultTabBuilder
{
	/**
	 * lastValue holds the previous text and starts empty to match a fresh field.
	 */
	private String inputLabelText, lastValue = "";
	
	private Text inputText;
	
	private IDynamicSpaceAdapter dsAdapter;
	private IShellProvider shellProvider;
	
	public SimpleMailTabBuilder(String title, Image image, String inputLabelText, IDynamicSpaceAdapter dsAdapter, IShellProvider shellProvider)
	{
		super(title, image);
		this.inputLabelText = inputLabelText;
		this.dsAdapter = dsAdapter;
		this.shellProvider = shellProvider;
	}
	
	@Override
	Composite createTabControl(Composite parent)
	{
		Composite composite = super.createTabControl(parent);
		
		Composite inputComposite = new Composite(composite, SWT.NONE);
		inputComposite.setLayout(new GridLayout(2, false));
		inputComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		
		Label inputLabel = new Label(inputComposite, SWT.WRAP);
		inputLabel.setText(inputLabelText);
		
		inputText = new Text(inputComposite, SWT.BORDER);
		inputText.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, true).create());
		
		inputText.addModifyListener(new ModifyListener()
		{
			
			public void modifyText(ModifyEvent e)
			{
				String newValue = inputText.getText();
				// For example, typing "a" into an empty field notifies, typing "ab" does not, and
				// deleting back to empty notifies again.
				if (newValue.equals("") || lastValue.equals(""))
				{
					// The input may have become empty or non-empty
					notifyActionAvailabilityListeners();
				}
				
				lastValue = newValue;
			}
		});		
		
		return parent;
	}
	
	@Override
	public boolean performAction()
	{
		List contacts = new ArrayList();
		contacts.add(new EmailContactAdapter(inputText.getText(), "Syemyon", "Syemyonovitch" ));

		if  (shellProvider != null)
		{
			Shell shell = shellProvider.getShell();
			// The shell is closed before the invitation call, so it is gone whatever the result.
			if (shell != null && !shell.isDisposed()) shell.close();
		}
		
		return IMGUIController.getInstance().inviteEMailContacts(dsAdapter, contacts, "Invitation to collaboration workspace", "Please join our collaborational workspace");
	}
	
	@Override
	public boolean isActionAvailable()
	{
		// Before the text field exists, the superclass decides.
		if (inputText != null) return !(inputText.getText().equals("")); 
		return super.isActionAvailable();
	}
}
