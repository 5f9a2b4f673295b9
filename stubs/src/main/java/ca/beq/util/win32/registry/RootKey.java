package ca.beq.util.win32.registry;

/**
 * Stand-in for RootKey of the jRegistryKey library (ca.beq.util.win32.registry), which is not
 * served anywhere. Only the root the product uses is listed; the name is the one the Windows reg
 * tool understands.
 */
public enum RootKey {

	HKEY_CURRENT_USER("HKCU");

	private final String regName;

	private RootKey(String regName) {
		this.regName = regName;
	}

	/**
	 * @return the root as the reg tool writes it, e.g. HKCU
	 */
	String getRegName() {
		return regName;
	}
}
