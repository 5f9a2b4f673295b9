/*
 * Checks that FileUtils.copyFile reports a missing source by throwing IOException; both files are
 * placed in a fresh JUnit temporary folder, so the source cannot exist.
 */
package com.belmemex.core.util;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void copyFileReportsMissingSource() throws IOException {
		File source = new File(folder.getRoot(), "missing.txt");
		File target = new File(folder.getRoot(), "copy.txt");
		try {
			FileUtils.getInstance().copyFile(source, target);
			// This is reached only if copyFile returned normally; the empty catch below is the
			// passing path.
			fail("copying a missing file must fail");
		} catch (IOException expected) {
		}
	}
}
