package com.belmemex.workplace.services.data;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.FileUtils;
import com.belmemex.workplace.ui.preferences.PreferenceUtils;
import com.belmemex.workplace.util.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The <code>WorkplaceDataHelper</code> should be used to get the location where the internal database is stored as well
 * as the location where the resource (files/images, etc) are stored into spaces
 */
public class WorkplaceDataHelper {

	public static final String CHECK_FILE = ".check";
	
	////////////////////////
	// eclipse relaunch properties and command line arguments
	private static final String PROP_VM = "eclipse.vm";
	private static final String PROP_VMARGS = "eclipse.vmargs";
	private static final String PROP_COMMANDS = "eclipse.commands";
	private static final String PROP_EXIT_CODE = "eclipse.exitcode";
	private static final String PROP_EXIT_DATA = "eclipse.exitdata";

	private static final String CMD_DATA = "-data";
	private static final String CMD_CLEAN = "-clean";
	private static final String CMD_VMARGS = "-vmargs";
	////////////////////////

	private static final String NEW_LINE = "\n";

	/**
	 * Resolved once, when the class is initialised. Index 2 must stay CONFIG_INI, because
	 * isConfigIniFileExist and writeDataPathToConfigFiles read that index.
	 */
	private static File[] configurationFiles = { ConfigurationFiles.WORKPLACE_INI.getFile(),
			ConfigurationFiles.WORKPLACE_PROPERTIES.getFile(), ConfigurationFiles.CONFIG_INI.getFile() };

	private static Log log = LogService.getLog( WorkplaceDataHelper.class );

	/**
	 * The key in the CONFIG_INI file associated with the workplace data location.
	 */
	private static String configDataKey = "osgi.instance.area";

	/**
	 * Sets the preference which specifies the location of the data folder.
	 * 
	 * @param locationString the location of the workplace data folder
	 */
	static void setWorkplaceDataPath( String locationString ) {
		
		if( log.isDebugEnabled() ) {
			log.debug( "Set workplace data to : " +  locationString );
		}
		
		IPreferenceStore prefs = PreferenceUtils.getPreferenceStore();
		// The same key is read back by getLastWorkplaceDataPath.
		prefs.setValue( "workplace.data.location", locationString );
		PreferenceUtils.storePreferences( prefs );
	}

	public static String getRunningWorkplaceDataPath() {
		
		File runningWorkplaceDataDir = getRunningWorkplaceDataDir();
		return removeLastFileSeparators( runningWorkplaceDataDir.getAbsolutePath() );
	}
	
	public static File getRunningWorkplaceDataDir() {
		
		String path = Platform.getInstanceLocation().getURL().getPath();
		return new File( path );		
	}
	
	/**
	 * Gets the workplace data path where all workplace files should be stored.
	 * 
	 * This is the path set by the preference "workplace.data.location", if it was
	 * set, or the running workplace path (Platform.getInstanceLocation()) otherwise
	 * 
	 * @return the path
	 */
	public static String getLastWorkplaceDataPath() {
		
		String currentGatacDirLoc = getRunningWorkplaceDataPath();
		
		IPreferenceStore prefs = PreferenceUtils.getPreferenceStore();
		String prefGatacLoc = prefs.getString( "workplace.data.location" );
		
		String retPath;
		// The preference wins only when it is non-empty and differs as an exact string from the
		// trimmed running path. For example, "/data/" differs from "/data".
		if( !TextUtils.isEmpty( prefGatacLoc ) && !prefGatacLoc.equals( currentGatacDirLoc ) ) {
			if( log.isDebugEnabled() ) {
				log.debug( "workplace data is set to be : " + prefGatacLoc + " after the restart" );
			}
			retPath = prefGatacLoc;
		}
		else {
			if( log.isDebugEnabled() ) {
				log.debug( "workplace data is the currently runnig one :" + currentGatacDirLoc );
			}
			retPath = currentGatacDirLoc;
		}
		
		return retPath;
	}
	
	public static File getLastWorkplaceDataDir() {
		return new File( getLastWorkplaceDataPath() );
	}
	
	/**
	 * @return <code>true</code> if the file configurationFiles[2] exists else <code>false</code>
	 */
	public static boolean isConfigIniFileExist() {
		return configurationFiles[2].exists();
	}

	/**
	 * Writes the new data location to the config file and the preferences.
	 * 
	 * @param newLocation
	 * @throws IOException when unable to perform any of the operations specified. 
	 */
	public static void changeWorkplaceDataLocation( String newLocation ) throws IOException {
		
		// The old location is only used for logging.
		String oldLocation = getLastWorkplaceDataPath();

		// Remove last file separators
		oldLocation = removeLastFileSeparators( oldLocation );
		newLocation = removeLastFileSeparators( newLocation );
		if( log.isDebugEnabled() ) {
			log.debug( "Attempt to remove the old workplace : " + oldLocation + " with the new one : " + newLocation );
		}
		try {
			writeDataPathToConfigFiles( newLocation );
		}
		catch( IOException ioe ) {
			throw ioe;
		}
		setWorkplaceDataPath( newLocation );
	}
	
