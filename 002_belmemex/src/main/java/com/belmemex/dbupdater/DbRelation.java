package com.belmemex.dbupdater;

import com.belmemex.dbupdater.dbcommands.DbColumn;
import com.belmemex.dbupdater.dbcommands.ICommandMaker;
import com.belmemex.repository.runtime.IRelationDescriptor;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Utility class for DB relation description It contains representation of an
 * attribute and relation descriptor
 */
final class DbRelation
{
	/** Identifier from the repository descriptor */
	private String id = "";

	/** Relation source class */
	private DbClass sourceClass = null;

	/** Relation attribute target class */
	private DbClass targetClass = null;

	/** Attribute containing this relation */
	private DbAttribute attr = null;

	/**
	 * Whether the relation as currently stored has its own table. SimpleLogWriter compares it with
	 * the descriptor's current cardinality to tell a switch to or from a separate table.
	 */
	private boolean isManyToMany = false;

	/** Update type */
	private int updateType = DbUpdateType.NOTHING_TO_DO;

	/** Previous name */
	private String name = "";

	/** Indicates that the old relation table should be dropped */
	private boolean bDropTableFlag = false;

	/** Field SQL type */
	public final static int SQL_TYPE = java.sql.Types.VARCHAR;

	/**
	 * Ctor
	 * 
	 * @param id
	 *            ID of the IRelationDescriptor described by reference
	 * @param sourceClassId
	 *            ID of the IClassDescription containing this relation
	 *            description
	 */
    public DbRelation(String id, String name, String sourceClassId, String targetClassId, boolean isManyToMany)
	{
		this.id = id;

		// Set relation and source class descriptors
		this.sourceClass = DbRepositoryDescriptor.getInstance().getClass(
				sourceClassId);

        // The previous name and the target class are recorded only for many-to-many relations.
        // Otherwise name stays "" and getTargetClass falls back to the attribute's class.
        if ( isManyToMany )
        {
            this.name = name;
            this.targetClass = DbRepositoryDescriptor.getInstance().getClass(
                    targetClassId);
        }

        this.isManyToMany = isManyToMany;
	}

	/** Returns flag for dropping old table storage */
	public boolean getDropTableFlag()
	{
		return bDropTableFlag;
	}

	/** Sets flag for dropping old table storage */
	public void setDropTableFlag( boolean bDropTableFlag )
	{
		this.bDropTableFlag = bDropTableFlag;
	}

	/**
	 * Returns the attribute containing this relation
	 * 
	 * @return DbAttribute instance
	 */
	public DbAttribute getAttr()
	{
		return attr;
	}

	/** Returns IRelationDescriptor described by this reference */
	public IRelationDescriptor getRelationDescriptor()
	{
		return DbRepositoryDescriptor.getInstance().getRepositoryDescriptor()
				.getRelationById(id);
	}

	/** Is this relation described by IRelationDescriptor separate */
	public boolean isRelationDescriptorManyToMany()
	{
		if ( DbReader.isRelationSeparateTable( getRelationDescriptor() ) )
		{
			return true;
		}
		
		return false;
	}

	
	/**Return sql name */
	public String getSqlName(boolean useDescriptorName)
	{
		String sqlName = "";
		// Without a descriptor (the relation is gone from the model), or when asked for the stored
		// name, the previous name is used. For example, name "owner" and id "17" give
		// "ir_owner_17".
		if ((getRelationDescriptor() == null) || useDescriptorName)
		{
			sqlName = "ir_" + name + "_" + id;
		} else
		{
			sqlName = "ir_" + getRelationDescriptor().getName() + "_" + id;
		}
		return sqlName;
	}

	/** Set previous relation name */
	public void setName( String name )
	{
		this.name = name;
	}

	/** Set DbAttribute instance */
	public void setAttribute( DbAttribute attr )
	{
		this.attr = attr;
	}

	/** Return descriptor of the source class */
	public DbClass getSourceClass()
	{
		return this.sourceClass;
	}

	/** Return descriptor of the target class */
	public DbClass getTargetClass()
	{
		// When no target class was set, setAttribute must have been called first, or this throws
		// NullPointerException.
		return ( this.targetClass == null )?this.attr.getDbClass():this.targetClass;
	}

	/** Set description of the target class */
	public void setTargetClass( DbClass targetClass )
	{
		this.targetClass = targetClass;
	}

	/** Return update type */
	public int getUpdateType()
	{
		return updateType;
	}

	/** Set update type */
	public void setUpdateType( int updateType )
	{
		this.updateType = updateType;
	}

	/**
	 * Returns the ID of IRelationDescriptor described by this reference.
	 * 
	 * @return String representation of internal relation ID.
	 */
	public String getId()
	{
		return this.id;
	}

	/**
	 * Generates identifier of this relation description
	 * 
	 * @return String representation of unique relation description identifier
	 */
	public String generateAttrId()
	{
		DbClass sourceDbClass = DbReader.getSourceClass( getRelationDescriptor() );

		// The form is "<relation id>_<class id>", e.g. "17_A" for relation 17 on class A.
		return this.id + "_" + sourceDbClass.getId();
	}

