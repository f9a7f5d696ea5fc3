/*
 * Shows a modal form for a label and a server entry and reports the result to an
 * OnBaseStationConfiguredListener. The constructor inflates the layout, builds the AlertDialog,
 * clears both fields and wires Cancel. Each show overload sets the OK caption and installs a fresh
 * OK handler, so the last show call decides whether acceptance passes a position. OK runs
 * onAccepted, which keeps the dialog open on invalid input and otherwise dismisses and notifies;
 * Cancel dismisses and notifies. Exceptions in the click handlers go to the crash reporter instead
 * of propagating.
 */
package net.fennetro.android.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;

public class NetwakeBaseStationConfigureDialog
{
	private Context context;
	private LayoutInflater layoutInflater;
	private AlertDialog.Builder builder;
	private View dialogView;
	private AlertDialog dialog;
	private Button okBTN, cancelBTN;
	private OnBaseStationConfiguredListener configuredListener;
	private EditText serverET, labelET;

	public NetwakeBaseStationConfigureDialog(Context context)
	{
		this.context = context;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		builder = new AlertDialog.Builder(context);
		// makeView must run first: setView, resetDialog and initListeners all use the views and
		// buttons it assigns and would meet null fields otherwise.
		makeView();
		builder.setView(dialogView);
		dialog = builder.create();
		// Tapping outside does not close the form; the back key can still cancel it, which
		// bypasses onCanceled and so never reaches the listener.
		dialog.setCanceledOnTouchOutside(false);
		resetDialog();
		// Only Cancel is wired here; the OK handler depends on which show overload is used and is
		// installed there.
		initListeners();
	}

	private void initListeners()
	{
		cancelBTN.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					onCanceled();
				}
				catch(Throwable ex)
				{
					CrashReportSenderFennetro.instance().onExceptionMainThread(NetwakeBaseStationConfigureDialog.this,"cancelBTN.onClick",ex);
				}
			}
		});
	}

	/**
	 * Called by the constructor; the no-argument show leaves the fields as they were, so call this
	 * before it to get an empty form.
	 */
	public void resetDialog()
	{
		labelET.setText("");
		serverET.setText("");
	}

	void makeView()
	{
		dialogView = layoutInflater.inflate(R.layout.netwake_base_station_configure_dialog, null);

		okBTN = (Button) dialogView.findViewById(R.id.base_station_configure_dialog_ok);
		cancelBTN = (Button) dialogView.findViewById(R.id.base_station_configure_dialog_cancel);
		serverET = (EditText) dialogView.findViewById(R.id.base_station_configure_dialog_server);
		labelET = (EditText) dialogView.findViewById(R.id.base_station_configure_dialog_label);

	}

	/**
	 * show true selects the three-argument listener call carrying position, false the two-argument
	 * one. Example: show("A", "x wt-b", 3) followed by OK yields
	 * onNetwakeBaseStationDialogAccepted("A", "x wt-b", 3), where 3 fills the parameter the
	 * interface names updateRate.
	 */
	void onAccepted(boolean show, int position)
	{


		// On invalid server text the toast appears and the method returns before dismiss, so the
		// form stays open for correction and the listener is not called.
		if(!hasServerUrl())
		{
			Toast.makeText(context, R.string.config_rtk_netwake_basestation_dialog_server_empty_error,
					Toast.LENGTH_SHORT).show();
			return;
		}
		dialog.dismiss();
		if(configuredListener != null)
		{
			if(show)
			{
				configuredListener.onNetwakeBaseStationDialogAccepted(getLabel(), getServerURL(), position);
			}
			else
			{
				configuredListener.onNetwakeBaseStationDialogAccepted(getLabel(), getServerURL());
			}
		}
	}

	/**
	 * The text must be non-empty and contain "wt-b"; it is checked as typed, without trimming or
	 * case folding.
	 */
	private boolean hasServerUrl()
	{
		return (getServerURL().length() >= 1 && getServerURL().contains("wt-b"));
	}

	String getServerURL()
	{
		return serverET.getText().toString();
	}

	String getLabel()
	{
		return labelET.getText().toString();
	}

	void onCanceled()
	{
		// Dismisses before notifying, the same order as onAccepted.
		dialog.dismiss();
		if(configuredListener != null)
		{
			configuredListener.onBaseStationDialogCanceled();
		}
	}

	public void setOnBaseStationConfiguredListener(OnBaseStationConfiguredListener l)
	{
		configuredListener = l;
	}

	public void show(String label, String server,int position)
	{
		// The fields are filled after the dialog is shown, replacing any text left from an earlier
		// use.
		okBTN.setText(R.string.config_rtk_basestation_dialog_ok_edit);
		dialog.show();
		labelET.setText(label);
		serverET.setText(server);

		// Replaces any earlier OK handler; position is captured here and handed to onAccepted when
		// OK is tapped.
		okBTN.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					onAccepted(true, position);
				}
				catch(Throwable ex)
				{
					CrashReportSenderFennetro.instance().onExceptionMainThread(NetwakeBaseStationConfigureDialog.this,"okBTN.onClick",ex);
				}
			}
		});
	}

	public void show()
	{
		// The fields are not filled here, and OK accepts with show false and position 0, which
		// onAccepted does not use.
		okBTN.setText(R.string.config_rtk_basestation_dialog_ok);
		dialog.show();
		okBTN.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					onAccepted(false, 0);
				}
				catch(Throwable ex)
				{
					CrashReportSenderFennetro.instance().onExceptionMainThread(NetwakeBaseStationConfigureDialog.this,"okBTN.onClick",ex);
				}
			}
		});
	}
}
