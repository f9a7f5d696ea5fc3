/*
 * Builds the user-interface settings page as one vertical list of quick-input controls inside a
 * ScrollView, with a divider inflated after most controls. onVisible loads each control's value
 * from KeyValueSettingsStore, taking defaults from PreferenceKeys constants, OEM resources or
 * literals. saveFields writes the same values back in one chained call that ends in a single
 * commitSettings. The back action and the close action both call saveFields before anything else,
 * so leaving the page by either route keeps the edits. The download button skips the settings
 * store and asks the application's service to run an app update.
 */
package net.fennetro.android.ui.shard.settings;

import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.misc.PreferenceKeys;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.android.ui.quickinput.ButtonQIView;
import net.fennetro.android.ui.quickinput.CheckBoxQIView;
import net.fennetro.android.ui.quickinput.EditTextQIView;
import net.fennetro.android.ui.quickinput.SelectBoxQIView;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.genui.PoiListItem;
import net.fennetro.genui.PoiListItemManager;

/**
 * Package-private page owned by a SettingsShard, whose context, layoutInflater and page navigation
 * it uses throughout.
 */
final class GuiPage implements ISettingsPage {

    private final SettingsShard settingsShard;

    /**
     * Root view returned by getView. It holds the single vertical LinearLayout to which every
     * control and divider is appended, so the whole page scrolls as one.
     */
    private final ScrollView guiPageScrollView;

    /**
     * Each control is created once in the constructor, filled by onVisible and read back by
     * saveFields. Adding a setting therefore means changing all three places and keeping the same
     * store key and scope in both onVisible and saveFields.
     */
    private CheckBoxQIView fontsizeQi;
    private SelectBoxQIView autoTranslateQi;
    private CheckBoxQIView notificationQi;
    private CheckBoxQIView vibrateInBackgroundQi;
    private CheckBoxQIView tabletShardModeQi;
    private CheckBoxQIView bootloaderQi;
    private SelectBoxQIView keepScreenOnQi;
    private EditTextQIView appPinQi;
    private CheckBoxQIView autoupdateQi;
    private ButtonQIView downloadLatestQi;
    private CheckBoxQIView isColorBlind;

