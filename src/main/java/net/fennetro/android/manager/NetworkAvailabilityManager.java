/*
 * Tracks whether a validated network is usable and broadcasts changes to weakly held listeners.
 * The constructor registers a connectivity callback for networks with the validated capability,
 * and each callback event is posted to the main looper and passed to update. update keeps the
 * current network and availability flag and decides whether listeners are told anything.
 * instance() creates the single object on first use, with the application object as context.
 */
package net.fennetro.android.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennetro.android.FennetroApplication;

import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkAvailabilityManager extends NetworkAvailabliltyCheck {
  private static Logger log = LoggerFactory.getLogger("NetworkAvailabilityManager");

  private static NetworkAvailabilityManager INSTANCE = null;
  /**
   * Entries hold listeners only weakly, so a listener whose only remaining reference is this list
   * can be collected; cleared entries are pruned by cleanup.
   */
  private CopyOnWriteArrayList<WeakReference<NetworkAvailabilityListener>> listeners = new CopyOnWriteArrayList<>();
  private ConnectivityManager connectivityManager;
  private boolean available = true;
  private Network currNetwork;
  private Handler mainLoop;

  private NetworkAvailabilityManager(Context ctx) {
    super(ctx);
    this.mainLoop = new Handler(Looper.getMainLooper());
    this.connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

    currNetwork = connectivityManager.getActiveNetwork();

    NetworkRequest networkRequest = new NetworkRequest.Builder()
      .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
      .build();
    // Starts as unavailable until the first validated callback arrives, even though currNetwork
    // already holds the active network.
    available = false;
    this.connectivityManager.registerNetworkCallback(networkRequest, new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network network) {
        super.onAvailable(network);
        mainLoop.post(() -> update(true, network));
      }

      @Override
      public void onLost(Network network) {
        super.onLost(network);
        mainLoop.post(() -> update(false, network));
      }

      @Override
      public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        // Validation gained or lost on an already known network is reported the same way as
        // onAvailable or onLost.
        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
          mainLoop.post(() -> update(true, network));
        } else if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
          mainLoop.post(() -> update(false, network));
        }
      }
    });
  }



  public static NetworkAvailabilityManager instance() {
    if (INSTANCE == null)
      INSTANCE = new NetworkAvailabilityManager(FennetroApplication.instance());
    return INSTANCE;
  }

  public interface NetworkAvailabilityListener {
    void onNetworkAvailabilityChanged(NetworkAvailabilityManager nam, boolean available, Network network);
  }

  public void registerListener(WeakReference<NetworkAvailabilityListener> listener) {
    listeners.add(listener);
    cleanup();
  }

  public void unregisterListener(NetworkAvailabilityListener listener) {
    for (WeakReference<NetworkAvailabilityListener> currListener : listeners) {
      // Matching is by identity; the reference is cleared here and removed by cleanup.
      if (currListener.get() == listener)
        currListener.clear();
    }
    cleanup();
  }

  public synchronized void update(boolean isAvailable, Network network) {
    // Losing a network other than the current one changes nothing.
    if (isAvailable == false && this.currNetwork != null && Objects.equals(this.currNetwork, network) == false)
      return;
    boolean sigNetworkChanged = Objects.equals(this.currNetwork, network) == false;
    this.currNetwork = network;
    // Example: while available on network A, an available event for network B passes this test and
    // the next, and the third sends listeners false then true for B, so a switch looks like a
    // brief loss; a repeated event for A returns here.
    if (isAvailable == this.available && sigNetworkChanged == false) {
      return;
    } else if (isAvailable == false && this.available == false) {
      return;
    } else if (this.available && isAvailable) {
      this.available = false;
      notify(false, network);
    }
    this.available = isAvailable;
    notify(isAvailable, network);
  }

  private void notify(boolean isAvailable, Network network) {
    log.info("Notify network available: " + isAvailable + ", wifi=" + getWiFiNetworkAvailable() + ", mobile=" + getCellularDataNetworkAvailable());
    for (WeakReference<NetworkAvailabilityListener> listener : listeners) {
      NetworkAvailabilityListener _listener = listener.get();
      if (_listener != null)
        _listener.onNetworkAvailabilityChanged(this, isAvailable, network);
    }
    // Listeners collected meanwhile are pruned after each broadcast.
    cleanup();
  }

  private void cleanup() {
    try {
      listeners.removeIf(weakReference -> weakReference.get() == null);
    }
    catch (Throwable eE) {
      // ignored
    }
  }
}
