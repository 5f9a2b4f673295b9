/*
 * Registers the UI behaviour of standard model classes with a global space. Each class is looked
 * up in the repository descriptor and, when found, gets New and Open delegates, extra actions, a
 * properties page, decorators or an unread-mark dispatcher through the adapter's distributors.
 * customize runs the discussion step, then the document step, then the shared step, all against
 * the same adapter.
 */
package com.belmemex.workplace.ui;

import com.belmemex.models.base.Folder;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.ui.actions.EditLinkAction;
import com.belmemex.workplace.ui.actions.RenameAction;
import com.belmemex.workplace.ui.actions.RenameDocumentAction;
import com.belmemex.workplace.ui.actions.RenameLinkAction;
import com.belmemex.workplace.ui.dialog.properties.FolderPropertiesPage;
import com.belmemex.workplace.ui.discussions.DiscussItem;
import com.belmemex.workplace.ui.discussions.DiscussItemUnreadMarkDispatcher;
import com.belmemex.workplace.ui.discussions.DiscussionPropertiesPage;
import com.belmemex.workplace.ui.discussions.NewDiscussionDelegate;
import com.belmemex.workplace.ui.discussions.OpenDiscussionDelegate;
import com.belmemex.workplace.ui.documents.DocumentDecorator;
import com.belmemex.workplace.ui.documents.DocumentPropertiesPage;
import com.belmemex.workplace.ui.documents.NewDocumentDelegate;
import com.belmemex.workplace.ui.documents.OpenDocumentDelegate;
import com.belmemex.workplace.ui.documents.SaveAsDocumentAction;
import com.belmemex.workplace.ui.links.LinksDecorator;
import com.belmemex.workplace.ui.links.OpenLinkDelegate;

public class StandardBehavoirsCustomizer {
	/**
	 * These fully qualified names are keys for getClassDescriptor, and a repository without the
	 * class yields null. The discussion, document, task and note steps check for that null before
	 * registering anything.
	 */
	private static String DISCUSSION_CLASS = "com.belmemex.models.standard.Discussion";
	private static String DOCUMENT_CLASS = "com.belmemex.models.standard.Document";
	private static String TASK_CLASS = "com.belmemex.models.standard.Task";
	private static String NOTE_CLASS = "com.belmemex.models.standard.Note";
	private static String LINK_CLASS = "com.belmemex.models.standard.Link";
	
	public static void customize(IGlobalSpaceAdapter globalSpaceAdapter) {
		// Each step returns on its own, so a repository without discussions still gets the
		// document and shared setup.
		customizeDiscussionPlugin(globalSpaceAdapter);
		customizeDocumentPlugin(globalSpaceAdapter);
		customizeAllPlugin(globalSpaceAdapter);
	}
	
	/**
	 * Customizes discussions plugin UI.
	 * 
	 * @param globalSpaceAdapter - GlobalSpaceAdapter for the current GlobalSpace
	 */
	private static void customizeDiscussionPlugin(IGlobalSpaceAdapter globalSpaceAdapter) {
		IClassDescriptor discussionDesc = globalSpaceAdapter.getRepositoryDescriptor().getClassDescriptor(DISCUSSION_CLASS);
		// Without the discussion class none of the setup below runs, not even the unread-mark
		// dispatcher for discussion items, although that class is looked up separately through
		// DiscussItem.CLASS_NAME.
		if (discussionDesc == null) return;
		
		/**
		 * Set a "New" action.
		 */
		globalSpaceAdapter.getActionDelegateDistributor().setNewActionDelegate(discussionDesc,	NewDiscussionDelegate.class);
		
		// Delegates, actions and pages are passed as classes, whereas decorators and the
		// unread-mark dispatcher are passed as instances created here.
		globalSpaceAdapter.getActionDelegateDistributor().setOpenActionDelegate(discussionDesc, OpenDiscussionDelegate.class);
		
		/**
		 * Set additional actions. 
		 */
		globalSpaceAdapter.getAdditionalActionsDistributor().addActionDelegate(discussionDesc, RenameAction.class);
		
		/**
		 * Set properties page.
		 */
		globalSpaceAdapter.getPropertiesPageDistributor().setPropertiesPage(discussionDesc, DiscussionPropertiesPage.class);
		
		/**
		 * Set default unread mark service dispatcher for DiscussItems:
		 */
		globalSpaceAdapter.getUnreadMarkService().registerClassDispatcher(
			globalSpaceAdapter.getRepositoryDescriptor().getClassDescriptor(DiscussItem.CLASS_NAME),
			new DiscussItemUnreadMarkDispatcher());
	}
	
