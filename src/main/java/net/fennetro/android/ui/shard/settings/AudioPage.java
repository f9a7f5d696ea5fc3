/*
 * Shows three voice-related toggles and a help button. The constructor builds the rows and sets
 * each checkbox from SharedPreferences right away. saveFields writes all three back when the user
 * leaves by back or close, then syncs the voice-control action-bar item with the first checkbox.
 * onVisible reloads nothing, so the checkboxes show the values read at construction plus any edits
 * made since.
 */
package net.fennetro.android.ui.shard.settings;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.ui.quickinput.ButtonQIView;
import net.fennetro.android.ui.quickinput.CheckBoxQIView;
import net.fennetro.android.util.FileUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioPage implements ISettingsPage {
	private final Logger log = LoggerFactory.getLogger("AudioPage");

	private final SettingsShard settingsShard;
	private final ScrollView audioPagePageScrollView;
	private CheckBoxQIView chkEnableVoiceControl;
	private CheckBoxQIView chkEnableReadback;
	private CheckBoxQIView chkEnableBtButton;
	private ButtonQIView btnShowSpeechHelp;

	public AudioPage(final SettingsShard settingsShard) {
		this.settingsShard = settingsShard;

		final LinearLayout generalPageLinearLayout = new LinearLayout(this.settingsShard.getContext());
		generalPageLinearLayout.setOrientation(LinearLayout.VERTICAL);
		this.audioPagePageScrollView = new ScrollView(this.settingsShard.getContext());
		this.audioPagePageScrollView.addView(generalPageLinearLayout);

		this.chkEnableVoiceControl = new CheckBoxQIView(this.settingsShard.getContext());
		this.chkEnableVoiceControl.setTitle(R.string.settings_audio_enable_voicecontrol);
		this.chkEnableVoiceControl.setDescription(R.string.settings_audio_enable_voicecontrol_long);
		// The voice-control default comes from an OEM boolean resource, so a missing key follows
		// the build's resource value. Readback defaults to true and the Bluetooth button scan to
		// false.
		this.chkEnableVoiceControl.setChecked(settingsShard.sharedPreferences.getBoolean(
			"config_enable_voice_control",
			settingsShard.getContext().getResources().getBoolean(R.bool.oem_app_default_voice_control_enabled)
		));
		generalPageLinearLayout.addView(this.chkEnableVoiceControl);

		this.settingsShard.layoutInflater.inflate(R.layout.divider, generalPageLinearLayout);

		this.chkEnableReadback = new CheckBoxQIView(this.settingsShard.getContext());
		this.chkEnableReadback.setTitle(R.string.settings_audio_enable_readback);
		this.chkEnableReadback.setDescription(R.string.settings_audio_enable_readback_long);
		this.chkEnableReadback.setChecked(settingsShard.sharedPreferences.getBoolean(
			"config_enable_voice_readback",
			true
		));
		generalPageLinearLayout.addView(this.chkEnableReadback);

		this.settingsShard.layoutInflater.inflate(R.layout.divider, generalPageLinearLayout);

		this.chkEnableBtButton = new CheckBoxQIView(this.settingsShard.getContext());
		this.chkEnableBtButton.setTitle(R.string.settings_audio_enable_bt_scan);
		this.chkEnableBtButton.setDescription(R.string.settings_audio_enable_bt_scan_long);
		this.chkEnableBtButton.setChecked(settingsShard.sharedPreferences.getBoolean(
			"config_enable_voice_button_scan",
			false
		));
		generalPageLinearLayout.addView(this.chkEnableBtButton);

		this.settingsShard.layoutInflater.inflate(R.layout.divider, generalPageLinearLayout);

		this.btnShowSpeechHelp = new ButtonQIView(this.settingsShard.getContext());
		this.btnShowSpeechHelp.setTitle(R.string.settings_audio_show_help);
		this.btnShowSpeechHelp.setButtonLabel("?");
		this.btnShowSpeechHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					final String path = FileUtils.getLocalizedHelpAssetFile("htmlhelp/speech/help.html");
					final WebView webView = new WebView(settingsShard.getContext());
					webView.getSettings().setLoadWithOverviewMode(true);
					final AlertDialog webviewDialog = new AlertDialog.Builder(settingsShard.getContext())
						.setView(webView)
						.create();
					// The window attributes are copied, widened to full width and height, and
					// applied only after show(), once the dialog window is displayed.
					final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.copyFrom(webviewDialog.getWindow().getAttributes());
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.MATCH_PARENT;
					webviewDialog.show();
					webviewDialog.getWindow().setAttributes(lp);
					webView.loadUrl("file:///android_asset/" + path);
				} catch(final Throwable t) {
					// Any failure while building or showing the help dialog is sent to the crash
					// reporter instead of escaping the click handler.
					CrashReportSenderFennetro.instance().onExceptionMainThread(AudioPage.this, "button", t);
				}
			}
		});
		generalPageLinearLayout.addView(this.btnShowSpeechHelp);
	}

	@Override
	public View getView() {
		return this.audioPagePageScrollView;
	}

	@Override
	public String getTitle() {
		return this.settingsShard.getContext().getString(R.string.settings_category_audio);
	}

	@Override
	public int getIcon() {
		return -1;
	}

	@Override
	public void onVisible() {
	}

	@Override
	public void onShardBackAction() {
		saveFields();
		this.settingsShard.transitionRightToLeft(this.settingsShard.getIndexPage(), true);
	}

	@Override
	public boolean onShardCloseAction() {
		saveFields();
		return true;
	}

	/**
	 * Each key is written through its own editor and apply call, and all three take the current
	 * checkbox states, whether or not they changed.
	 */
	private void saveFields() {
		// apply settings - simply take ".checked" value
		this.settingsShard.sharedPreferences.edit().putBoolean(
			"config_enable_voice_control",
			this.chkEnableVoiceControl.isChecked()
		).apply();

		this.settingsShard.sharedPreferences.edit().putBoolean(
			"config_enable_voice_readback",
			this.chkEnableReadback.isChecked()
		).apply();

		this.settingsShard.sharedPreferences.edit().putBoolean(
			"config_enable_voice_button_scan",
			this.chkEnableBtButton.isChecked()
		).apply();

		// adapt the main toolbar active state
		FennetroApplication.instance().getFennetroActivity().getActionBarItemVoiceControl().setIsActive(this.chkEnableVoiceControl.isChecked());
	}

	@Override
	public boolean hasBackButton() {
		return true;
	}
}
