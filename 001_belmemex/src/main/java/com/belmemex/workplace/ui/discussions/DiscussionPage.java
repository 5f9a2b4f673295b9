package com.belmemex.workplace.ui.discussions;

import com.belmemex.models.base.BObject;
import com.belmemex.repository.ObjectId;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.CloseAllDiscussionAction;
import com.belmemex.workplace.ui.actions.CloseDiscussionAction;
import com.belmemex.workplace.ui.actions.CloseOtherDiscussionAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.part.Page;

/**
 * Page of the Discussions view for one dynamic space: every opened discussion of the space is a
 * tab with its {@link DiscussionControl}. The tabs can be closed by their close button or by the
 * tab menu (close, close others, close all). Listeners hear when a discussion is opened,
 * activated or closed.
 */
public class DiscussionPage extends Page {

	private IDynamicSpaceAdapter dynamicSpaceAdapter;

	private CTabFolder tabFolder;

	/**
	 * The tabs of the opened discussions keyed by discussion id, in opening order. The close
	 * actions remove entries from it and dispose the tabs.
	 */
	private Map<ObjectId, CTabItem> openedDiscussions = new LinkedHashMap<ObjectId, CTabItem>();

	private List<IDiscussionPageListener> listeners = new ArrayList<IDiscussionPageListener>();

	/** Set while the page is disposed; its tabs then close without telling the listeners. */
	private boolean disposing = false;

	public DiscussionPage(IDynamicSpaceAdapter dynamicSpaceAdapter) {
		super();
		this.dynamicSpaceAdapter = dynamicSpaceAdapter;
	}

	public IDynamicSpaceAdapter getDynamicSpaceAdapter() {
		return dynamicSpaceAdapter;
	}

	public void createControl(Composite parent) {
		tabFolder = new CTabFolder(parent, SWT.TOP | SWT.BORDER | SWT.CLOSE);
		tabFolder.setSimple(false);
		tabFolder.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				disposing = true;
			}
		});
		tabFolder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				BObject discussion = getActiveDiscussion();
				if (discussion != null) {
					fireActivateDiscussion(discussion);
				}
			}
		});
		hookContextMenu();
	}

	/**
	 * The tab menu acts on the tab under the mouse.
	 */
	private void hookContextMenu() {
		MenuManager menuManager = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				Point location = tabFolder.toControl(tabFolder.getDisplay().getCursorLocation());
				CTabItem item = tabFolder.getItem(location);
				if (item == null || !(item.getData() instanceof BObject)) {
					return;
				}
				BObject discussion = (BObject) item.getData();
				manager.add(new CloseDiscussionAction(openedDiscussions, discussion));
				manager.add(new CloseOtherDiscussionAction(openedDiscussions, discussion));
				manager.add(new CloseAllDiscussionAction(openedDiscussions));
			}
		});
		tabFolder.setMenu(menuManager.createContextMenu(tabFolder));
	}

	public Control getControl() {
		return tabFolder;
	}

	public void setFocus() {
		CTabItem item = tabFolder.getSelection();
		if (item != null && item.getControl() != null && !item.getControl().isDisposed()) {
			item.getControl().setFocus();
		} else {
			tabFolder.setFocus();
		}
	}

	/**
	 * Shows the discussion: its tab is created on first opening and selected.
	 */
	public void openDiscussion(BObject discussion) {
		if (discussion == null || tabFolder == null || tabFolder.isDisposed()) {
			return;
		}
		CTabItem item = openedDiscussions.get(discussion.getId());
		if (item == null || item.isDisposed()) {
			item = createTab(discussion);
			openedDiscussions.put(discussion.getId(), item);
			fireOpenDiscussion(discussion);
		}
		tabFolder.setSelection(item);
		fireActivateDiscussion(discussion);
	}

	private CTabItem createTab(final BObject discussion) {
		final CTabItem item = new CTabItem(tabFolder, SWT.CLOSE);
		Object subject = discussion.getProperty("subject"); //$NON-NLS-1$
		item.setText(subject != null ? subject.toString() : discussion.toString());
		item.setImage(ImageFactory.getImage(WorkplacePlugin.IMG_DISCUSSION_CLASS));
		item.setData(discussion);
		final DiscussionControl control = new DiscussionControl(tabFolder, dynamicSpaceAdapter, discussion);
		item.setControl(control);
		// However the tab is closed (close button, close actions, page disposal), its control
		// goes with it and the page forgets the discussion. Only a tab closed by the user is
		// reported, so the view keeps the discussions of a page disposed with its editor.
		item.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (!control.isDisposed()) {
					control.dispose();
				}
				if (openedDiscussions.get(discussion.getId()) == item) {
					openedDiscussions.remove(discussion.getId());
				}
				if (!disposing) {
					fireCloseDiscussion(discussion);
				}
			}
		});
		return item;
	}

	/**
	 * Closes the tab of the discussion, if it is open.
	 */
	public void closeDiscussion(BObject discussion) {
		if (discussion == null) {
			return;
		}
		CTabItem item = openedDiscussions.get(discussion.getId());
		if (item != null && !item.isDisposed()) {
			item.dispose();
		}
	}

	/**
	 * @return the discussion of the selected tab, or null
	 */
	public BObject getActiveDiscussion() {
		if (tabFolder == null || tabFolder.isDisposed()) {
			return null;
		}
		CTabItem item = tabFolder.getSelection();
		return (item != null && item.getData() instanceof BObject) ? (BObject) item.getData() : null;
	}

	/**
	 * @return the opened discussions in tab order
	 */
	public BObject[] getOpenedDiscussions() {
		List<BObject> discussions = new ArrayList<BObject>();
		if (tabFolder != null && !tabFolder.isDisposed()) {
			CTabItem[] items = tabFolder.getItems();
			for (int i = 0; i < items.length; i++) {
				if (items[i].getData() instanceof BObject) {
					discussions.add((BObject) items[i].getData());
				}
			}
		}
		return discussions.toArray(new BObject[discussions.size()]);
	}

	public void addDiscussionPageListener(IDiscussionPageListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	private void fireOpenDiscussion(BObject discussion) {
		for (IDiscussionPageListener listener : new ArrayList<IDiscussionPageListener>(listeners)) {
			listener.openDiscussion(this, discussion);
		}
	}

	private void fireActivateDiscussion(BObject discussion) {
		for (IDiscussionPageListener listener : new ArrayList<IDiscussionPageListener>(listeners)) {
			listener.activateDiscussion(this, discussion);
		}
	}

	private void fireCloseDiscussion(BObject discussion) {
		for (IDiscussionPageListener listener : new ArrayList<IDiscussionPageListener>(listeners)) {
			listener.closeDiscussion(this, discussion);
		}
	}
}
