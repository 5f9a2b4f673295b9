package com.belmemex.services;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Plugin class of the services bundle. The instance registers itself in the constructor, so
 * getDefault() answers once the framework has created it; CUDServiceFactory reads the trust store
 * from its bundle.
 */
public class ServicesPlugin extends Plugin {

	private static ServicesPlugin plugin;

	public ServicesPlugin() {
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance, or null before the bundle was started.
	 */
	public static ServicesPlugin getDefault() {
		return plugin;
	}
}
