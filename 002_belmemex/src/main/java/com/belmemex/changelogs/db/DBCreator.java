/*
 * Builds, checks and removes the Derby tables that store change records, their attribute changes,
 * events, event types, handlers, tracked classes and operations, all under one schema.
 * createDatabase issues CREATE TABLE statements and then adds the foreign keys, fillData seeds the
 * operation table, isTablesExist probes the system catalog, and dropDataBase removes the tables
 * and schema. Every method builds SQL by string concatenation, passes it to DatabaseUtils with an
 * empty parameter array, and lets any exception propagate to the caller.
 */
package com.belmemex.changelogs.db;

import com.belmemex.changelogs.vobjects.Operation;
import com.belmemex.database.DatabaseUtils;

public class DBCreator {

    /**
     * Prefixes every table name and is also compared as a literal against SYSSCHEMAS.schemaname;
     * it is upper case because unquoted identifiers are stored upper case in the catalog, so the
     * lookup matches.
     */
    public static final String SCHEMA = "EVENT_SCHEMA";

    /**
     * Needs the operation table from createDatabase to exist first; changes.operation_id
     * references operation, so these rows must be in place before any change row is stored. Always
     * returns true, since failures surface only as exceptions.
     */
    public static boolean fillData() throws Exception {
        DBLayer.createOperation(Operation.UPDATE);

        DBLayer.createOperation(Operation.DELETE);

        DBLayer.createOperation(Operation.INSERT);

        return true;
    }

    public static boolean isTablesExist() throws Exception {
        // looks up the tables of the schema in the Derby system catalog
        String sql = "select tablename from sys.SYSTABLES where schemaid=(select schemaid from sys.SYSSCHEMAS where schemaname='" + SCHEMA + "')";

        // True as soon as the query returns any row, so a schema holding just one of the eight
        // tables, for example after a createDatabase that failed midway, also counts as existing.
        return !DatabaseUtils.makeSelect(sql, new Object[]{}, new char[]{'s'}).isEmpty();
    }

    /**
     * Tables are dropped children first so no remaining foreign key points at a dropped table:
     * attribute_change before attribute and changes, event before eventtype and changes, eventtype
     * before clazz and handler, changes before clazz and operation.
     */
    public static void dropDataBase() throws Exception {
        String sql = null;

        sql = "DROP TABLE " + DBCreator.SCHEMA + ".attribute_change";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        sql = "DROP TABLE " + DBCreator.SCHEMA + ".attribute";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        sql = "DROP TABLE " + DBCreator.SCHEMA + ".event";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        sql = "DROP TABLE " + DBCreator.SCHEMA + ".eventtype";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        sql = "DROP TABLE " + DBCreator.SCHEMA + ".changes";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        sql = "DROP TABLE " + DBCreator.SCHEMA + ".clazz";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        sql = "DROP TABLE " + DBCreator.SCHEMA + ".handler";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        sql = "DROP TABLE " + DBCreator.SCHEMA + ".operation";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        // RESTRICT makes the schema drop fail if any object is still inside it, so it has to come
        // after all eight table drops.
        sql = "DROP SCHEMA " + DBCreator.SCHEMA + " RESTRICT ";
        DatabaseUtils.makeUpdate(sql, new Object[]{});
    }

