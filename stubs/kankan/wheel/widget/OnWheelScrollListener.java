/*
 * Stand-in for kankan.wheel.widget.OnWheelScrollListener (android-wheel, not served by any
 * registry here): a drag of a wheel started or ended.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
