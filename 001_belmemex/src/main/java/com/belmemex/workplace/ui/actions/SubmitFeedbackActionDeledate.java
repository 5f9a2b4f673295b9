/*
 * Action that collects feedback in a FeedbackDialog and submits it through
 * CUDClientCommunicationService.sendUserIssue, with MailService as the fallback. The sizes of the
 * attached files are summed. Within the limit the files go with the issue; above it, or after any
 * exception during submission, the whole EmailBean is emailed instead. Only a successful CUD
 * submission shows the sent confirmation. Cancelling the dialog returns without doing anything.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.workplace.services.mail.EmailBean;
import com.belmemex.workplace.services.mail.MailService;
import com.belmemex.workplace.services.mail.ReportCategory;
import com.belmemex.workplace.ui.dialog.FeedbackDialog;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import java.io.File;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class SubmitFeedbackActionDeledate implements IWorkbenchWindowActionDelegate {

	// ///////////////////////////////////////////////////////////////
	// /////////////// Literal
	// //////////////////////////////////
	// ///////////////////////////////////////////////////////////////

	private static final int MAX_ATTACHMENT_SIZE = 10 * 1024 * 1024;

	// ///////////////////////////////////////////////////////////////
	// /////////// Dispose
	// /////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////

	public void dispose() {
	}

	// ///////////////////////////////////////////////////////////////
	// /////////// Init
	// /////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////

	public void init(IWorkbenchWindow window) {
	}

	// ///////////////////////////////////////////////////////////////
	// /////////// Run With Action
	// /////////////////////////////////////
	// ///////////////////////////////////////////////////////////////

	public void run(IAction action) {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getShell();
		FeedbackDialog feedBackDialog = new FeedbackDialog(shell);

		if (feedBackDialog.open() == FeedbackDialog.OK) {
			EmailBean emailBean = feedBackDialog.getEmailBean();
			boolean sendMail = false;

			try {
				CUDClientCommunicationService communication = CUDClientCommunicationService
						.getInstance();
				List<String> attachedFiles = emailBean.getAttachedFiles();
				// With no attachments the size is zero and the files array is empty, so the issue
				// is sent without files.
				int size = attachedFiles.size();
				String[] fullFileNames = attachedFiles
						.toArray(new String[size]);
				File[] files = new File[size];
				long attachmentSize = 0;
				for (int i = 0; i < size; i++) {
					File currentFile = new File(fullFileNames[i]);
					files[i] = currentFile;
					// File.length returns 0 for a path that does not exist, so such files add
					// nothing to the total.
					attachmentSize += currentFile.length();
					// The regex matches one literal backslash, so C:\docs\a.txt leaves a.txt; a
					// path without backslashes stays whole.
					String[] separateNameFromPath = fullFileNames[i]
							.split("\\\\");
					fullFileNames[i] = separateNameFromPath[separateNameFromPath.length - 1];
				}
				// The limit is 10 * 1024 * 1024 = 10,485,760 bytes, inclusive; a 10,485,761-byte
				// total switches to email.
				if (attachmentSize <= MAX_ATTACHMENT_SIZE) {
					ReportCategory category = emailBean.getCategory();
					String categoryString = null;
					// Feedback maps to F and Problem to B; any other category throws, and the
					// catch below turns that into an email.
					if (ReportCategory.Feedback.getValue().equalsIgnoreCase(
							emailBean.getCategory().getValue())) {
						categoryString = "F";
					} else if (ReportCategory.Problem.getValue()
							.equalsIgnoreCase(emailBean.getCategory().getValue())) {
						categoryString = "B";
					} else {
						throw new IllegalArgumentException(
								"Cannot cast category combo value");
					}
					// The previous cursor is saved so that the finally block restores it even if
					// sendUserIssue throws.
					Cursor workspaceCurrentCursor = shell.getCursor();
					// set cursor to wait
					shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
					
					try {
						communication.sendUserIssue(categoryString,
								emailBean.getSender(), emailBean.getTitle(),
								emailBean.getDescription(), files);
					
					} finally {
						shell.setCursor(workspaceCurrentCursor);
					}
				} else {
					sendMail = true;
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
				// Any failure in this block, including the unknown-category exception, routes the
				// report to email.
				sendMail = true;
			}
			if (sendMail) {
				// The email path shows no confirmation dialog.
				MailService.getInstance().sendEmail(emailBean);
			} else {
				MessageDialog.openInformation(shell, DialogPropertiesHelper
						.getProperty("sent.title", "SubmitFeedbackDialog"),
						DialogPropertiesHelper.getProperty("sent.message",
								"SubmitFeedbackDialog"));
			}
		} else {
			return;
		}
	}

	// ///////////////////////////////////////////////////////////////
	// /////////// Selection Changed
	// ///////////////////////////////////
	// ///////////////////////////////////////////////////////////////

	public void selectionChanged(IAction action, ISelection selection) {

	}
}
