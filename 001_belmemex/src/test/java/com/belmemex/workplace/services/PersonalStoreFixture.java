package com.belmemex.workplace.services;

import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.ObjectManagerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Opens a personal store in a temporary runtime directory, once per JVM, the way the program
 * opens it at start: app.runtime.dir and derby.system.home are set before ObjectManagerFactory
 * reads them. The directory is removed when the JVM ends.
 */
public class PersonalStoreFixture {

	private static File home;

	public static synchronized IConnection open() {
		if (home == null) {
			try {
				home = Files.createTempDirectory("belmemex-workplace").toFile();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			// With the separator at the end, as the program's instance location path has it.
			System.setProperty("app.runtime.dir", home.getAbsolutePath() + File.separator);
			System.setProperty("derby.system.home", home.getAbsolutePath());
			System.setProperty("derby.stream.error.file", new File(home, "derby.log").getAbsolutePath());
			if (System.getProperty("user.belmemex.name") == null) {
				System.setProperty("user.belmemex.name", "tester");
			}
			final Path root = home.toPath();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try (Stream<Path> paths = Files.walk(root)) {
						paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
					} catch (IOException e) {
						// best effort
					}
				}
			});
		}
		return ObjectManagerFactory.getInstance().getPersonalConnection();
	}
}
