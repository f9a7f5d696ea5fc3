/*
 * Binds a filter checkbox, its label and an optional info text, all inside one layout, to an
 * I_FilterListItemCb. The constructor sets the initial checked state, fills the info text from the
 * callback, and installs one shared click listener on all three views. When the checkbox is
 * clicked, its new checked state decides whether the callback receives onFilterActivated or
 * onFilterDeActivated.
 */
package net.fennetro.android.ui.inputview.selectbox;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.ui.inputview.autocomplete.I_FilterListItemCb;

public class FilterCheckBoxWrapper
{
  private final I_FilterListItemCb filterListItemCb;
  private final LinearLayout       layout;
  private final CheckBox           checkBox;
  private final TextView           labelTextView;
  private final TextView           infoTextView;


  public FilterCheckBoxWrapper(final I_FilterListItemCb listInputSelectBox,
                               final LinearLayout layout,
                               final TextView labelTextView,
                               final CheckBox checkBox,
                               final TextView infoTextView,
                               final boolean filterChecked)
  {
    this.filterListItemCb = listInputSelectBox;

    this.layout = layout;
    this.labelTextView = labelTextView;
    this.checkBox = checkBox;
    this.infoTextView = infoTextView;

    checkBox.setChecked(filterChecked);
    // This runs after filterListItemCb is assigned, because the info text is built by that
    // callback.
    updateInfoField();

    View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      try {
        // Only a click on the checkbox itself reaches the callback, and by then the click has
        // already toggled it. Clicks on the label or info text run this listener with no effect.
        if (v == FilterCheckBoxWrapper.this.checkBox)
          if (isFilterActive())
            listInputSelectBox.onFilterActivated();
          else
            listInputSelectBox.onFilterDeActivated();
      } catch (Throwable t) {
        // Any throwable goes to the crash reporter instead of leaving the click handler.
        CrashReportSenderFennetro.instance().onExceptionMainThread(FilterCheckBoxWrapper.this, "", t);
      }
      }
    };
    labelTextView.setOnClickListener(clickListener);
    checkBox.setOnClickListener(clickListener);
    if (infoTextView != null)
      infoTextView.setOnClickListener(clickListener);
  }

  public void setVisibility(int visibility)

  {
    layout
        .setVisibility(visibility);

  }

  public void updateInfoField() {
    // With no info view, there is nothing to refresh.
    if (infoTextView == null)
      return;
    String infoText = filterListItemCb.createInfoText();
    this.infoTextView.setText(infoText);
  }

  public boolean isFilterActive()
  {
    return checkBox.isChecked();
  }

  public CheckBox getCheckBox() {
    return checkBox;
  }

}
