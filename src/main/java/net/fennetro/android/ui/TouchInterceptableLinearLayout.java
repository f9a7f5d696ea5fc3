/*
 * LinearLayout that hands the decision to take over touch events from its children to a pluggable
 * interceptor. With no interceptor set it intercepts nothing, so children receive events as usual.
 */
package net.fennetro.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class TouchInterceptableLinearLayout extends LinearLayout {
  private OnInterceptTouchEvent interceptor = null;
  
  public TouchInterceptableLinearLayout (Context context) {
     super (context);
  }
  
  public TouchInterceptableLinearLayout (Context context, AttributeSet attrs) {
     super (context, attrs);
  }
  
  public TouchInterceptableLinearLayout (Context context, AttributeSet attrs, int defStyleAttr) {
     super (context, attrs, defStyleAttr);
  }
  
  public TouchInterceptableLinearLayout (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
     super (context, attrs, defStyleAttr, defStyleRes);
  }
  
  public void setTouchEventInterceptor (OnInterceptTouchEvent interceptor) {
    this.interceptor = interceptor;
  }
  
  @Override
  public boolean onInterceptTouchEvent (MotionEvent ev) {
    // Reads the field once so the null check and the call use the same interceptor even if it is
    // replaced in between.
    OnInterceptTouchEvent interceptor = this.interceptor;
    if (interceptor != null)
      return interceptor.intercept (ev);
    return false;
  }
  
  /**
   * Returning true from intercept makes the layout take over the gesture; the child that had it
   * receives a cancel event.
   */
  public interface OnInterceptTouchEvent {
    public boolean intercept (MotionEvent ev);
  }

}
