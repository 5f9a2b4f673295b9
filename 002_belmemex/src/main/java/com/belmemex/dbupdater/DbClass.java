/*
 * Models one class table for the database updater: its class id, stored name, attributes keyed by
 * id and a pending update kind. Each constructor looks up the repository class descriptor by id.
 * getSqlName(true) builds the table name from the stored name, and getSqlName(false) from the
 * descriptor's name. The script methods combine these names: rename goes from the first to the
 * second, and createTable builds a table from the non-deleted attributes. getInsertIntoScript
 * passes the columns to copy, and getDropScript drops one of the tables.
 */
package com.belmemex.dbupdater;

import com.belmemex.dbupdater.dbcommands.DbColumn;
import com.belmemex.dbupdater.dbcommands.ICommandMaker;
import com.belmemex.repository.runtime.IClassDescriptor;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

final class DbClass {
	private String id = "";
	/**
	 * Keys are attribute ids and values are DbAttribute objects, as AddAttribute puts them.
	 */
	private Hashtable attrs = new Hashtable();
	private IClassDescriptor clsDescriptor = null;
	private int updateType = DbUpdateType.NOTHING_TO_DO; 
	
	private String name = "";
	
	/**
	 * The given attrs table is stored by reference, so later AddAttribute calls also change the
	 * caller's table.
	 */
	public DbClass(String id, String name,Hashtable attrs){
		super();
		this.id = id;
		this.attrs = attrs;
		this.name = name;
		SetDescriptorByID();
	}
	
	public DbClass(String id, String name){
		super();
		this.id = id;
		this.name = name;
		SetDescriptorByID();
	}
	
	public String getId() {
		return id;
	}
	
	public String getSqlName(boolean dbName){
		String prefix = DbMapping.CLASS_TABLE_PREFFIX;
		String id = "";
		String sqlName = "";
		
		// Uses the descriptor's class name unless dbName is true or no descriptor exists, e.g.
		// name "Foo", id "7" gives "ic_Foo_7".
		if ( clsDescriptor != null && !dbName ) //todo приоритет над старым илии новым именем - чье?
			sqlName = prefix + "_" + clsDescriptor.getName() + "_" + this.id;
       else
    	   sqlName = prefix + "_" + this.name + "_" + this.id;   
		return sqlName;
	}

	public Hashtable getAttrs() {
		return attrs;
	}
	
	public DbAttribute[] getUpdatedAttributes(){
		Collection <DbAttribute> c = new ArrayList <DbAttribute>();
		// Collects every attribute whose update type is not NOTHING_TO_DO.
		for(DbAttribute attr : (Collection<DbAttribute>) attrs.values() )
			if(attr.getUpdateType() != DbUpdateType.NOTHING_TO_DO) c.add(attr);
		DbAttribute[] r = new DbAttribute [c.size()];
		c.toArray(r);
		return r;
	}

	public int getUpdateType() {
		return updateType;
	}

	public void setUpdateType(int updateType) {
		// Once a class is marked SHOULD_BE_CREATED it keeps that type; later calls are ignored.
		if(this.updateType != DbUpdateType.SHOULD_BE_CREATED)
			this.updateType = updateType; // TODO add better logic
	}
	
	public DbAttribute getAttrById(String id){
		DbAttribute temp = null;
		// Scans all values and returns the last attribute whose id equals the argument, or null
		// when none matches.
		for(DbAttribute cur : (Collection<DbAttribute>) attrs.values())
			if (cur.getId().equals(id))
				temp = cur;
		return temp;
	}

	public IClassDescriptor getClassDescriptor() {
		return clsDescriptor;
	}
	/**
	 * Устанавливаем дескриптор класса по id
	 */
	private void SetDescriptorByID(){
		// Runs in both constructors, so DbRepositoryDescriptor must hold its repository descriptor
		// before any DbClass is made.
		clsDescriptor = DbRepositoryDescriptor.getInstance().getRepositoryDescriptor().getClassDescriptorById(id);
	}
	/**
	 * Добавляем атрибут к классу
	 * @param attribute
	 */
	public void AddAttribute(DbAttribute attribute){
		attrs.put(attribute.getId(),attribute);
	}

