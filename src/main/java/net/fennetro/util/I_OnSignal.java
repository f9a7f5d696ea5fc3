/*
 * Callback for an operating-system signal with its description and number.
 */
package net.fennetro.util;

public interface I_OnSignal {
  public void onOsSignal(String descr, int signal);
}
