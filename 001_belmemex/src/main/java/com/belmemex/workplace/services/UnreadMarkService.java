package com.belmemex.workplace.services;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.models.base.AObject;
import com.belmemex.models.base.BObject;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets unread marks for one global space. It listens to the object changes of each registered
 * dynamic space, and an object created or changed by another peer (a change not made locally) is
 * handed to the dispatcher registered for its class, or for the nearest superclass with one.
 * Business objects without a registered dispatcher go to the default dispatcher, which marks the
 * object itself; other objects are not marked. A deleted object loses its mark.
 */
public class UnreadMarkService {

	private static final Log log = LogService.getLog(UnreadMarkService.class);

	/**
	 * Dispatchers by the class they were registered for.
	 */
	private Map<IClassDescriptor, IUnreadMarkDispatcher> dispatchers = new HashMap<IClassDescriptor, IUnreadMarkDispatcher>();

	private IUnreadMarkDispatcher defaultDispatcher = new DefaultUnreadMarkDispatcher();

	/**
	 * The dynamic space adapters whose changes are followed, with the connection listened to. An
	 * adapter opens a new connection each time it is activated.
	 */
	private Map<IDynamicSpaceAdapter, IConnection> registeredSpaces = new HashMap<IDynamicSpaceAdapter, IConnection>();

	private IObjectChangeListener objectChangeListener = new IObjectChangeListener() {
		public void processBeforeChanging(ObjectBeforeChangeEvent event) {
		}

		public void processAfterChanged(ObjectAfterChangeEvent event) {
			objectChanged(event);
		}
	};

	/**
	 * Follows the dynamic spaces of this global space as they are created, closed and deleted.
	 * The lifecycle listener set is shared by all global spaces, so adapters of other global
	 * spaces are ignored.
	 */
	private IDSLifecycleListener dynamicSpaceLifecycleListener = new DSLifecycleAdapter() {
		public void processCreate(DSLifecycleEvent event) {
			if (isOwnSpace(event.getDSAdapter())) {
				registerDynamicSpace(event.getDSAdapter());
			}
		}

		public void processClose(DSLifecycleEvent event) {
			unregisterDynamicSpace(event.getDSAdapter());
		}

		public void processDelete(DSLifecycleEvent event) {
			unregisterDynamicSpace(event.getDSAdapter());
		}
	};

	/**
	 * Creates the service for a global space. The class descriptors the service listens to are
	 * taken from the connection of each registered space, so they follow model updates.
	 * 
	 * @param repository
	 *            the repository descriptor of the global space
	 */
	public UnreadMarkService(IRepositoryDescriptor repository) {
		super();
	}

	/**
	 * Returns the listener that keeps the followed spaces in step with the global space.
	 * 
	 * @return the lifecycle listener
	 */
	public IDSLifecycleListener getDynamicSpaceLifecycleListener() {
		return dynamicSpaceLifecycleListener;
	}

	/**
	 * Registers the dispatcher that sets the marks for objects of the class and its subclasses.
	 * 
	 * @param classDescriptor
	 *            the class
	 * @param dispatcher
	 *            the dispatcher
	 */
	public void registerClassDispatcher(IClassDescriptor classDescriptor, IUnreadMarkDispatcher dispatcher) {
		if (classDescriptor == null) {
			return;
		}
		synchronized (dispatchers) {
			dispatchers.put(classDescriptor, dispatcher);
		}
	}

	/**
	 * Starts following the object changes of the dynamic space through its current connection.
	 * Registering a space again has no effect unless it was reactivated with a new connection,
	 * which then replaces the old one.
	 * 
	 * @param adapter
	 *            the dynamic space adapter
	 */
	public void registerDynamicSpace(IDynamicSpaceAdapter adapter) {
		IConnection connection = adapter.getConnection();
		IConnection previous;
		synchronized (registeredSpaces) {
			previous = registeredSpaces.put(adapter, connection);
		}
		if (previous == connection) {
			return;
		}
		if (previous != null) {
			previous.removeObjectChangeListener(objectChangeListener);
		}
		connection.addObjectChangeListener(connection.getRepositoryDescriptor().getClassDescriptor(AObject.class),
				objectChangeListener);
		if (log.isDebugEnabled()) {
			log.debug("Unread marks followed for " + adapter.getName());
		}
	}

	/**
	 * Stops following the object changes of the dynamic space.
	 * 
	 * @param adapter
	 *            the dynamic space adapter
	 */
	public void unregisterDynamicSpace(IDynamicSpaceAdapter adapter) {
		IConnection connection;
		synchronized (registeredSpaces) {
			connection = registeredSpaces.remove(adapter);
		}
		if (connection != null) {
			connection.removeObjectChangeListener(objectChangeListener);
		}
	}

	private boolean isOwnSpace(IDynamicSpaceAdapter adapter) {
		IGlobalSpaceAdapter globalSpace = adapter.getGlobalSpaceAdapter();
		return globalSpace != null && globalSpace.getUnreadMarkService() == this;
	}

	private void objectChanged(ObjectAfterChangeEvent event) {
		IObject object = event.getObject();
		if (event.getAction() == 2) {
			if (UnreadMarkManager.getInstance().hasUnreadMark(object)) {
				UnreadMarkManager.getInstance().removeUnreadMark(object);
			}
			return;
		}
		if (event.isLocallyChanged()) {
			return;
		}
		IUnreadMarkDispatcher dispatcher = findDispatcher(object.getClassDescriptor());
		if (dispatcher == null && object instanceof BObject) {
			dispatcher = defaultDispatcher;
		}
		if (dispatcher != null) {
			try {
				dispatcher.addUnreadMark(object);
			} catch (RuntimeException e) {
				log.warn("Unable to set unread mark for " + object.getId(), e);
			}
		}
	}

	private IUnreadMarkDispatcher findDispatcher(IClassDescriptor classDescriptor) {
		synchronized (dispatchers) {
			for (IClassDescriptor current = classDescriptor; current != null; current = current.getParent()) {
				IUnreadMarkDispatcher dispatcher = dispatchers.get(current);
				if (dispatcher != null) {
					return dispatcher;
				}
			}
		}
		return null;
	}
}
