/*
 * Shows a dialog in which the user opts into a regatta, picks one from a spinner and types a start
 * number. Choices are written to the application's shared preferences under the three keys when
 * the dialog is cancelled, and read back in onResume. generatePackageConfigurationView builds the
 * dialog from strings of the form "id/label/type.length" and sets the spinner, edit field,
 * checkbox and label list. It must run in onCreate before onResume uses those fields.
 */
package net.fennetro.android.extensions;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.util.NumericalFilter;

public class RegattaSelectionActivity extends Activity {

	public static final String SHAREDPREF_REGATTA_ENABLED = "fennetro_regatta_enabled";
	public static final String SHAREDPREF_REGATTA_REGNAME = "fennetro_regatta_regname";
	public static final String SHAREDPREF_REGATTA_REGSTARTNUMMER = "fennetro_regatta_regstartnummers";
	private Dialog dialog;
	private FennetroApplication app;
	private Spinner regattaSpinner;
	private EditText startNummerEdit;
	private CheckBox teilnahmeCheckBox;
	/**
	 * Holds each line's id, not its label; the spinner shows these ids and the selected one is
	 * saved as the regatta name.
	 */
	private List<String> lineLabels;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = (FennetroApplication) getApplication();

		// TODO: read from config
		List<String> accountList = new ArrayList<String>();

        this.dialog = new Dialog(this);
		this.dialog.setTitle(getResources().getString(R.string.tmp_regattadialog_titel) + " "
				+ getResources().getString(R.string.oem_app_name));

