/*
 * An always-active action bar item with three images, one per mower part, whose visibility follows
 * the flags in each console data update. Its negative priority keeps it in the bar, and it has no
 * menu view. A console timeout hides all three images, while unplugging leaves them as they are.
 */
package net.fennetro.android.activity.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.bluetooth.BluetoothConnectionSerialDongle;
import net.fennetro.android.bluetooth.I_RS232MessageListener;
import net.fennetro.console.ConsoleDataParserBase;
import net.fennetro.util.GpsData;

public class ActionBarMowerStatesView implements I_ActionBarItem, I_RS232MessageListener {

	private RelativeLayout layout;
	private ImageView imageViewMowerFront;
	private ImageView imageViewMowerBack;
	private ImageView imageViewMowerStrip;

	/**
	 * The action bar argument is not used; the layout is inflated from the application context
	 * without a parent.
	 */
	public ActionBarMowerStatesView(ActionBar actionBar) {
		layout = (RelativeLayout) ((LayoutInflater) FennetroApplication.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.actionbar_sommerdienst_view, null);
		imageViewMowerFront = layout.findViewById(R.id.actionbar_sommerdienst_front);
		imageViewMowerBack = layout.findViewById(R.id.actionbar_sommerdienst_tail);
		imageViewMowerStrip = layout.findViewById(R.id.actionbar_sommerdienst_strip);
	}

	@Override
	public View getMenuView() {
		return null;
	}

	@Override
	public View getActionBarView() {
		return layout;
	}

	@Override
	public int getPriority() {
		return -1;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public void onConsoleData(BluetoothConnectionSerialDongle con, ConsoleDataParserBase dataParser, GpsData currentGpsData, GpsData lastValidGpsData) {
		// GONE rather than INVISIBLE, so hidden parts give up their space in the layout.
		imageViewMowerFront.setVisibility(currentGpsData.isMowerArmFrontOn() ? View.VISIBLE : View.GONE);
		imageViewMowerBack.setVisibility(currentGpsData.isMowerArmTailOn() ? View.VISIBLE : View.GONE);
		imageViewMowerStrip.setVisibility(currentGpsData.isMowerStripOn() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onConsoleUnplugged(BluetoothConnectionSerialDongle con, ConsoleDataParserBase data) {

	}

	@Override
	public void onConsoleTimeout(BluetoothConnectionSerialDongle con, ConsoleDataParserBase data) {
		// All three are hidden so that no stale state stays shown once data stops arriving.
		imageViewMowerStrip.setVisibility(View.GONE);
		imageViewMowerFront.setVisibility(View.GONE);
		imageViewMowerBack.setVisibility(View.GONE);
	}
}
