package com.belmemex.workplace.services.data;

import com.belmemex.core.util.FileUtils;
import com.belmemex.workplace.util.EncodeUtils;

import java.io.File;
import java.util.Properties;

/**
 * The Class <code>FileDBHelper</code> is a helper class to manage file database.
 * <p>
 * The file database is a file which contains username/password.
 * <p>
 * The file is encoded.
 * 
 */
public class FileDBHelper {

	private Properties dbProperties;

	private File dbFile;

	/**
	 * Default constructor.
	 * <p>
	 * Default file database is used.
	 */
	public FileDBHelper() {
		// Loads WorkplaceData.properties from the running data directory.
		init( getDBFile() );
	}

	private void init( File dbFile ) {
		this.dbFile = dbFile;
		this.dbProperties = getDBProperties();
	}
	
	/**
	 * Points the helper at WorkplaceData.properties under the given directory and reloads it.
	 * Changes made with persist or delete and not yet stored are discarded.
	 */
	public void init(String path ) {
		String filePath = ConfigurationFiles.WORKPLACE_DATA_PROPERTIES.getRelativePath();
		filePath = path + File.separator + filePath; 
		init( new File( filePath ) );
	}

	public boolean exists() {
		return this.dbFile.exists();
	}

	/**
	 * The Enum <code>FileDBField</code> holds all available db properties usernames/password.
	 */
	public enum FileDBField {
		Username( "username" ), //$NON-NLS-1$
		Password( "password" ); //$NON-NLS-1$

		/**
		 * The attribute value represents the key form the db properties.
		 */
		private String value;

		FileDBField( String value ) {
			this.value = value;
		}

		/**
		 * Gets the key string.
		 * 
		 * @return the value of the enum
		 */
		public String getValue() {
			return this.value;
		}
	}

	/**
	 * Check if the lower-cased value is stored within the database.
	 * 
	 * @param key the enum which indicates the field associate to the value
	 * @param value the value to check
	 * @return true if value is stored for given field
	 */
	public boolean isStored( FileDBField key, String value ) {
		// Only the probe is lower-cased. persist stores its value as given, so an entry matches
		// here only if it was persisted in lower case.
		return isStoredCaseSensitive( key, value.toLowerCase() );
	}

	/**
	 * Check if the value is stored within the database.
	 * 
	 * @param key the enum which indicates the field associate to the value
	 * @param value the value to check
	 * @return true if value is stored for given field
	 */
	public boolean isStoredCaseSensitive( FileDBField key, String value ) {
		if( !isPresented( key ) ) {
			return false;
		}
		// Compares encoded forms; the stored value is never decoded.
		String encryptedValue = EncodeUtils.encode( value );
		return EncodeUtils.areEquals( encryptedValue, getValue( key ) );
	}

	/**
	 * Check if the field is presented in database.
	 * 
	 * @param key the enum which indicates the field associate to the value
	 * @return true if value is presented for given field.
	 */
	public boolean isPresented( FileDBField key ) {
		// Checks presence only. A key with an empty value counts as present.
		if( this.dbProperties.getProperty( key.getValue() ) == null ) {
			return false;
		}
		return true;
	}

	/**
	 * Gets the value stored within the database.
	 * 
	 * @param key the enum which indicates the field associate to the value
	 * @return the value stored within the db for given field
	 */
	private String getValue( FileDBField key ) {
		return this.dbProperties.getProperty( key.getValue() );
	}

	/**
	 * Remove an entry.
	 * 
	 * @param key The FileDBField to remove.
	 */
	public void delete( FileDBField key ) {
		// Changes memory only; storeDB writes them to the file.
		dbProperties.remove( key.getValue() );
	}

	/**
	 * Persist the value for the specified field.
	 * 
	 * @param key the enum which indicates the field associate to the value
	 * @param value the value associated to the field
	 */
	public void persist( FileDBField key, String value ) {
		// Every field is encoded, not only the password. The result stays in memory until storeDB
		// is called.
		String passwordEncoded = EncodeUtils.encode( value );
		this.dbProperties.put( key.getValue(), passwordEncoded );
	}

	/**
	 * Store the DB Properties in file.
	 */
	public void storeDB() {
		storeDBProperties( this.dbProperties );
	}

	/**
	 * Store DB Properties to file.
	 * 
	 * @param props the properties to store
	 */
	private void storeDBProperties( Properties props ) {
		FileUtils.getInstance().storeProperties( props, this.dbFile );
	}

	/**
	 * Get the DB properties from file.
	 * 
	 * @return the db properties stored in file
	 */
	private Properties getDBProperties() {
		return FileUtils.getInstance().loadProperties( this.dbFile );
	}

	/**
	 * Get the DB file.
	 * 
	 * @return the db file in the running workplace data directory
	 */
	private File getDBFile() {
		return ConfigurationFiles.WORKPLACE_DATA_PROPERTIES.getFile();
	}

}
