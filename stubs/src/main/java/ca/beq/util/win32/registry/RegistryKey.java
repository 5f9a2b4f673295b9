package ca.beq.util.win32.registry;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for RegistryKey of the jRegistryKey library (ca.beq.util.win32.registry), which is not
 * served anywhere. The original reaches the Windows registry through a JNI DLL; this one runs the
 * reg tool of Windows instead, so it works only on Windows. Only the members the product calls
 * are here: initialize, setValue, hasValue and deleteValue.
 */
public class RegistryKey {

	/**
	 * Path of the native library given to initialize; kept for reference, no library is loaded.
	 */
	private static String libraryPath;

	private final RootKey root;

	private final String path;

	/**
	 * Records the native library path. The reg tool needs no library.
	 * 
	 * @param libraryPath path of jRegistryKey.dll
	 */
	public static void initialize(String libraryPath) {
		RegistryKey.libraryPath = libraryPath;
	}

	/**
	 * @param root the root key
	 * @param path the key path below the root
	 */
	public RegistryKey(RootKey root, String path) {
		this.root = root;
		this.path = path;
	}

	/**
	 * Writes the value, replacing one of the same name.
	 * 
	 * @param value the value
	 */
	public void setValue(RegistryValue value) {
		run(new String[] { "reg", "add", getKeyName(), "/v", value.getName(), "/t", value.getType().name(), "/d",
				String.valueOf(value.getData()), "/f" });
	}

	/**
	 * Tells whether the key has a value of the name.
	 * 
	 * @param name the value name
	 * @return true if the value exists
	 */
	public boolean hasValue(String name) {
		return run(new String[] { "reg", "query", getKeyName(), "/v", name }) == 0;
	}

	/**
	 * Deletes the value of the name.
	 * 
	 * @param name the value name
	 */
	public void deleteValue(String name) {
		run(new String[] { "reg", "delete", getKeyName(), "/v", name, "/f" });
	}

	private String getKeyName() {
		return root.getRegName() + "\\" + path;
	}

	/**
	 * Runs the reg tool and returns its exit code.
	 */
	private static int run(String[] command) {
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			InputStream out = process.getInputStream();
			byte[] buffer = new byte[1024];
			while (out.read(buffer) >= 0) {
				// drain the output so the tool does not block
			}
			return process.waitFor();
		} catch (IOException e) {
			throw new RuntimeException("Registry not reachable (library " + libraryPath + ")", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}
}
