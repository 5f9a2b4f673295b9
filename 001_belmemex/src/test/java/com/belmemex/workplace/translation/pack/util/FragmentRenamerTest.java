package com.belmemex.workplace.translation.pack.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A source tree that holds a default bundle, whose name has no underscore, beside a language
 * bundle: the run goes on past the default bundle and renames the language bundle.
 */
public class FragmentRenamerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void defaultBundleDoesNotAbortTheRun() throws Exception {
		File src = tmp.newFolder("src");
		File dst = new File(tmp.getRoot(), "dst");
		write(new File(src, "Messages.properties"));
		write(new File(src, "Messages_de.properties"));

		FragmentRenamer.renameBundles(src, dst, "fr");

		assertTrue(new File(dst, "Messages_fr.properties").isFile());
	}

	private static void write(File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write("key=value\n".getBytes("ISO-8859-1"));
		out.close();
	}
}
