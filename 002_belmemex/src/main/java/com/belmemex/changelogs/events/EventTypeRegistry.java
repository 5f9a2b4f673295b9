/*
 * Caches event types by identity name, loaded from BLLayer, and registers new ones on demand.
 * Class loading fills the map through initRegistry and creates the single instance. If the map
 * came back empty, it then seeds seven default class and register pairs through BLLayer and
 * reloads. Registration checks the cache first and calls BLLayer only on a miss, and the flag
 * queries scan the same map by class-name prefix.
 */
package com.belmemex.changelogs.events;

import com.belmemex.changelogs.bl.BLLayer;
import com.belmemex.changelogs.vobjects.Clazz;
import com.belmemex.changelogs.vobjects.EventHandler;
import com.belmemex.changelogs.vobjects.EventType;
import com.belmemex.objectmanager.IObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EventTypeRegistry {

	/**
	 * At this point the field is still null, so initRegistry goes straight to refreshRegistry,
	 * which stores and returns a fresh map.
	 */
	private static Map<String, EventType> registry = initRegistry();
	private static EventTypeRegistry instance = new EventTypeRegistry();

	static {
		try {
			// An empty map also covers a failed load, since refreshRegistry prints and swallows
			// errors; the reload makes the newly seeded defaults visible to lookups.
			if (registry.isEmpty()) {
				BLLayer.registerEventType("Change Folder", "com.belmemex.models.base.Folder", ObjectChangeEventRegister.class.getName());
				BLLayer.registerEventType("Assign Task", "com.belmemex.models.standard.Task", TaskAssignedEventRegister.class.getName());
				BLLayer.registerEventType("Change Task", "com.belmemex.models.standard.Task", ObjectChangeEventRegister.class.getName());
				BLLayer.registerEventType("Change Note", "com.belmemex.models.standard.Note", ObjectChangeEventRegister.class.getName());
				BLLayer.registerEventType("Change Document", "com.belmemex.models.standard.Document", ObjectChangeEventRegister.class.getName());
				BLLayer.registerEventType("Change Discussion", "com.belmemex.models.standard.Discussion", ObjectChangeEventRegister.class.getName());
				BLLayer.registerEventType("Change Link", "com.belmemex.models.standard.Link", ObjectChangeEventRegister.class.getName());
				
				refreshRegistry();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private EventTypeRegistry() {
	}

	public static EventTypeRegistry getInstance() {
		return instance;
	}

	private static synchronized Map<String, EventType> initRegistry() {
		if (registry != null) {
			return registry;
		} else {
			return refreshRegistry();
		}
	}

	/**
	 * Swaps in a new map instead of clearing the old one; on a duplicate identity name the later
	 * type wins, and a failure part-way keeps only the types read so far.
	 */
	public static synchronized Map<String, EventType> refreshRegistry() {
		Map<String, EventType> newRegistry = new HashMap<String, EventType>();

		try {
			for (EventType et : BLLayer.getAllNotificationEventTypes()) {
				newRegistry.put(et.getIdentityName(), et);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		registry = newRegistry;
		return registry;
	}

	/**
	 * Example: "Change Task" and "com.belmemex.models.standard.Task" give "Change
	 * Task_com.belmemex.models.standard.Task".
	 */
	public static String createEventTypeName(final String handlerName, final String clazzName) {
		return handlerName + "_" + clazzName;
	}

	private static EventType getEventTypeByName(final String identityName) {
		return registry.get(identityName);
	}

	private static void putToRegistry(final EventType eventType) {
		registry.put(eventType.getIdentityName(), eventType);
	}

	/**
	 * On a cache miss, names the type handler_clazz and keys it clazz_handler, persists it through
	 * BLLayer and caches the returned object. For example, clazz com.belmemex.models.standard.Task
	 * with handler X gets identity com.belmemex.models.standard.Task_X.
	 */
	public static synchronized EventType registerEventType(final EventType et) throws Exception {
		BLLayer bl = null;
		EventType eet = getEventTypeByName(et.getIdentityName());
		if (eet == null) {
			et.setName(createEventTypeName(et.getEventHandler().getName(), et.getClazz().getName()));
			et.setIdentityName(createEventTypeName(et.getClazz().getName(), et.getEventHandler().getName()));

			eet = BLLayer.registerEventType(et, et.getEventHandler(), et.getClazz());
			putToRegistry(eet);
		}
		return eet;
	}

	/**
	 * Builds the key as clazzName_handlerName, the same shape the other overload assigns as
	 * identity, so a cached type returns without touching BLLayer; otherwise clazz and handler are
	 * registered and a new type with id -1 is handed on for naming and persisting.
	 */
	public static synchronized EventType registerEventType(final String clazzName, final String handlerName) throws Exception {
		EventType result = getEventTypeByName(createEventTypeName(clazzName, handlerName));
		if ( result != null ) {
			return result;
		} else {
			Clazz c = null;
			EventHandler eh = null;
			BLLayer.getInstance();
			c = BLLayer.registerClazz(clazzName);
			BLLayer.getInstance();
			eh = BLLayer.registerHandler(handlerName);

			EventType newEt = new EventType(-1);
			newEt.setClazz(c);
			newEt.setEventHandler(eh);

			return registerEventType(newEt);
		}
	}

	public void unregisterEventType(final EventType et) {
		throw new RuntimeException("Not implemented yet");
	}

	/**
	 * Queries BLLayer on every call rather than reading the cached map.
	 */
	public Set<EventType> getEventTypesForClazz(final Clazz clazz) throws Exception {
		return BLLayer.getEventTypesForClazz(clazz);
	}
	
	/**
	 * True when any cached type for the object's runtime class has the red-mark flag set.
	 */
	public static boolean isRedMark(final IObject obj) {
		return checkSettings(obj, 0);
	}
	
	public static boolean isAudio(final IObject obj) {
		return checkSettings(obj, 1);
		
	}
	
	public static boolean isBallon(final IObject obj) {
		return checkSettings(obj, 2);
	}
	
	private static synchronized boolean checkSettings(final IObject obj, final int type) {//type = 0 -isredmark, 1-isaudio, 2-isbaloon
		Set<String> keys = registry.keySet();
		EventType et = null;
		String objClass = obj.getClass().getName();
		// Identity names start with the class name, so a prefix match finds that class's types;
		// the first one with the requested flag returns true, and no match or any other type code
		// gives false.
		for (String key : keys) {
			if (key.startsWith(objClass)){
				et = registry.get(key);
				if (et != null) {
					if (type == 0 && et.getIsRedMark()) {
						return true;
					}
					if (type == 1 && et.getIsAudio()) {
						return true;
					}
					if (type == 2 && et.getIsBaloon()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
}
