/*
 * Shows a horizontal row of home buttons that serves as its own action bar view. Child 0 is the
 * main button, which init creates. Extra buttons are added for RTK Bluetooth connections that have
 * a config with a role other than loc. RTK connections without a config, or with the loc role, are
 * attached to the main button. The Bluetooth listener is registered in init and removed in
 * destroy, so the two calls must be paired. Each add or remove of a button posts a recalculation
 * of the activity's action bar layout.
 */
package net.fennetro.android.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.I_ActionBarItem;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.bluetooth.BluetoothConnectionBase;
import net.fennetro.android.bluetooth.BluetoothConnectionRtk;
import net.fennetro.android.bluetooth.BluetoothDeviceManager;
import net.fennetro.android.bluetooth.BluetoothDeviceFennetro;
import net.fennetro.android.bluetooth.I_BluetoothListener;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.rtk.GnssDeviceRole;

public class HomeButtonBar extends LinearLayout implements I_ActionBarItem {
    /**
     * Copied into each button when it is created and pushed to existing buttons by
     * setIsOverlayMode.
     */
    private boolean isOverlayMode = false;

    /**
     * Only connect and disconnect events change the buttons; scan, connecting, failure and BLE
     * info events are ignored.
     */
    private I_BluetoothListener btListener = new I_BluetoothListener() {

        @Override
        public void onScanResult(BluetoothDeviceFennetro fennetro, BluetoothDeviceFennetro.ScanResultFennetro scanResult) {

        }

        @Override
        public void onBluetoothDeviceConnected(BluetoothConnectionBase btConnection) {
            // Only RTK connections get a button; any other connection type is ignored.
            if(!(btConnection instanceof BluetoothConnectionRtk)) return;
            BluetoothConnectionRtk btConnRtk = (BluetoothConnectionRtk)btConnection;
            getOrCreateHomeButton(btConnRtk);
        }
        @Override
        public void onBluetoothDeviceConnecting(BluetoothConnectionBase btConnection) {

        }
        @Override
        public void onBluetoothDeviceConnectFailed(BluetoothConnectionBase btConnection) {

        }
        @Override
        public void onBluetoothDeviceDisconnected(BluetoothConnectionBase btConnection) {
            if(!(btConnection instanceof BluetoothConnectionRtk)) return;
            BluetoothConnectionRtk btConnRtk = (BluetoothConnectionRtk)btConnection;
            // Uses the same test as getOrCreateHomeButton: no config or the loc role means the
            // connection was attached to the main button, so the main button is cleared rather
            // than removed.
            if(btConnRtk.getConfig()==null||btConnRtk.getConfig().getDeviceRole()==GnssDeviceRole.loc){
                getMainHomeButton().setBtConnection(null);
            }
            else{
                HomeButton homeButton = getHomeButton(btConnRtk);
                // The main button is never removed even if it holds this connection; a connection
                // with no matching button is ignored.
                if(homeButton!=null&&homeButton!=getMainHomeButton()) {
                    homeButton.destroy();
                    removeView(homeButton);
                    reLayout();
                }
            }
        }

        @Override
        public void onFennetro(BleFennetroInfo ble) {

        }
    };

    public HomeButtonBar(Context context) {
        super(context);
    }

    public HomeButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeButtonBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HomeButtonBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void init(){
        // Returns early once any child exists, so a second call neither adds another main button
        // nor registers the listener twice.
        if(getChildCount()>0)return;
        // Being added first, this button becomes child 0, which getMainHomeButton returns.
        HomeButton homeButton = new HomeButton(getContext());
        homeButton.setIsOverlayMode(isOverlayMode);
        LayoutParams lp = new LayoutParams(ScreenDpi.dpToPixel(48), ScreenDpi.dpToPixel(48));
        homeButton.setLayoutParams(lp);
        addView(homeButton);
        BluetoothDeviceManager btdm = FennetroApplication.instance().service(true).getBluetoothDeviceManager();
        btdm.addBluetoothListener(btListener);
        // Replays devices that were already connected before the listener was registered, so their
        // buttons appear at once.
        for(BluetoothConnectionBase conn : btdm.getConnectedDevices()){
            btListener.onBluetoothDeviceConnected(conn);
        }
    }

    /**
     * Unregisters the listener and releases each button, but leaves the child views in place.
     */
    public void destroy(){
        BluetoothDeviceManager btdm = FennetroApplication.instance().service(true).getBluetoothDeviceManager();
        btdm.removeBluetoothListener(btListener);
        for (HomeButton homeButton : getHomeButtons()) {
            homeButton.destroy();
        }
    }

    public void setIsOverlayMode(boolean isOverlayMode) {
        this.isOverlayMode = isOverlayMode;
        for (HomeButton homeButton : getHomeButtons()) {
            homeButton.setIsOverlayMode(isOverlayMode);
        }
    }

    /**
     * Returns a copy of the children at call time, so a caller can remove views without disturbing
     * its own loop; every child must be a HomeButton or the cast throws.
     */
    private HomeButton[] getHomeButtons() {
        HomeButton[] res = new HomeButton[getChildCount()];
        for(int i = 0;i<getChildCount();i++){
            res[i] = (HomeButton)getChildAt(i);
        }
        return res;
    }

    public void updateIcons() {
        for (HomeButton homeButton : getHomeButtons()) {
            homeButton.updateIcon();
        }
    }

    /**
     * Returns null before init, because getChildAt returns null when there is no child at that
     * index.
     */
    public HomeButton getMainHomeButton(){
        return (HomeButton)getChildAt(0);
    }

    /**
     * Matches by reference identity, so a button is found only for the exact connection object it
     * holds.
     */
    private HomeButton getHomeButton(BluetoothConnectionRtk btConnection){
        for(HomeButton homeButton : getHomeButtons()) {
            if (homeButton.getBtConnection() == btConnection){
                return homeButton;
            }
        }
        return null;
    }
    /**
     * A connection that already has a button, the main one included, is returned unchanged without
     * adding or relaying anything.
     */
    private HomeButton getOrCreateHomeButton(BluetoothConnectionRtk btConnection){
        for(HomeButton homeButton : getHomeButtons()) {
            if (homeButton.getBtConnection() == btConnection){
                return homeButton;
            }
        }
        if(btConnection.getConfig()!=null&&btConnection.getConfig().getDeviceRole()!=GnssDeviceRole.loc) {
            HomeButton homeButton = new HomeButton(getContext());
            homeButton.setBtConnection(btConnection);
            homeButton.setIsOverlayMode(isOverlayMode);
            LayoutParams lp = new LayoutParams(ScreenDpi.dpToPixel(48), ScreenDpi.dpToPixel(48));
            homeButton.setLayoutParams(lp);
            addView(homeButton);
            reLayout();
            return homeButton;
        }
        // Replaces any connection the main button held before.
        getMainHomeButton().setBtConnection(btConnection);
        return getMainHomeButton();
    }
    /**
     * Posted to the main looper, so the action bar is recalculated after the current add or
     * remove, and not at all if the activity is missing, finishing or destroyed.
     */
    private void reLayout(){
        new Handler(Looper.getMainLooper()).post(()->{
            FennetroActivity activity = FennetroApplication.instance().getFennetroActivity();
            if(activity!=null&&!activity.isFinishing()&&!activity.isDestroyed()) {
                activity.calculateActionbarLayout();
            }
        });
    }

    /**
     * The bar itself is the action bar view; it has no menu view, always reports itself active,
     * and has priority -1.
     */
    @Override
    public View getActionBarView() {
        return this;
    }

    @Override
    public View getMenuView() {
        return null;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public int getPriority() {
        return -1;
    }
}
