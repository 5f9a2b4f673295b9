/*
 * Restores workplace data by pointing the configuration and the preference at an existing
 * directory; it copies no files.
 */
package com.belmemex.workplace.services.data;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import java.io.File;
import java.io.IOException;

public class RestoreDataManipulator implements IDataManipulator {

	private static Log log = LogService.getLog( RestoreDataManipulator.class );

	@Override
	public boolean manipulate( File file ) {
		
		if( log.isDebugEnabled() ) {
			log.debug( "attempt to restore workplace data from: " + file.getAbsolutePath() );
		}
		
		try {
			String locationString = file.getAbsolutePath();
			// Writes config.ini and the preference; if this throws, the method returns false and
			// skips the line below.
			WorkplaceDataHelper.changeWorkplaceDataLocation( locationString );
			WorkplaceDataHelper.setWorkplaceDataPath( locationString );
		}
		catch( IOException e ) {
			log.error( "restore manipulation failed", e );
			return false;
		}
		return true;
	}
}
