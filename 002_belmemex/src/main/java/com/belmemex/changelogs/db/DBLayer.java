/*
 * Maps the change-log tables (clazz, attribute, changes, attribute_change, eventtype, handler,
 * operation, event) to value objects through static methods, each building SQL against SCHEMA and
 * handing it to DatabaseUtils. Reads come back as lists of Object[] rows whose element types
 * follow the char code arrays passed to makeSelect, and private wrap methods turn each row into an
 * object by column position. Some wrappers run further queries: an event pulls in its change and
 * event type, an event type its full class, and a class its attributes, so one read can fan out
 * into many selects. Single-row lookups return a placeholder object with id -1 when nothing
 * matches. Creates that need a generated id read it back with selectLastInsertedId right after the
 * insert, so those two calls must stay paired.
 */
package com.belmemex.changelogs.db;

import com.belmemex.changelogs.vobjects.Attribute;
import com.belmemex.changelogs.vobjects.AttributeChange;
import com.belmemex.changelogs.vobjects.Changes;
import com.belmemex.changelogs.vobjects.Clazz;
import com.belmemex.changelogs.vobjects.Event;
import com.belmemex.changelogs.vobjects.EventHandler;
import com.belmemex.changelogs.vobjects.EventType;
import com.belmemex.changelogs.vobjects.Operation;
import com.belmemex.database.DatabaseUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * All members are static and the class holds no mutable state, so every call goes straight to the
 * database through DatabaseUtils.
 */
public class  DBLayer  {
        
    /**
     * Prefixed to every table name in the queries below, so the whole layer reads and writes one
     * schema.
     */
    public static final String SCHEMA = "EVENT_SCHEMA";
    
    /**
     * Column list shared by the four event type selects. wrapEventType reads the row purely by
     * position, so the order here must match the order it consumes: id, clazz_id, handler_id, the
     * four flags, name, identityname.
     */
    private static final String EVENT_TYPE_PARAMS = "id, clazz_id, handler_id, audio, redmark, baloon, monitoring, name, identityname";
    /**
     * One type code per column of EVENT_TYPE_PARAMS, same order and same count of nine. The
     * wrappers cast 'i' columns to Integer and 's' columns to String, so a mismatch here fails
     * with a ClassCastException when the row is read.
     */
    private static final char[] EVENT_TYPE_PARAMS_TYPES = new char[]{ 'i', 'i', 'i', 'i', 'i','i', 'i', 's', 's'};
    /**
     * Four placeholders bound in this order (audio, redmark, baloon, monitoring), followed by the
     * id in the where clause.
     */
    private static final String UPDATE_EVENTTYPE_PARAMS = "audio = ?, redmark = ?, baloon = ?, monitoring = ?";
    private static final String UPDATE_MONITORING_PARAMS = "monitoring = ?";
    
    /**
     * The class row is inserted first and then read back by name to get its generated id, which
     * the attribute inserts need as clazz_id.
     */
    public static Clazz createClazz(Clazz aClazz) throws Exception {
        DatabaseUtils.makeUpdate("insert into " + SCHEMA + ".clazz(name, disabled) values (?, ?)", new Object[]{aClazz.getName(), aClazz.getDisabled()});
        Clazz created = getClazzByName(aClazz.getName());
        
        if (!aClazz.getAttributes().isEmpty()) createAttributes(created, aClazz.getAttributes());
        
        // Read again, not returned as created, because wrapClazz loads attributes via
        // getAttributes and only this second read sees the attribute rows just inserted. If two
        // classes share a name, the last matching row wins.
        return getClazzByName(aClazz.getName());
    }
    
