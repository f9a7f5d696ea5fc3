/*
 * Shows shards as floating windows inside an AbsoluteLayout that the constructor adds to a
 * LinearLayout passed in by the caller. Each shard gets a container inflated from a frame layout,
 * stored in a map by shard id and placed at (20,20). openShard and closeShard show or hide that
 * container with a scale-and-fade animation and move focus. destroyShard drops it from the layout
 * and the map. Configuration, window-attribute and global-layout callbacks all run
 * resetLostWindows, which pulls each window back so part of its title stays on screen. hideShards
 * and unhideShards slide the whole parent layout out of view and back, based on how wide the
 * widest window is.
 */
package net.fennetro.android.ui.shard.manager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.ui.TouchInterceptableLinearLayout;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.ShardCloseReason;
import net.fennetro.android.ui.shard.ShardOpenReason;
import net.fennetro.android.util.ScreenDpi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowShardManager extends IShardManager {

    final Logger log = LoggerFactory.getLogger("WindowShardManager");

    private final LayoutInflater layoutInflater;
    private final DisplayMetrics mDisplayMetrics;
    private final WindowManager windowManager;
    /**
     * Holds every shard's outer layout, each one placed by the x and y of its
     * AbsoluteLayout.LayoutParams.
     */
    final AbsoluteLayout absoluteLayout;
    /**
     * The caller's layout. hideShards and unhideShards hide and show it as a whole, and
     * getMaxWidthPercent measures window widths against its width.
     */
    private final LinearLayout layoutParent;

    /**
     * Guards configuration. That field stays null until the first onConfigurationChanged, and
     * while it is null getCurrentDeviceOrientation returns 0.
     */
    private final Object displayConfigurationLock = new Object();
    private Configuration configuration = null;

    /**
     * Keyed by shard id and guarded by synchronizing on the map itself. addShard skips ids already
     * present, so each id has at most one container.
     */
    private final HashMap<String, ShardContainerForWindow> shardMap = new HashMap<String, ShardContainerForWindow>();

    /**
     * Null when no window has focus. Only setFocusTo assigns it.
     */
    private ShardContainerForWindow focusShard;

    public WindowShardManager(Context context, LinearLayout shardContainerLayout) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDisplayMetrics = new DisplayMetrics();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Filled once from the default display when the manager is built and not updated
        // afterwards.
        windowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);

        layoutParent = shardContainerLayout;
        absoluteLayout = new AbsoluteLayout(context);
        // Fill-parent with weight 1, so the window area takes up the space the parent gives it.
        shardContainerLayout.addView(absoluteLayout,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1f));
    }

    public void saveShardState(ShardCloseReason shardCloseReason) {
        super.saveShardState(shardCloseReason);
    }

    public void loadShardState(ShardOpenReason shardOpenReason) {
        super.loadShardState(shardOpenReason);
    }

    /**
     * Copies the values into an array while holding the lock, so callers can loop over them
     * without the lock and without seeing later changes to the map.
     */
    public ShardContainer[] getShardContainerArr() {
        synchronized (shardMap) {
            return shardMap.values().toArray(new ShardContainer[shardMap.size()]);
        }
    }

    private ShardContainerForWindow[] getShardContainerForWindowArr() {
        synchronized (shardMap) {
            return shardMap.values().toArray(new ShardContainerForWindow[shardMap.size()]);
        }
    }

    public Shard[] getShardArr() {
        List<Shard> shardList = new ArrayList<Shard>();
        synchronized (shardMap) {
            for (ShardContainer shardContainer : shardMap.values()) {
                shardList.add(shardContainer.getShardView());
            }
            return shardList.toArray(new Shard[shardList.size()]);
        }
    }

    /**
     * A null shard gives null. Any other shard is looked up by its id.
     */
    public ShardContainer findShardContainer(Shard shard) {
        if (shard == null) {
            return null;
        }

        return findShardContainer(shard.getShardId());
    }

    /**
     * Only addShard puts values into shardMap, and it only stores ShardContainerForWindow, so this
     * cast matches what the map holds.
     */
    private ShardContainerForWindow findShardContainerForWindow(Shard shard) {
        return (ShardContainerForWindow) findShardContainer(shard);
    }

    public ShardContainer findShardContainer(String shardId) {
        synchronized (shardMap) {
            return shardMap.get(shardId);
        }
    }

    /**
     * A header change refreshes only the basic controls, and a layout change rebuilds the content
     * view. Other events, and shards this manager does not hold, are ignored.
     */
    public void notifySM(Shard shard, ShardEvent shardEvent) {
        ShardContainerForWindow shardContainerForWindow = (ShardContainerForWindow) findShardContainer(shard);

        if (shardContainerForWindow != null) {
            switch (shardEvent) {
                case SHARD_HEADER_CHANGED:
                    shardContainerForWindow.refreshBasicControls();
                    break;
                case SHARD_LAYOUT_CHANGED:
                    shardContainerForWindow.refreshContentView();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The shard can cancel the close by returning false from onShardCloseAction. If that call
     * throws, the error is logged and reported and the close still goes ahead. The window then
     * shrinks from full size to 30% around its centre and fades from 1.0 to 0.5 alpha over 300 ms.
     */
    public void closeShard(Shard shard, ShardCloseReason shardCloseReason) {
        final ShardContainerForWindow container = findShardContainerForWindow(shard);
        if (container != null) {
            try {
                if (!container.shardView.onShardCloseAction(shardCloseReason))
                    return;
            } catch (Throwable e) {
                log.error("ShardView " + container.shardView.getShardId() + " has thrown exception " + e.getMessage() + " in onShardCloseAction()");
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            }

            // The view is set to GONE before the animation starts, so it leaves the layout at once
            // and only the animation is drawn.
            container.shardOuterLayout.setVisibility(View.GONE);

            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.5f);
            alpha.setDuration(300);
            alpha.setRepeatCount(0);
            final ScaleAnimation scale = new ScaleAnimation(1, 0.3f, 1, 0.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setDuration(300);
            scale.setRepeatCount(0);
            final AnimationSet animationSet = new AnimationSet(true);
            animationSet.setDuration(300);
            animationSet.setRepeatCount(0);
            animationSet.setFillEnabled(true);
            animationSet.setFillBefore(true);
            animationSet.addAnimation(alpha);
            animationSet.addAnimation(scale);
            container.shardOuterLayout.startAnimation(animationSet);

            // A shard flagged destroyOnClose is also taken out of the map and the layout after its
            // close animation has started.
            if (shard.isDestroyOnClose())
                destroyShard(shard, shardCloseReason);

            // Focus is cleared whichever shard held it, which fires the focus-change callback with
            // a null new shard.
            setFocusTo(null);
        }
    }

    public void openShard(Shard shard) {
        getFocusedShard();

        // The parent layout is revealed first, so the window being opened is not left inside a
        // hidden parent.
        unhideShards();

        final ShardContainerForWindow container = findShardContainerForWindow(shard);
        if (container != null) {
            // This mirrors closeShard: the window is made visible, raised above its siblings, and
            // scaled from 30% to full size while fading from 0.5 to 1.0 alpha.
            container.shardOuterLayout.setVisibility(View.VISIBLE);
            container.shardOuterLayout.bringToFront();

            AlphaAnimation alpha = new AlphaAnimation(0.5f, 1.0f);
            alpha.setDuration(300);
            alpha.setRepeatCount(0);
            final ScaleAnimation scale = new ScaleAnimation(0.3f, 1, 0.3f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setDuration(300);
            scale.setRepeatCount(0);
            final AnimationSet animationSet = new AnimationSet(true);
            animationSet.setDuration(300);
            animationSet.setRepeatCount(0);
            animationSet.setFillEnabled(true);
            animationSet.setFillBefore(true);
            animationSet.addAnimation(alpha);
            animationSet.addAnimation(scale);
            container.shardOuterLayout.startAnimation(animationSet);

            // Focus moves here, firing the focus-change callback, before the shard's own open
            // callback runs.
            setFocusTo(container);

            // An exception from the shard is logged and reported, and the window stays open.
            try {
                container.shardView.onShardOpenAction();
            } catch (Throwable e) {
                log.error("ShardView " + container.shardView.getShardId() + " has thrown exception " + e.getMessage() + " in onShardOpenAction()");
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            }
        }
    }

    /**
     * The destroyOnClose flag is set before the duplicate check, so adding an id that is already
     * present still updates the flag on the shard passed in, but that shard gets no container and
     * no onShardAdded call.
     */
    public void addShard(Shard shard, boolean destroyOnClose) {
        if (shard != null) {
            final String shardId = shard.getShardId();
            shard.setDestroyOnClose(destroyOnClose);

            synchronized (shardMap) {
                if (shardMap.containsKey(shardId)) {
                    return;
                }

                // Inflated with no root. The layout params are supplied when the view is added
                // below.
                TouchInterceptableLinearLayout frameLayout = (TouchInterceptableLinearLayout) layoutInflater.inflate(R.layout.window_shard_frame, null);
                ShardContainerForWindow container = new ShardContainerForWindow(this, shard, frameLayout);
                shardMap.put(shardId, container);

                // Windows start at WRAP_CONTENT size with their top-left corner at x=20, y=20 in
                // the window area.
                AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                        AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                        20, 20);
                absoluteLayout.addView(container.shardOuterLayout, layoutParams);
            }

            // Called after the lock is released, so the shard's callback does not run while
            // shardMap is held.
            shard.onShardAdded();

            if (log.isDebugEnabled()) {
                log.debug("addShard(" + shardId + ") -> count=" + shardMap.size());
            }
        }
    }

    /**
     * The view comes out of the layout before the map entry is removed. The shard then saves its
     * state with ON_DESTROY whatever reason was passed in. An unknown id removes nothing and logs
     * nothing.
     */
    public void destroyShard(Shard shard, ShardCloseReason shardCloseReason) {
        boolean destroyed = false;
        final String shardId = shard.getShardId();
        synchronized (shardMap) {
            if (shardMap.containsKey(shardId)) {
                absoluteLayout.removeView(shardMap.get(shardId).shardOuterLayout);

                if (shardMap.remove(shardId) != null) {
                    destroyed = true;
                }
                shard.saveShardState(ShardCloseReason.ON_DESTROY);
            }
        }

        if (destroyed) {
            log.info("destroyShard(" + shardId + ") -> count=" + shardMap.size());
        }

        System.gc();
    }

    public ShardManagerType getManagerType() {
        return ShardManagerType.WINDOWED;
    }

    /**
     * The new configuration is stored under the lock, and then every window is pulled back inside
     * the possibly resized area.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        synchronized (displayConfigurationLock) {
            configuration = newConfig;
        }
        resetLostWindows();
    }

    /**
     * Returns the widest window's inner container width as a whole-number percentage of the parent
     * width, rounded down. For example, 540 px against 1080 px gives 50. It returns 0 when the
     * parent has not been laid out yet (width 0) or when anything throws.
     */
    public int getMaxWidthPercent()  {
        try {
            int maxX = 0, x;
            int screenWidth = layoutParent.getWidth();

            if (screenWidth == 0) {
                return 0;
            }

            for (ShardContainerForWindow shardContainerForWindow : getShardContainerForWindowArr()) {
                x = shardContainerForWindow.getInnerContainerLayout().getWidth();
                if (x > maxX) {
                    maxX = x;
                }
            }

            return maxX * 100 / screenWidth;
        } catch (Throwable t) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
        }

        return 0;
    }

    /**
     * Adds up getX from the view up through its parents until the direct child of root. root must
     * be an ancestor of view.
     */
    private float getXRelativeToParent(View view, View root) {
        if (view.getParent() == root) {
            return view.getX();
        } else {
            return view.getX() + getXRelativeToParent((View) view.getParent(), root);
        }
    }

    /**
     * The title must keep at least 60 dp visible horizontally, and y is clamped between 0 and the
     * area's bottom edge minus 60 dp. For example, with 60 dp = 120 px, x=-200 and a title 150 px
     * wide: x2=-50 is less than 120, so x moves up by 170 to -30, and the title then spans
     * -30..120, leaving exactly 120 px on screen.
     */
    public void moveWindowToValidArea(ShardContainerForWindow shardContainerForWindow) {
        try {
            shardContainerForWindow.refreshContentView();

            View titleView = shardContainerForWindow.shardOuterLayout.findViewById(R.id.window_shard_frame_title_textview);
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) shardContainerForWindow.shardOuterLayout.getLayoutParams();

            // keep at least this much of the title inside the visible area
            int mininalTitleVisible = ScreenDpi.dpToPixel(60);
            float x1 = layoutParams.x;
            int titleWidth = titleView.getMeasuredWidth();
            // A title that has not been measured yet reports width 0, so the frame is measured
            // with no size limits to get its natural width.
            if (titleWidth == 0) {
                shardContainerForWindow.shardOuterLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                titleWidth = titleView.getMeasuredWidth();
            }
            float x2 = x1 + titleWidth;

            // The area's right edge in its parent's coordinates. The next variable, despite its
            // name, holds the bottom edge.
            int absoluteLayoutX2 = (int) (absoluteLayout.getX() + absoluteLayout.getWidth());
            int absoluteLayoutY = (int) (absoluteLayout.getY() + absoluteLayout.getHeight());

            if (x2 < mininalTitleVisible) {
                layoutParams.x += (mininalTitleVisible - x2);
            }

            // For example, with a right edge of 1000 and a 120 px minimum, x1=950 is past 880, so
            // x moves back by 950-1000+120=70 to 880.
            if (x1 > (absoluteLayoutX2 - mininalTitleVisible)) {
                layoutParams.x -= (x1 - absoluteLayoutX2 + mininalTitleVisible);
            }

            if (layoutParams.y < 0) {
                layoutParams.y = 0;
            }

            if (layoutParams.y > (absoluteLayoutY - mininalTitleVisible)) {
                layoutParams.y = absoluteLayoutY - mininalTitleVisible;
            }

            // Setting the params again applies the changed x and y and asks for a new layout pass.
            shardContainerForWindow.shardOuterLayout.setLayoutParams(layoutParams);
        } catch (Throwable t) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
        }
    }

    public void resetLostWindows() {
        for (ShardContainerForWindow shardContainerForWindow : getShardContainerForWindowArr()) {
            moveWindowToValidArea(shardContainerForWindow);
        }
    }

    /**
     * Reveals hidden windows but returns false, so the back press is not consumed and is still
     * handled elsewhere.
     */
    public boolean onBackPressed() {
        unhideShards();

        return false;
    }

    /**
     * Stops at the first shard that returns true. The order follows HashMap iteration, which is
     * not defined. An exception from a shard is reported and the loop moves on to the next one.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        for (ShardContainerForWindow shardContainerForWindow : getShardContainerForWindowArr()) {
            try {
                if (shardContainerForWindow.shardView.onActivityResult(requestCode, resultCode, intent)) {
                    return true;
                }
            } catch (Throwable t) {
                log.error("Shard " + shardContainerForWindow.shardView.getShardId() + " onActivityResult failed with exception " + t.getMessage());
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
            }
        }

        return false;
    }

    /**
     * Acts only when the widest window takes up more than the given percentage of the parent. For
     * example, with a limit of 40, a window at 50% hides everything. Each shard is told first,
     * then the parent is hidden and slides up by its own height over 400 ms.
     */
    public void hideShards(int maxUnhideWindowWidthPercent) {
        if (getMaxWidthPercent() > maxUnhideWindowWidthPercent) {
            for (ShardContainer shardContainer : getShardContainerArr()) {
                shardContainer.getShardView().onHideAllShards();
            }

            layoutParent.setVisibility(View.GONE);

            TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
            anim.setDuration(400);
            anim.setRepeatCount(0);
            layoutParent.setAnimation(anim);
            anim.start();
        }
    }

    /**
     * Does nothing unless the parent is hidden. Otherwise it notifies each shard and slides the
     * parent down from one height above back into place.
     */
    public void unhideShards() {
        if (layoutParent.getVisibility() != View.VISIBLE) {
            for (ShardContainer shardContainer : getShardContainerArr()) {
                shardContainer.getShardView().onUnhideAllShards();
            }

            layoutParent.setVisibility(View.VISIBLE);

            TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
            anim.setDuration(400);
            anim.setRepeatCount(0);
            layoutParent.setAnimation(anim);
            anim.start();
        }
    }

    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        resetLostWindows();
    }

    /**
     * 0 means no configuration has arrived yet.
     */
    public int getCurrentDeviceOrientation() {
        synchronized (displayConfigurationLock) {
            if (configuration != null) {
                return configuration.orientation;
            } else {
                return 0;
            }
        }
    }

    /**
     * Windows are re-clamped first, then each shard refreshes its contents. Errors are caught per
     * shard, so one failure does not skip the rest.
     */
    public void onGlobalLayout() {
        resetLostWindows();
        for (ShardContainer shardContainer : getShardContainerArr()) {
            try {
                shardContainer.getShardView().refreshShardContents();
            } catch (Throwable t) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
            }
        }
    }

    /**
     * Null when this manager does not hold the shard.
     */
    public TextView getTitleTextView(Shard shard) {
        final ShardContainerForWindow shardContainerForWindow = findShardContainerForWindow(shard);

        if (shardContainerForWindow != null) {
            return shardContainerForWindow.getTitleTextView();
        }

        return null;
    }

    /**
     * Does nothing when the target already has focus, including when both are null. Otherwise the
     * new window is raised and listeners receive the previous and new shards, either of which can
     * be null.
     */
    public void setFocusTo(ShardContainerForWindow shardContainerForWindow) {
        if (focusShard == shardContainerForWindow) {
            return;
        }

        ShardContainerForWindow prevFocusShard = focusShard;
        focusShard = shardContainerForWindow;

        if (focusShard != null) {
            focusShard.shardOuterLayout.bringToFront();
        }

        triggerOnShardFocusChange(prevFocusShard != null ? prevFocusShard.getShardView() : null,
                focusShard != null ? focusShard.getShardView() : null);
    }

    public Shard getFocusedShard() {
        if (focusShard == null) {
            return null;
        } else {
            return focusShard.getShardView();
        }
    }

    /**
     * Keeps the result within min to max-1, so max is exclusive. For example, clamp(10, 0, 10)
     * gives 9 and clamp(-3, 0, 10) gives 0.
     */
    static final int clamp(int src, int min, int max) {
        if (src < min) {
            return min;
        } else if (src >= max) {
            return max - 1;
        }

        return src;
    }
}
