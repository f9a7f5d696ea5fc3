package net.fennetro.genui;

/**
 * Implemented by beans that javascript functions address by name.
 */
public interface JsBeanName {
	// beanNames is the class identifier used in javascript functions
	public String[] getBeanNames();
}
