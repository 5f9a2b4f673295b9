package com.belmemex.dbupdater;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.dbupdater.dbcommands.ICommandMaker;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.repository.runtime.RepositoryFactory;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * This class contains the main functionality for synchronizing current DB structure with the model descriptors
 */
public final class DbUpdater
{
	/** Log */
	private static final Log log = LogService.getLog(DbUpdater.class);
	
	/** Type of log (simple text string or structured as XML) */	
	public static final int SIMPLE_LOG = 0;
	
    public static final int STRUCTURED_LOG = 1;
    
	/*** Ctor */
	public DbUpdater(int platform,  String serverName, String dbName, 
						 			     String login, String password)
	 throws Exception
	{
		// Every DbUpdater shares one singleton, so the most recently constructed one decides the
		// platform and connection for all.
		DbRepositoryDescriptor.createInstance(platform, serverName, dbName, login, password);		
	}

	/**
	 * Executes analyze phase for repo and main database
	 * @param repo - repository to analyze
	 * @return Document with analysis results
	 * @throws SQLException
	 */
	public Document analyze(IRepositoryDescriptor repo) throws SQLException
	{
		return analyze( repo, DbRepositoryDescriptor.getInstance().getCommandMaker().getConnection(), SIMPLE_LOG );
	}

	/**
	 * Executes analyze phase for repo and database specified by conn
	 * @param repo - repository to analyze
	 * @param conn - connection to the database to analyze
	 * @param logType - type of log record type of the document returned
	 * @return Document with analysis results
	 * @throws SQLException
	 */
	public Document analyze(IRepositoryDescriptor repo, Connection conn, int logType) throws SQLException
	{
		// Reset before reading, so that analyze always starts from an empty model.
		DbRepositoryDescriptor.getInstance().clear();
		DbRepositoryDescriptor.getInstance().setRepositoryDescriptor( repo );

		DbReader reader = new DbReader(conn);
		reader.read();
		// Analyze runs after read. update later acts only on the update types it leaves in the
		// singleton.
		reader.Analyze();

		Document logXml = null;
		if ( logType == STRUCTURED_LOG )
		{
			logXml = new XmlLogWriter().generateLog();
		}
		else
		{
			logXml = new SimpleLogWriter().generateLog();
		}

		return logXml;
	}

	/**
	 * Updates the structure of the database specified by conn
	 * @param conn - connection to the database to update
	 * @throws SQLException
	 */
	public void update(Connection conn) throws SQLException
	{
		if ( conn == null )
		{
			throw new IllegalArgumentException();
		}

		ICommandMaker commandMaker = DbRepositoryDescriptor.getInstance().getCommandMaker();
		
		// Autocommit is switched off for the whole run and restored in finally to the caller's
		// setting.
		boolean save_autocommit = conn.getAutoCommit();
		conn.setAutoCommit( false );
		
		commandMaker.beginUpdate();
		try
		{
			// Relations go first because the cardinality copy script reads class tables by their
			// stored names. Renaming or rebuilding classes first would move them away.
			updateRelations( commandMaker, conn );
			updateClasses( commandMaker, conn );
		
			commandMaker.commitUpdate();
		}
		catch ( SQLException e )
		{
			commandMaker.rollbackUpdate();
			if ( !conn.getAutoCommit() ) conn.rollback();
			
			throw e;
		}
		catch ( RuntimeException e )
		{
			commandMaker.rollbackUpdate();
			if ( !conn.getAutoCommit() ) conn.rollback();
			
			throw e;
		}
		finally
		{
			// restore autocommit state
			conn.setAutoCommit( save_autocommit );
			// This commit also runs after a rollback. The connection is always closed, so the
			// caller cannot reuse it.
			if ( save_autocommit == false ) 
			{
			    conn.commit();
			}
			
			// close passed connection
			conn.close();
		}
	}

	/**
	 * Updates main database structure using the command maker connection
	 * @throws SQLException
	 */
	public void update() throws SQLException
	{
		update( DbRepositoryDescriptor.getInstance().getCommandMaker().getConnection() );
	}
	
	/** Returns classes, which need to be updated */
	public DbClass[] getUpdatedClasses()
	{
		Collection clsCol = new ArrayList();
		Collection dbClss = DbRepositoryDescriptor.getInstance().getClassDescriptor().values();

		for (Iterator i = dbClss.iterator(); i.hasNext();)
		{
			DbClass clss = (DbClass) i.next();

			if (clss.getUpdateType() != DbUpdateType.NOTHING_TO_DO)
			{
				clsCol.add( clss );
			}
		}

		DbClass[] clsArray = new DbClass[ clsCol.size() ];

		clsCol.toArray( clsArray );

		return clsArray;
	}

	/** Returns relations, which need to be updated */
	public DbRelation[] getUpdatedRelations()
	{
		Collection rltCol = new ArrayList();
		Collection dbRlts = DbRepositoryDescriptor.getInstance().getRelationDescriptor().values();

		for (Iterator i = dbRlts.iterator(); i.hasNext();)
		{
			DbRelation rlt = (DbRelation) i.next();

			if (rlt.getUpdateType() != DbUpdateType.NOTHING_TO_DO)
			{
				rltCol.add( rlt );
			}
		}

		DbRelation[] rltArray = new DbRelation[ rltCol.size() ];

		rltCol.toArray( rltArray );

		return rltArray;
	}
	