    /**
     * The new event always starts unhandled (is_handled stored as 0). The returned object is built
     * in memory from the arguments rather than re-read from the table.
     */
    public static Event createEvent(EventType aEventType, Changes aChanges) throws Exception {
        DatabaseUtils.makeUpdate("insert into " + SCHEMA + ".event(is_handled, change_id, eventtype_id) values (?, ?, ?)", new Object[]{toInt(false), aChanges.getId(), aEventType.getId()});
        // Must run straight after the insert above so the id read back belongs to this event row.
        Event result = new Event(DatabaseUtils.selectLastInsertedId(SCHEMA + ".event"));
        result.setChanges(aChanges);
        result.setEventType(aEventType);
        result.setIsHandled(false);
        return result;
    }
    
    public static void updateEventAsHandled(Event anEvent) throws Exception {
        DatabaseUtils.makeUpdate("update " + SCHEMA + ".event set is_handled = 1 where id = ?", new Object[]{anEvent.getId()});
    }

    /**
     * Marks a batch handled in one statement. The empty check matters because an empty list would
     * otherwise produce "in ()", which is not valid SQL.
     */
    public static void updateEventAsHandled(List<Event> anEvents) throws Exception {
        if (anEvents.isEmpty()) return;
        StringBuilder idsStringBuilder = new StringBuilder();
        List params = new ArrayList();
        for (Event event : anEvents) {
            // Builds one placeholder per event, comma-separated: events with ids 5, 8 and 9 give
            // "?,?,?" and params [5, 8, 9], so the id values are bound rather than concatenated
            // into the SQL.
            if (idsStringBuilder.length() > 0) idsStringBuilder.append(",");
            params.add(event.getId());
            idsStringBuilder.append("?");
        }
        DatabaseUtils.makeUpdate("update " + SCHEMA + ".event set is_handled = 1 where id in (" + idsStringBuilder + ")", params.toArray());
    }

    /**
     * Column order is id, is_handled, change_id, eventtype_id as selected in getEvents. Each row
     * triggers further lookups for its change and its event type, and the event type lookup in
     * turn loads the class.
     */
    private static Event wrapEvent(Object[] aInput) throws Exception {
        int cnt = 0;
        Event result = new Event((Integer)aInput[cnt++]);
        result.setIsHandled(toBool((Integer)aInput[cnt++]));
        result.setChanges(getChangesById((Integer)aInput[cnt++]));
        result.setEventType(getEventTypeById((Integer)aInput[cnt++]));
        return result;
    }
    
    /**
     * Returns only unhandled events (is_handled = 0), each fully wrapped with its change and event
     * type.
     */
    public static List<Event> getEvents() throws Exception {
        List rs = DatabaseUtils.makeSelect("select id, is_handled, change_id, eventtype_id from " + SCHEMA + ".event where is_handled = 0", new Object[1], new char[]{'i', 'i', 'i', 'i'});
        List result = new ArrayList();
        Event seed = new Event(-1);
        for (Object o : rs) {
            result.add(wrapEvent((Object[])o));
        }
        return result;
    }
    
    /**
     * Two lookups: the attribute is resolved by name within the change's class, then its change
     * row is fetched. An unknown name yields the placeholder attribute with id -1, whose id is
     * then used in the second query, normally giving the -1 AttributeChange placeholder.
     */
    public static AttributeChange getAttributeChangeByAttrName(Changes aChanges, String aName) throws Exception {
        return getAttributeChangeByAttribute(aChanges, getAttributeByClazzAndAttrName(aChanges.getClazz(), aName));
    }
    
    /**
     * Issues one insert per attribute, with no batching. The class must already carry its database
     * id, since that is what goes into clazz_id.
     */
    public static void createAttributes(Clazz aClazz, List<Attribute> aAttributes) throws Exception {
        for (Attribute attr : aAttributes) {
            DatabaseUtils.makeUpdate("insert into " + SCHEMA + ".attribute(clazz_id, name) values (?, ?)", new Object[]{aClazz.getId(), attr.getName()});
        }
    }
    
