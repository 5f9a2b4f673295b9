package com.belmemex.startup;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Starts the workplace at login on Mac OS X through a launch agent: a property list in
 * ~/Library/LaunchAgents that opens Workplace.app of the given installation when the user logs
 * in. Each installation folder gets its own agent.
 */
public class AutomaticStartup {

	private static final Log log = LogService.getLog(AutomaticStartup.class);

	private static final String LAUNCH_AGENTS = "Library/LaunchAgents"; //$NON-NLS-1$

	private static final String LABEL_PREFIX = "com.belmemex.workplace."; //$NON-NLS-1$

	private static final String APPLICATION = "Workplace.app"; //$NON-NLS-1$

	/**
	 * Makes the installation start at login. An agent already present is replaced.
	 * 
	 * @param path
	 *            the installation folder holding Workplace.app
	 */
	public static void setEnabled(String path) {
		File agent = getAgentFile(path);
		agent.getParentFile().mkdirs();
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(agent), "UTF-8"); //$NON-NLS-1$
			try {
				writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" //$NON-NLS-1$
						+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" //$NON-NLS-1$
						+ "<plist version=\"1.0\">\n<dict>\n" //$NON-NLS-1$
						+ "\t<key>Label</key>\n\t<string>" + escape(getLabel(path)) + "</string>\n" //$NON-NLS-1$ //$NON-NLS-2$
						+ "\t<key>ProgramArguments</key>\n\t<array>\n" //$NON-NLS-1$
						+ "\t\t<string>/usr/bin/open</string>\n" //$NON-NLS-1$
						+ "\t\t<string>" + escape(path + File.separator + APPLICATION) + "</string>\n" //$NON-NLS-1$ //$NON-NLS-2$
						+ "\t</array>\n" //$NON-NLS-1$
						+ "\t<key>RunAtLoad</key>\n\t<true/>\n" //$NON-NLS-1$
						+ "</dict>\n</plist>\n"); //$NON-NLS-1$
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			log.error("Unable to write launch agent " + agent, e);
		}
	}

	/**
	 * Stops the installation from starting at login.
	 * 
	 * @param path
	 *            the installation folder
	 */
	public static void setDisabled(String path) {
		File agent = getAgentFile(path);
		if (agent.isFile() && !agent.delete()) {
			log.warn("Unable to delete launch agent " + agent);
		}
	}

	private static String getLabel(String path) {
		return LABEL_PREFIX + Integer.toHexString(path.hashCode());
	}

	private static File getAgentFile(String path) {
		return new File(System.getProperty("user.home") + File.separator + LAUNCH_AGENTS, getLabel(path) + ".plist"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
}
