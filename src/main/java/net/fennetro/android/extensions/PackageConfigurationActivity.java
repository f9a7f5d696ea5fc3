/*
 * Shows extension packages in a list, with one inflated row per package holding an icon, a
 * price-and-buy button, a title, a duration subtitle and a description. PackageAdapter builds the
 * rows from the list that onCreate passes to it. Every row reports itself disabled, so interaction
 * goes through the buttons inside the rows.
 */
package net.fennetro.android.extensions;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.fennetro.android.R;

public class PackageConfigurationActivity extends ListActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ListView lv = getListView();
		// Lets the buttons inside each row take focus.
		lv.setItemsCanFocus(true);
		// TODO: packageList should be populated / retrieved
		List<ExtensionPackage> packageList = null;
		setListAdapter(new PackageAdapter(this, 0, packageList));
	}

	private class PackageAdapter extends ArrayAdapter<ExtensionPackage> {
		/**
		 * Kept so that getView can index packages by position.
		 */
		private List<ExtensionPackage> packageList;

		public PackageAdapter(Context context, int textViewResourceId, List<ExtensionPackage> extensions) {
			super(context, textViewResourceId, extensions);
			this.packageList = extensions;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) PackageConfigurationActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call, and convertView is not reused.
			View packageRowView = inflater.inflate(R.layout.packagelist_row, null);

			final ExtensionPackage ep = this.packageList.get(position);
			// A null entry gives a row left with its layout defaults.
			if (ep != null) {
				ImageView packageIcon = (ImageView) packageRowView.findViewById(R.id.package_icon);
				Button packageBuyButton = (Button) packageRowView.findViewById(R.id.package_buy_button);

				TextView packageTitle = (TextView) packageRowView.findViewById(R.id.package_title);
				TextView packageDetails = (TextView) packageRowView.findViewById(R.id.package_details);

				TextView packageSubtitle = (TextView) packageRowView.findViewById(R.id.package_subtitle);

				Button packageOptionButton = (Button) packageRowView.findViewById(R.id.package_option_button);
				final LinearLayout packageOptionView = (LinearLayout) packageRowView.findViewById(R.id.package_option_container);

				packageIcon.setImageResource(R.drawable.packageicon);
				// "%.2f" keeps two decimal places: 4.5 becomes "4.50" and 12.99 stays "12.99". "%n"
				// adds a line separator before the "\nBuy" line.
				packageBuyButton.setText(ep.getCurrencySymbol() + String.format("%.2f%n", ep.getPrice()) + "\nBuy");

				// Falls back to the product id when the package has no title.
				packageTitle.setText(ep.getProductTitle());
				// getPackageDuration returns an empty string, so the subtitle is blank.
				packageSubtitle.setText(ep.getPackageDuration());
				packageDetails.setText(ep.getDescription());

				packageOptionButton.setText("more");
				packageOptionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (packageOptionView.getVisibility() == View.VISIBLE) {
							return;
						}
						packageOptionView.getVisibility();
					}
				});
			}

			return packageRowView;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Tells ListView to ask isEnabled per row, and that returns false for every position.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}
}
