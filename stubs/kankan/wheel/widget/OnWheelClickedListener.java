/*
 * Stand-in for kankan.wheel.widget.OnWheelClickedListener (android-wheel, not served by any
 * registry here): an item of a wheel was tapped.
 */
package kankan.wheel.widget;

public interface OnWheelClickedListener {

    void onItemClicked(WheelView wheel, int itemIndex);
}
