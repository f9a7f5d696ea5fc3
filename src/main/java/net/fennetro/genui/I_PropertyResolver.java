package net.fennetro.genui;

/**
 * Supplies GUI property values, falling back to the caller's default.
 */
public interface I_PropertyResolver {
	/**
	 * resolves properties which the GUI needs
	 * @param property
	 * @param defaultResult
	 * @return value of property
	 */
	public String getProperty(String property, String defaultResult);
}
