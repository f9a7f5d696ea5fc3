/*
 * Wraps the AppCompat switch so code can change its checked state without firing the change
 * listener; the overridden setter records each listener so setCheckedSilently can detach it around
 * setChecked and reattach it.
 */
package net.fennetro.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

public class FennetroSwitch extends SwitchCompat {

  private CompoundButton.OnCheckedChangeListener theListener;

  public FennetroSwitch(Context context) {
    super(context);
  }

  public FennetroSwitch(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FennetroSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
    super.setOnCheckedChangeListener(listener);
    theListener = listener;
  }

  // changes the checked state without notifying the listener
  public void setCheckedSilently(boolean check) {
    // Detaching first stops setChecked from calling it; the recorded field then restores the last
    // listener, even null.
    super.setOnCheckedChangeListener(null);
    super.setChecked(check);
    super.setOnCheckedChangeListener(theListener);
  }

}
