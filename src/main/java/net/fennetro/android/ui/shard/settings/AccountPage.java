/*
 * Lets the user edit account and connection settings. The constructor builds a vertical list of
 * quick-input rows separated by inflated dividers. onVisible loads each row from the shard's
 * SharedPreferences, and saveFields writes them back when the user leaves by back or close. Login,
 * password, server and port are not stored here; they go on a background thread to the
 * application's service through changeAppUser. Values are loaded in onVisible rather than in the
 * constructor, so each showing of the page reflects the current stored preferences.
 */
package net.fennetro.android.ui.shard.settings;

import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.ui.quickinput.CheckBoxQIView;
import net.fennetro.android.ui.quickinput.EditTextQIView;

final class AccountPage implements ISettingsPage {
	private final SettingsShard settingsShard;
	private final ScrollView accountPageScrollView;
	/**
	 * These rows have no access modifier, so they are package-private rather than private and can
	 * be reached by other classes in this settings package.
	 */
	EditTextQIView loginQi;
	EditTextQIView passwordQi;
	private CheckBoxQIView enableNfcLoginQi;
	EditTextQIView nfcTagIdQi;
	EditTextQIView serverQi;
	private EditTextQIView portQi;
	private EditTextQIView aliasQi;
	private EditTextQIView loginPrefixQi;
	private CheckBoxQIView terminalModeQi;
	private EditTextQIView logoutTimeoutQi;

