/*
 * Builds the favorites settings page with three rows: a button that opens a multi-select POI
 * config picker, and two checkboxes, all backed by the shard's SharedPreferences. The picker
 * writes its selection right away as a set of POI unique ids. The checkboxes are read once in the
 * constructor and written only by saveFields, which runs on both back and close. onVisible does
 * nothing, so the checkboxes are not reloaded while this instance lives.
 */
package net.fennetro.android.ui.shard.settings;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashSet;
import java.util.Set;

import net.fennetro.android.R;
import net.fennetro.android.ui.dialog.PoiConfigSelectDialog;
import net.fennetro.android.ui.quickinput.ButtonQIView;
import net.fennetro.android.ui.quickinput.CheckBoxQIView;
import net.fennetro.genui.PoiConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FavoritesPage implements ISettingsPage {

    private final
    Logger log = LoggerFactory.getLogger("FavoritesPage");
    private final SettingsShard settingsShard;
    private final ScrollView extendedPageScrollView;
    private ButtonQIView selectFavoritesBtn;
    private CheckBoxQIView alwaysAtGpsPos;
    private CheckBoxQIView  favoritesActive;

    public FavoritesPage(SettingsShard settingsShard) {
        this.settingsShard = settingsShard;
        final LinearLayout extendedPageLinearLayout = new LinearLayout(settingsShard.getContext());
        extendedPageLinearLayout.setOrientation(LinearLayout.VERTICAL);
        extendedPageScrollView = new ScrollView(settingsShard.getContext());
        extendedPageScrollView.addView(extendedPageLinearLayout);

        selectFavoritesBtn = new ButtonQIView(settingsShard.getContext());
        selectFavoritesBtn.setTitle(this.settingsShard.getContext().getString(R.string.settings_favorites_select));
        selectFavoritesBtn.setDescription(this.settingsShard.getContext().getString(R.string.settings_favorites_select_long));
        selectFavoritesBtn.setButtonLabel(this.settingsShard.getContext().getString(R.string.settings_favorites_select_btn));
        selectFavoritesBtn.setOnClickListener(view -> {
            final PoiConfigSelectDialog dialog = new PoiConfigSelectDialog(this.settingsShard.getContext());
            dialog.setIsMultiSelect(true);
            // Previously saved ids preselect entries in the picker. When the key has never been
            // written, the picker opens with nothing preselected.
            final Set<String> configs = settingsShard.sharedPreferences.getStringSet("config_favorite_poiconfigs", null);
            if (configs != null) {
                dialog.setPoiConfigsSelected(configs);
            }

            // Each confirmation replaces the whole stored set. An empty selection stores an empty
            // set, and duplicate ids collapse in the HashSet.
            dialog.setOnPoiConfigsSelectedListener(poiConfigs -> {
                Set<String> configsSet = new HashSet<>();
                for (PoiConfig poiConfig : poiConfigs) {
                    configsSet.add(poiConfig.getPoiUniqueId());
                }
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background.
                settingsShard.sharedPreferences.edit().putStringSet("config_favorite_poiconfigs", configsSet).apply();
            });
            // The dialog is shown only after its listener and preselection are set.
            dialog.show();
        });
        extendedPageLinearLayout.addView(selectFavoritesBtn);
        settingsShard.layoutInflater.inflate(R.layout.divider, extendedPageLinearLayout);

        // Always place favorites at GPS position
        alwaysAtGpsPos = new CheckBoxQIView(settingsShard.getContext());
        alwaysAtGpsPos.setTitle(settingsShard.getContext().getString(R.string.settings_favorites_create_at_gps_pos));
        alwaysAtGpsPos.setDescription(settingsShard.getContext().getString(R.string.settings_favorites_create_at_gps_pos_long));
        // Defaults to unchecked when the key has never been saved.
        alwaysAtGpsPos.setChecked(settingsShard.sharedPreferences.getBoolean("config_favorite_at_gps_pos", false));
        extendedPageLinearLayout.addView(alwaysAtGpsPos);
        settingsShard.layoutInflater.inflate(R.layout.divider, extendedPageLinearLayout);
        // Immediately create favorites active/inactive
        favoritesActive = new CheckBoxQIView(settingsShard.getContext());
        favoritesActive.setTitle(settingsShard.getContext().getString(R.string.settings_favorites_active));
        favoritesActive.setDescription(settingsShard.getContext().getString(R.string.settings_favorites_create_active_long));
        // Defaults to checked when the key has never been saved; this row is last and has no
        // divider after it.
        favoritesActive.setChecked(settingsShard.sharedPreferences.getBoolean("config_favorite_active", true));
        extendedPageLinearLayout.addView(favoritesActive);
    }

    @Override
    public View getView() {
        return extendedPageScrollView;
    }
    @Override
    public void onVisible() {
    }
    @Override
    public int getIcon() {
        return -1;
    }
    @SuppressWarnings("SameReturnValue")
    @Override
    public boolean hasBackButton() {
        return true;
    }
    @Override
    public String getTitle() {
        return settingsShard.getContext().getString(R.string.settings_category_favorites);
    }
    @Override
    public void onShardBackAction() {
        // Saves before moving back to the index page.
        saveFields();
        settingsShard.transitionRightToLeft(settingsShard.getIndexPage(), true);
    }
    @SuppressWarnings("SameReturnValue")
    @Override
    public boolean onShardCloseAction() {
        saveFields();
        return true;
    }
    private void saveFields() {
        // Both flags are written in a single edit and applied together.
        settingsShard.sharedPreferences
                .edit()
                .putBoolean("config_favorite_at_gps_pos", alwaysAtGpsPos.isChecked())
                .putBoolean("config_favorite_active", favoritesActive.isChecked())
                .apply();
    }
}
