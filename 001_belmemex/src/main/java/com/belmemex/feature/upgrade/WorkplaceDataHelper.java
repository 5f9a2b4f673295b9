package com.belmemex.feature.upgrade;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties kept with a workplace data folder, such as the program version the data was last
 * brought up to. They live in {@link #DATA_INFO_FILE} inside the data folder.
 */
public class WorkplaceDataHelper {

	private static final Log log = LogService.getLog(WorkplaceDataHelper.class);

	/**
	 * Name of the properties file in the data folder.
	 */
	public static final String DATA_INFO_FILE = "WorkplaceDataInfo.properties"; //$NON-NLS-1$

	/**
	 * The properties kept for the data folder.
	 */
	public enum DataProperties {
		/** Program version the data was last upgraded to. */
		VERSION("version"); //$NON-NLS-1$

		private final String key;

		private DataProperties(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	private File file;

	private Properties properties = new Properties();

	/**
	 * Reads the properties of the data folder; a missing or unreadable file gives no properties.
	 * 
	 * @param dataPath
	 *            path of the workplace data folder
	 */
	public WorkplaceDataHelper(String dataPath) {
		file = new File(dataPath, DATA_INFO_FILE);
		if (file.isFile()) {
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				properties.load(in);
			} catch (IOException e) {
				log.warn("Unable to read " + file, e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
	}

	/**
	 * Returns a property of the data folder.
	 * 
	 * @param property
	 *            the property
	 * @return the value, or null if it is not set
	 */
	public String getProperty(DataProperties property) {
		return properties.getProperty(property.getKey());
	}

	/**
	 * Sets a property; {@link #store()} writes it.
	 * 
	 * @param property
	 *            the property
	 * @param value
	 *            the value
	 */
	public void setProperty(DataProperties property, String value) {
		properties.setProperty(property.getKey(), value);
	}

	/**
	 * Writes the properties to the data folder.
	 * 
	 * @throws IOException
	 *             if the file cannot be written
	 */
	public void store() throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			properties.store(out, null);
		} finally {
			out.close();
		}
	}
}
