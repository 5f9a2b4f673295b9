package ca.beq.util.win32.registry;

/**
 * Stand-in for RegistryValue of the jRegistryKey library (ca.beq.util.win32.registry), which is
 * not served anywhere: a named, typed value of a registry key.
 */
public class RegistryValue {

	private final String name;

	private final ValueType type;

	private final Object data;

	/**
	 * @param name the value name
	 * @param type the value type
	 * @param data the value data
	 */
	public RegistryValue(String name, ValueType type, Object data) {
		this.name = name;
		this.type = type;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public ValueType getType() {
		return type;
	}

	public Object getData() {
		return data;
	}
}
