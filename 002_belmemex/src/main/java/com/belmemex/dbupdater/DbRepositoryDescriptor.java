package com.belmemex.dbupdater;

import com.belmemex.dbupdater.dbcommands.DerbyCommandMaker;
import com.belmemex.dbupdater.dbcommands.ICommandMaker;
import com.belmemex.dbupdater.dbcommands.MSSQLCommandMaker;
import com.belmemex.dbupdater.dbcommands.QEDCommandMaker;
import com.belmemex.repository.runtime.IRepositoryDescriptor;

import java.util.HashMap;

/**
 * Utility class. Singleton. It contains repository information in DB-independent format
 */
final class DbRepositoryDescriptor
{
	/** Instance of the singleton */
	protected static DbRepositoryDescriptor instance = null;

	/** Collection of the classes from describer model */
	private HashMap dbClasses = new HashMap();

	/** Collection of the relations from describer model */
	private HashMap dbRelations = new HashMap();
	
    /** Framework repository descriptor */
    private IRepositoryDescriptor repositoryDescriptor;
    
    private ICommandMaker commandMaker;

	/** Ctor */
	protected DbRepositoryDescriptor( int platform )
	{
		// 0 is MSSQL, 1 is QED and 2 is Derby. Any other value leaves commandMaker null, and
		// createInstance then throws NullPointerException.
		switch ( platform )
		{
			case DbKind.MSSQL:
				this.commandMaker = new MSSQLCommandMaker();
				break;
			case DbKind.QED:
				this.commandMaker = new QEDCommandMaker();
				break;
			case DbKind.DERBY:
				this.commandMaker = new DerbyCommandMaker();
				break;
		}
	}
	
	public ICommandMaker getCommandMaker()
	{
		return this.commandMaker;
	}
	
	/** Return DB repository descriptor instance */
	public static DbRepositoryDescriptor createInstance( int platform, String serverName, String dbName, 
			                                                         String login, String password )
	 throws Exception
	{
		// The shared instance is replaced before connecting. If createConnection throws, the new
		// descriptor stays installed anyway.
		instance = new DbRepositoryDescriptor( platform );
		instance.commandMaker.createConnection( serverName, dbName, login, password );

		return instance;
	}

	/** Gets DB repository descriptor instance */
	public static DbRepositoryDescriptor getInstance()
	{
		return instance;
	}

	/** Get DB class description by class ID */
	public DbClass getClass( String classId )
	{
		return (DbClass) this.dbClasses.get( classId );
	}

	/** Get relation by its ID */
	public DbRelation getRelation( String relationId )
	{
		return (DbRelation) this.dbRelations.get( relationId );
	}

	/** Returns collection of DbClass instances */
	public HashMap getClassDescriptor()
	{
		// This returns the live map, not a copy. clear() swaps in fresh maps, so maps obtained
		// earlier keep the old contents.
		return this.dbClasses;
	}

	/** Returns collection of DbRelation instances */
	public HashMap getRelationDescriptor()
	{
		return this.dbRelations;
	}

	/** Returns related IRepositoryDescriptor */
	public IRepositoryDescriptor getRepositoryDescriptor()
	{
		return repositoryDescriptor;
	}
	
	public void setRepositoryDescriptor( IRepositoryDescriptor desc )
	{
		repositoryDescriptor = desc;
	}
	
	public void addClass( DbClass clss ) 
	{
		// Entries are keyed by id, so adding a duplicate id replaces the earlier entry.
		this.dbClasses.put( clss.getId(), clss );
	}
	
	public void addRelation( DbRelation rlt ) 
	{
		this.dbRelations.put( rlt.getId(), rlt );
	}
	
	public void clear()
	{
		// This is called at the start of every analyze, so results of a previous run never mix in.
		this.dbClasses = new HashMap();
		this.dbRelations = new HashMap();
		this.repositoryDescriptor = null;
	}
}