    public static void createAttribute(Clazz aClazz, Attribute anAttribute) throws Exception {
       DatabaseUtils.makeUpdate("insert into " + SCHEMA + ".attribute(clazz_id, name) values (?, ?)", new Object[]{aClazz.getId(), anAttribute.getName()});
    }
    
    /**
     * Each attribute returned carries only a stub Clazz holding the id, not the full class.
     */
    public static List<Attribute> getAttributes(Clazz aClazz) throws Exception {
        List rs = DatabaseUtils.makeSelect("select id, name, clazz_id from " + SCHEMA + ".attribute where clazz_id = ?", new Object[]{aClazz.getId()}, new char[]{'i', 's', 'i'});
        List result = new ArrayList();
        Attribute seed = new Attribute(-1);
        for (Object o : rs) {
            result.add(wrapAttribute((Object[])o));
        }
        return result;
    }
    
    /**
     * Returns an Attribute with id -1 when no row matches; if several match, the last one read is
     * kept.
     */
    public static Attribute getAttributeById(Integer anId) throws Exception {
        List rs = DatabaseUtils.makeSelect("select id, name, clazz_id from " + SCHEMA + ".attribute where id = ?", new Object[]{anId}, new char[]{'i', 's', 'i'});
        Attribute result = new Attribute(-1);
        for (Object o : rs) {
            result = wrapAttribute((Object[])o);
        }
        return result;
    }
    
    /**
     * Lookup is scoped to one class, so the same attribute name may exist under different classes.
     * When nothing matches, the id -1 placeholder is returned.
     */
    public static Attribute getAttributeByClazzAndAttrName(Clazz anClazz, String anAttrName) throws Exception {
        List rs = DatabaseUtils.makeSelect("select id, name, clazz_id from " + SCHEMA + ".attribute where clazz_id = ? and name = ?", new Object[]{anClazz.getId(), anAttrName}, new char[]{'i', 's', 'i'});
        Attribute result = new Attribute(-1);
        for (Object o : rs) {
            result = wrapAttribute((Object[])o);
        }
        return result;
    }
        
    /**
     * Row order is id, name, clazz_id. The class is a stub built from the id alone, so this
     * wrapper runs no further query.
     */
    private static Attribute wrapAttribute(Object[] anInput) {
        Attribute result = new Attribute((Integer)anInput[0]);
        result.setName((String)anInput[1]);
        result.setClazz(new Clazz((Integer)anInput[2]));
        return result;
    }
    
    /**
     * Every class read here triggers a further attribute select through wrapClazz.
     */
    public static List<Clazz> getClazzes() throws Exception {
        List rs = DatabaseUtils.makeSelect("select id, name, disabled, ttl_days from " + SCHEMA + ".clazz", new Object[1], new char[]{'i', 's', 'i', 'i'});
        List result = new ArrayList();
        Clazz seed = new Clazz(-1);
        for (Object o : rs) {
            result.add(wrapClazz((Object[])o));
        }
        return result;
    }
    
    /**
     * Row order is id, name, disabled, ttl_days. Attributes are fetched before ttl_days is read;
     * getAttributes only needs the id, which is already set at that point.
     */
    private static Clazz wrapClazz(Object[] aInput) throws Exception {
        int cnt = 0;
        Clazz result = new Clazz((Integer)aInput[cnt++]);
        result.setName((String)aInput[cnt++]);
        result.setDisabled((Integer)aInput[cnt++]);
        result.setAttributes(getAttributes(result));
        result.setTtlDays((Integer)aInput[cnt++]);
        return result;
    }
    
    /**
     * Returns a Clazz with id -1 when the id is unknown, instead of null.
     */
    public static Clazz getClazzById(Integer anId) throws Exception {
        List rs = DatabaseUtils.makeSelect("select id, name, disabled, ttl_days from " + SCHEMA + ".clazz where id = ?", new Object[]{anId}, new char[]{'i', 's', 'i', 'i'});
        Clazz result = new Clazz(-1);
        for (Object o : rs) {
            result = wrapClazz((Object[])o);
        }
        return result;
    }
    
