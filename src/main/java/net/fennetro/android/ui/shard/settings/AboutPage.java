/*
 * Builds the read-only About screen of the settings shard. The constructor inflates the about
 * layout once and fills its text views from OEM strings, package info, a device ID and the
 * application's account data. getView then returns that same ScrollView every time. onVisible does
 * nothing, so the texts show the state at construction. Back returns to the shard's index page,
 * and closing always succeeds.
 */
package net.fennetro.android.ui.shard.settings;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.oem.OEMProvider;
import net.fennetro.android.service.DeviceInfo;

final class AboutPage implements ISettingsPage {
	private final SettingsShard settingsShard;
	private final ScrollView scrollView;
	
	public AboutPage(final SettingsShard settingsShard) {
		this.settingsShard = settingsShard;
		// Inflated with a null parent, so the scroll view stays detached until the shard attaches
		// the view that getView returns.
		this.scrollView = (ScrollView) this.settingsShard.layoutInflater.inflate(R.layout.about_view, null);
		
		final OEMProvider oemProvider = this.settingsShard.app.oemProvider;
		String oemString = oemProvider.getDynamicOEMString("app_name");
		
		// display about info
		((TextView) scrollView.findViewById(R.id.about_title)).setText(oemString);
		((TextView) scrollView.findViewById(R.id.about_version)).setText("2.9.5.3016");
		((TextView) scrollView.findViewById(R.id.about_copyright)).setText(this.settingsShard.getContext().getString(R.string.about_copyright, 
				oemProvider.getDynamicOEMString("app_copyright")));
		
		((TextView) scrollView.findViewById(R.id.about_authors)).setText(this.settingsShard.getContext().getString(R.string.about_authors, 
				oemProvider.getDynamicOEMString("app_developer")));

		// The whole version block shares one try. A failure, such as a missing package entry or a
		// failed device ID lookup, skips the setVisibility call and leaves the version-code view
		// as the layout defines it, while the rest of the page still fills in.
		try {
			final int codeVersion = this.settingsShard.getContext().getPackageManager().
					getPackageInfo(this.settingsShard.getContext().getPackageName(), 0).versionCode;
			String codeVersionText = this.settingsShard.getContext().getString(R.string.about_versioncode);
			// Each added piece after this starts on a new line; with a versionCode of 42, the
			// first line reads the localized label followed by " 42".
			codeVersionText += " " + codeVersion;
			codeVersionText += "\nFlavour: Examplesoft";
			codeVersionText += "\nAppId: net.fennetro.android";
			codeVersionText += "\nDBVer: 59";
			
			// display device guid
			final DeviceInfo deviceInfo = new DeviceInfo(null, null);
			final String deviceguid = deviceInfo.findDeviceID();
			codeVersionText += "\nDevice-GUID: " + deviceguid;
			final TextView versionCode = (TextView) scrollView.findViewById(R.id.about_versioncode);
			versionCode.setText(codeVersionText);
			versionCode.setVisibility(View.VISIBLE);
		}
		catch (final Throwable t) {
			// The page itself is passed as the reporting source; the warning is logged after the
			// report is sent.
			CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
			this.settingsShard.log.warn("Could not retrieve Package Version Code. The Version Code will not be visible to the end-user.");
		}

		((TextView) scrollView.findViewById(R.id.about_legal)).setText(this.settingsShard.getContext().getString(
				R.string.about_legal, oemProvider.getDynamicOEMString("app_support_mail")));
		
		final String portalUri = oemProvider.getDynamicOEMString("app_portal_url");
		final TextView tvPortalUrl = (TextView) scrollView.findViewById(R.id.about_portalurldetails);
		// The format string gets four arguments in this order: portal URL, login name, generated
		// password and end date. An empty end date is replaced by the localized unlimited-account
		// text.
		tvPortalUrl.setText(this.settingsShard.getContext().getString(R.string.about_portalurldetails, portalUri, 
				this.settingsShard.app.getLoginName(), this.settingsShard.app.getPasswordGenerated(),
				this.settingsShard.app.getEndDate().equals("") ? settingsShard.getContext().getString(R.string.lang_account_unlimited) : this.settingsShard.app.getEndDate()));
		
		// portal url related text fields (including the heading) are hidden for this flavour
		if ("Examplesoft".toLowerCase().contains("examplesoft")) {
			scrollView.findViewById(R.id.about_portalurl).setVisibility(View.GONE);
			tvPortalUrl.setVisibility(View.GONE);
		}
	}
	
	@Override
	public View getView() {
		return this.scrollView;
	}
	
	@Override
	public String getTitle() {
		return this.settingsShard.getContext().getString(R.string.settings_category_show_about_info, 
				this.settingsShard.app.getAppName());
	}
	
	@Override
	public int getIcon() {
		return R.drawable.launcher_icon;
	}
	
	@Override
	public void onVisible() {
		return;
	}
	
	@Override
	public void onShardBackAction() {
		// There are no editable fields, so back only slides to the index page without saving.
		this.settingsShard.transitionRightToLeft(this.settingsShard.getIndexPage(), true);
	}
	
	@Override
	public boolean onShardCloseAction() {
		// Returning true lets the shard close with no work done here.
		return true;
	}
	
	@Override
	public boolean hasBackButton() {
		return true;
	}
}
