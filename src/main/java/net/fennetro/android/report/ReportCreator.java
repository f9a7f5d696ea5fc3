/*
 * Turns a request to report on one or more POIs into a broadcast Intent carrying a
 * ReportRequestParcel. The report templates come from the application's service. With none, a
 * toast is shown and nothing is sent. With one, the request is sent at once. With several, a
 * dialog shows one button per template name above a search box that filters the buttons as the
 * user types, and every path ends in startReportRequest.
 */
package net.fennetro.android.report;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.ui.inputview.ListInputView;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.PropertyCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Class creates a ReportRequestParcel and sends it as a broadcast Intent
 */

public class ReportCreator {

	final Logger log = LoggerFactory.getLogger("ReportCreator");

	private FennetroApplication app;
	String getInfalter;
	public ListInputView listInputView;

	public ReportCreator(FennetroApplication app) {
		this.app = app;
	}
	    /* creates a report for a single poi */
		public void createReport(PoiConfig poiConfig, String guid) {
			// Wraps the single GUID in a one-element list so both overloads share the template
			// selection and sending logic below.
			List<String> poiGuids = new ArrayList<String>();
			poiGuids.add(guid);
			createReport(poiConfig, poiGuids);
		}

		/* creates a report for a list of pois */
		public void createReport(PoiConfig poiConfig, List<String> poiGuids) {
			Map<String, PropertyCollection> templateList = app.service(true).getAvailableReports();
			if (templateList.size() == 0) {
				app.service(true).showToast(R.string.poi_pdf_no_reports, null, Toast.LENGTH_LONG);
				return;
			}
			// Exactly one template needs no choice, so the request is built from the map's only
			// value and sent without a dialog.
			if (templateList.size() == 1) {
				PropertyCollection pdfTemplate = templateList.values().iterator().next();
				ReportRequestParcel reportRequest = new ReportRequestParcel( poiConfig, pdfTemplate, poiGuids);
				reportRequest.setLoginNameDataOwner(app.getLoginName());
				startReportRequest(reportRequest);
				return;
			}
			/* multiple report templates available */
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(app.getFennetroActivity());
			// The map keys are the template names; they become both the button labels and the keys
			// looked up when a button is clicked.
			String[] names = templateList.keySet().toArray(new String[templateList.size()]);
			alertBuilder.setTitle(R.string.poi_pdf_select_report);

			View view = app.getFennetroActivity().getLayoutInflater().inflate(R.layout.report_search_view, null);
			LinearLayout getViewMinLayout = view.findViewById(R.id.report_search_view_1);

			// One-element array so the click listeners, created before the dialog exists, can
			// reach it once it is assigned further down.
			final AlertDialog[] dialogHolder = new AlertDialog[1];
			// Programmatic creation of Buttons
			for (int i = 0; i < names.length; i++)  {
				Button newBtn = new Button(app.getApplicationContext());
				final String nameSelectedReport = names[i];
				newBtn.setText(nameSelectedReport);
				newBtn.setBackgroundColor(newBtn.getContext().getColor(R.color.white));
				newBtn.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
				newBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (dialogHolder[0] != null) {
							dialogHolder[0].dismiss();
						}
						PropertyCollection pdfTemplate = templateList.get(nameSelectedReport);
						ReportRequestParcel reportRequest = new ReportRequestParcel( poiConfig, pdfTemplate, poiGuids);
						reportRequest.setLoginNameDataOwner(app.getLoginName());
						startReportRequest(reportRequest);
					}
				});
				getViewMinLayout.addView(newBtn);
			}
			alertBuilder.setView(view);
			onTextChangedFilter(view);

			// Assigned before show(), so by the time a button can be clicked the holder is filled
			// and the dialog is dismissed before the request goes out.
			dialogHolder[0] = alertBuilder.create();
			dialogHolder[0].show();
		}

		/**
		 * Sends the request as a broadcast, with the parcel stored under the report-request extra
		 * of this action.
		 */
		private void startReportRequest(ReportRequestParcel reportRequest) {
			Intent intent = new Intent("net.fennetro.android.BROADCAST_POI_REPORT_CREATE");
			intent.putExtra("net.fennetro.android.EXTRA_REPORTREQUEST", reportRequest);
			app.sendBroadcast(intent);
		}

	/**
	 * Registers a watcher on the search box that refilters the report buttons on every text
	 * change; only onTextChanged does any work.
	 */
	private void onTextChangedFilter (View view) {
		EditText editText = view.findViewById(R.id.EditBox);
		editText.addTextChangedListener(new TextWatcher() {
		/* not needed methods */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			//search on the ViewGroup
			ViewGroup reportsViewLayout = view.findViewById(R.id.report_search_view_1);
			// Case-insensitive substring match of the typed text against each button label: typing
			// "ins" keeps "Inspection" visible and sets non-matching buttons to GONE. Clearing the
			// box shows every button again, because every label contains the empty string. Each
			// child is cast to Button, as createReport only adds Buttons to this container.
			for (int j = 0; j < reportsViewLayout.getChildCount(); j++) {
				View viewchild = reportsViewLayout.getChildAt(j);

				String textbutton = ((Button) viewchild).getText().toString();
				if ((textbutton.toLowerCase().contains(s.toString().toLowerCase()))) {
					viewchild.setVisibility(View.VISIBLE);
				} else {
					viewchild.setVisibility(View.GONE);
				}
			}

		}
	});
}

}
