package net.fennetro.android.util;

import android.view.MotionEvent;
import android.view.View;

public class PoiNestedScrollingHelper {

  /**
   * touchRange means x lies in the rightmost tenth of the view. With left 0 and right 1000, that
   * is x from 900 to 1000. The parent interception is changed only on DOWN and UP; MOVE leaves it
   * as set.
   */
  public static boolean performNestedScroll(final MotionEvent event, final View vgScroller, final boolean isElementActive)
  {
    int action = event.getAction();
    boolean touchRange = event.getX() <= vgScroller.getRight() && event.getX() >= vgScroller.getLeft() + (vgScroller.getRight()-vgScroller.getLeft())*0.9;
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        if (!isElementActive || !touchRange) {
          // outside the active zone: keep the parent from intercepting
          vgScroller.getParent().requestDisallowInterceptTouchEvent(true);
        }
        break;
      case MotionEvent.ACTION_MOVE:
        break;
      case MotionEvent.ACTION_UP:
        if (!isElementActive || !touchRange) {
          // let the parent intercept again
          vgScroller.getParent().requestDisallowInterceptTouchEvent(false);
        }
        break;
    }
    // only touches when we are not in the active zone get ignored
    return !isElementActive || !touchRange;
  }
}
