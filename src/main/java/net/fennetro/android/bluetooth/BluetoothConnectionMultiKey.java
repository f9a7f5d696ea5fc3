/*
 * Holds no state or behaviour; its only constructor does nothing.
 */
package net.fennetro.android.bluetooth;

public class BluetoothConnectionMultiKey
{
	public BluetoothConnectionMultiKey()
	{
	}
}