    /**
     * A failure on any statement throws with the earlier tables already created, and nothing here
     * removes them.
     */
    public static boolean createDatabase() throws Exception {

        String sql = "";
        String sql_temp = "";

        // sql_temp holds the shared CREATE TABLE prefix and is later swapped for an ALTER TABLE
        // prefix.
        sql_temp = "CREATE TABLE " + SCHEMA + ".";
        sql = sql_temp + "attribute (id  INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY";
        sql += ", clazz_id INTEGER NOT NULL";

        sql += ", name VARCHAR(256) NOT NULL";

          sql += ", PRIMARY KEY(id)";
        sql += ")";
        DatabaseUtils.makeUpdate(sql,  new Object[]{});

        sql = sql_temp + "attribute_change (id  INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY";
        sql += ", attribute_id INTEGER NOT NULL";
        sql += ", change_id INTEGER NOT NULL";
        sql += ", oldvalue VARCHAR(1024) NOT NULL";
        sql += ", newvalue VARCHAR(1024) NOT NULL";
        sql += ", PRIMARY KEY(id)";
        sql += ")";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        sql = sql_temp + "changes (id  INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY";
        sql += ", objectid VARCHAR(64) NOT NULL";
        sql += ", dsid VARCHAR(64) NOT NULL";
        sql += ", creatorid VARCHAR(64) NOT NULL";
        sql += ", operation_id INTEGER NOT NULL";
        sql += ", clazz_id INTEGER NOT NULL";
        sql += ", eventtime TIMESTAMP NOT NULL";
        // Columns with a DEFAULT, such as status here or ttl_days set to 90 in clazz, may be left
        // out of an INSERT and take that value.
        sql += ", status INTEGER NOT NULL DEFAULT 0";
        sql += ", object_name VARCHAR(1024) NOT NULL";
        sql += ", PRIMARY KEY(id)";
        sql += ")";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        sql = sql_temp + "clazz (id INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY";
        sql += ", name VARCHAR(256) NOT NULL";
        sql += ", disabled INTEGER NOT NULL DEFAULT 0";
        sql += ", ttl_days INTEGER NOT NULL DEFAULT 90";
        sql += ", PRIMARY KEY(id)";
        sql += ")";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        sql = sql_temp + "event (id INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY";
        sql += ", eventtype_id INTEGER NOT NULL";
        sql += ", change_id INTEGER NOT NULL";
        sql += ", is_handled INTEGER NOT NULL DEFAULT 0";
        sql += ", PRIMARY KEY(id)";
        sql += ")";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        sql = sql_temp + "handler (id INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY";
        sql += ", classname VARCHAR(1024) NOT NULL";
        sql += ", PRIMARY KEY(id)";
        sql += ")";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        sql = sql_temp + "eventtype (id  INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY";
        sql += ", handler_id INTEGER NOT NULL";
        sql += ", clazz_id INTEGER NOT NULL";
        sql += ", audio INTEGER NOT NULL DEFAULT 0";
        sql += ", redmark INTEGER NOT NULL DEFAULT 0";
        sql += ", baloon INTEGER NOT NULL DEFAULT 0";
        sql += ", monitoring INTEGER NOT NULL DEFAULT 0";
        sql += ", name VARCHAR(1024) NOT NULL";
        sql += ", identityname VARCHAR(1024) NOT NULL";

          sql += ", PRIMARY KEY(id)";
        sql += ")";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        // Unlike the other tables, the id here is not generated and has no default, so every
        // insert into operation must supply the id itself.
        sql = sql_temp + "operation (id INTEGER NOT NULL";
        sql += ", name VARCHAR(24) NOT NULL";
        sql += ", PRIMARY KEY(id)";
        sql += ")";
        DatabaseUtils.makeUpdate(sql, new Object[]{});


        sql_temp = "alter table " + SCHEMA + ".";


        
        // Foreign keys are added only after all tables exist. attribute is created before clazz,
        // so declaring this key inline in its CREATE TABLE would reference a table that does not
        // exist yet.
        sql = sql_temp + "attribute add constraint FK_CLAZZ_ATTRIBUTES foreign key (clazz_id) ";
        sql += "references ";
        // With restrict, deleting or re-keying a clazz row fails while any attribute still points
        // at it; the same rule applies to every key below.
        sql += SCHEMA + ".clazz (ID) on delete restrict on update restrict";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        sql = sql_temp + "attribute_change add constraint FK_ATTRIBUTE_CHANGE foreign key (attribute_id) ";
        sql += "references ";
        sql += SCHEMA + ".attribute (ID) on delete restrict on update restrict";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        // attribute_change has two keys, so each of its rows needs both an existing attribute and
        // an existing changes row.
        sql = sql_temp + "attribute_change add constraint FK_CHANGES_ATTRIBUTES foreign key (change_id) ";
        sql += "references ";
        sql += SCHEMA + ".changes (ID) on delete restrict on update restrict";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        sql = sql_temp + "changes add constraint FK_CLAZZ_CHANGES foreign key (clazz_id) ";
        sql += "references ";
        sql += SCHEMA + ".clazz (ID) on delete restrict on update restrict";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        sql = sql_temp + "changes add constraint FK_OPERATION_CHANGES foreign key (operation_id) ";
        sql += "references ";
        sql += SCHEMA + ".operation (ID) on delete restrict on update restrict";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        sql = sql_temp + "event add constraint FK_CHANGES_EVENT foreign key (change_id) ";
        sql += "references ";
        sql += SCHEMA + ".changes (ID) on delete restrict on update restrict";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        sql = sql_temp + "event add constraint FK_EVENTTYPE_EVENT foreign key (eventtype_id) ";
        sql += "references ";
        sql += SCHEMA + ".eventtype (ID) on delete restrict on update restrict";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        sql = sql_temp + "eventtype add constraint FK_CLAZZ_EVENTTYPE foreign key (clazz_id) ";
        sql += "references ";
        sql += SCHEMA + ".clazz (ID) on delete restrict on update restrict";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        // Together with the key above, this means an eventtype can only be inserted once its clazz
        // and handler rows exist.
        sql = sql_temp + "eventtype add constraint FK_HANDLER_EVENTTYPE foreign key (handler_id) ";
        sql += "references ";
        sql += SCHEMA + ".handler (ID) on delete restrict on update restrict";
        DatabaseUtils.makeUpdate(sql, new Object[]{});

        // Returns true on every path that completes; errors are reported only by the thrown
        // exception.
        return true;
    }
}