	/**
	 * Customizes documents plugin UI. 
	 * @param globalSpaceAdapter - GlobalSpaceAdapter for the current GlobalSpace
	 */
	private static void customizeDocumentPlugin(IGlobalSpaceAdapter globalSpaceAdapter) {
		IClassDescriptor documentDesc = globalSpaceAdapter.getRepositoryDescriptor().getClassDescriptor(DOCUMENT_CLASS);
		// Same guard as for discussions: with no document class, no document delegate, decorator,
		// page or action is set.
		if (documentDesc == null) return;
		
		globalSpaceAdapter.getActionDelegateDistributor().setNewActionDelegate(documentDesc, NewDocumentDelegate.class);
		
		globalSpaceAdapter.getActionDelegateDistributor().setOpenActionDelegate(documentDesc, OpenDocumentDelegate.class);
		
		/**
		 * Set document decorator.
		 */
		globalSpaceAdapter.getClassDecorationManager().setClassDecorator(documentDesc, new DocumentDecorator());
		
		/**
		 * Set properties page.
		 */
		globalSpaceAdapter.getPropertiesPageDistributor().setPropertiesPage(documentDesc, DocumentPropertiesPage.class);
		
		/**
		 * Set additional actions. 
		 */
		globalSpaceAdapter.getAdditionalActionsDistributor().addActionDelegate(
				documentDesc, RenameDocumentAction.class);
		// Documents get their own rename action instead of the shared RenameAction, plus a Save As
		// action, both registered for the document class.
		globalSpaceAdapter.getAdditionalActionsDistributor().addActionDelegate(
				documentDesc, SaveAsDocumentAction.class);
	}
	
	/**
	 * Sets up the shared behaviour: the folder properties page, the rename action for tasks and
	 * notes, and the link behaviour. The folder descriptor is looked up from the Folder class
	 * rather than a name string.
	 */
	private static void customizeAllPlugin(IGlobalSpaceAdapter globalSpaceAdapter) {

		//Set details (properties) page for folders
		IClassDescriptor folderDesc = globalSpaceAdapter.getRepositoryDescriptor().getClassDescriptor(Folder.class);
		globalSpaceAdapter.getPropertiesPageDistributor().setPropertiesPage(folderDesc, FolderPropertiesPage.class);

		IClassDescriptor taskDesc = globalSpaceAdapter.getRepositoryDescriptor().getClassDescriptor(TASK_CLASS);
		// This returns from the whole method, so without the task class the note and link setup
		// below is skipped as well.
		if (taskDesc == null) return;
		globalSpaceAdapter.getAdditionalActionsDistributor().addActionDelegate(taskDesc, RenameAction.class);
		
		IClassDescriptor noteDesc = globalSpaceAdapter.getRepositoryDescriptor().getClassDescriptor(NOTE_CLASS);
		// In the same way, a missing note class ends the method before any link behaviour is set.
		if (noteDesc == null) return;
		globalSpaceAdapter.getAdditionalActionsDistributor().addActionDelegate(noteDesc, RenameAction.class);
		
		IClassDescriptor linkDesc = globalSpaceAdapter.getRepositoryDescriptor().getClassDescriptor(LINK_CLASS);
		// Links open through their own delegate and get rename and edit actions, in that order,
		// plus a decorator.
		globalSpaceAdapter.getActionDelegateDistributor().setOpenActionDelegate(linkDesc, OpenLinkDelegate.class);
		globalSpaceAdapter.getAdditionalActionsDistributor().addActionDelegate(linkDesc, RenameLinkAction.class);
		globalSpaceAdapter.getAdditionalActionsDistributor().addActionDelegate(linkDesc, EditLinkAction.class);
		globalSpaceAdapter.getClassDecorationManager().setClassDecorator(linkDesc, new LinksDecorator());
	}
}
