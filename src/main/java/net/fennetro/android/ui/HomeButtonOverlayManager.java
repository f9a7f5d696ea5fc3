/*
 * Keeps the home button bar visible in a system overlay while the activity is in the background.
 * It does this only when an RTK remote is connected and the mock location setting is on. On pause
 * it builds a fresh HomeButtonBar in overlay mode and shows it. On start, resume and destroy it
 * removes the overlay and saves the overlay's last position, so the next overlay opens in the same
 * place. The constructor registers the manager as a lifecycle observer, and onDestroy unregisters
 * it.
 */
package net.fennetro.android.ui;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.overlay.FennetroSystemOverlay;
import net.fennetro.android.service.KeyValueSettingsStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeButtonOverlayManager implements DefaultLifecycleObserver {
    private final Logger log = LoggerFactory.getLogger("HomeButtonOverlayManager");

    private FennetroActivity activity;
    private FennetroSystemOverlay overlay;
    private HomeButtonBar homeButton;
    private int[] oldPos;

    private boolean hasAskedForPermission = false;

    public HomeButtonOverlayManager(FennetroActivity activity) {
        this.activity = activity;
        activity.getLifecycle().addObserver(this);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        removeOverlay();
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        removeOverlay();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // Both the RTK remote connection and the mock location setting are needed; otherwise
        // nothing is shown.
        if(!FennetroLocationManager2.getInstance().isBluetoothRtkRemoteConnected()) return;
        if (!KeyValueSettingsStore.instance()
                .getBoolean("config_service_mock_location_provider", false))
            return;
        HomeButtonBar homeButton = activity.getHomeButtonBar();
        // Captures the in-activity bar's window x position only on the first qualifying pause; y
        // is forced to 0. After that, oldPos comes from the overlay's own position saved in
        // removeOverlay.
        if (homeButton != null && oldPos == null) {
            homeButton.getLocationInWindow(oldPos = new int[2]);
            oldPos[1] = 0;
        }

        showOverlay();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        removeOverlay();
        activity.getLifecycle().removeObserver(this);
    }

    private void showOverlay() {
        // Falls back to the top-left corner when no bar position was ever recorded.
        if (oldPos == null)
            oldPos = new int[]{0, 0};
        homeButton = new HomeButtonBar(activity);
        homeButton.setIsOverlayMode(true);
        // init registers the new bar's Bluetooth listener, which removeOverlay later releases
        // through destroy.
        homeButton.init();
        overlay = new FennetroSystemOverlay(activity, homeButton);
        overlay.setPosition(oldPos[0], oldPos[1]);
        // Passes true only on the first call in this manager's lifetime.
        overlay.showOverlay(!hasAskedForPermission);
        hasAskedForPermission = true;
    }

    private void removeOverlay() {
        if (overlay != null) {
            // Saved before hiding, so a bar the user moved reappears at the same spot next time.
            oldPos = overlay.getPosition();
            overlay.hideOverlay();
            homeButton.destroy();
            overlay = null;
            homeButton = null;
        }
    }

}
