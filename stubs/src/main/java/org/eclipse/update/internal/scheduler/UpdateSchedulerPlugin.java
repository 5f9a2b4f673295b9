package org.eclipse.update.internal.scheduler;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Stand-in for the automatic update scheduler plug-in of the Eclipse 3.x Update Manager
 * (org.eclipse.update.scheduler), which is not part of the Eclipse 4.x platform. It has only
 * the members the product calls: getDefault() and getPluginPreferences(). The preferences are
 * the scheduler's settings ("enabled", "on-startup", ...); every value set is written to the
 * instance preference node of the scheduler's plug-in id, where the 3.x scheduler kept them.
 */
public class UpdateSchedulerPlugin {

	/** Plug-in id of the 3.x update scheduler, the name of its preference node. */
	private static final String PLUGIN_ID = "org.eclipse.update.scheduler";

	private static UpdateSchedulerPlugin plugin;

	private Preferences preferences;

	/**
	 * @return the shared instance, created on first use
	 */
	public static synchronized UpdateSchedulerPlugin getDefault() {
		if (plugin == null) {
			plugin = new UpdateSchedulerPlugin();
		}
		return plugin;
	}

	/**
	 * @return the scheduler's settings, read from and written through to its preference node
	 */
	public synchronized Preferences getPluginPreferences() {
		if (preferences == null) {
			preferences = new Preferences();
			final IEclipsePreferences node = InstanceScope.INSTANCE.getNode(PLUGIN_ID);
			try {
				for (String key : node.keys()) {
					preferences.setValue(key, node.get(key, ""));
				}
			} catch (BackingStoreException e) {
				// nothing stored yet
			}
			preferences.addPropertyChangeListener(new Preferences.IPropertyChangeListener() {
				public void propertyChange(Preferences.PropertyChangeEvent event) {
					Object value = event.getNewValue();
					if (value == null) {
						node.remove(event.getProperty());
					} else {
						node.put(event.getProperty(), value.toString());
					}
					try {
						node.flush();
					} catch (BackingStoreException e) {
						// kept in memory; written with the next flush
					}
				}
			});
		}
		return preferences;
	}
}
