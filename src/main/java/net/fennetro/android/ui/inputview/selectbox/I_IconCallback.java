/*
 * Receives the Bitmap once an icon has finished loading.
 */
package net.fennetro.android.ui.inputview.selectbox;

import android.graphics.Bitmap;

public interface  I_IconCallback
{
  void onIconLoaded(Bitmap bitmap);
}
