package com.belmemex.workplace.services;

import com.belmemex.workplace.ui.WorkplacePlugin;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.BundleContext;

/**
 * Starts the OSGi framework and the Eclipse runtime in this JVM with a temporary instance
 * location (-data), and creates the workplace plug-in, once per JVM. Classes that read the
 * instance location or the plug-in's texts need them, as they have them in the program.
 */
public class PlatformFixture {

	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		File dir = Files.createTempDirectory("belmemex-platform").toFile();
		dir.deleteOnExit();
		System.setProperty("osgi.configuration.area", new File(dir, "configuration").toURI().toString());
		BundleContext context = EclipseStarter.startup(new String[] { "-data", new File(dir, "data").getPath() }, null);
		InternalPlatform.getDefault().start(context);
		new WorkplacePlugin();
		started = true;
	}
}
