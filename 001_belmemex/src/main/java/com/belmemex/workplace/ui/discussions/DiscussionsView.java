/*
 * Manages a page-book view that holds one DiscussionPage for each editor adapting to
 * IDynamicSpaceAdapter, and a blank default page for every other part. Open, close and query calls
 * find the editor for an adapter and create its page on demand through partActivated, then
 * delegate to that page. The view mirrors each page's opened and active discussions into two maps
 * keyed by adapter, refreshed after opens and by a page listener. On dispose those maps are handed
 * to DiscussionManager, which partActivated reads back to restore discussions when a page is first
 * created. A preference listener keeps a static copy of the send-message key current.
 */
package com.belmemex.workplace.ui.discussions;

import com.belmemex.models.base.BObject;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.PageBookView;

public class DiscussionsView extends PageBookView {

	/**
	 * The same ID is used by OpenDiscussionDelegate with findView and showView, so both must stay
	 * in step.
	 */
	public final static String ID = "iceberg_workplace_ui_DiscussionsView";

	public final static String WINDOW_TITLE = "Discussions ";

	/**
	 * Static, so one value is shared by every instance of the view; it stays 0 until the first
	 * constructor reads the preference.
	 */
	private static int sMessageSendKey = 0;

	/**
	 * Raw map from IDynamicSpaceAdapter to the BObject[] last reported by that adapter's page;
	 * dispose saves it.
	 */
	private Map openedDiscussions = new HashMap();

	/**
	 * Raw map from IDynamicSpaceAdapter to the page's active BObject, which may be null.
	 */
	private Map activeDiscussions = new HashMap();

