package com.belmemex.feature.upgrade;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.feature.upgrade.WorkplaceDataHelper.DataProperties;
import com.belmemex.upgrade.db.DbUpgrader;

import java.io.IOException;

import org.eclipse.core.runtime.Platform;

/**
 * Brings the workplace data folder up to the running program version at start-up. The version
 * the data was last brought up to is kept in the data folder ({@link WorkplaceDataHelper}). The
 * object databases upgrade themselves when they are opened and the replica database when the
 * replication service starts, so here only the data version is moved on. Data written by a newer
 * program is left as it is.
 */
public class WorkplaceInstallHelper {

	private static final Log log = LogService.getLog(WorkplaceInstallHelper.class);

	/**
	 * Upgrades the data of the instance location to the given program version when it is older.
	 * 
	 * @param currentVersion
	 *            the running program version (Bundle-Version); null does nothing
	 */
	public static void performNeededDbUpgrades(String currentVersion) {
		if (currentVersion == null || Platform.getInstanceLocation() == null
				|| Platform.getInstanceLocation().getURL() == null) {
			return;
		}
		WorkplaceDataHelper data = new WorkplaceDataHelper(Platform.getInstanceLocation().getURL().getPath());
		String dataVersion = data.getProperty(DataProperties.VERSION);
		if (currentVersion.equals(dataVersion)) {
			return;
		}
		if (dataVersion != null && !DbUpgrader.isVersionSmaller(dataVersion, currentVersion)) {
			log.warn("Workplace data of version " + dataVersion + " is newer than the program " + currentVersion);
			return;
		}
		log.info("Upgrading workplace data from version " + dataVersion + " to " + currentVersion);
		data.setProperty(DataProperties.VERSION, currentVersion);
		try {
			data.store();
		} catch (IOException e) {
			log.error("Unable to store the workplace data version", e);
		}
	}
}