	/**
	 * Updates the Configuration INI file with the location of the data folder.
	 * <p>
	 * If the file does not exist then it is created.
	 * 
	 * @param newDataPath the path to the data folder
	 * @throws IOException if failed to create INI file
	 */
	private static void writeDataPathToConfigFiles( String newDataPath ) throws IOException {
		FileUtils fu = FileUtils.getInstance();

		try {
			// createNewFile returns false when the file already exists, so its current content is
			// kept.
			if( configurationFiles[2].createNewFile() && log.isDebugEnabled() ) {
				log.debug( "config.ini file not found - creating new one" );
			}
		}
		catch( IOException ioe ) {
			throw ioe;
		}

		// Other keys in config.ini are preserved; only the data key is replaced.
		Properties properties = fu.loadProperties( configurationFiles[2] );
		properties.setProperty( configDataKey, newDataPath );
		fu.storeProperties( properties, configurationFiles[2] );
	}

	/**
	 * Remove last file separators.
	 * 
	 * @param oldLocation the old location with some file separators at its end
	 * @return a new String location without trailing separators
	 */
	private static String removeLastFileSeparators( String oldLocation ) {
		// Strips every trailing separator, so "/a/b//" becomes "/a/b" and "/" becomes "".
		for( ;; ) {
			if( oldLocation.endsWith( File.separator ) ) {
				oldLocation = oldLocation.substring( 0, oldLocation.length() - 1 );
			}
			else {
				return oldLocation;
			}
		}
	}

	/**
	 * Prepares the relaunch command line with -clean and the workplace data location as -data.
	 */
	public static void setupCommandLine() {
		// Get the current data folder
		String vmPath = System.getProperty( PROP_VM );
		String currentWorkplaceLoc = getLastWorkplaceDataPath();
		StringBuffer sb = new StringBuffer( 512 );

		// set the vm
		if( vmPath != null ) {
			sb.append( vmPath );
			sb.append( NEW_LINE );
		}

		String vmArgs = System.getProperty( PROP_VMARGS );

		if( vmArgs != null ) {
			sb.append( vmArgs );

		}

		String commands = System.getProperty( PROP_COMMANDS );

		// Basic settings
		if( commands == null ) {

			// -clean is always added.
			sb.append( CMD_CLEAN ).append( NEW_LINE );
			sb.append( CMD_DATA ).append( NEW_LINE ).append( currentWorkplaceLoc ).append( NEW_LINE );
		}
		else {
			sb.append( CMD_CLEAN ).append( NEW_LINE );
			int dataIndex = commands.indexOf( CMD_DATA );
			if( dataIndex != -1 ) {
				// Keeps everything up to and including the separator after -data, inserts the new
				// location, then resumes at the newline that ended the old value. For example,
				// "-data\n/old\n-os\n" becomes "-data\n/new\n-os\n".
				int commandLoc = dataIndex + CMD_DATA.length() + 1;
				String subString = commands.substring( 0, commandLoc );
				sb.append( subString );
				sb.append( currentWorkplaceLoc );
				sb.append( commands.substring( commands.indexOf( '\n', commandLoc ) ) );
			}
			else {
				sb.append( CMD_DATA ).append( NEW_LINE ).append( currentWorkplaceLoc ).append( NEW_LINE )
						.append( commands );
			}
		}

		if( vmArgs != null ) {

			sb.append( CMD_VMARGS ).append( NEW_LINE ).append( vmArgs );
		}

		// Tells the launcher to restart with the command line built above.
		System.setProperty( PROP_EXIT_CODE, IApplication.EXIT_RELAUNCH.toString() );
		System.setProperty( PROP_EXIT_DATA, sb.toString() );

	}

	public static void setRelaunchLanguage( String nl ) {
		String exitData = System.getProperty( PROP_EXIT_DATA );

		// Does nothing unless the prepared exit data already has an -nl argument.
		if( exitData == null || exitData.length() <= 0 || !exitData.contains( "-nl" ) ) {
			return;
		}

		BufferedReader reader = new BufferedReader(
				new InputStreamReader( new ByteArrayInputStream( exitData.getBytes() ) ) );
		String line = null;

		StringBuilder builder = new StringBuilder();
		boolean nlFound = false;
		try {
			while( null != ( line = reader.readLine() ) ) {
				if( nlFound ) {
					line = nl;
					nlFound = false;
				}
				builder.append( line );
				// Every line, including the last, ends with a newline.
				builder.append( "\n" ); //$NON-NLS-1$

				if( line.equals( "-nl" ) ) { //$NON-NLS-1$
					nlFound = true;
				}

			}

			System.setProperty( PROP_EXIT_DATA, builder.toString() );

		}
		catch( IOException e ) {
			// reading from an in-memory string
			// nop
		}

	}
	
}
