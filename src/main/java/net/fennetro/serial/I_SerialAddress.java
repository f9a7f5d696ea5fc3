/*
 * Reports the address and name of the device at a serial link's remote end.
 */
package net.fennetro.serial;

public interface I_SerialAddress
{
   public String getRemoteBtAddress();
   public String getRemoteBtName();
}
