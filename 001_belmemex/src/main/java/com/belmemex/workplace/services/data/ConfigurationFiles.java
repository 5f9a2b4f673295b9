/*
 * Lists the workplace's configuration files and resolves each one to a File. Each constant builds
 * its relative path when it is constructed, from a directory part and its file name. getFile
 * resolves that path against the Eclipse install location by default. WORKPLACE_DATA_PROPERTIES
 * instead uses the running data directory, and CONFIG_INI uses the platform configuration
 * location.
 */
package com.belmemex.workplace.services.data;

import com.belmemex.core.util.SystemHelper;

import java.io.File;

import org.eclipse.core.runtime.Platform;

public enum ConfigurationFiles {
	
	WORKPLACE_PROPERTIES( "Workplace.properties" ),
	
	WORKPLACE_INI( "Workplace.ini" ) {
		@Override
		public String getRelativeDirectoryPath() {
			String path = "";
			// On Mac the ini file sits inside the application bundle, giving
			// Workplace.app/Contents/MacOS/Workplace.ini; on other systems the directory part is
			// empty.
			if( SystemHelper.isMac() ) {
				String name = "Workplace.app"; 
		       	path = name + File.separator + "Contents" + File.separator + "MacOS"; 
			}
			return path;
		}
	},
	
	WORKPLACE_DATA_PROPERTIES( "WorkplaceData.properties" ) {
		@Override
		public File getFile() {
			String path = WorkplaceDataHelper.getRunningWorkplaceDataPath();
			String filePath = path + File.separator + getRelativePath();
			return new File( filePath );
		}
	},
	
	CONFIG_INI( "config.ini" ) {
		@Override
		public File getFile() {
			String home = System.getProperty( "user.home" );
			String configPath = "";
	       	// Uses the path part of the configuration location's URL as the base directory.
	       	configPath = Platform.getConfigurationLocation().getURL().getPath();
	       	String filePath = configPath + File.separator + getRelativePath();
			return new File( filePath );
		}
	};

	private String relativePath;
	
	public static final String CONFIG_WINDOWS =  "\\Application Data\\BelmemexWorkplace\\configuration";
	public static final String CONFIG_LINUX   =  "/share/BelmemexWorkplace/configuration";
	public static final String CONFIG_MACOS   =  "/Library/Application Support/BelmemexWorkplace/configuration";
	
	
	private ConfigurationFiles( String fileName ) {
		// With an empty directory part the result starts with a separator, such as
		// /Workplace.properties; the doubled separator this puts in getFile's joined path is
		// collapsed by java.io.File.
		this.relativePath = getRelativeDirectoryPath() + File.separator + fileName; 
	}
	
	public String getRelativePath() {
		return this.relativePath;
	}
	
	protected String getRelativeDirectoryPath() {
		return "";
	}
	
	public File getFile() {
		File workplaceLocation = new File( Platform.getInstallLocation().getURL().getPath() );
		String filePath = workplaceLocation.getAbsolutePath() + File.separator + getRelativePath();
		return new File( filePath );
	}
		
}