	private IPropertyChangeListener mSendKeyChangeListener = new IPropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent inEvent) {
			// Only a change to the send-key preference triggers a reread; other preference changes
			// are ignored.
			if (inEvent.getProperty().equals(
					"ui.discussion.sendKey")) {
				readUserProperties();
				// Runs only after the static value is refreshed, so anything reading
				// getMessageSendKey during this update sees the new key.
				DiscussionControl.updateSendMessageKey();
			}
		}
	};

	private static void readUserProperties() {
		sMessageSendKey = WorkplacePlugin.getDefault().getPluginPreferences()
				.getInt("ui.discussion.sendKey");
	}

	public static int getMessageSendKey() {
		return sMessageSendKey;
	}

	public DiscussionsView() {
		// The listener added here is removed in dispose; the value is then read once so it is
		// valid before any change event.
		WorkplacePlugin.getDefault().getPreferenceStore()
				.addPropertyChangeListener(mSendKeyChangeListener);
		readUserProperties();
	}

	/**
	 * Used while restoring from partActivated, with the part passed in directly; unlike the
	 * overload below it never creates a page, so it does nothing when the part has no
	 * DiscussionPage.
	 */
	public void openDiscussion(IDynamicSpaceAdapter dynamicSpaceAdapter,
			BObject discussion, IWorkbenchPart part) {
		PageRec rec = getPageRec(part);
		if (rec != null && rec.page != null
				&& rec.page instanceof DiscussionPage) {
			DiscussionPage page = (DiscussionPage) rec.page;
			page.openDiscussion(discussion);
			// Both maps are refreshed after every open so they match the page's state when dispose
			// saves them.
			openedDiscussions
					.put(dynamicSpaceAdapter, page.getOpenedDiscussions());
			activeDiscussions.put(dynamicSpaceAdapter, page
					.getActiveDiscussion());
		}
	}

	public void openDiscussion(IDynamicSpaceAdapter dynamicSpaceAdapter,
			BObject discussion) {
		IEditorPart part = getEditorPart(dynamicSpaceAdapter);
		PageRec rec = getPageRec(part);
		// With no page yet, partActivated lets the base view create one and restores the saved
		// discussions, so the record is fetched again.
		if (rec == null) {
			partActivated(part);
			rec = getPageRec(part);
		}
		if (rec != null && rec.page != null
				&& rec.page instanceof DiscussionPage) {
			DiscussionPage page = (DiscussionPage) rec.page;
			page.openDiscussion(discussion);
			openedDiscussions
					.put(dynamicSpaceAdapter, page.getOpenedDiscussions());
			activeDiscussions.put(dynamicSpaceAdapter, page
					.getActiveDiscussion());
		}
	}

	/**
	 * Finds the open editor of the active page that adapts to the given
	 * dynamic space adapter.
	 */
	protected IEditorPart getEditorPart(
			IDynamicSpaceAdapter dynamicSpaceAdapter) {
		if (PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null
				&& PlatformUI.getWorkbench().getActiveWorkbenchWindow()
						.getActivePage() != null) {
			IEditorReference[] references = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage()
					.getEditorReferences();
			for (int i = 0; i < references.length; i++) {
				IEditorPart part = references[i].getEditor(false);
				if (part != null) {
					// Editors are matched by equals on their adapted IDynamicSpaceAdapter; the
					// first match in reference order wins. getEditor(false) skips editors that
					// have not been restored.
					Object o = part.getAdapter(IDynamicSpaceAdapter.class);
					if (o != null && o.equals(dynamicSpaceAdapter)) {
						return part;
					}
				}
			}
		}
		return null;
	}

	public void closeDiscussion(IDynamicSpaceAdapter dynamicSpaceAdapter,
			BObject discussion) {
		IEditorPart part = getEditorPart(dynamicSpaceAdapter);
		PageRec rec = getPageRec(part);
		if (rec == null) {
			partActivated(part);
			rec = getPageRec(part);
		}
		if (rec != null && rec.page != null
				&& rec.page instanceof DiscussionPage) {
			DiscussionPage page = (DiscussionPage) rec.page;
			// The maps are not updated here; the listener added in doCreatePage refreshes them
			// when the page reports the close.
			page.closeDiscussion(discussion);
		}
	}

	protected IPage createDefaultPage(PageBook book) {
		DefaultPage page = new DefaultPage();
		page.createControl(book);
		return page;
	}

	protected PageRec doCreatePage(IWorkbenchPart part) {

		PageRec rec = null;
		// Parts without the adapter get a null record, so the base view shows the default page for
		// them.
		Object obj = part.getAdapter(IDynamicSpaceAdapter.class);
		if (obj != null) {
			DiscussionPage page = new DiscussionPage(
					(IDynamicSpaceAdapter) obj);
			page.createControl(getPageBook());
			// The openDiscussion callback is empty because the view updates both maps itself after
			// each open.
			page.addDiscussionPageListener(new IDiscussionPageListener() {

				public void openDiscussion(DiscussionPage page, BObject discussion) {
				}

				public void closeDiscussion(DiscussionPage page, BObject discussion) {
					openedDiscussions.put(page.getDynamicSpaceAdapter(), page
							.getOpenedDiscussions());
					activeDiscussions.put(page.getDynamicSpaceAdapter(), page
							.getActiveDiscussion());
				}

				public void activateDiscussion(DiscussionPage page,
						BObject discussion) {
					activeDiscussions.put(page.getDynamicSpaceAdapter(), page
							.getActiveDiscussion());
				}

			});

			rec = new PageRec(part, page);
		}
		return rec;
	}

	public void partActivated(IWorkbenchPart part) {
		// The record is read before super.partActivated so the code can tell whether this
		// activation created the page.
		PageRec rec = getPageRec(part);
		super.partActivated(part);
		// Saved discussions are restored only when the page is first created. For example, with
		// saved A and B and active B, this opens A, then B, then B again.
		if (rec == null && part != null) {
			Object obj = part.getAdapter(IDynamicSpaceAdapter.class);
			if (obj != null) {
				IDynamicSpaceAdapter dynamicSpaceAdapter = (IDynamicSpaceAdapter) obj;
				BObject[] discussions = DiscussionManager
						.getOpenedDiscussions(dynamicSpaceAdapter);
				for (int i = 0; i < discussions.length; i++) {
					openDiscussion(dynamicSpaceAdapter, discussions[i], part);
				}
				BObject discussion = DiscussionManager
						.getActiveDiscussion(dynamicSpaceAdapter);
				if (discussion != null) {
					openDiscussion(dynamicSpaceAdapter, discussion, part);
				}
			}
		}
	}

	/**
	 * Only the page and its record are released here. Map entries outlive the page so that dispose
	 * can still save them.
	 */
	protected void doDestroyPage(IWorkbenchPart part, PageRec rec) {
		// Only the page and its record are released; map entries stay so dispose can still save
		// them.
		rec.page.dispose();
		rec.dispose();
	}

	/**
	 * With no bootstrap part the view starts on the default page; createPartControl then shows the
	 * active editor's page.
	 */
	protected IWorkbenchPart getBootstrapPart() {
		return null;
	}

	protected boolean isImportant(IWorkbenchPart part) {
		boolean important = false;
		if (part instanceof IEditorPart) {
			important = true;
		}
		return important;
	}

	public void dispose() {
		// Keys are copied to an array before the loop. Only adapters with an openedDiscussions
		// entry are saved, including their active discussion.
		Object key[] = openedDiscussions.keySet().toArray();
		for (int i = 0; i < key.length; i++) {
			if (key[i] instanceof IDynamicSpaceAdapter) {
				IDynamicSpaceAdapter dynamicSpaceAdapter = (IDynamicSpaceAdapter) key[i];
				// The instanceof checks guard the casts. A null value also passes and is handed on
				// as null.
				if (openedDiscussions.get(dynamicSpaceAdapter) instanceof BObject[]
						|| openedDiscussions.get(dynamicSpaceAdapter) == null) {
					DiscussionManager.setOpenedDiscussions(
							dynamicSpaceAdapter, (BObject[]) openedDiscussions
									.get(dynamicSpaceAdapter));
				}

				if (activeDiscussions.get(dynamicSpaceAdapter) instanceof BObject
						|| activeDiscussions.get(dynamicSpaceAdapter) == null) {
					DiscussionManager.setActiveDiscussion(dynamicSpaceAdapter,
							(BObject) activeDiscussions.get(dynamicSpaceAdapter));
				}
			}
		}
		WorkplacePlugin.getDefault().getPreferenceStore()
				.removePropertyChangeListener(mSendKeyChangeListener);
		// The preference listener is removed before the base view tears down its pages.
		super.dispose();
	}

	public BObject[] getOpenedDiscussions(
			IDynamicSpaceAdapter dynamicSpaceAdapter) {
		IEditorPart part = getEditorPart(dynamicSpaceAdapter);
		PageRec rec = getPageRec(part);
		if (rec == null) {
			partActivated(part);
			rec = getPageRec(part);
		}
		if (rec != null && rec.page != null
				&& rec.page instanceof DiscussionPage) {
			DiscussionPage page = (DiscussionPage) rec.page;
			return page.getOpenedDiscussions();
		}
		// When no editor or page matches the adapter, an empty array is returned rather than null.
		return new BObject[0];
	}

	private class DefaultPage extends Page {

		private Composite composite;

		public void createControl(Composite parent) {
			composite = new Composite(parent, SWT.NONE);
		}

		public Control getControl() {
			return composite;
		}

		public void setFocus() {
			composite.setFocus();
		}
	}

	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		// Needed because the bootstrap part is null; without it the view would show the blank page
		// until an editor is activated again.
		updateDiscussions();
	}

	public void updateDiscussions(){
		// Exceptions are swallowed, such as a NullPointerException when there is no active window
		// or page; the view then keeps the default page.
		try {
			IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			if(editor != null)
				partActivated(editor);
		} catch (Exception e) {
			return;
		}
	}
}
