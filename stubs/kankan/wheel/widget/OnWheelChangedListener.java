/*
 * Stand-in for kankan.wheel.widget.OnWheelChangedListener (android-wheel, not served by any
 * registry here): the current item of a wheel changed.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
