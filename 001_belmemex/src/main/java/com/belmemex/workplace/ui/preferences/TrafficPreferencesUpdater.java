package com.belmemex.workplace.ui.preferences;

import com.belmemex.p2prs.config.ConfigHandler;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.BandwidthTypePropertiesHelper;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * This class represents the updater of the configuration that is related to the
 * engine implemented in the background to handle the traffic. This class gets
 * all configuration properties and passes them to the engine in order to be set
 * in the engine internal components. Furthermore, this class observes the
 * configuration specified in the preferences pages and passes the changed
 * traffic properties to the engine.
 *
 */
public class TrafficPreferencesUpdater implements IPropertyChangeListener {

	/**
	 * Represents the singleton instance of the class.
	 */
	private static TrafficPreferencesUpdater sInstance = null;

	/**
	 * This variable is used to store the preference page reference.
	 */
	private static AdvancedSettingsPreferencePage preferencePage = null;

	/**
	 * This variable is used to store if the preference fields are enabled or not.
	 */
	private static boolean fieldsEnabled = false;

	/**
	 * This method returns the singleton instance of the class. If the instance
	 * is not set, we create a new one. Moreover, we return the instance.
	 *
	 * @return The singleton instance of the class.
	 */
	public static TrafficPreferencesUpdater getInstance() {
		// The instance is created on first call; creating it registers it as a store listener, so
		// it forwards changes only from then on.
		if (sInstance == null)
			sInstance = new TrafficPreferencesUpdater();
		return sInstance;
	}

	/**
	 * This method stores the Advanced Settings preference page reference to
	 * control singleton instance
	 *
	 * @param prefPage The reference to the page.
	 */
	public void setPreferencePage( AdvancedSettingsPreferencePage prefPage) {
		// The reference is held in a static field; while it is null, bandwidth type changes are
		// written to the store instead of the page.
		this.preferencePage = prefPage;
	}

	/**
	 * This method is the default constructor. Moreover, we add the specified
	 * class as listener.
	 */
	private TrafficPreferencesUpdater() {
		// We add the listener for the properties.
		WorkplacePlugin.getDefault().getPreferenceStore()
				.addPropertyChangeListener(this);

		// The initial enabled state comes from the stored bandwidth type; later changes arrive
		// through propertyChange.
		int type = WorkplacePlugin.getDefault().getPluginPreferences()
				.getInt("ui.user.bandwidth.type");

		// Type 3 is the user defined bandwidth.
		if (type == IPreferenceConstants.BANDWIDTH_TYPE_IND)
			this.fieldsEnabled = true;
		else
			this.fieldsEnabled = false;
	}

	/**
	 * Updates the maximum upload bandwidth usage in the engine.
	 */
	private void updateUploadMaxBandwidth() {
		// We get the value of the upload speed limit.
		int speed = WorkplacePlugin.getDefault().getPluginPreferences()
				.getInt("upload.speed.limit");
		// The stored value is passed on unchanged; no unit conversion or range check happens here
		// or in the other update methods.
		ConfigHandler.getInstance().setUploadMaxBandwidth(speed);
	}

	/**
	 * Updates the maximum download bandwidth usage in the engine.
	 */
	private void updateDownloadMaxBandwidth() {
		// We get the value of the download speed limit.
		int speed = WorkplacePlugin.getDefault().getPluginPreferences()
				.getInt("download.speed.limit");
		ConfigHandler.getInstance().setDownloadMaxBandwidth(speed);
	}

	/**
	 * Updates the maximum number of parallel uploaders.
	 */
	private void updateMaxUploadsInParallel() {
		// We get the value of the max number of uploads in parallel.
		int maxUploads = WorkplacePlugin.getDefault().getPluginPreferences()
				.getInt("uploads.in.parallel.limit");
		ConfigHandler.getInstance().setMaxUploads(maxUploads);
	}

	/**
	 * Updates the maximum number of parallel downloaders.
	 */
	private void updateMaxDownloadsInParallel() {
		// We get the value of the max number of downloads in parallel.
		int maxDownloads = WorkplacePlugin
				.getDefault()
				.getPluginPreferences()
				.getInt("downloads.in.parallel.limit");
		ConfigHandler.getInstance().setMaxDownloads(maxDownloads);
	}

	/**
	 * Updates the amount of time the download manager thread sleeps before
	 * starting a new task.
	 */
	private void updateDownloadManagerSleepTime() {
		// We get the sleep time.
		int sleepTime = WorkplacePlugin.getDefault().getPluginPreferences()
				.getInt("download.manager.sleep.time");
		ConfigHandler.getInstance().setDownloadManagerSleepTime(sleepTime);
	}