	public void createTable(ICommandMaker command, Connection connection) throws SQLException{
		
		// The table takes the descriptor-based name, and each command string runs in its own
		// statement, which is closed even when execution fails.
		String [] mc = command.createTable(getSqlName(false), getAllTableColumns(), false);
		for (int i=0;i<mc.length;i++ ) {
			Statement statement = connection.createStatement();
			try {
				statement.executeUpdate(mc[i]);
			} finally {
				statement.close();
			}
		}

	}
	
	
	private DbColumn[] getAllTableColumns(){
	    DbColumn[] columns = new DbColumn[attrs.values().size()];

	    int j=0;
	    for (DbAttribute a : (Collection<DbAttribute>) attrs.values()){
	        // Attributes marked SHOULD_BE_DELETED get no column.
	        if (a.getUpdateType() != DbUpdateType.SHOULD_BE_DELETED) {
	        	DbColumn col = new DbColumn(a.getSQLName(), a.getRpType(), a.getRpLength(), a.isIndexed());
	        	columns[j] = col;
	        	j++;	        	
        	}
	    }
		
		return columns;
		
	}

	private DbColumn[] getTableColumnsForInsert(){
		int i=0;
	    for (DbAttribute a : (Collection<DbAttribute>) attrs.values()){
	    	// Counts the kept columns first so the array is sized exactly. These are unchanged
	    	// attributes, plus modified ones whose cast succeeded and that carry no relation, as
	    	// getCastStatus checks.
	    	if ( (a.getCastStatus() && a.getUpdateType() == DbUpdateType.SHOULD_BE_MODIFIED ) || a.getUpdateType() == DbUpdateType.NOTHING_TO_DO )
	    		i++;
	    }
	    
	    DbColumn[] columns = new DbColumn[i];
	    
	    int j = 0;
	    for (DbAttribute a : (Collection<DbAttribute>) attrs.values()){
	    	// Must use the same test as the counting loop above, so the array size and the filled
	    	// entries agree.
	    	if ( (a.getCastStatus() && a.getUpdateType() == DbUpdateType.SHOULD_BE_MODIFIED ) || a.getUpdateType() == DbUpdateType.NOTHING_TO_DO ){
	        	DbColumn col = new DbColumn(a.getSQLName(), a.getRpType(), a.getRpLength(), a.isIndexed());
	        	columns[j] = col;
	        	j++;
	    	}
	    }
	    
		
		return columns;
	}

	public String getDropScript(ICommandMaker command,  String newName ){
		String script =  "";
		// An empty newName drops the table under the descriptor-based name; otherwise the table
		// named newName is dropped.
		if(newName.equals(""))
			script = command.dropTable(this.getSqlName(false));
		else
			script = command.dropTable(newName);
		return script;
	}

	public String getRenameScript(ICommandMaker command, String newName){
		String script =  "";
		// Renames the stored-name table to the descriptor-based name, or to newName when it is not
		// empty.
		if(newName.equals(""))
			script = command.renameTable(this.getSqlName(true), this.getSqlName(false));
		else
			script = command.renameTable(this.getSqlName(true), newName);
		return script;
	}

	public String getInsertIntoScript(ICommandMaker command, String toTable ){
		// Hands the command maker toTable, the descriptor-based table name and the columns chosen
		// by getTableColumnsForInsert.
		return command.insertInto(toTable, this.getSqlName(false), this.getTableColumnsForInsert(), false);
	}

	public void CheckName(){		
		// Compares names ignoring case. A differing descriptor name sets SHOULD_BE_RENAMED
		// directly, which bypasses the guard in setUpdateType. clsDescriptor must be non-null.
		if(!name.equalsIgnoreCase(clsDescriptor.getName())){
			updateType = DbUpdateType.SHOULD_BE_RENAMED;
		}
	}


	
}
