package com.belmemex.objectmanager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Points the store at a temporary runtime directory before ObjectManagerFactory reads its
 * settings: app.runtime.dir (under which the personal and global space databases live, see
 * ObjectManagerFactory.properties) and derby.system.home. Done once per JVM; the directory is
 * removed when the JVM ends.
 */
public class StoreTestHome {

	private static File home;

	public static synchronized File init() {
		if (home == null) {
			try {
				home = Files.createTempDirectory("belmemex-store").toFile();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("app.runtime.dir", home.getAbsolutePath());
			System.setProperty("derby.system.home", home.getAbsolutePath());
			System.setProperty("derby.stream.error.file", new File(home, "derby.log").getAbsolutePath());
			// the name ObjectManagerFactory gives the local account on a first start
			if (System.getProperty("user.belmemex.name") == null) {
				System.setProperty("user.belmemex.name", "tester");
			}
			final Path root = home.toPath();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					delete(root);
				}
			});
		}
		return home;
	}

	static void delete(Path root) {
		try (Stream<Path> paths = Files.walk(root)) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			// best effort
		}
	}
}
