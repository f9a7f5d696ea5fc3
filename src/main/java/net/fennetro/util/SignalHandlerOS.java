/*
 * Installs operating system signal handlers through the JDK-internal sun.misc.Signal API and
 * forwards each delivered signal's name and number to the single I_OnSignal callback given at
 * construction. Each handleXXX method registers one signal name.
 */
package net.fennetro.util;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Registers for OS signal notification (f.e. 'kill -USR2 pid') and forwards
 * the signals to an {@link I_OnSignal} callback.
 */
public class SignalHandlerOS {

  private I_OnSignal onSignalCb;
  
  /**
   * @param onSignalCb callback notified on registered signals, may be null
   */
  public SignalHandlerOS(I_OnSignal onSignalCb) {
    this.onSignalCb = onSignalCb;
  }

  /**
   * Returns true when Signal.handle reported a previously installed handler; every public caller
   * ignores this result.
   */
  private boolean handle(String name) {
    Signal sig = new Signal(name);
    SignalHandler rc = Signal.handle(sig,new SignalHandler() {
      public void handle(Signal sig) {
        try {
          // A null callback only leads to a printed line, and the catch below keeps any callback
          // failure from propagating out of the signal handler.
          if (onSignalCb != null)
            onSignalCb.onOsSignal(sig.getName(), sig.getNumber());
          else
            System.out.println("Got signal " + sig + " but no callback registered");
        }
        catch(Throwable e) {
          System.out.println("Got signal " + sig + ", handling failed: " + e.toString());
          e.printStackTrace();
        }
      }
    });
    if (rc != null)
      return true;
    return false;
  }

  public void handleINT() { handle("INT"); }
  public void handleQUIT() { handle("QUIT"); }
  public void handleUSR1() { handle("USR1"); }
  public void handleUSR2() { handle("USR2"); }
  public void handleALRM() { handle("ALRM"); }
  public void handleTERM() { handle("TERM"); }
  
  public static void main(String[] args) throws InterruptedException {
    SignalHandlerOS sig = new SignalHandlerOS(new I_OnSignal() {
      @Override
      public final void onOsSignal(String name, int number) {
        System.out.println("Got signal " + name + " " + number);
      }
    });
    sig.handleINT();
    sig.handleUSR2();
    sig.handleALRM();
    sig.handleTERM();
    // Sleeping keeps the JVM alive so signals sent with kill can be observed.
    Thread.sleep(10000000);
  }
}
