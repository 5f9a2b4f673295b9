/*
 * Shows the signed-in account in a workbench view: a bold title with the account name, a
 * scrollable AccountDetailsControl, and Apply and Clear buttons. createPartControl builds the
 * widgets and registers the view as a change listener for Account objects on the Personal
 * connection; dispose removes the listener and frees the title font. Apply validates and then
 * stores the details control, and Clear re-runs refreshProfile. An after-change event with action
 * code 1, or a call to refreshView, repaints the title and details through fillView on the UI
 * thread.
 */
package com.belmemex.workplace.ui.account;

import com.belmemex.database.Personal;
import com.belmemex.models.personal.Account;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;
import com.belmemex.workplace.ui.WorkplacePlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class AccountInformationView extends ViewPart implements
IObjectChangeListener
{
	private static final String SEPARATOR = ":";

	private static final char REQUIRED = '*';

	public static final String ID = "iceberg_workplace_ui_account_AccountInformationView";

	private Account account;

	private Composite composite;

	private CLabel nameLabel;

	private Button saveButton;

	private Button clearButton;

	private AccountDetailsControl accountComposite;

	private ScrolledComposite scrolled;

	private Font titleFont;

	/**
	 * Repaints from the shared account: the title from its name, the details through
	 * refreshProfile. It touches widgets, so callers outside the UI thread wrap it in syncExec or
	 * asyncExec.
	 */
	private void fillView(){
		refreshTitleArea();
		accountComposite.refreshProfile();

	}



	/**
	 * Returns true only when the old text is non-null and strictly shorter than the new one: "Ann"
	 * to "Anna" gives true and "Anna" to "Ann" gives false. A null new text with a non-null old
	 * one throws NullPointerException.
	 */
	private boolean isLabelRedrawNeeded(String oldLabelText,String newLabelText){

		boolean isRedrawNeeded = false;
		if(oldLabelText != null){
			if(oldLabelText.length()<newLabelText.length()){
				isRedrawNeeded = true;
			}
		}
		return isRedrawNeeded;


	}



	@Override
	public void createPartControl(Composite parent) {

		// The title and the details control both read this account object, which is why the
		// listener below is registered for the Account class.
		account = Personal.getAccount();
		Personal.getConnection().addObjectChangeListener(Personal.getConnection().getRepositoryDescriptor().getClassDescriptor(Account.class), this);



		composite = new Composite(parent,SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout();

		composite.setLayout(layout);

		// The one-column grid places children top to bottom, so creation order sets the layout:
		// title, scrolled details, then buttons.
		createTitleArea();
		scrolled = new ScrolledComposite(composite, SWT.V_SCROLL | SWT.H_SCROLL);
		scrolled.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout scrolledLayout = new GridLayout();
		

		scrolled.setLayout(scrolledLayout);
		accountComposite = new AccountDetailsControl(scrolled, account);
		// pack gives the details control its preferred size before it becomes the scrolled
		// content, because ScrolledComposite shows content at the content's own size.
		accountComposite.pack();
		scrolled.setContent(accountComposite);
		
		createButtonArea();


		// Must follow createButtonArea, since it adds listeners to saveButton and clearButton,
		// which are null until then.
		initEvents();




	}

	private void createTitleArea(){
		nameLabel = new CLabel(composite,SWT.CENTER);
		
		GridData gd = new GridData();
		gd.widthHint = 400;
		nameLabel.setLayoutData(gd);
	

		
		// A derived font is made only when the label reports font data; otherwise titleFont stays
		// null, which dispose checks.
		if (nameLabel.getFont().getFontData() != null && nameLabel.getFont().getFontData().length > 0) {
			FontData fd = nameLabel.getFont().getFontData()[0];

			fd.setStyle(SWT.BOLD | fd.getStyle());
			// A 9-point base font, for example, becomes an 11-point bold title.
			fd.setHeight(fd.getHeight() + 2);
			
			titleFont = new Font(nameLabel.getDisplay(), fd);
			nameLabel.setFont(titleFont);
		}
		
		

		Label separator= new Label (composite, SWT.SEPARATOR|SWT.HORIZONTAL);
		GridData separatorGridData = new GridData();
		separatorGridData.widthHint = 500;
		separatorGridData.widthHint = 500;
		separator.setLayoutData(separatorGridData);

		refreshTitleArea();

	}



	private void createButtonArea(){



		// Three columns: a blank 480 by 5 label pushes the two 100-pixel buttons to the right
		// edge, and both buttons share one GridData instance.
		Composite container = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 15;
		layout.numColumns = 3;
		container.setLayout(layout);
		container.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));


		Label separator = new Label(container, SWT.NONE);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gridData.widthHint = 480;
		gridData.heightHint = 5;
		separator.setLayoutData(gridData);


		saveButton = new Button(container, SWT.PUSH);
		saveButton.setText(WorkplacePlugin.getResourceString("AccountInformationView.button.apply"));
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gd.widthHint = 100;
		saveButton.setLayoutData(gd);

		clearButton = new Button(container, SWT.PUSH);
		clearButton.setText(WorkplacePlugin.getResourceString("AccountInformationView.button.clear"));
		clearButton.setLayoutData(gd);


	}

	public void initEvents()
	{


		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

					
					// validate returns null when the fields are acceptable, otherwise the message
					// to show. store runs only in that case, and a false result from store shows
					// nothing here.
					String attemptMessage = accountComposite.validate();
					if(attemptMessage !=null){
						String title = WorkplacePlugin.getResourceString("account.error.field.title");
						String message = attemptMessage;
						MessageDialog.openWarning(composite.getShell(), title, message);
					}
					else{
						boolean isApplySuccessful = accountComposite.store();
						if(isApplySuccessful){
							refreshTitleArea();
							String title = WorkplacePlugin.getResourceString("apply.success.title");
							String message = WorkplacePlugin.getResourceString("apply.success.message");
							MessageDialog.openInformation(composite.getShell(), title, message);
						}

					}
					

				
			}
		});

		clearButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				accountComposite.refreshProfile();
			}
		});





	}

	@Override
	public void dispose() {

		// Done before super.dispose so change events stop reaching this view while its widgets are
		// being disposed.
		Personal.getConnection().removeObjectChangeListener(this);
		if (titleFont != null) {
			titleFont.dispose();
		}
		super.dispose();
	}

	@Override
	public void setFocus() {

		composite.setFocus();
	}


	public void processBeforeChanging(ObjectBeforeChangeEvent event) {

	}

	public void processAfterChanged(ObjectAfterChangeEvent event) {

		// Only events whose action code is 1 repaint the view. syncExec blocks the notifying
		// thread until fillView has run on the display thread.
		if (event.getAction() == 1)
		{
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				public void run() {


					fillView();
				}
			});
		}

	}




	public void refreshView(){
		// asyncExec returns at once, so the caller is not blocked and the repaint happens later.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {

				fillView();
			}
		});

	}

	private void refreshTitleArea() {

		String name = account.getBelmemexName();
		// With no name the label keeps whatever text it already had.
		if(name!=null){
			String str = WorkplacePlugin.getResourceString("AccountInformationView.header",new String[]{name});
			nameLabel.setAlignment(SWT.LEFT);
			nameLabel.setText(str);
			
		}
	}

}
