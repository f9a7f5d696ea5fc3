/*
 * Builds the top-level settings menu from an inflated layout and sends a click on each entry to
 * the matching page held by SettingsShard. Eight entries pass their page to
 * settingsShard.checkPinLock, while the log and about entries skip it and call
 * transitionLeftToRight directly. The page holds no editable state, so its back and visible hooks
 * do nothing and close returns true.
 */
package net.fennetro.android.ui.shard.settings;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.fennetro.android.R;

/**
 * Public, unlike GuiPage. GuiPage's back action navigates here through
 * settingsShard.getIndexPage().
 */
public final class IndexPage implements ISettingsPage {

    private final SettingsShard settingsShard;

    private final ScrollView indexPageScrollView;

    /**
     * Entry rows found by id in the inflated layout. findViewById returns null for an id the
     * layout lacks, so the layout must contain every id used below, or the following
     * setOnClickListener call throws.
     */
    private final LinearLayout guiLayout;
    private final LinearLayout accountLayout;
    private final LinearLayout rtkLayout;
    private final LinearLayout locationsLayout;
    private final LinearLayout extendedLayout;
    private final LinearLayout favoritesLayout;
    private final LinearLayout audioLayout;
    private final LinearLayout mapManagerLayout;
    private final LinearLayout logviewLayout;
    private final LinearLayout aboutLayout;

    /**
     * Shows a formatted resource string with the application name filled in. It is set once in the
     * constructor.
     */
    private final TextView aboutTextView;

    public IndexPage(final SettingsShard settingsShard) {
        super();

        this.settingsShard = settingsShard;

        // Inflated with no parent, so the layout's root view is returned and can be cast. That
        // root must be a ScrollView, or the cast throws ClassCastException.
        indexPageScrollView = (ScrollView) settingsShard.layoutInflater.inflate(
                R.layout.shard_settings_index, null);

        guiLayout = indexPageScrollView.findViewById(R.id.settings_index_gui);
        // Each listener calls the shard's page getter at click time rather than keeping a page
        // reference taken during construction.
        guiLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Send to allow pin lock
                settingsShard.checkPinLock(settingsShard.getGuiPage());
            }
        });

        accountLayout = indexPageScrollView.findViewById(R.id.settings_index_account);
        accountLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                settingsShard.checkPinLock(settingsShard.getAccountPage());
            }
        });

        rtkLayout = indexPageScrollView.findViewById(R.id.settings_index_rtk);
        rtkLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                settingsShard.checkPinLock(settingsShard.getRtkPage());
            }
        });

        locationsLayout = indexPageScrollView.findViewById(R.id.settings_index_locations);
        locationsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                settingsShard.checkPinLock(settingsShard.getLocationsPage());
            }
        });

        extendedLayout = indexPageScrollView.findViewById(R.id.settings_index_extended);
        extendedLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                settingsShard.checkPinLock(settingsShard.getExtendedPage());
            }
        });

        favoritesLayout = indexPageScrollView.findViewById(R.id.settings_index_favorites);
        favoritesLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                settingsShard.checkPinLock(settingsShard.getFavoritesPage());
            }
        });

        audioLayout = indexPageScrollView.findViewById(R.id.settings_index_audio);
        audioLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                settingsShard.checkPinLock(settingsShard.getAudioPage());
            }
        });

        mapManagerLayout = indexPageScrollView.findViewById(R.id.settings_index_mapmanager);
        mapManagerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                settingsShard.checkPinLock(settingsShard.getMapManagerPage());
            }
        });

        logviewLayout = indexPageScrollView.findViewById(R.id.settings_index_show_log);
        logviewLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Slides from left to right, the opposite way to the right-to-left transition
                // GuiPage uses to come back here.
                settingsShard.transitionLeftToRight(settingsShard.getLogPage(), true);
            }
        });

        aboutLayout = indexPageScrollView.findViewById(R.id.settings_index_show_about);
        aboutLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                settingsShard.transitionLeftToRight(settingsShard.getAboutPage(), true);
            }
        });

        aboutTextView = indexPageScrollView.findViewById(R.id.settings_index_show_about_textview);
        // settingsShard.app.getAppName() is passed as the format argument of
        // R.string.settings_category_show_about_info.
        aboutTextView.setText(settingsShard.getContext().getString(
                R.string.settings_category_show_about_info,
                settingsShard.app.getAppName()));
    }

    @Override
    public View getView() {
        return indexPageScrollView;
    }

    @Override
    public String getTitle() {
        return settingsShard.getContext().getString(R.string.settings);
    }

    @Override
    public int getIcon() {
        // A real drawable id, unlike GuiPage's -1.
        return R.drawable.am_config;
    }

    @Override
    public boolean hasBackButton() {
        // This page has no back button.
        return false;
    }

    /**
     * Left empty because hasBackButton returns false for this page.
     */
    @Override
    public void onShardBackAction() {
    }

    @Override
    public boolean onShardCloseAction() {
        // Nothing here needs saving, so closing proceeds with true.
        return true;
    }

    /**
     * Nothing is reloaded, because the entries and the about text are fixed once the constructor
     * finishes.
     */
    @Override
    public void onVisible() {
        // Do nothing
    }

}