	public AccountPage(final SettingsShard settingsShard) {
		this.settingsShard = settingsShard;

		final LinearLayout accountPageLinearLayout = new LinearLayout(this.settingsShard.getContext());
		accountPageLinearLayout.setOrientation(LinearLayout.VERTICAL);
		this.accountPageScrollView = new ScrollView(this.settingsShard.getContext());
		this.accountPageScrollView.addView(accountPageLinearLayout);
		
		// username
		this.loginQi = new EditTextQIView(this.settingsShard.getContext());
		this.loginQi.setTitle(this.settingsShard.getContext().getString(R.string.config_username));
		this.loginQi.setDescription(this.settingsShard.getContext().getString(R.string.config_username_long));
		accountPageLinearLayout.addView(this.loginQi);
		
		// Inflating with a parent and the default attach flag adds the divider straight into the
		// linear layout, so dividers fall between rows in call order.
		this.settingsShard.layoutInflater.inflate(R.layout.divider, accountPageLinearLayout);

		// password
		this.passwordQi = new EditTextQIView(this.settingsShard.getContext());
		this.passwordQi.setTitle(this.settingsShard.getContext().getString(R.string.config_password));
		this.passwordQi.setDescription(this.settingsShard.getContext().getString(R.string.config_password_long));
		this.passwordQi.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		accountPageLinearLayout.addView(this.passwordQi);

		this.settingsShard.layoutInflater.inflate(R.layout.divider, accountPageLinearLayout);
        
		// NFC support is read only once, at construction; the checkbox's description and
		// clickability stay as built for the life of the page.
		boolean isNfcSupported = this.settingsShard.app.getFennetroActivity().getNfcHandler().isNfcSupported();

		// enable nfc login
		this.enableNfcLoginQi = new CheckBoxQIView(this.settingsShard.getContext());
		this.enableNfcLoginQi.setTitle(this.settingsShard.getContext().getString(R.string.config_nfc_enabled));
		if (isNfcSupported)
			this.enableNfcLoginQi.setDescription(this.settingsShard.getContext().getString(R.string.config_nfc_enabled_long));
		else
			this.enableNfcLoginQi.setDescription(this.settingsShard.getContext().getString(R.string.system_nfc_unsupported));
		// Without NFC support the checkbox cannot be clicked and shows the unsupported message.
		// Its checked state is still loaded from preferences in onVisible and saved back in
		// saveFields.
		this.enableNfcLoginQi.setClickable(isNfcSupported);
		accountPageLinearLayout.addView(this.enableNfcLoginQi);

		// nfc token hint
		this.nfcTagIdQi = new EditTextQIView(this.settingsShard.getContext());
		this.nfcTagIdQi.setTitle(this.settingsShard.getContext().getString(R.string.config_nfc));
		this.nfcTagIdQi.setDescription(this.settingsShard.getContext().getString(R.string.config_nfc_long));
		// The tag ID is shown read-only. saveFields stores whatever this row displays, and that
		// value is cleared when the account or server info has changed.
		this.nfcTagIdQi.setEditable(false);
		accountPageLinearLayout.addView(this.nfcTagIdQi);
		
		this.settingsShard.layoutInflater.inflate(R.layout.divider, accountPageLinearLayout);

		// server
		this.serverQi = new EditTextQIView(this.settingsShard.getContext());
		this.serverQi.setTitle(this.settingsShard.getContext().getString(R.string.config_ip));
		this.serverQi.setDescription(this.settingsShard.getContext().getString(R.string.config_ip_long));
		accountPageLinearLayout.addView(this.serverQi);
		
		this.settingsShard.layoutInflater.inflate(R.layout.divider, accountPageLinearLayout);

		// port
		this.portQi = new EditTextQIView(this.settingsShard.getContext());
		this.portQi.setTitle(this.settingsShard.getContext().getString(R.string.config_port));
		this.portQi.setDescription(this.settingsShard.getContext().getString(R.string.config_port_long));
		// The port is stored as a string like every other text row; the number input type only
		// affects the keyboard offered for entry.
		this.portQi.setInputType(InputType.TYPE_CLASS_NUMBER);
		accountPageLinearLayout.addView(this.portQi);

		this.settingsShard.layoutInflater.inflate(R.layout.divider, accountPageLinearLayout);

		// alias
		this.aliasQi = new EditTextQIView(this.settingsShard.getContext());
		this.aliasQi.setTitle(this.settingsShard.getContext().getString(R.string.config_alias));
		this.aliasQi.setDescription(this.settingsShard.getContext().getString(R.string.config_alias_long));
		accountPageLinearLayout.addView(this.aliasQi);
		
		this.settingsShard.layoutInflater.inflate(R.layout.divider, accountPageLinearLayout);
		
		// terminal mode
		this.terminalModeQi = new CheckBoxQIView(this.settingsShard.getContext());
		this.terminalModeQi.setTitle(this.settingsShard.getContext().getString(R.string.config_terminal_mode));
		this.terminalModeQi.setDescription(this.settingsShard.getContext().getString(R.string.config_terminal_mode_long));
		accountPageLinearLayout.addView(this.terminalModeQi);
		
		this.settingsShard.layoutInflater.inflate(R.layout.divider, accountPageLinearLayout);

		// login prefix
		this.loginPrefixQi = new EditTextQIView(this.settingsShard.getContext());
		this.loginPrefixQi.setTitle(this.settingsShard.getContext().getString(R.string.config_login_prefix));
		this.loginPrefixQi.setDescription(this.settingsShard.getContext().getString(R.string.config_login_prefix_long));
		accountPageLinearLayout.addView(this.loginPrefixQi);

		this.settingsShard.layoutInflater.inflate(R.layout.divider, accountPageLinearLayout);

		// logout timeout
		this.logoutTimeoutQi = new EditTextQIView(this.settingsShard.getContext());
		this.logoutTimeoutQi.setInputTypeNumber();
		this.logoutTimeoutQi.setTitle(this.settingsShard.getContext().getString(R.string.config_logout_timeout));
		this.logoutTimeoutQi.setDescription(this.settingsShard.getContext().getString(R.string.config_logout_timeout_long));
		accountPageLinearLayout.addView(this.logoutTimeoutQi);
	}
	
	@Override
	public View getView() {
		return this.accountPageScrollView;
	}
	
	@Override
	public String getTitle() {
		return this.settingsShard.getContext().getString(R.string.settings_category_account);
	}
	
	@Override
	public int getIcon() {
		return -1;
	}
	
