/*
 * Checks that NodeConfiguration.updateConfig sets or clears the IP_MULTICAST bit of a
 * NetworkConfigurator's mode from the multicast.enabled key of node.properties, whatever other
 * bits the mode key holds. modeAfter writes the file into a fresh temporary folder, applies it to
 * a new configurator and returns the mode, and each test masks out every bit but IP_MULTICAST.
 */
package com.belmemex.p2ptl.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import net.jxta.platform.NetworkConfigurator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NodeConfigurationTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void multicastEnabledTrueSetsTheModeBit() throws IOException {
		assertEquals(NetworkConfigurator.IP_MULTICAST, modeAfter("0", "true") & NetworkConfigurator.IP_MULTICAST);
	}

	@Test
	public void multicastEnabledFalseClearsTheModeBit() throws IOException {
		assertEquals(0, modeAfter(Integer.toString(NetworkConfigurator.EDGE_NODE | NetworkConfigurator.IP_MULTICAST),
				"false") & NetworkConfigurator.IP_MULTICAST);
	}

	private int modeAfter(String mode, String multicastEnabled) throws IOException {
		try (Writer out = new FileWriter(new File(home.getRoot(), NodeConfiguration.NODE_PROPERTIES))) {
			// The file also says use.multicast=false, and the tests still expect multicast.enabled
			// alone to decide the bit.
			out.write("mode=" + mode + "\nmulticast.enabled=" + multicastEnabled + "\nuse.multicast=false\n");
		}
		NetworkConfigurator config = new NetworkConfigurator();
		new NodeConfiguration(home.getRoot().getPath()).updateConfig(config);
		return config.getMode();
	}
}