    /**
     * Used by createClazz to recover the generated id. The last matching row wins if names repeat.
     */
    public static Clazz getClazzByName(String aName) throws Exception {
        List rs = DatabaseUtils.makeSelect("select id, name, disabled, ttl_days from " + SCHEMA + ".clazz where name = ?", new Object[]{aName}, new char[]{'i', 's', 'i', 'i'});
        Clazz result = new Clazz(-1);
        for (Object o : rs) {
            result = wrapClazz((Object[])o);
        }
        return result;
    }
    
    /**
     * Old and new values are stored as plain strings. Both the change and the attribute must
     * already have database ids.
     */
    public static void createAttributeChange(Changes aChanges, Attribute anAttribute, String anOldValue, String aNewValue) throws Exception {
      DatabaseUtils.makeUpdate("insert into " + SCHEMA + ".attribute_change(attribute_id, change_id, oldvalue, newvalue) values (?, ?, ?, ?)", new Object[]{anAttribute.getId(), aChanges.getId(), anOldValue, aNewValue});
    }
    
    /**
     * The Changes argument is attached to every result as given, so the caller's instance is
     * shared rather than re-read.
     */
    public static List<AttributeChange> getAttributeChange(Changes aChanges) throws Exception {
        List rs = DatabaseUtils.makeSelect("select id, attribute_id, change_id, oldValue, newValue from " + 
                        SCHEMA + ".attribute_change where change_id = ?", 
                        new Object[]{aChanges.getId()},
                        new char[]{'i', 'i', 'i', 's', 's'});
        AttributeChange seed = new AttributeChange(-1);
        List result = new ArrayList();
        for (Object o : rs) {
            result.add(wrapAttributeChange((Object[])o, aChanges));
        }
        return result;
    }

    /**
     * Returns the AttributeChange placeholder with id -1 when the attribute has no entry in this
     * change.
     */
    public static AttributeChange getAttributeChangeByAttribute(Changes aChanges, Attribute aAttribute) throws Exception {
        List rs = DatabaseUtils.makeSelect("select id, attribute_id, change_id, oldValue, newValue from " + 
                        SCHEMA + ".attribute_change where change_id = ? and attribute_id = ?", 
                        new Object[]{aChanges.getId(), aAttribute.getId()},
                        new char[]{'i', 'i', 'i', 's', 's'});
        AttributeChange result = new AttributeChange(-1);
        for (Object o : rs) {
            result = wrapAttributeChange((Object[])o, aChanges);
        }
        return result;
    }
    
    /**
     * Row order is id, attribute_id, change_id, oldValue, newValue. The attribute is a stub
     * holding only its id.
     */
    private static AttributeChange wrapAttributeChange(Object[] aInput, Changes aChanges) {
        int cnt = 0;
        AttributeChange result = new AttributeChange((Integer)aInput[cnt++]);
        result.setAttribute(new Attribute((Integer)aInput[cnt++]));
        result.setChanges(aChanges);
        // change_id column is skipped, the given changes object is used instead
        cnt++;
        result.setOldValue((String)aInput[cnt++]);
        result.setNewValue((String)aInput[cnt++]);
        return result;
    }
    
    /**
     * Stores the handler's name in the classname column; the generated id is not read back, so the
     * caller's object keeps whatever id it had.
     */
    public static void createHandler(EventHandler aHandler) throws Exception {
       DatabaseUtils.makeUpdate("insert into " + SCHEMA + ".handler(classname) values (?)", new Object[]{aHandler.getName()});
    }
    
    /**
     * Returns an EventHandler with id -1 when no handler has this id.
     */
    public static EventHandler getEventHandlerById(Integer anId) throws Exception {
        List rs = DatabaseUtils.makeSelect("select id, classname from " + SCHEMA + ".handler where id = ?", new Object[]{anId}, new char[]{'i', 's'});
        EventHandler result = new EventHandler(-1);
        for (Object o : rs) {
            result = wrapEventHandler((Object[])o);
        }
        return result;
    }
    