	@Override
	public void onVisible() {
		// Each text row defaults to "" when its key is missing, and both checkboxes default to
		// false.
		this.loginQi.setText(this.settingsShard.sharedPreferences.getString("config_user", ""));
		this.passwordQi.setText(this.settingsShard.sharedPreferences.getString("config_password", ""));
		this.enableNfcLoginQi.setChecked(this.settingsShard.sharedPreferences.getBoolean("config_nfc_enablelogin", false));
		this.nfcTagIdQi.setText(this.settingsShard.sharedPreferences.getString("config_nfc_tag_id", ""));
		this.serverQi.setText(this.settingsShard.sharedPreferences.getString("config_ip", ""));
		this.portQi.setText(this.settingsShard.sharedPreferences.getString("config_port", ""));
		this.aliasQi.setText(this.settingsShard.sharedPreferences.getString("config_alias", ""));
		this.loginPrefixQi.setText(this.settingsShard.sharedPreferences.getString("config_login_prefix", ""));
		this.terminalModeQi.setChecked(this.settingsShard.sharedPreferences.getBoolean("config_service_terminal_mode", false));
		this.logoutTimeoutQi.setText(this.settingsShard.sharedPreferences.getString("config_service_logout_timeout", ""));
	}
	
	@Override
	public void onShardBackAction() {
		// Fields are saved before the transition, so the preferences are already updated when the
		// index page appears.
		saveFields();
		this.settingsShard.transitionRightToLeft(this.settingsShard.getIndexPage(), true);
	}

	@Override
	public boolean onShardCloseAction() {
		saveFields();
		return true;
	}

	private void saveFields() {
		// Computed before the preference write below, because reading the stored flag afterwards
		// would return the new value. It is true only for a fresh enable: stored false and checked
		// now gives true, while stored true and checked now gives false.
		final boolean isNfcEnabledByLogin = this.enableNfcLoginQi.isChecked() && !this.settingsShard.sharedPreferences.getBoolean("config_nfc_enablelogin", false);

		// if server or auth related fields have changed, the nfc TagId is emptied on this
		// (settings) front end
		if (FennetroApplication.instance().hasAccountServerInfoChanged(this.loginQi.getText(), this.passwordQi.getText(), this.serverQi.getText(), this.portQi.getText())) {
			// The tag ID is cleared before the preference write, so the emptied value is what gets
			// stored under config_nfc_tag_id.
			this.nfcTagIdQi.setText("");
		}

		final String newLogin = this.loginQi.getText().trim();
		final String newPass = this.passwordQi.getText().trim();
		final String newIP = this.serverQi.getText().trim();
		final String newPort = this.portQi.getText().trim();

		// compare server-relevant data with the stored values; the result is not used
		final SharedPreferences loginPreferences = this.settingsShard.sharedPreferences;
		final boolean isNotRelevantChange =
				loginPreferences.getString("config_user", "").equals(newLogin)
				&& loginPreferences.getString("config_ip", "").equals(newIP)
				&& loginPreferences.getString("config_port", "").equals(newPort);

		// Only the non-credential rows go into preferences here, and they are stored untrimmed;
		// login, password, server and port are handed to the service instead.
		this.settingsShard.sharedPreferences.edit()
			.putBoolean("config_nfc_enablelogin", this.enableNfcLoginQi.isChecked())
			.putString("config_nfc_tag_id", this.nfcTagIdQi.getText())
			.putString("config_alias", this.aliasQi.getText())
			.putString("config_login_prefix", this.loginPrefixQi.getText())
			.putBoolean("config_service_terminal_mode", this.terminalModeQi.isChecked())
			.putString("config_service_logout_timeout", this.logoutTimeoutQi.getText())
			.apply();

		// The service call runs on a new thread, so saveFields returns without waiting for
		// changeAppUser. The trimmed values are final locals, which lets the anonymous class
		// capture them.
		new Thread() {
			@Override
			public void run() {
				AccountPage.this.settingsShard.app.service(true).changeAppUser(newLogin, newPass, newIP, newPort, true);
			}
		}.start();

		// only if the user newly enabled NFC login, the nfc handler is initialized again
		if (isNfcEnabledByLogin) {
			// The dialog-done flag is cleared before init, so init runs with the initial NFC
			// dialog marked as not done.
			settingsShard.app.getFennetroActivity().getNfcHandler().setInitialNfcDialogDone(false);
			settingsShard.app.getFennetroActivity().getNfcHandler().init();
		}
	}
	
	@Override
	public boolean hasBackButton() {
		return true;
	}
}