	private void updateClasses(ICommandMaker commandMaker, Connection conn) throws SQLException
	{
		Collection dbClss = DbRepositoryDescriptor.getInstance().getClassDescriptor().values();
		for (Iterator i = dbClss.iterator(); i.hasNext();)
		{
			DbClass clss = (DbClass) i.next();

			if (clss.getUpdateType() == DbUpdateType.SHOULD_BE_CREATED)
			{
				clss.createTable( commandMaker, conn );
			}
			else if (clss.getUpdateType() == DbUpdateType.SHOULD_BE_DELETED)
			{		
				Statement stmt = conn.createStatement();
				stmt.executeUpdate( clss.getDropScript(commandMaker, "") );
				stmt.close();
			} 
			else if (clss.getUpdateType() == DbUpdateType.SHOULD_BE_RENAMED)
			{
				Statement stmt = conn.createStatement();
				stmt.executeUpdate( clss.getRenameScript(commandMaker, "") );
				stmt.close();
			} 
			else if (clss.getUpdateType() == DbUpdateType.SHOULD_BE_MODIFIED)
			{
				Statement stmt = conn.createStatement();
				// The saved copy is "sav_" plus the stored table name, e.g. "sav_orders" for a
				// table "orders".
				String saveTableName = new String("sav_" + clss.getSqlName(true));
				
                try
                {
	                // A leftover save table from an interrupted run is dropped first. Failure is
	                // ignored because it usually does not exist.
	                stmt.executeUpdate( clss.getDropScript(commandMaker, saveTableName) );
	                stmt.close();
                }
                catch ( SQLException e )
                {
                	/* temp table may not exist */ 
                	stmt.close();
                }
                
                Statement stmt2 = conn.createStatement();
				// Modification keeps this order: move the old table aside, create the new one,
				// copy rows back, then drop the saved copy.
				stmt2.executeUpdate( clss.getRenameScript(commandMaker, saveTableName) );
				stmt2.close();
				
				clss.createTable( commandMaker, conn );
				
				Statement stmt3 = conn.createStatement();
				stmt3.executeUpdate( clss.getInsertIntoScript(commandMaker, saveTableName) );
				stmt3.close();
				
				Statement stmt4 = conn.createStatement();
				stmt4.executeUpdate( clss.getDropScript(commandMaker, saveTableName) );
				stmt4.close();
			}
		}
	}

	private void updateRelations(ICommandMaker commandMaker, Connection conn) throws SQLException
	{
		Collection dbRlts = DbRepositoryDescriptor.getInstance().getRelationDescriptor().values();
		for (Iterator i = dbRlts.iterator(); i.hasNext();)
		{
			DbRelation rlt = (DbRelation) i.next();
			if (rlt.getUpdateType() == DbUpdateType.SHOULD_BE_CREATED)
			{
				// A newly created relation gets a table here only when it is many-to-many.
				// Otherwise nothing is done for it in this step.
				if ( rlt.isManyToMany() )
					rlt.createTable( commandMaker, conn );
			}
			else if (rlt.getUpdateType() == DbUpdateType.SHOULD_BE_DELETED)
			{
				Statement stmt = conn.createStatement();
				stmt.executeUpdate( rlt.getDropScript(commandMaker, "") );
				stmt.close();
			} 
			else if (rlt.getUpdateType() == DbUpdateType.SHOULD_BE_RENAMED)
			{
				Statement stmt = conn.createStatement();
				stmt.executeUpdate( rlt.getRenameScript(commandMaker, "") );
				stmt.close();
			} 
			else if (rlt.getUpdateType() == DbUpdateType.SHOULD_BE_MODIFIED)
			{
				// drop old table if flagged
				if ( rlt.getDropTableFlag() )
				{
					Statement stmt = conn.createStatement();
					// The old table is dropped by its previous name, before any new table is
					// created.
					stmt.executeUpdate( commandMaker.dropTable( rlt.getSqlName( true ) ) );
					stmt.close();
				}
				
				// create table if Many-to-Many
				if ( DbReader.isRelationSeparateTable( rlt.getRelationDescriptor() ) )
				{
					rlt.createTable( commandMaker, conn );
				}
			}
			else if (rlt.getUpdateType() == DbUpdateType.SHOULD_RELATION_CHANGE_CARDINALITY)
			{
				// create relation table
				rlt.createTable( commandMaker, conn );
				
				// compose copy script and execute
				Statement stmt = conn.createStatement();
				// The table must exist before this copy script inserts into it.
				stmt.executeUpdate( rlt.getCopyRelationScript( commandMaker ) );
				stmt.close();
			}
		}
	}
 	
	public static void main(String[] args)
	{
		try
		{
			Properties props = new Properties();
			props.load(new FileInputStream("dbupdate.properties"));

			// Only "mssql", "qed" and "derby" are mapped. Any other value keeps -1, for which no command
			// maker is built. A missing property throws NullPointerException, which is logged
			// below.
			int platform = -1;
			
			if ( props.getProperty("database.platform").equalsIgnoreCase("mssql") )
			{
				platform = 0;
			}
			else if ( props.getProperty("database.platform").equalsIgnoreCase("qed") )
			{
				platform = 1;
			}
			else if ( props.getProperty("database.platform").equalsIgnoreCase("derby") )
			{
				platform = DbKind.DERBY;
			}
			
			DbUpdater updater = new DbUpdater(platform, props.getProperty("server.name"),
											  props.getProperty("database.name"),
											  props.getProperty("database.login"),
											  props.getProperty("database.password"));
			
			IRepositoryDescriptor model = RepositoryFactory.getInstance().getRepository( props.getProperty("model.name") );
			
			// The returned log is discarded. update() relies on the state analyze leaves in the
			// singleton.
			updater.analyze( model );
						
			updater.update();
		}
		catch (Exception e)
		{
			log.error( "main()", e );
		}
	}
}