    /**
     * Controls are appended in display order. inflate(R.layout.divider, guiPageLinearLayout)
     * attaches the divider to the layout because a parent is passed, so its return value is not
     * needed.
     */
    public GuiPage(final SettingsShard settingsShard) {
        super();

        this.settingsShard = settingsShard;

        final LinearLayout guiPageLinearLayout = new LinearLayout(settingsShard.getContext());
        guiPageLinearLayout.setOrientation(LinearLayout.VERTICAL);

        guiPageScrollView = new ScrollView(settingsShard.getContext());
        guiPageScrollView.addView(guiPageLinearLayout);

        fontsizeQi = new CheckBoxQIView(settingsShard.getContext());
        fontsizeQi.setTitle(settingsShard.getContext().getString(R.string.config_fontsize_large));
        guiPageLinearLayout.addView(fontsizeQi);

        settingsShard.layoutInflater.inflate(R.layout.divider, guiPageLinearLayout);

        autoTranslateQi = new SelectBoxQIView(settingsShard.getContext());
        autoTranslateQi.setTitle(R.string.config_autotranslate);
        autoTranslateQi.setDescription(R.string.config_autotranslate_long);
        // saveFields stores the key of the selected item, not its label, under
        // config_autotranslate_language. onVisible restores the selection by that stored key.
        autoTranslateQi
                .setItems(":-;af:Afrikaans;ar:Arabic;be:Belarusian;bg:Bulgarian;bn:Bengali;ca:Catalan;cs:Czech;cy:Welsh;da:Danish;de:German;el:Greek;en:English;eo:Esperanto;es:Spanish;et:Estonian;fa:Persian;fi:Finnish;fr:French;ga:Irish;gl:Galician;gu:Gujarati;he:Hebrew;hi:Hindi;hr:Croatian;ht:Haitian;hu:Hungarian;id:Indonesian;is:Icelandic;it:Italian;ja:Japanese;ka:Georgian;kn:Kannada;ko:Korean;lt:Lithuanian;lv:Latvian;mk:Macedonian;mr:Marathi;ms:Malay;mt:Maltese;nl:Dutch;no:Norwegian;pl:Polish;pt:Portuguese;ro:Romanian;ru:Russian;sk:Slovak;sl:Slovenian;sq:Albanian;sv:Swedish;sw:Swahili;ta:Tamil;te:Telugu;th:Thai;tl:Tagalog;tr:Turkish;uk:Ukrainian;ur:Urdu;vi:Vietnamese;zh:Chinese;");
        guiPageLinearLayout.addView(autoTranslateQi);

        settingsShard.layoutInflater.inflate(R.layout.divider, guiPageLinearLayout);

        notificationQi = new CheckBoxQIView(settingsShard.getContext());
        notificationQi.setTitle(settingsShard.getContext().getString(R.string.config_service_keep_running));
        notificationQi.setDescription(settingsShard.getContext().getString(
                R.string.config_service_keep_running_long));
        guiPageLinearLayout.addView(notificationQi);

        settingsShard.layoutInflater.inflate(R.layout.divider, guiPageLinearLayout);

        vibrateInBackgroundQi = new CheckBoxQIView(settingsShard.getContext());
        vibrateInBackgroundQi.setTitle(R.string.config_service_vibrate_in_background);
        vibrateInBackgroundQi.setDescription(R.string.config_service_vibrate_in_background_long);
        guiPageLinearLayout.addView(vibrateInBackgroundQi);

        settingsShard.layoutInflater.inflate(R.layout.divider, guiPageLinearLayout);

        tabletShardModeQi = new CheckBoxQIView(settingsShard.getContext());
        tabletShardModeQi.setTitle(settingsShard.getContext().getString(R.string.settings_gui_tabletmode));
        tabletShardModeQi.setDescription(settingsShard.getContext().getString(
                R.string.settings_gui_tabletmode_long));
        guiPageLinearLayout.addView(tabletShardModeQi);

        settingsShard.layoutInflater.inflate(R.layout.divider, guiPageLinearLayout);

        bootloaderQi = new CheckBoxQIView(settingsShard.getContext());
        bootloaderQi.setTitle(settingsShard.getContext().getString(R.string.config_service_autostart));
        bootloaderQi.setDescription(settingsShard.getContext().getString(
                R.string.config_service_autostart_long));
        guiPageLinearLayout.addView(bootloaderQi);

        settingsShard.layoutInflater.inflate(R.layout.divider, guiPageLinearLayout);

        keepScreenOnQi = new SelectBoxQIView(settingsShard.getContext());
        keepScreenOnQi.setTitle(R.string.config_keep_screen_on);
        keepScreenOnQi.setDescription(R.string.config_keep_screen_on_long);

        // Each PoiListItem pairs a key with a localized label. The key is what saveFields writes
        // under config_keep_screen_on_select and what onVisible must match, so changing a key here
        // changes the stored value.
        final PoiListItemManager keepScreenOnQiLvim = new PoiListItemManager();
        keepScreenOnQiLvim.addPoiListItem(new PoiListItem("config_keep_screen_on_never", settingsShard
                .getContext().getString(R.string.config_keep_screen_on_never)));
        keepScreenOnQiLvim.addPoiListItem(new PoiListItem("config_keep_screen_on_always", settingsShard
                .getContext().getString(R.string.config_keep_screen_on_always)));
        keepScreenOnQiLvim.addPoiListItem(new PoiListItem("config_keep_screen_on_charging", settingsShard
                .getContext().getString(R.string.config_keep_screen_on_charging)));
        keepScreenOnQiLvim.addPoiListItem(new PoiListItem("config_keep_screen_on_rs232eh", settingsShard
                .getContext().getString(R.string.config_keep_screen_on_rs232eh)));
        keepScreenOnQi.setItems(keepScreenOnQiLvim);

        guiPageLinearLayout.addView(keepScreenOnQi);

        settingsShard.layoutInflater.inflate(R.layout.divider, guiPageLinearLayout);

        appPinQi = new EditTextQIView(settingsShard.getContext());
        appPinQi.setTitle(settingsShard.getContext().getString(R.string.settings_gui_pin_lock_settings));
        appPinQi.setDescription(settingsShard.getContext().getString(
                R.string.settings_gui_pin_lock_settings_long));
        // The password variation masks the PIN while it is typed. saveFields stores the text in
        // ACCOUNT_INTERNAL scope, apart from the APP-scoped flags.
        appPinQi.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        guiPageLinearLayout.addView(appPinQi);

        settingsShard.layoutInflater.inflate(R.layout.divider, guiPageLinearLayout);

        autoupdateQi = new CheckBoxQIView(settingsShard.getContext());
        autoupdateQi.setTitle(settingsShard.getContext().getString(R.string.config_autoupdate));
        autoupdateQi
                .setDescription(settingsShard.getContext().getString(R.string.config_autoupdate_long));
        guiPageLinearLayout.addView(autoupdateQi);

        // No divider comes before this button, so it sits directly under the auto-update checkbox.
        // Its button is made 48dp square by converting both sides with ScreenDpi.dpToPixel.
        downloadLatestQi = new ButtonQIView(settingsShard.getContext());
        downloadLatestQi.setTitle(R.string.config_update_now);
        downloadLatestQi.setButtonBackgroundResource(R.drawable.ic_baseline_download_24);
        downloadLatestQi.getButton().getLayoutParams().height = ScreenDpi.dpToPixel(48);
        downloadLatestQi.getButton().getLayoutParams().width = ScreenDpi.dpToPixel(48);

        // A click starts an update at once. It does not depend on the autoupdate checkbox and does
        // not save the page first.
        downloadLatestQi.setOnClickListener(view -> performInstallLatestApp());
        guiPageLinearLayout.addView(downloadLatestQi);

        settingsShard.layoutInflater.inflate(R.layout.divider, guiPageLinearLayout);

        isColorBlind = new CheckBoxQIView(settingsShard.getContext());
        isColorBlind.setTitle(settingsShard.getContext().getString(R.string.config_is_colorblind));
        isColorBlind.setDescription(settingsShard.getContext().getString(R.string.config_is_colorblind_long));
        guiPageLinearLayout.addView(isColorBlind);

        settingsShard.layoutInflater.inflate(R.layout.divider, guiPageLinearLayout);
    }

