package com.belmemex.workplace.services.data;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.FileUtils;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.ui.preferences.PreferenceUtils;

import java.io.File;
import java.io.IOException;

/**
 * Moves the workplace data to a new location.
 */
public class MoveDataManipulator implements IDataManipulator {

	private static Log log = LogService.getLog( MoveDataManipulator.class );

	@Override
	public boolean manipulate( File toWhere ) {
		// Read in finally to decide whether the check file is created or removed.
		boolean success = false;
		if( log.isDebugEnabled() ) {
			log.debug( "attempt to move workplace data to: " + toWhere.getAbsolutePath() );
		}
		
		FileUtils fileUtils = FileUtils.getInstance();
		File runningDataDir = WorkplaceDataHelper.getRunningWorkplaceDataDir();
		File lastDataDir = WorkplaceDataHelper.getLastWorkplaceDataDir();
		try {
			// Records the current data directory before anything moves, so the move can be traced
			// later.
			PreferenceUtils.setLastDataDir( lastDataDir.getAbsolutePath() );
			// move database files
			SpacesService.getInstance().changeDatabaseDirectory( lastDataDir, toWhere );
			// The old directory is marked as garbage. Its "configuration" entries and the target
			// are then unmarked so they are not collected. Each change is stored right away.
			PreferenceUtils.addGarbageFile( lastDataDir );
			PreferenceUtils.storePreferences();
			
			File[] files = lastDataDir.listFiles();
			for ( int i = 0; i < files.length; i++ ) {
	        	 // Matched against the full path string, not just the file name.
	        	 if ( files[i].toString().endsWith( "configuration" ) ) {
	        		 PreferenceUtils.removeGarbageFile( files[i] );		        		
				}
			}				
			PreferenceUtils.removeGarbageFile( toWhere );
			PreferenceUtils.storePreferences();
						
			// copy all the config and data files to the new place
			fileUtils.copyDirectory( runningDataDir, toWhere );
			
			// write the new data folder location to the config files
			WorkplaceDataHelper.changeWorkplaceDataLocation( toWhere.getAbsolutePath() );
			
			success = true;
			
		}
		catch( IOException t ) {
			log.error( "move manipulation failed", t );
			// Rollback: the database goes back to the directory it came from, the old directory is
			// unmarked as garbage, and the preference points back at it.
			SpacesService spacesService = SpacesService.getInstance();
	        try {
	            spacesService.changeDatabaseDirectory( toWhere, lastDataDir );
	        }
	        catch( IOException e ) {
	            // fatal problem
	            log.fatal( "Can't rollback spaces database directory", e );
	        }
	        PreferenceUtils.removeGarbageFile( lastDataDir );		                                                                           
			WorkplaceDataHelper.setWorkplaceDataPath(lastDataDir.getAbsolutePath());
			success = false;
			return false;
		}
		finally {
			// The check file lives in the old data directory. finally runs before the return in
			// the catch block.
			String checkFilePath = lastDataDir + File.separator + WorkplaceDataHelper.CHECK_FILE;
			File checkFile = new File( checkFilePath ); 
			if ( success ) {				
				try {
					checkFile.createNewFile();
				} catch( IOException e ) {
						log.error( "Error creating check file", e );
					}
				
			} else if ( checkFile.exists() ) {
    			checkFile.delete();
			}
		}
		return true;
	}
	
	/**
	 * Returns the first unused name under the parent, trying belmemex, then belmemex1, belmemex2
	 * and so on. For example, if belmemex and belmemex1 exist, it returns parent/belmemex2.
	 */
	private String getInnerDirPath(String parentPath) {
		boolean idDirExist = true;
		String baseName = "belmemex";
		if (new File(parentPath+File.separator+baseName).exists()) {
			int counter = 1;
			while (idDirExist) {
				if (new File(parentPath+File.separator+baseName+counter).exists()) {
					counter++;
				}
				else {
					idDirExist = false;
				}
			}
			return parentPath+File.separator+baseName+counter;
		}
		return parentPath+File.separator+baseName;
	}
}
