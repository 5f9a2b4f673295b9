/*
 * Records object inserts, updates and deletes as change rows with old and new values for each
 * attribute, reads them back as change logs and events, and registers classes, event handlers and
 * event types. Each public operation runs its database work inside a TransactionManager
 * transaction and leaves storage to DBLayer. Loading the class ensures the tables and seed data
 * exist, then loads the event type registry and caches the current account name. The three
 * registerChange methods for delete, create and update all go through registerChange, which stores
 * a change only for monitored classes and then passes it to handleChange.
 */
package com.belmemex.changelogs.bl;

import com.belmemex.changelogs.db.DBCreator;
import com.belmemex.changelogs.db.DBLayer;
import com.belmemex.changelogs.events.EventTypeRegistry;
import com.belmemex.changelogs.vobjects.Attribute;
import com.belmemex.changelogs.vobjects.AttributeChange;
import com.belmemex.changelogs.vobjects.ChangeLog;
import com.belmemex.changelogs.vobjects.ChangeLogAttribute;
import com.belmemex.changelogs.vobjects.Changes;
import com.belmemex.changelogs.vobjects.Clazz;
import com.belmemex.changelogs.vobjects.Event;
import com.belmemex.changelogs.vobjects.EventData;
import com.belmemex.changelogs.vobjects.EventHandler;
import com.belmemex.changelogs.vobjects.EventType;
import com.belmemex.changelogs.vobjects.Identificator;
import com.belmemex.changelogs.vobjects.Operation;
import com.belmemex.database.ITransaction;
import com.belmemex.database.Personal;
import com.belmemex.database.TransactionManager;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BLLayer {

	/**
	 * Created eagerly at class load; the non-static methods are reached through this handle.
	 */
	private static BLLayer instance = new BLLayer();
	
	static {
		// Runs once at class load, so the tables and seed data are in place before the first query
		// of this class.
		createDatabaseIfNotExists();
	}
	
	private static void createDatabaseIfNotExists() {
		TransactionManager.makeTransaction(new ITransaction() {
			
			public Object doTransaction() throws Exception {
				// Creation and seeding happen only when the tables are absent, so reloading the
				// class leaves stored data as it is.
				if (!DBCreator.isTablesExist()) {
					DBCreator.createDatabase();
					DBCreator.fillData();
				}
				return null;
			}
		});
	}

	public static BLLayer getInstance() {
		return instance;
	}
	
	/**
	 * Returns the change logs recorded for the given object
	 */
	public List<ChangeLog> getChangeLog(IObject obj) throws Exception {
		final IObject iObject = obj;
		return (List<ChangeLog>) TransactionManager.makeTransaction(new ITransaction() {
			
			public Object doTransaction() throws Exception {
				List<ChangeLog> changeLogs = new ArrayList<ChangeLog>();
				// Changes are looked up by the object's id in string form, the same form
				// registerChange stores with setObjectid; each one becomes one ChangeLog, in the
				// order DBLayer returns them.
				List<Changes> changes = DBLayer.getChangesByObjectId(iObject.getId().toString());
				List<AttributeChange> attributesChanges = new ArrayList<AttributeChange>();
				for (Changes ch : changes) {
					changeLogs.add(convertChangesToChangeLog(ch));
				}
				return changeLogs;
			}
		});
	}
	
	/**
	 * Basic method to convert Changes object to ChangeLog object to use it in views
	 * @param change
	 * @return
	 * @throws Exception
	 */
	private ChangeLog convertChangesToChangeLog(Changes change)  throws Exception
	{
		// Builds the view object: one ChangeLogAttribute per stored attribute change, each pairing
		// the change with its Attribute reloaded by id.
		ChangeLog changeLog = new ChangeLog();
		changeLog.setObjectId(change.getObjectid());
		changeLog.setChangedBy(change.getCreatorId());
		changeLog.setObjectName(change.getObjectName());
		List<AttributeChange> attributesChanges = DBLayer.getAttributeChange(change);
		ChangeLogAttribute changeLogAttribute = null;
		Attribute attr = null;
		for (AttributeChange attrChange : attributesChanges) {
			changeLogAttribute = new ChangeLogAttribute();
			attr = DBLayer.getAttributeById(attrChange.getAttribute().getId());
			changeLogAttribute.setAttribute(attr);
			changeLogAttribute.setAttributeChange(attrChange);
			// Timestamp and change are set inside the loop, so a change with no attribute changes
			// yields a ChangeLog carrying only object id, creator and object name.
			changeLog.setTimestamp(change.getTimestamp());
			changeLog.setChange(change);
			changeLog.addChangeLogAttribute(changeLogAttribute);
		}
		return changeLog;
	}
	
	/**
	 * to get ChangeLog by some specified event
	 * @param event
	 * @return
	 * @throws Exception
	 */
	public ChangeLog getChangeLogByEvent(final Event event) throws Exception {
		return (ChangeLog) TransactionManager.makeTransaction(new ITransaction() {

			public Object doTransaction() throws Exception {
				// The change is reloaded by the id the event refers to, so the log reflects the
				// stored row and not the copy held by the event.
				Changes change = DBLayer.getChangesById(event.getChanges().getId());
				EventType eventType = DBLayer.getEventTypeById(event.getEventType().getId());
				return convertChangesToChangeLog(change);
			}
		});		
	}
	
	/**
	 * To acquire list of all Event's (which contains type + ChangesLog)
	 * @return
	 * @throws Exception
	 */
	public List<EventData> getEventDatas() throws Exception {
		return (List<EventData>) TransactionManager.makeTransaction(new ITransaction() {
			public Object doTransaction() throws Exception {
				List<EventData> ret = new ArrayList<EventData>();
			
				List<Event> events = DBLayer.getEvents();
				for (Event event : events) {
					EventData ed = new EventData();
					ed.setEvent(event);
					// Here the change held by the event is converted as it is, and the event type
					// is then reloaded by id to fill the EventData.
					ChangeLog changeLog = convertChangesToChangeLog(event.getChanges());
					ed.setChangeLog(changeLog);
					EventType eventType = DBLayer.getEventTypeById(event.getEventType().getId());
					ed.setEventType(eventType);
					ret.add(ed);
				}
				
				return ret;
			}
		});		
	}

	/**
	 * To acquire the set of all event types
	 * @return
	 * @throws Exception
	 */
	public static Set<EventType> getAllNotificationEventTypes() throws Exception {
		return (Set<EventType>) TransactionManager.makeTransaction(new ITransaction() {
			public Object doTransaction() throws Exception {
				List<EventType> ets = DBLayer.getEventTypes();
				// Copying into a HashSet drops entries that EventType's equals and hashCode treat
				// as the same.
				return new HashSet<EventType>(ets);
			}
		});		
	}
	
	/**
	 * To acquire the event types registered for the given class
	 * @param clz
	 * @return
	 * @throws Exception
	 */
	public static Set<EventType> getEventTypesForClazz(final Clazz clz) throws Exception {
		return (Set<EventType>) TransactionManager.makeTransaction(new ITransaction() {
			
			public Object doTransaction() throws Exception {
				List<EventType> ets = DBLayer.getEventTypeByClazz(clz);
				return new HashSet<EventType>(ets);
			}
		});
	}
	
	/*
	 * Registers event handler
	 */
	public static EventHandler registerHandler(String eventHandlerClassName) throws BLChangeLogException  {
		// Id -1 marks a handler that is not stored yet; the overload it is passed to looks it up
		// by name and stores it only if absent.
		EventHandler eh = new EventHandler(-1);
		eh.setName(eventHandlerClassName);
		
		try {
			// The named class must load and be instantiable as an IEventRegister before anything
			// is stored; any failure, including a failed cast, is wrapped in BLChangeLogException
			// and the handler is not registered.
			Class<?> cs = Class.forName(eventHandlerClassName);
			
			IEventRegister eventRegister = (IEventRegister) cs.newInstance();
		} catch (Exception ex) {
			throw new BLChangeLogException(ex);
		}
		
		return registerHandler(eh);
	}
	
	/*
	 * Refers to what class the event type corresponds to
	 */
	public static Clazz registerClazz(String clazzName) throws BLChangeLogException  {
			// Wraps the name in a new Clazz and delegates to the lookup-or-create overload below.
			return registerClazz(new Clazz(clazzName));
	}
	
	/*
	 * Refers to what class the event type corresponds to
	 */
	public static Clazz registerClazz(final Clazz clazz)  {
		return (Clazz) TransactionManager.makeTransaction(new ITransaction() {
			
			public Object doTransaction() throws Exception {
				try {
					// The lookup result is tested with isPersisted, not for null; only an
					// unpersisted result leads to creation, so registering a known name returns
					// the stored class.
					Clazz res = DBLayer.getClazzByName(clazz.getName());
					if (!res.isPersisted()) {
						res = DBLayer.createClazz(clazz);
					}
					return res;
				} catch (Exception ex) {
					throw new BLChangeLogException(ex);
				}
			}
		});
	}
 
	/**
	 * Сохраняет EventHandler в базу - если не был добавлен ранее.
	 * @param eh
	 * @return     EventHandler из базы (или только что добавленный).
	 */
	public static EventHandler registerHandler(final EventHandler eh) { // TODO implement warning if REALLY added (been really added)
		return (EventHandler) TransactionManager.makeTransaction(new ITransaction() {
			
			public Object doTransaction() throws Exception {
				try {
					EventHandler res = DBLayer.getEventHandlerByName(eh.getName());
							
					if (!res.isPersisted()) {
						DBLayer.createHandler(eh);
						// The handler is read again by name after creation, so the returned object
						// carries its stored identity instead of the -1 placeholder.
						res = DBLayer.getEventHandlerByName(eh.getName());
					}
					
					return res;
				} catch (Exception ex) {
					throw new BLChangeLogException(ex);
				}				
			}
		});
	}
	
	/*
	 * method to set relation between EventHandler and Clazz
	 */
	public static EventType registerEventType(final String typeName,
			final String className, final String handlerClassName) throws BLChangeLogException {
		// Handler and class are registered first, each in its own transaction, and both must come
		// back persisted; otherwise BLChangeLogException is thrown and no event type is written.
		final EventHandler eh = registerHandler(handlerClassName);
		checkMustBePersisted(eh);
		
		final Clazz clz = registerClazz(className);
		checkMustBePersisted(clz);

		return (EventType) TransactionManager.makeTransaction(new ITransaction() {
			
			public Object doTransaction() throws Exception {
				EventType type = new EventType(-1);
				type.setName(typeName);
				
				// The identity name is built by EventTypeRegistry from the class and handler
				// names, not from typeName.
				String identityName = EventTypeRegistry.createEventTypeName(className, handlerClassName);
				type.setIdentityName(identityName);
				
				try {
					return DBLayer.createEventType(type, eh, clz);
				} catch (Exception ex) {
					throw new BLChangeLogException(ex);
				}
			}
		});
	}
	
	/**
	 * Variant for callers that already hold stored handler and class objects; only their
	 * persistence is checked, and the given event type goes to DBLayer as it is.
	 */
	public static EventType registerEventType(final EventType et, final EventHandler eh, 
			final Clazz clz) throws BLChangeLogException {
		
		checkMustBePersisted(eh);
		checkMustBePersisted(clz);
		
		return (EventType) TransactionManager.makeTransaction(new ITransaction() {

			public Object doTransaction() throws Exception {
				try {
					return DBLayer.createEventType(et, eh, clz);
				} catch (Exception ex) {
					throw new BLChangeLogException(ex);
				}
			}
		});
	}	
	
	/**
	 * Keeps an event type from being linked to a handler or class without a stored row; the
	 * message names the entity's runtime class.
	 */
	private static void checkMustBePersisted(Identificator entity) throws BLChangeLogException {
		if (!entity.isPersisted()) {
			throw new BLChangeLogException("Object " + entity.getClass().toString() 
					+ " is not persited!");
		}		
	}
	
	/**
	 * To register a DELETE of an object
	 * @param oldObject
	 */
	public Changes registerChangeDelete(final IObject oldObject) {
		// A delete has only the old object, so registerChange takes identity and values from it
		// and records every new value as an empty string.
		final IObject newObject = null;
		return registerChange(oldObject, newObject, Operation.DELETE);
	}

    public Changes registerChangeCreate(final IObject obj) {
		// An insert has no old object, so every old value is recorded as an empty string.
		final IObject oldObject = null;
		final IObject newObject = obj;
		return registerChange(oldObject, newObject, Operation.INSERT);
	}
		
	public Changes registerChangeUpdate(final IObject oldObject, final IObject newObject) {
		// With both objects given, the old one supplies class, id and name, and the new one
		// supplies the modifying user.
		return registerChange(oldObject, newObject, Operation.UPDATE);
	}
	
	/**
	 * Name of the account this process runs as; changes attributed to it raise no events. Set at
	 * class load and read again in registerChange if still null.
	 */
	private static String currentBelmemexName;
	
	static {
		// Static blocks run in textual order, so the registry is loaded only after the earlier
		// block has ensured the tables.
		EventTypeRegistry.getInstance();	// initialize EventTypeRegistry
		currentBelmemexName = Personal.getAccount().getBelmemexName();
	}
	
	/**
	 * This is the ultimate method which does the creation of changelog.<br>
	 * You are not expected to call it.<br>
	 * It is called from some high-level methods as registerChangeXXX
	 * @param oldObject
	 * @param newObject
	 * @param oper
	 */
	private Changes registerChange(final IObject oldObject, final IObject newObject, final Operation oper) {
		return (Changes) TransactionManager.makeTransaction(new ITransaction() {
			
			public Object doTransaction() throws Exception {
				Changes change = new Changes(-1);
				try {
					// With neither object there is nothing to identify; an unsaved Changes with id
					// -1 is returned and nothing is written.
					if ((null == oldObject) && (null == newObject)) {
						return change; // nothing to do, exit method
					}
					// posObj prefers the old object and supplies class, id, name and connection;
					// aObject prefers the new object and supplies the modifying user. For an
					// update, identity comes from the old state and the user from the new state.
					IObject posObj = (null != oldObject) ? oldObject : newObject;
					IObject aObject = (null != newObject) ? newObject : oldObject;
					
					// Lookup uses the runtime class name, the same name ObjectConverter.convert
					// gives a new Clazz, so both branches below refer to the same row.
					Clazz clazz = DBLayer.getClazzByName(posObj.getClass().getName()); // TODO maybe caching?
					boolean clazzPersisted = clazz.isPersisted();
					boolean wasEmpty = clazz.getAttributes().isEmpty();
					
					/*
					 * A class seen for the first time is registered from the object's
					 * class descriptor; a registered class without attributes gets
					 * its attributes from the descriptor.
					 */
					if (clazzPersisted) {
						if (wasEmpty) {
							Clazz purposedClazz = ObjectConverter.convert(posObj);
							DBLayer.createAttributes(clazz, purposedClazz.getAttributes());
							// Reloaded by id so that clazz.getAttributes returns the attributes
							// just stored, which the value loop below iterates.
							clazz = DBLayer.getClazzById(clazz.getId());
						}
					}
					else {
						clazz = DBLayer.createClazz(ObjectConverter.convert(posObj));
					}
					
					change.setClazz(clazz);
					
					// The id is stored in string form; getChangeLog searches by the same form.
					change.setObjectid(posObj.getId().toString());
					change.setObjectName(posObj.toString());
					
					User lastModifiedBy = null;
					
					// to know who made all the changes
					IObject user = aObject.getObjectByRelation("ModifiedBy", "user");
					if (null != user) {
						if (user instanceof User)
						   lastModifiedBy = (User) user;
					}
					
					change.setCreatorId(((lastModifiedBy != null) ? lastModifiedBy.getBelmemexName()
							: "[unknown]"));
					
					change.setTimestamp(new Date());
					change.setStatus(0);
					change.setOperation(oper);
					
					// Nothing is stored unless some event type of the class has monitoring on; the
					// unsaved change is still returned to the caller.
					if (doMonitoring(clazz)) {
						String currentSpaceId = posObj.getConnection().getDynamicSpace().getId().toString();
						change.setDsId(currentSpaceId);
						// The change row is created before its attribute changes, which refer to
						// it.
						DBLayer.createChange(change, oper, clazz);
						
						// record old and new value of every attribute
						List<Attribute> attrs = clazz.getAttributes();
						IObject newObj1 = newObject;
						IObject oldObj1 = oldObject;
						
						// One attribute change is written per class attribute, unchanged ones
						// included. For an update of title from "a" to "b" with size 3 unchanged,
						// both pairs ("a","b") and ("3","3") are stored.
						for (Attribute attr : attrs) {
							String newPropertyValue = "";
							if (newObj1 != null)
								newPropertyValue = getPropertyValueAsString(newObj1, attr);
							String oldPropertyValue = "";
							if (oldObj1 != null)
								oldPropertyValue = getPropertyValueAsString(oldObj1, attr);
							
							DBLayer.createAttributeChange(change, attr, oldPropertyValue, newPropertyValue);
						}
												
						// Same rule as the creator id above, so the comparison below matches the
						// stored creator name.
						String chBy = "[unknown]";
						if (lastModifiedBy != null) {
							chBy = lastModifiedBy.getBelmemexName();
						}
						
						// The name cached at class load may be null; it is read again here before
						// the comparison below.
						if (currentBelmemexName == null) {
							currentBelmemexName = Personal.getAccount().getBelmemexName();
							System.out.println("!");
						}
						
						// changes made by the current account raise no events
						if (!currentBelmemexName.equals(chBy)) {
							// Handlers run inside this same transaction, so an exception from any
							// of them is wrapped by the catch below.
							List<Event> events = handleChange(change);
						}
					}
					return change;
				} catch (Exception ex) {
					throw new BLChangeLogException(ex);
				}
			}
		});
	}
	
	/**
	 * A null property is stored as the text "null", which differs from the empty string used when
	 * the whole object is absent.
	 */
	private static String getPropertyValueAsString(IObject obj, Attribute attr) {
		Object prop = obj.getProperty(attr.getName());
		if (null == prop) {
			return "null";
		}
		return prop.toString();
	}
	
	/**
	 * True as soon as any event type of the class has monitoring on; false for a class with no
	 * event types.
	 */
	private static boolean doMonitoring(Clazz clz) throws Exception {
		Boolean ret = Boolean.FALSE;
		// TODO optimize this one with cache
		List<EventType> types = DBLayer.getEventTypeByClazz(clz);
		for (EventType et : types) {
			if (et.getDoMonitoring()) return Boolean.TRUE;
		}
		
		return ret;
	}
	
	public static boolean checkDoMonitoringClazz(final Clazz clz) {
		// Runs doMonitoring in its own transaction for callers outside this class.
		return (Boolean) TransactionManager.makeTransaction(new ITransaction() {
			
			public Object doTransaction() throws Exception {
				return Boolean.valueOf(doMonitoring(clz));
			}
		});
	}
	
	/**
	 * TODO to place this call in Timer 
	 */
	public static void deleteOutOfDateChanges() {
		try {
		   TransactionManager.makeTransaction(new ITransaction() {
			
			public Object doTransaction() throws Exception {
				List<Clazz> clazzes = DBLayer.getClazzes();
				for (Clazz clz : clazzes) {
					// The cutoff is the current moment moved back by the class's ttlDays; with
					// ttlDays 30 it is this time of day, 30 days ago.
					Integer ttlDays = clz.getTtlDays();
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.DAY_OF_MONTH, (-1) * ttlDays.intValue());
					Timestamp timestamp = new Timestamp(cal.getTime().getTime());
					List<Changes> outOfTimeChanges = DBLayer.getChangesToTime(timestamp, clz);
					// Events go first, then attribute changes, then the changes they point to, so
					// no row is removed while others still refer to it.
					DBLayer.deleteEventsForChanges(outOfTimeChanges);
					DBLayer.deleteAttributeChange(outOfTimeChanges);
					DBLayer.deleteChanges(outOfTimeChanges);
			     }
				return null;
            }
		   });
		} catch (Throwable ex) {
           // Any Throwable from the cleanup is printed and not rethrown.
           ex.printStackTrace();
		}
	}
	
	/**
	 * Sets the monitoring flag of all event types of the given class
	 * 
	 * @param clz
	 */
	public static void setClazzMonitoring(final Clazz clz, final Boolean doMonitoring) {
		TransactionManager.makeTransaction(new ITransaction() {
			
			public Object doTransaction() throws Exception {
                // doMonitoring reads this flag, so turning it off for all types of a class stops
                // registerChange from storing that class's changes.
                DBLayer.updateEventTypeMonitoringForClazz(clz, doMonitoring);
                return null;
            }
		});
	}
	
	private AttributeChange getAttributeChangeByAttrName(final Changes change,
			final String attributeName) {
		return (AttributeChange) TransactionManager.makeTransaction(new ITransaction() {
			
			public Object doTransaction() throws Exception {
				// Resolves the attribute by the change's class and the attribute name, then
				// fetches that attribute's stored value pair for the change.
				Attribute attr = DBLayer.getAttributeByClazzAndAttrName(change.getClazz(), attributeName);
				return DBLayer.getAttributeChangeByAttribute(change, attr);
			}
		});
	}

	/**
	 * Passes the change to the handler of every monitored event type of the
	 * change's class and collects the persisted events.
	 * 
	 * @param change 
	 */
	private List<Event> handleChange(Changes change) throws Exception {
		final Changes newChange = change;
		List<EventType> eventTypes = DBLayer.getEventTypeByClazz(change.getClazz());
		// Handlers are matched to event types by id below, so each monitored type runs only the
		// handler it references, with a new instance per call.
		List<EventHandler> eventHandlers = DBLayer.getEventHandlerForClazz(change.getClazz());
		Event event = null;
		List<Event> events = new ArrayList<Event>();
		
		for (EventType et : eventTypes) {
			if (et.getDoMonitoring()) {
				for (EventHandler eh : eventHandlers) {
					if (et.getEventHandler().getId().equals(eh.getId())) {
						String eventHandlerName = eh.getName();
						try {
							Class<?> cs = Class.forName(eventHandlerName);
							IEventRegister eventRegister = (IEventRegister) cs.newInstance();
							event = eventRegister.handleChange(et, newChange);
							// Only events that the handler reports as persisted are collected.
							if (event.isPersisted()) {
								events.add(event);								
							}
						} catch (Exception ex) {
							// The first failing handler ends the loop; later event types are not
							// handled for this change.
							throw new BLChangeLogException(ex);
						}
					}
				}								
			}
		}
		return events;
	}
	
	public void markEventAsHandled(final Event event) {
		TransactionManager.makeTransaction(new ITransaction() {
			
			public Object doTransaction() throws Exception {
				DBLayer.updateEventAsHandled(event);
				return null;
			}
		});
	}
	
	/**
	 * To update via UI
	 * @param events
	 */
	public void updateNotificationEventType(final Set<EventType> events) {
		TransactionManager.makeTransaction(new ITransaction() {
			
			public Object doTransaction() throws Exception {
				for (EventType eventType : events) {
					DBLayer.updateEventTypeNotificationSettings(eventType);
				}
				return null;
	        }
		});
		// The registry is refreshed after the transaction has run, so it reads the updated
		// settings.
		EventTypeRegistry.refreshRegistry(); // in order to refresh the cache with EventTypes
	}
	
}