    public static EventHandler getEventHandlerByName(String aName) throws Exception {
        List rs = DatabaseUtils.makeSelect("select id, classname from " + SCHEMA + ".handler where classname = ?", new Object[]{aName}, new char[]{'i', 's'});
        EventHandler result = new EventHandler(-1);
        for (Object o : rs) {
            result = wrapEventHandler((Object[])o);
        }
        return result;
    }
    
    /**
     * Finds handlers through the eventtype table: any handler referenced by at least one event
     * type of the class. Using "in" means a handler shared by several event types is returned
     * once.
     */
    public static List<EventHandler> getEventHandlerForClazz(Clazz anClazz) throws Exception {
        List rs = DatabaseUtils.makeSelect("select id, classname from " + SCHEMA + ".handler where id in (select handler_id from " + SCHEMA + ".eventtype where clazz_id = ?)", new Object[]{anClazz.getId()}, new char[]{'i', 's'});
        List result = new ArrayList();
        EventHandler seed = new EventHandler(-1);
        for (Object o : rs) {
            result.add(wrapEventHandler((Object[])o));
        }
        return result;
    }
    
    public static List<EventHandler> getEventHandlerForClazzName(String anClazz) throws Exception {
        // Builds a LIKE pattern around the class name: "Order" becomes "%.OrderEvent_%". In SQL
        // LIKE the underscore matches any single character, so the pattern also matches names with
        // any one character after "Event".
        String predicate = "." + anClazz + "Event_";
        List rs = DatabaseUtils.makeSelect("select id, classname from " + SCHEMA + ".handler where classname like ?", new Object[]{"%" + predicate + "%"}, new char[]{'i', 's'});
        List result = new ArrayList();
        EventHandler seed = new EventHandler(-1);
        for (Object o : rs) {
            result.add(wrapEventHandler((Object[])o));
        }
        return result;
    }
    
    /**
     * Row order is id, classname; classname becomes the handler's name.
     */
    private static EventHandler wrapEventHandler(Object[] aObject) {
        EventHandler result = new EventHandler((Integer)aObject[0]);
        result.setName((String)aObject[1]);
        return result;
    }
    
    /**
     * Unlike the other creates, the id is supplied by the caller and inserted explicitly, not
     * generated.
     */
    public static void createOperation(Operation aOperation) throws Exception {
        DatabaseUtils.makeUpdate("insert into " + SCHEMA + ".operation(id, name) values (?, ?)", new Object[]{aOperation.getId(), aOperation.getName()});
    }
    
    public static List<Operation> getOperations() throws Exception {
        List rs = DatabaseUtils.makeSelect("select id, name from " + SCHEMA + ".operation", new Object[1], new char[]{'i', 's'});
        List result = new ArrayList();
        Operation seed = Operation.DUMMY;
        for (Object o : rs) {
            result.add(wrapOperation((Object[])o));
        }
        return result;
    }
    
    public static Operation getOperationById(Integer aId) throws Exception {
        List rs = DatabaseUtils.makeSelect("select id, name from " + SCHEMA + ".operation where id = ?", new Object[]{aId}, new char[]{'i', 's'});
        // Falls back to Operation.DUMMY when no row matches, instead of an id -1 placeholder.
        Operation result = Operation.DUMMY;
        for (Object o : rs) {
            result = wrapOperation((Object[])o);
        }
        return result;
    }
    
    private static Operation wrapOperation(Object[] anInput) {
        return new Operation((Integer)anInput[0], (String)anInput[1]);
    }
    
