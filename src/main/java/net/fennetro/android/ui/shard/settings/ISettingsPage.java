/*
 * Contract for settings pages: view, title, icon, back-button flag, and back, close and visible
 * hooks.
 */
package net.fennetro.android.ui.shard.settings;

import android.view.View;

public interface ISettingsPage {
    public View getView();

    public String getTitle();

    public int getIcon();

    public boolean hasBackButton();

    public void onShardBackAction();

    public boolean onShardCloseAction();

    public void onVisible();
}