	public String generateInverseAttrId()
	{
		DbClass sourceDbClass = DbReader.getTargetClass( getRelationDescriptor() );

		return this.id + "_" + sourceDbClass.getId();
	}

	
	public boolean isManyToMany()
	{
		return this.isManyToMany;
	}
    
    public void setManyToMany ( boolean value )
    {
        this.isManyToMany = value;
    }
	
	/** Compare previous name with actual related relation name */
	public void CheckName()
	{
		// The comparison ignores case, so a change of case alone is not a rename. It needs a
		// descriptor, so it must not be called for relations removed from the model.
		if ( !name.equalsIgnoreCase( getRelationDescriptor().getName() ) )
			this.updateType = DbUpdateType.SHOULD_BE_RENAMED;
	}
	
	public DbColumn[] getColumns()
	{
		// This is the column layout of the stored table, used to read rows back from the saved
		// copy. It reads the targetClass field directly, not the getter, so the target class must
		// have been set.
		DbColumn[] columns = new DbColumn[2];
		
		columns[0] = new DbColumn( "ia_" + sourceClass.getId(), DbMapping.ID_COLUMN_TYPE, DbMapping.ID_COLUMN_LENGTH, false );		
		columns[1] = new DbColumn( "ia_" + targetClass.getId(), DbMapping.ID_COLUMN_TYPE, DbMapping.ID_COLUMN_LENGTH, false );
		
		return columns;
	}
    
    public DbColumn[] getColumnsForCreate()
    {
        DbColumn[] columns = new DbColumn[2];
        
        // The "_a"/"_b" suffixes keep the two columns distinct even when both roles use the same
        // class.
        String classAId = getRelationDescriptor().getRoleA().getClassDescriptor().getId();
        String classBId = getRelationDescriptor().getRoleB().getClassDescriptor().getId();
        
        columns[0] = new DbColumn( "ia_" + classAId + "_a", DbMapping.ID_COLUMN_TYPE, DbMapping.ID_COLUMN_LENGTH, true );
        columns[1] = new DbColumn( "ia_" + classBId + "_b", DbMapping.ID_COLUMN_TYPE, DbMapping.ID_COLUMN_LENGTH, true );
        
        return columns;
    }
	
    public void createTable(ICommandMaker commandMaker, Connection conn) throws SQLException
    {
        String[] scripts = commandMaker.createTable( getSqlName(false), getColumnsForCreate(), true );
        for ( int i=0; i < scripts.length; ++i )
        {
            Statement stmt = conn.createStatement();
            try
            {
                stmt.executeUpdate( scripts[i] );
            }
            finally
            {
                stmt.close();
            }
        }        
    }

	public String getDropScript( ICommandMaker commandMaker, String name )
    {
    	String dropScript = "";
    	
    	// An empty name drops the table under its current descriptor name. Any other name is
    	// dropped as given.
    	if (name.equals("") )
    	{
    		dropScript = commandMaker.dropTable( getSqlName(false) );
    	}
    	else
    	{
    		dropScript = commandMaker.dropTable( name );
    	}
    	
    	return dropScript;
    }
    
    public String getRenameScript( ICommandMaker commandMaker, String name )
    {
    	String renameScript = "";
    	
    	if ( name.equals("") )
    	{
    		// An empty name renames from the previous name to the current descriptor name.
    		// Otherwise the table is renamed to the given name.
    		renameScript = commandMaker.renameTable( getSqlName(true), getSqlName(false) );
    	}
    	else
    	{
    		renameScript = commandMaker.renameTable( getSqlName(true), name );
    	}
    	
		return renameScript;
    }
    
    public String getInsertIntoScript( ICommandMaker commandMaker, String savedTableName )
    {
        return commandMaker.insertInto( savedTableName, getSqlName(false), getColumns(), true );
    }

	public String getCopyRelationScript(ICommandMaker commandMaker)
	{
		String classAId = getRelationDescriptor().getRoleA().getClassDescriptor().getId();
		String classBId = getRelationDescriptor().getRoleB().getClassDescriptor().getId();

		DbColumn[] inColumns = new DbColumn[2];

		// These are named as in getColumnsForCreate, so they match the table createTable builds.
		inColumns[0] = new DbColumn( "ia_" + classAId + "_a", DbMapping.ID_COLUMN_TYPE, DbMapping.ID_COLUMN_LENGTH, false );
		inColumns[1] = new DbColumn( "ia_" + classBId + "_b", DbMapping.ID_COLUMN_TYPE, DbMapping.ID_COLUMN_LENGTH, false );

		DbColumn[] outColumns = new DbColumn[2];

		outColumns[0] = new DbColumn( "ia_00000000000000000000000000000001", DbMapping.ID_COLUMN_TYPE, DbMapping.ID_COLUMN_LENGTH, false );
		// This follows the "ir_<relation id>_<source class id>" form, e.g. "ir_17_A".
		outColumns[1] = new DbColumn( "ir_" + id + "_" + getSourceClass().getId(), DbMapping.ID_COLUMN_TYPE, DbMapping.ID_COLUMN_LENGTH, false );

		// The class table is addressed by its stored name, so this must run before classes are
		// renamed or rebuilt.
		return commandMaker.insertInto( attr.getDbClass().getSqlName(true), getSqlName( false ), inColumns, outColumns, true );
	}
}