	/**
	 * Updates the maximum real time size.
	 */
	private void updateMaxRealTimeSize() {
		// We get the value of the maximum real time size.
		int maxRealTime = WorkplacePlugin.getDefault().getPluginPreferences()
				.getInt("object.max.real.time.size");
		ConfigHandler.getInstance().setMaxRealTimeSize(maxRealTime);
	}

	/**
	 * Updates the amount of time the replica manager sleeps.
	 */
	private void updateReplicaManagerSleepTime() {
		// We get the value of the replica manager sleep time.
		int replicaManagerSleep = WorkplacePlugin.getDefault()
				.getPluginPreferences()
				.getInt("replica.manager.sleep.time");
		ConfigHandler.getInstance().setReplicaManagerSleepTime(
				replicaManagerSleep);
	}

	/**
	 * Updates the maximum number of reconnection announcements that are sent.
	 */
	private void updateReplicationReconnectAnnounceMax() {
		// We get the value of the replication reconnection announcement.
		int reconnections = WorkplacePlugin
				.getDefault()
				.getPluginPreferences()
				.getInt("replication.reconnect.announce.max");
		ConfigHandler.getInstance().setReplicationReconnectAnnounceMax(
				reconnections);
	}

	/**
	 * Update the amount of time the replicator component sleeps before sending
	 * the next announcement.
	 */
	private void updateReplicationAnnounceSendWait() {
		// We get the value of the replication announcement sending.
		int replicationAnnounces = WorkplacePlugin
				.getDefault()
				.getPluginPreferences()
				.getInt("replication.announce.send.wait");
		ConfigHandler.getInstance().setAnnounceSendWait(replicationAnnounces);
	}

	/**
	 * Update the amount of time the replication server sleeps before trying to
	 * announce pieces of replicated files.
	 */
	private void updateReplicationServerSleepTime() {
		// We get the value of the replication server sleep time.
		int sleepTime = WorkplacePlugin.getDefault().getPluginPreferences()
				.getInt("replication.server.sleep.time");

		ConfigHandler.getInstance().setReplicationServerSleepTime(sleepTime);
	}

	/**
	 * This method is used to update all the configuration properties that are
	 * related to the engine that handles traffic, setting the properties stored
	 * in the backing store to the engine.
	 */
	public void updateAllProperties() {

		// Pushes all ten traffic values to the engine whether or not they changed; each call reads
		// the current stored value.
		updateUploadMaxBandwidth();
		updateDownloadMaxBandwidth();
		updateMaxUploadsInParallel();
		updateMaxDownloadsInParallel();
		updateDownloadManagerSleepTime();
		updateMaxRealTimeSize();
		updateReplicaManagerSleepTime();
		updateReplicationReconnectAnnounceMax();
		updateReplicationAnnounceSendWait();
		updateReplicationServerSleepTime();
	}