    @Override
    public View getView() {
        return guiPageScrollView;
    }

    @Override
    public String getTitle() {
        return settingsShard.getContext().getString(R.string.settings_category_gui);
    }

    /**
     * Returns -1 rather than a drawable resource id, unlike IndexPage, which returns
     * R.drawable.am_config.
     */
    @Override
    public int getIcon() {
        return -1;
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }

    /**
     * Saves first, so edits reach the store before the shard slides back to its index page.
     */
    @Override
    public void onShardBackAction() {
        saveFields();
        settingsShard.transitionRightToLeft(settingsShard.getIndexPage(), true);
    }

    /**
     * Saves every field, then returns true.
     */
    @Override
    public boolean onShardCloseAction() {
        saveFields();
        return true;
    }

    /**
     * Reads every value fresh each time it runs, which overwrites any unsaved changes still
     * showing in the controls. Most reads use the store's getters that take no scope. The
     * keep-screen-on and PIN reads name ACCOUNT and ACCOUNT_INTERNAL, the same scopes saveFields
     * writes them to.
     */
    @Override
    public void onVisible() {
        fontsizeQi.setChecked(KeyValueSettingsStore.instance().getBoolean(
                "config_fontsize_large", false));
        autoTranslateQi.setSelectedItem(KeyValueSettingsStore.instance().getString(
                "config_autotranslate_language", ""));
        notificationQi.setChecked(KeyValueSettingsStore.instance().getBoolean(
                "config_service_keep_running", PreferenceKeys.BOOLEAN_SHOW_NOTIFICATION_DEFAULT));
        tabletShardModeQi.setChecked(KeyValueSettingsStore.instance().getBoolean(
                "config_override_display_mode_is_tablet", false));
        bootloaderQi
                .setChecked(KeyValueSettingsStore.instance().getBoolean(
                        "config_service_autostart",
                        PreferenceKeys.BOOLEAN_SERVICE_BOOTLOADER_DEFAULT));

        // The default comes from an OEM string resource, so a build can preset which
        // keep-screen-on key is selected when nothing is stored. It must equal one of the item
        // keys added in the constructor.
        final String keepScreenOnSelected = settingsShard.getContext().getString(
                R.string.oem_keep_screen_on_by_default);
        keepScreenOnQi.setSelectedItem(KeyValueSettingsStore.instance().getString(
                KeyValueSettingsStore.Scope.ACCOUNT, "config_keep_screen_on_select",
                keepScreenOnSelected));

        appPinQi.setText(KeyValueSettingsStore.instance().getString(
                KeyValueSettingsStore.Scope.ACCOUNT_INTERNAL, "config_pin_settings", ""));

        autoupdateQi.setChecked(KeyValueSettingsStore.instance().getBoolean(
                "config_autoupdate", PreferenceKeys.BOOLEAN_AUTOUPDATE_DEFAULT));

        // The font-size description is set only here, from the checked state just loaded. It is
        // not changed when the box is toggled later on this page.
        if (fontsizeQi.isChecked()) {
            fontsizeQi.setDescription(settingsShard.getContext().getString(
                    R.string.config_fontsize_large_on));
        } else {
            fontsizeQi.setDescription(settingsShard.getContext().getString(
                    R.string.config_fontsize_large_off));
        }

        // The vibrate-in-background default is a boolean resource read through the application
        // instance rather than the shard's context.
        final boolean defaultVibrateInBackgroundValue = FennetroApplication.instance().getResources().getBoolean(R.bool.oem_vibrate_in_background);
        vibrateInBackgroundQi.setChecked(KeyValueSettingsStore.instance().getBoolean("config_service_vibrate_in_background", defaultVibrateInBackgroundValue));
        isColorBlind.setChecked(KeyValueSettingsStore.instance().getBoolean(
                "config_is_colorblind", false));

        // In the public Play Store variant these three controls are hidden. saveFields still
        // writes their values, which are the ones just loaded or their defaults.
        if (PreferenceKeys.IS_PUBLIC_PLAYSTORE_VARIANT) {
            notificationQi.setVisibility(View.GONE);
            bootloaderQi.setVisibility(View.GONE);

            autoupdateQi.setVisibility(View.GONE);

        }
    }

