/*
 * An always-visible action bar item that shows whether spreading is on, together with the dosage
 * in grams per square metre and the spreading width in metres from each console data update.
 * Values that are missing or do not parse show as "?". A timeout marks both values red with "?"
 * but keeps the icon as it was.
 */
package net.fennetro.android.activity.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.bluetooth.BluetoothConnectionSerialDongle;
import net.fennetro.android.bluetooth.I_RS232MessageListener;
import net.fennetro.android.misc.TextSize;
import net.fennetro.console.ConsoleDataParserBase;
import net.fennetro.util.GpsData;
import net.fennetro.util.FennetroConstants;

public class ActionBarSaltDataView implements I_ActionBarItem, I_RS232MessageListener {

	private RelativeLayout layout;
	private ImageView iconView;
	private TextView gqmView;
	private TextView mView;

	public ActionBarSaltDataView(ActionBar actionBar) {
		layout = (RelativeLayout) ((LayoutInflater) FennetroApplication.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.actionbar_winterdienst_view, null);
		iconView = layout.findViewById(R.id.actionbar_winterdienst_icon);
		gqmView = layout.findViewById(R.id.actionbar_winterdienst_gqm);
		mView = layout.findViewById(R.id.actionbar_winterdienst_m);

		iconView.setImageResource(R.drawable.spreading_off);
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

	/**
	 * Parses the text as a double and rounds it to the given precision; null or any parse failure
	 * returns the default.
	 */
	private String formatNumber(String data, int precision, String defaultValue) {
		if (data == null) {
			return defaultValue;
		}
		try {
			return "" + FennetroConstants.round(Double.parseDouble(data), precision);
		} catch (Throwable t) {
			return defaultValue;
		}
	}

	@Override
	public void onConsoleData(BluetoothConnectionSerialDongle con, ConsoleDataParserBase dataParser, GpsData currentGpsData, GpsData lastValidGpsData) {
		// A null update, or one without spreading, shows the off icon and blanks both values.
		if (currentGpsData == null || !currentGpsData.isSpreading()) {
			iconView.setImageResource(R.drawable.spreading_off);
			gqmView.setText("");
			mView.setText("");
			return;
		}
		iconView.setImageResource(R.drawable.spreading_on);
		// The dosage is turned into text first, so it is never null here; only unparsable text
		// gives "?".
		String gqm = formatNumber(""+currentGpsData.getSpreadingDosageGperSQM(-1.0), 1, "?") + "g/m\u00B2";
		// The width comes as text from the info map and may be null, which shows "?m".
		String m = formatNumber(currentGpsData.getInfo(GpsData.KEY_SPREADING_WIDTH_M, (String) null), 2, "?") + "m";
		gqmView.setText(gqm);
		mView.setText(m);
	}

	@Override
	public void onConsoleUnplugged(BluetoothConnectionSerialDongle con, ConsoleDataParserBase data) {
	}

	@Override
	public void onConsoleTimeout(BluetoothConnectionSerialDongle con, ConsoleDataParserBase data) {
		// HTML is used so the placeholders show in red.
		gqmView.setText(TextSize.fromHtml("<font color=\"red\">?g/m\u00B2</font>"));
		mView.setText(TextSize.fromHtml("<font color=\"red\">?m</font>"));
	}
}
