package net.fennetro.android.ui.inputview.autocomplete;

/**
 * Allows customization of the checkBox for filtering.
 */
public interface I_FilterListItemCb {

  /**
   * Called when filter is activated
   */
  public void onFilterActivated();
  
  /**
   * Called when filter is deactivated
   */
  public void onFilterDeActivated();

  /**
   * Creates the info text.
   */
  public String createInfoText();
}