		// With an empty list the activity finishes before any content is built, because
		// generatePackageConfigurationView needs at least one entry.
		if (accountList.size() == 0) {
			// TODO: handle this situation
			Toast.makeText(this, "TODO: No config available yet", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// The dialog has no buttons, so this cancel handler is where the choices get saved.
		this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if (teilnahmeCheckBox.isChecked()) {
					// When checked, the flag, the selected id and the typed number are committed
					// together.
					RegattaSelectionActivity.this.app.sharedPreferences
							.edit()
							.putBoolean(SHAREDPREF_REGATTA_ENABLED, true)
							.putString(SHAREDPREF_REGATTA_REGNAME, (String) regattaSpinner.getSelectedItem())
							.putString(SHAREDPREF_REGATTA_REGSTARTNUMMER, startNummerEdit.getText().toString()).commit();
				} else {
					// When unchecked, only the flag is cleared, and the last saved name and number
					// stay in the preferences.
					RegattaSelectionActivity.this.app.sharedPreferences.edit().putBoolean(SHAREDPREF_REGATTA_ENABLED, false)
							.commit();
				}
				finish();
			}
		});

		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.leftMargin = 2;
		linearLayoutParams.rightMargin = 2;
		this.dialog.setContentView(generatePackageConfigurationView(accountList
				.toArray(new String[accountList.size()])), linearLayoutParams);
		this.dialog.show();
		// Blurs whatever is behind the dialog window.
		this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
	}

	@Override
	public void onResume() {
		super.onResume();
		// setChecked fires the checkbox listener when the state changes, so a saved true also
		// enables the spinner and the edit field.
		this.teilnahmeCheckBox.setChecked(this.app.sharedPreferences.getBoolean(SHAREDPREF_REGATTA_ENABLED, false));
		// Every id is compared to the saved name with no break, so the last match wins; without a
		// match the spinner keeps its current position.
		for (int i = 0; i < this.lineLabels.size(); i++) {
			if (this.lineLabels.get(i).equals(this.app.sharedPreferences.getString(SHAREDPREF_REGATTA_REGNAME, ""))) {
				this.regattaSpinner.setSelection(i);
			}
		}
		this.startNummerEdit.setText(this.app.sharedPreferences.getString(SHAREDPREF_REGATTA_REGSTARTNUMMER, ""));
	}

	public View generatePackageConfigurationView(String[] fieldsetStringArr) {
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		final List<PackageLine> lines = new ArrayList<PackageLine>();
		this.lineLabels = new ArrayList<String>();
		for (String fieldsetString : fieldsetStringArr) {
			// For example, "r1/Start no/int.4" gives id "r1", label "Start no", type Integer and
			// length 4. Fewer than three parts throws ArrayIndexOutOfBoundsException, and a
			// non-numeric length makes parseInt throw NumberFormatException.
			String[] fieldsetStringSplitted = fieldsetString.split("/");
			PackageLine line = new PackageLine();
			line.id = fieldsetStringSplitted[0];
			line.label = fieldsetStringSplitted[1];
			// The dot is escaped because split takes a regular expression.
			String[] fieldsetTypeStringSplitted = fieldsetStringSplitted[2].split("\\.");
			if (fieldsetTypeStringSplitted[0].equals("int")) {
				line.valueType = ValueType.Integer;
			} else if (fieldsetTypeStringSplitted[0].equals("float")) {
				line.valueType = ValueType.Float;
			} else {
				line.valueType = ValueType.String;
			}
			line.valueLength = Integer.parseInt(fieldsetTypeStringSplitted[1]);
			lines.add(line);
			this.lineLabels.add(line.id);
		}
		TextView caption = new TextView(this);
		caption.setText(R.string.tmp_regattadialog_checkbox);
		final TextView startNummerLabel = new TextView(this);
		// The first line sets the initial label and input filter; an empty array would throw
		// IndexOutOfBoundsException here.
		startNummerLabel.setText(lines.get(0).label);
		this.startNummerEdit = new EditText(this);
		textFilterSetzen(this.startNummerEdit, lines.get(0).valueType, lines.get(0).valueLength);

		this.regattaSpinner = new Spinner(this);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.lineLabels);
		this.regattaSpinner.setAdapter(spinnerArrayAdapter);
		this.regattaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A new selection switches the label and filter to that line and clears the field,
				// since the old text may not fit the new type or length.
				startNummerLabel.setText(lines.get(position).label);
				textFilterSetzen(startNummerEdit, lines.get(position).valueType, lines.get(position).valueLength);
				startNummerEdit.setText("");
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		this.teilnahmeCheckBox = new CheckBox(this);
		this.teilnahmeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				RegattaSelectionActivity.this.regattaSpinner.setEnabled(isChecked);
				RegattaSelectionActivity.this.startNummerEdit.setEnabled(isChecked);
			}
		});
		LinearLayout teilnahmeLinearLayout = new LinearLayout(this);
		teilnahmeLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		teilnahmeLinearLayout.addView(caption);
		TextView spacerTextView = new TextView(this);
		// The spacer's weight of 1 takes the free width and pushes the checkbox to the right edge.
		teilnahmeLinearLayout.addView(spacerTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		teilnahmeLinearLayout.addView(this.teilnahmeCheckBox);

		linearLayout.addView(teilnahmeLinearLayout);
		linearLayout.addView(this.regattaSpinner);

		LinearLayout startNummerLinearLayout = new LinearLayout(this);
		startNummerLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		startNummerLinearLayout.addView(startNummerLabel);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.leftMargin = 2;
		startNummerLinearLayout.addView(this.startNummerEdit, linearLayoutParams);

		linearLayout.addView(startNummerLinearLayout);
		// Both controls start disabled until the checkbox is ticked.
		this.regattaSpinner.setEnabled(false);
		this.startNummerEdit.setEnabled(false);
		this.teilnahmeCheckBox.requestFocus();
		return linearLayout;
	}

	private enum ValueType {
		Integer, Float, String
	}

	/**
	 * Holds one parsed "id/label/type.length" entry.
	 */
	private class PackageLine {
		public String id = null;
		public String label = null;
		public ValueType valueType = null;
		public int valueLength = 0;
	}

	public void textFilterSetzen(EditText editText, ValueType valueType, int valueLength) {
		// setFilters replaces the whole filter array, so switching lines never stacks filters.
		// Integer and Float differ only in the first NumericalFilter argument, and each type caps
		// the input at valueLength characters.
		switch (valueType) {
		case Integer:
			editText.setFilters(new InputFilter[]{
					new NumericalFilter(false, true, Long.MIN_VALUE, Long.MAX_VALUE),
					new InputFilter.LengthFilter(valueLength)});
			break;
		case Float:
			editText.setFilters(new InputFilter[]{
					new NumericalFilter(true, true, Long.MIN_VALUE, Long.MAX_VALUE),
					new InputFilter.LengthFilter(valueLength)});
			break;
		case String:
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(valueLength) });
			break;
		}
	}
}
