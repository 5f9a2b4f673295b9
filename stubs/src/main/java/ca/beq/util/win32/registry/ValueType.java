package ca.beq.util.win32.registry;

/**
 * Stand-in for ValueType of the jRegistryKey library (ca.beq.util.win32.registry), which is not
 * served anywhere. Only the string type the product writes is listed.
 */
public enum ValueType {

	REG_SZ
}
