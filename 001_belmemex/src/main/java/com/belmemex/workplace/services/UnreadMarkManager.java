package com.belmemex.workplace.services;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.personal.UnreadMark;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.runtime.IClassDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the unread marks of objects. A mark is an {@link UnreadMark} in the personal database
 * holding the object id, so marks survive a restart; the ids are also cached in memory. Marking a
 * business object marks the folders that hold it too, so the folder tree shows where unread
 * objects are. Listeners registered for a class and a dynamic space hear of every mark set or
 * cleared on an object of that class (or a subclass) in that space.
 */
public class UnreadMarkManager {

	private static final Log log = LogService.getLog(UnreadMarkManager.class);

	private static UnreadMarkManager instance;

	/**
	 * The personal connection the marks are stored through, taken on first use.
	 */
	private IConnection connection;

	/**
	 * Ids of the marked objects, read from the database on first use.
	 */
	private Set<String> marks;

	/**
	 * Registered listeners with the class and space they listen to.
	 */
	private List<ListenerEntry> listeners = new ArrayList<ListenerEntry>();

	/**
	 * Returns the manager, which stores its marks in the personal database.
	 * 
	 * @return the manager
	 */
	public static synchronized UnreadMarkManager getInstance() {
		if (instance == null) {
			instance = new UnreadMarkManager();
		}
		return instance;
	}

	private UnreadMarkManager() {
	}

	private IConnection getConnection() {
		if (connection == null) {
			connection = Personal.getConnection();
		}
		return connection;
	}

	private synchronized Set<String> getMarks() {
		if (marks == null) {
			Set<String> loaded = new HashSet<String>();
			Collection<?> stored = getConnection().getCollectionByOql(UnreadMark.class, null, null);
			if (stored != null) {
				for (Object mark : stored) {
					loaded.add(((UnreadMark) mark).getObjectId());
				}
			}
			marks = loaded;
		}
		return marks;
	}

	/**
	 * Tells whether the object carries an unread mark.
	 * 
	 * @param object
	 *            the object
	 * @return true if the object is marked unread
	 */
	public boolean hasUnreadMark(IObject object) {
		if (object == null || object.getId() == null) {
			return false;
		}
		Set<String> current = getMarks();
		synchronized (this) {
			return current.contains(object.getId().toString());
		}
	}

	/**
	 * Marks the object unread. A business object also marks every folder that holds it.
	 * Marking an object that is already marked changes nothing.
	 * 
	 * @param object
	 *            the object to mark
	 */
	public void addUnreadMark(IObject object) {
		if (mark(object)) {
			fireStatusChanged(object);
		}
		if (object instanceof BObject) {
			Collection<?> folders = ((BObject) object).getFolders();
			if (folders != null) {
				for (Object folder : folders) {
					if (folder instanceof IObject && mark((IObject) folder)) {
						fireStatusChanged((IObject) folder);
					}
				}
			}
		}
	}

	/**
	 * Clears the unread mark of the object. The folders holding it keep theirs.
	 * 
	 * @param object
	 *            the object to clear
	 */
	public void removeUnreadMark(IObject object) {
		String id = object.getId().toString();
		Set<String> current = getMarks();
		synchronized (this) {
			if (!current.remove(id)) {
				return;
			}
		}
		Collection<?> stored = getConnection().getCollectionByOql(UnreadMark.class, "objectId = $1",
				new Object[] { id });
		if (stored != null) {
			for (Object mark : stored) {
				getConnection().delete((IObject) mark);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Unread mark removed from " + id);
		}
		fireStatusChanged(object);
	}

	/**
	 * Registers a listener for the marks of objects of the class, or of its subclasses, in the
	 * dynamic space. Registering the same listener again for the same class and space has no
	 * effect.
	 * 
	 * @param classDescriptor
	 *            the class to listen to
	 * @param dynamicSpace
	 *            the dynamic space to listen to
	 * @param listener
	 *            the listener
	 */
	public void addUnreadMarkChangeListener(IClassDescriptor classDescriptor, DynamicSpace dynamicSpace,
			IUnreadMarkChangeListener listener) {
		ListenerEntry entry = new ListenerEntry(classDescriptor, dynamicSpace, listener);
		synchronized (listeners) {
			for (ListenerEntry registered : listeners) {
				if (registered.isSame(entry)) {
					return;
				}
			}
			listeners.add(entry);
		}
	}

	/**
	 * Adds the id to the marks and stores the mark.
	 * 
	 * @return true if the object was not marked before
	 */
	private boolean mark(IObject object) {
		String id = object.getId().toString();
		Set<String> current = getMarks();
		synchronized (this) {
			if (!current.add(id)) {
				return false;
			}
		}
		UnreadMark mark = UnreadMark.newUnreadMarkInstance(getConnection());
		mark.setObjectId(id);
		mark.store();
		if (log.isDebugEnabled()) {
			log.debug("Unread mark added to " + id);
		}
		return true;
	}

	private void fireStatusChanged(IObject object) {
		DynamicSpace dynamicSpace = null;
		if (object.getConnection() != null) {
			dynamicSpace = object.getConnection().getDynamicSpace();
		}
		if (dynamicSpace == null) {
			return;
		}
		UnreadMarkEvent event = new UnreadMarkEvent(object, dynamicSpace);
		ListenerEntry[] entries;
		synchronized (listeners) {
			entries = listeners.toArray(new ListenerEntry[listeners.size()]);
		}
		for (ListenerEntry entry : entries) {
			if (entry.dynamicSpace.equals(dynamicSpace)
					&& entry.classDescriptor.isAssignableFrom(object.getClassDescriptor())) {
				try {
					entry.listener.objectStatusChanged(event);
				} catch (RuntimeException e) {
					log.warn("Unread mark listener failed", e);
				}
			}
		}
	}

	/**
	 * A listener with the class and space it listens to.
	 */
	private static class ListenerEntry {
		private final IClassDescriptor classDescriptor;
		private final DynamicSpace dynamicSpace;
		private final IUnreadMarkChangeListener listener;

		ListenerEntry(IClassDescriptor classDescriptor, DynamicSpace dynamicSpace,
				IUnreadMarkChangeListener listener) {
			this.classDescriptor = classDescriptor;
			this.dynamicSpace = dynamicSpace;
			this.listener = listener;
		}

		boolean isSame(ListenerEntry other) {
			return listener == other.listener && classDescriptor == other.classDescriptor
					&& dynamicSpace.equals(other.dynamicSpace);
		}
	}
}