	/**
	 * {@inheritDoc}
	 */
	public void propertyChange(PropertyChangeEvent event) {
		// We update the edited configuration.
		String propertChanged = event.getProperty();
		// Keys are matched by exact string; any key not listed is ignored, so renaming a
		// preference key needs the same change here.
		if (propertChanged
				.equals("upload.speed.limit"))
			updateUploadMaxBandwidth();
		else if (propertChanged
				.equals("download.speed.limit"))
			updateDownloadMaxBandwidth();
		else if (propertChanged
				.equals("uploads.in.parallel.limit"))
			updateMaxUploadsInParallel();
		else if (propertChanged
				.equals("downloads.in.parallel.limit"))
			updateMaxDownloadsInParallel();
		else if (propertChanged
				.equals("download.manager.sleep.time"))
			updateDownloadManagerSleepTime();
		else if (propertChanged
				.equals("object.max.real.time.size"))
			updateMaxRealTimeSize();
		else if (propertChanged
				.equals("replica.manager.sleep.time"))
			updateReplicaManagerSleepTime();
		else if (propertChanged
				.equals("replication.reconnect.announce.max"))
			updateReplicationReconnectAnnounceMax();
		else if (propertChanged
				.equals("replication.announce.send.wait"))
			updateReplicationAnnounceSendWait();
		else if (propertChanged
				.equals("replication.server.sleep.time"))
			updateReplicationServerSleepTime();
		else if (propertChanged.equals("ui.user.bandwidth.type")) {

			// The type is read back from the plugin preferences rather than taken from the event
			// value.
			int bandwidthType = WorkplacePlugin.getDefault()
					.getPluginPreferences().getInt("ui.user.bandwidth.type");

			int uploadSpeeed;
			int maxUploads;
			int downloadSpeed;
			int maxDownloads;
			// Type 2 is high and 1 is medium; 3 is user defined and starts from medium values. Any
			// other value, including 0, falls back to low. Only type 3 enables the fields.
			switch (bandwidthType)
			{
				case IPreferenceConstants.BANDWIDTH_TYPE_HIGH: // high bandwidth

					// Profile values must parse as integers; a missing or non-numeric property
					// throws NumberFormatException and nothing below runs.
					uploadSpeeed = Integer.parseInt(BandwidthTypePropertiesHelper.getProperty(
							"upload", "high"));
					maxUploads = Integer.parseInt(BandwidthTypePropertiesHelper.getProperty(
							"max.parallel.uploaders", "high"));
					downloadSpeed = Integer.parseInt(BandwidthTypePropertiesHelper.getProperty(
							"download", "high"));
					maxDownloads = Integer.parseInt(BandwidthTypePropertiesHelper.getProperty(
							"max.parallel.downloaders", "high"));
					this.fieldsEnabled = false;
					break;

				case IPreferenceConstants.BANDWIDTH_TYPE_MED: // medium bandwidth

					uploadSpeeed = Integer.parseInt(BandwidthTypePropertiesHelper.getProperty(
							"upload", "medium"));
					maxUploads = Integer.parseInt(BandwidthTypePropertiesHelper.getProperty(
							"max.parallel.uploaders", "medium"));
					downloadSpeed = Integer.parseInt(BandwidthTypePropertiesHelper.getProperty(
							"download", "medium"));
					maxDownloads = Integer.parseInt(BandwidthTypePropertiesHelper.getProperty(
							"max.parallel.downloaders", "medium"));
					this.fieldsEnabled = false;
					break;

				case IPreferenceConstants.BANDWIDTH_TYPE_IND: // user defined bandwidth

					//We use as default value medium bandwidth values.
					uploadSpeeed = Integer.parseInt(BandwidthTypePropertiesHelper.getProperty(
							"upload", "medium"));
					maxUploads = Integer.parseInt(BandwidthTypePropertiesHelper.getProperty(
							"max.parallel.uploaders", "medium"));
					downloadSpeed = Integer.parseInt(BandwidthTypePropertiesHelper.getProperty(
							"download", "medium"));
					maxDownloads = Integer.parseInt(BandwidthTypePropertiesHelper.getProperty(
							"max.parallel.downloaders", "medium"));

					this.fieldsEnabled = true;
					break;

				default:
					// Low bandwidth values by default.
					uploadSpeeed = Integer.parseInt(BandwidthTypePropertiesHelper.getProperty(
							"upload", "low"));
					maxUploads = Integer.parseInt(BandwidthTypePropertiesHelper.getProperty(
							"max.parallel.uploaders", "low"));
					downloadSpeed = Integer.parseInt(BandwidthTypePropertiesHelper.getProperty(
							"download", "low"));
					maxDownloads = Integer.parseInt(BandwidthTypePropertiesHelper.getProperty(
							"max.parallel.downloaders", "low"));
					this.fieldsEnabled = false;
					break;
			}

			// While the page has its fields built, the profile values only fill those fields and
			// the store is not written here.
			if (this.preferencePage != null && this.preferencePage.fieldsInitialized()){
				this.preferencePage.setBandwidthValues(uploadSpeeed, maxUploads, downloadSpeed, maxDownloads);
				this.preferencePage.setFieldsEnabled(this.fieldsEnabled);
			}
			else {
				// Each setValue that changes a value notifies this listener, which then pushes
				// that limit to the engine through the matching branch above.
				WorkplacePlugin.getDefault().getPreferenceStore()
				.setValue("upload.speed.limit", uploadSpeeed);

				WorkplacePlugin.getDefault().getPreferenceStore()
				.setValue("uploads.in.parallel.limit", maxUploads);

				WorkplacePlugin.getDefault().getPreferenceStore()
				.setValue("download.speed.limit", downloadSpeed);

				WorkplacePlugin.getDefault().getPreferenceStore()
				.setValue("downloads.in.parallel.limit", maxDownloads);
			}
		}
	}

	/**
	 * This method gets if the resource limit fields are enabled for the user.
	 * Based on the preference field bandwidth type.
	 *
	 * @return True is the preference "bandwidth type" is set as user defined,
	 * so the user can modify the max resource fields. False in otherwise.
	 */
	public boolean getFieldsEnabled(){
		// True only when the last bandwidth type read was 3.
		return this.fieldsEnabled;
	}

}
