/*
 * Backs up workplace data by moving the spaces database into the target directory and copying the
 * running data directory there. In every outcome it then switches the database back to the running
 * directory.
 */
package com.belmemex.workplace.services.data;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.FileUtils;
import com.belmemex.workplace.services.SpacesService;

import java.io.File;
import java.io.IOException;

public class BackupDataManipulator implements IDataManipulator {

	private static Log log = LogService.getLog( BackupDataManipulator.class );

	@Override
	public boolean manipulate( File file ) {
		
		if( log.isDebugEnabled() ) {
			log.debug( "attempt to BACKUP workplace data to: " + file.getAbsolutePath() );
		}
		
		FileUtils fileUtils = FileUtils.getInstance();
		SpacesService spacesService = SpacesService.getInstance();
		File runningDataDir = WorkplaceDataHelper.getRunningWorkplaceDataDir();
		try {
			// backup database files
			spacesService.changeDatabaseDirectory( runningDataDir, file );
			// backup all the config files
			fileUtils.copyDirectory( runningDataDir, file );
		}
		catch( Exception e ) {
			log.error( "backup manipulation failed", e );
			// Any exception from either step returns false, but the finally block still switches
			// the database directory back first.
			return false;
		}
		finally {
			// switch the database directory back to the running one
			try {
				spacesService.changeDatabaseDirectory( file, runningDataDir, false );
			}
			catch( IOException e ) {
				// A failed switch back is only logged and does not change the returned result.
				log.fatal( "Can't rollback spaces database directory", e );
			}
		}
		return true;
	}

}