    /**
     * The java.util.Date timestamp is converted to java.sql.Timestamp for binding. The generated
     * id is written back into the caller's object, and that same instance is returned.
     */
    public static Changes createChange(Changes aChanges, Operation aOperation, Clazz aClazz) throws Exception {
        DatabaseUtils.makeUpdate("insert into " + SCHEMA + ".changes(objectid, dsid, creatorid, eventtime, status, operation_id, clazz_id, object_name) values (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{aChanges.getObjectid(), aChanges.getDsId(), aChanges.getCreatorId(), new Timestamp(aChanges.getTimestamp().getTime()), aChanges.getStatus(),aOperation.getId(), aClazz.getId(), aChanges.getObjectName()});
        // Must follow the insert directly so the id read back belongs to this changes row.
        aChanges.setId(DatabaseUtils.selectLastInsertedId(SCHEMA + ".changes"));
        return aChanges;
    }
    
    /**
     * Column order here must match wrapChanges, including 't' for eventtime, which the wrapper
     * casts to Timestamp.
     */
    public static List<Changes> getChangesByObjectId(String anObjectId) throws Exception {
        List rs = DatabaseUtils.makeSelect("select id, objectid, dsid, creatorid, operation_id, clazz_id, status, eventtime, object_name from " + 
                        SCHEMA + ".changes where objectid = ?", 
                        new Object[]{anObjectId},
                        new char[]{'i', 's', 's', 's','i', 'i', 'i', 't', 's'});
        List result = new ArrayList();
        Changes seed = new Changes(-1);
        for (Object o : rs) {
            result.add(wrapChanges((Object[])o));
        }
        return result;
    }
    
    /**
     * Selects changes of one class strictly earlier than aDate; a row at exactly aDate is
     * excluded.
     */
    public static List<Changes> getChangesToTime(Date aDate, Clazz aClazz) throws Exception {
        List rs = DatabaseUtils.makeSelect("select id, objectid, dsid, creatorid, operation_id, clazz_id, status, eventtime, object_name from " + 
                        SCHEMA + ".changes where eventtime < ? and clazz_id = ?", 
                        new Object[]{aDate, aClazz.getId()},
                        new char[]{'i', 's', 's', 's','i', 'i', 'i', 't', 's'});
        List result = new ArrayList();
        Changes seed = new Changes(-1);
        for (Object o : rs) {
            result.add(wrapChanges((Object[])o));
        }
        return result;
    }

    /**
     * Deletes the changes rows themselves. Like the two methods after it, it returns at once on an
     * empty list to avoid an empty "in ()" clause.
     */
    public static void deleteChanges(List<Changes> anChanges) throws Exception {
        if (anChanges.isEmpty()) return;
        StringBuilder idBuilder = new StringBuilder();
        List ids = new ArrayList();
        for (Changes changes : anChanges) {
            if (idBuilder.length() > 0) idBuilder.append(",");
            ids.add(changes.getId());
            idBuilder.append("?");
        }
        DatabaseUtils.makeUpdate("delete from " + SCHEMA + ".changes where id in (" + idBuilder + ")", ids.toArray());
    }

    /**
     * Keyed on change_id, so it removes every attribute change belonging to the listed changes,
     * taking ids from the same Changes list that deleteChanges uses.
     */
    public static void deleteAttributeChange(List<Changes> anChanges) throws Exception {
        if (anChanges.isEmpty()) return;
        StringBuilder idBuilder = new StringBuilder();
        List ids = new ArrayList();
        for (Changes changes : anChanges) {
            if (idBuilder.length() > 0) idBuilder.append(",");            
            ids.add(changes.getId());
            idBuilder.append("?");
        }
        DatabaseUtils.makeUpdate("delete from " + SCHEMA + ".attribute_change where change_id in (" + idBuilder + ")",  ids.toArray());
    }

    /**
     * Removes events by change_id, handled or not, for the listed changes.
     */
    public static void deleteEventsForChanges(List<Changes> anChanges) throws Exception {
        if (anChanges.isEmpty()) return;
        StringBuilder idBuilder = new StringBuilder();
        List ids = new ArrayList();
        for (Changes changes : anChanges) {
            if (idBuilder.length() > 0) idBuilder.append(",");     
            ids.add(changes.getId());
            idBuilder.append("?");
        }
        DatabaseUtils.makeUpdate("delete from " + SCHEMA + ".event where change_id in (" + idBuilder + ")", ids.toArray());
    }
    
    /**
     * Returns a Changes with id -1 when the id is unknown.
     */
    public static Changes getChangesById(Integer anId) throws Exception {
        List rs = DatabaseUtils.makeSelect("select id, objectid, dsid, creatorid, operation_id, clazz_id, status, eventtime, object_name from " + 
                        SCHEMA + ".changes where id = ?", 
                        new Object[]{anId},
                        new char[]{'i', 's', 's', 's', 'i', 'i', 'i', 't', 's'});
        Changes result = new Changes(-1);
        for (Object o : rs) {
            result = wrapChanges((Object[])o);
        }
        return result;
    }

    /**
     * The operation is resolved through Operation.getOperation from its id, not through the
     * operation table, and the class is a stub holding only its id.
     */
    private static Changes wrapChanges(Object[] anInput) {
        int cnt = 0;
        Changes result = new Changes((Integer)anInput[cnt++]);
        result.setObjectid((String)anInput[cnt++]);        
        result.setDsId((String)anInput[cnt++]);        
        result.setCreatorId((String)anInput[cnt++]);    
        result.setOperation(Operation.getOperation((Integer)anInput[cnt++]));    
        result.setClazz(new Clazz((Integer)anInput[cnt++]));    
        result.setStatus((Integer)anInput[cnt++]);
        // The Timestamp from the row is turned back into a plain java.util.Date, mirroring the
        // conversion in createChange.
        result.setTimestamp(new Date(((Timestamp)anInput[cnt++]).getTime()));
        result.setObjectName((String)anInput[cnt++]);
        return result;
    }

    /**
     * Writes only the status column; other fields of the object are ignored.
     */
    public static void updateChangeStatus(Changes anChanges) throws Exception {
        DatabaseUtils.makeUpdate("update " + SCHEMA + ".changes set status = ? where id = ?", new Object[]{anChanges.getStatus(), anChanges.getId()});
    }
    
    /**
     * Boolean flags are stored as 0/1 through toInt, so a null flag is saved as 0. The generated
     * id is set on the given object, which is returned.
     */
    public static EventType createEventType(EventType aEventType, EventHandler aHandler, Clazz aClazz) throws Exception {
        DatabaseUtils.makeUpdate("insert into " + SCHEMA + ".eventtype( audio, redmark, baloon, monitoring, handler_id, clazz_id, name, identityname) values (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{toInt(aEventType.getIsAudio()), toInt(aEventType.getIsRedMark()), toInt(aEventType.getIsBaloon()), toInt(aEventType.getDoMonitoring()), aHandler.getId(), aClazz.getId(), aEventType.getName(), aEventType.getIdentityName()});
        aEventType.setId(DatabaseUtils.selectLastInsertedId(SCHEMA + ".eventtype"));
        return aEventType;
    }
    
    /**
     * Rewrites all four notification flags at once from the object, so a flag left null in the
     * object is saved as 0.
     */
    public static void updateEventTypeNotificationSettings(EventType aEventType) throws Exception {
        DatabaseUtils.makeUpdate("update " + SCHEMA + ".eventtype set " + UPDATE_EVENTTYPE_PARAMS + " where id = ?", new Object[]{toInt(aEventType.getIsAudio()), toInt(aEventType.getIsRedMark()), toInt(aEventType.getIsBaloon()), toInt(aEventType.getDoMonitoring()), aEventType.getId()});
    }
    
    /**
     * Applies to every event type of the class in one statement; a null aDoMonitoring turns
     * monitoring off.
     */
    public static void updateEventTypeMonitoringForClazz(Clazz aClazz, Boolean aDoMonitoring) throws Exception {
        DatabaseUtils.makeUpdate("update " + SCHEMA + ".eventtype set " + UPDATE_MONITORING_PARAMS + " where clazz_id = ?", new Object[]{toInt(aDoMonitoring), aClazz.getId()});
    }
       
    public static EventType getEventTypeById(Integer id) throws Exception {
        List rs = DatabaseUtils.makeSelect("select " + EVENT_TYPE_PARAMS + " from " + SCHEMA + ".eventtype where id = ?", new Object[]{id}, EVENT_TYPE_PARAMS_TYPES);
        EventType result = new EventType(-1);
        for (Object o : rs) {            
            result = wrapEventType((Object[])o);
        }
        return result;
    }
    
    public static List<EventType> getEventTypeByClazz(Clazz anClazz) throws Exception {
        List rs = DatabaseUtils.makeSelect("select " + EVENT_TYPE_PARAMS + " from " + SCHEMA + ".eventtype where clazz_id = ?", new Object[]{anClazz.getId()}, EVENT_TYPE_PARAMS_TYPES);
        EventType seed = new EventType(-1);
        List result = new ArrayList();
        for (Object o : rs) {            
            result.add(wrapEventType((Object[])o));
        }
        return result;
    }
    
    /**
     * Looks up by name only; the other fields of the argument are not used in the query.
     */
    public static EventType getEventType(EventType anEventType) throws Exception {
        List rs = DatabaseUtils.makeSelect("select " + EVENT_TYPE_PARAMS + " from " + SCHEMA + ".eventtype where name = ?", new Object[]{anEventType.getName()}, EVENT_TYPE_PARAMS_TYPES);
        EventType result = new EventType(-1);
        for (Object o : rs) {
            result = wrapEventType((Object[])o);
        }
        return result;
    }
    
    public static List<EventType> getEventTypes() throws Exception {
        List rs = DatabaseUtils.makeSelect("select " + EVENT_TYPE_PARAMS + " from " + SCHEMA + ".eventtype", new Object[1], EVENT_TYPE_PARAMS_TYPES);
        List result = new ArrayList();
        EventType seed = new EventType(-1);
        
        for (Object o : rs) {
            result.add(wrapEventType((Object[])o));
        }
        return result;
    }
    
    /**
     * Row order follows EVENT_TYPE_PARAMS. The handler is a stub holding only its id, while the
     * class is loaded in full.
     */
    private static EventType wrapEventType(Object[] aInput) {
        int cnt = 0;
        EventType result = new EventType((Integer)aInput[cnt++]);
        try {
            result.setClazz(getClazzById((Integer)aInput[cnt++]));
        } catch (Exception e) {
            // The index is cnt - 1 because cnt was already advanced while reading clazz_id, so the
            // fallback stub reuses that same column and the following reads stay aligned.
            result.setClazz(new Clazz((Integer)aInput[cnt-1]));
        }
        result.setEventHandler(new EventHandler((Integer)aInput[cnt++]));
        result.setIsAudio(toBool((Integer)aInput[cnt++]));
        result.setIsRedMark(toBool((Integer)aInput[cnt++]));
        result.setIsBaloon(toBool((Integer)aInput[cnt++]));
        result.setDoMonitoring(toBool((Integer)aInput[cnt++]));
        result.setName((String)aInput[cnt++]);
        result.setIdentityName((String)aInput[cnt++]);
        return result;
    }
    
    /**
     * Maps database integers to flags: null and any value of zero or below give false, any
     * positive value gives true, so 2 also reads as true.
     */
    public static Boolean toBool(Integer aVal) {
        if (aVal == null) return false;
        return aVal > 0 ? true : false;
    }
    
    /**
     * Inverse of toBool for storage: true gives 1, while false and null both give 0.
     */
    public static Integer toInt(Boolean aVal) {
        if (aVal == null) return 0;
        return aVal ? 1 : 0;
    }

}
