package net.fennetro.util;

/**
 * Holds a double variable and allows to change the value by reference.
 */
public final class DoubleValueHolder {
	/**
	 * Mutable public field, so every holder of this instance sees changes.
	 */
	public double value;
	public DoubleValueHolder(double value) {this.value = value;}
}