    /**
     * Writes ten values in one chain and commits once at the end, so keys and scopes here must
     * match those read in onVisible. getSelectedItem() is dereferenced for both select boxes, so
     * each box needs a selected item when this runs.
     */
    private void saveFields() {
        KeyValueSettingsStore.instance()
                .putBoolean(KeyValueSettingsStore.Scope.APP, "config_fontsize_large",
                        fontsizeQi.isChecked())
                .putString(
                        KeyValueSettingsStore.Scope.APP,
                        "config_autotranslate_language",
                        autoTranslateQi.getSelectedItem().getKey())
                .putBoolean(KeyValueSettingsStore.Scope.APP, "config_service_keep_running",
                        notificationQi.isChecked())
                .putBoolean(KeyValueSettingsStore.Scope.APP,
                        "config_override_display_mode_is_tablet",
                        tabletShardModeQi.isChecked())
                .putBoolean(KeyValueSettingsStore.Scope.APP, "config_service_autostart",
                        bootloaderQi.isChecked())
                .putString(KeyValueSettingsStore.Scope.ACCOUNT,
                        "config_keep_screen_on_select",
                        keepScreenOnQi.getSelectedItem().getKey())
                .putString(KeyValueSettingsStore.Scope.ACCOUNT_INTERNAL, "config_pin_settings", appPinQi.getText().toString())
                .putBoolean(KeyValueSettingsStore.Scope.APP, "config_autoupdate",
                        autoupdateQi.isChecked())
                .putBoolean(KeyValueSettingsStore.Scope.APP, "config_service_vibrate_in_background", vibrateInBackgroundQi.isChecked())
                .putBoolean(KeyValueSettingsStore.Scope.APP, "config_is_colorblind",
                        isColorBlind.isChecked()).commitSettings();
    }

    /**
     * Runs only from the download button. It goes through the application's service and touches no
     * settings, so no unsaved edits are written first.
     */
    private void performInstallLatestApp() {
        FennetroApplication.instance().service(true).performAppUpdate(true);
    }

}
