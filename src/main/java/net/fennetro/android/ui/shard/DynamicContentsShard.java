package net.fennetro.android.ui.shard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import net.fennetro.android.ui.shard.manager.IShardManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allows adding another {@link Shard} to be the 'content' or body of this shard.
 */
public abstract class DynamicContentsShard extends Shard
{
    protected static final Logger log = LoggerFactory.getLogger("DynamicContentsShard");

    /** Animation: no animation (change instantaneously). */
    public static final int ANIMATION_NONE = 0;

    /** Animation: "forward" transition, new shard comes in from the right side. */
    public static final int ANIMATION_FORWARD = 1;

    /** Animation: "backward" transition, new shard comes in from the left side. */
    public static final int ANIMATION_BACKWARD = 2;


    protected RelativeLayout contentLayout = null;

    protected Shard contentShard = null;

    /**
     * Creates a new shard that allows the embedding of another {@link Shard} as its 'content'.
     *
     * @param shardManager - the {@link IShardManager} that will handle this {@link Shard}
     * @param context - The Android Activity that generated this Shard
     * @param initialContentShard - the {@link Shard} shown as content first, may be null
     */
    public DynamicContentsShard(IShardManager shardManager, Context context, Shard initialContentShard)
    {
        super(shardManager, context);

        // Since contentShard is already set here, changeShard below treats the initial shard as
        // the old one and takes the no-animation branch. Removing a view that is not yet a child
        // does nothing, so the outcome matches the first-shard branch.
        this.contentShard = initialContentShard;

        contentLayout = new RelativeLayout(context);

        if (initialContentShard != null)
            changeShard(initialContentShard, ANIMATION_NONE);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The width of 300 in the windowed case is in raw pixels, not density-independent units.
        contentLayout.setLayoutParams(layoutParams);

        // In the windowed shard manager use a fixed width, otherwise fill the parent's width.
        if (getShardManager().getManagerType().equals(IShardManager.ShardManagerType.WINDOWED))
            layoutParams = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.WRAP_CONTENT);
        else
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // update the root LayoutParams to match 'parent' layout requirements
        contentLayout.setLayoutParams(layoutParams);
    }


    /**
     * Sets the Shard currently being used as content.
     *
     * @param nextContentView - new shard that will replace the current shard
     * @param animation - animation type to be used when transitioning to the new shard
     */
    public void changeShard(Shard nextContentView, int animation)
    {
        // Kept in a final local so the animation listener can still remove this view after
        // contentShard has been replaced.
        final Shard oldShard = contentShard;

        contentShard = nextContentView;
        // Overwrites whatever layout parameters the incoming view had; nextContentView must not be
        // null.
        contentShard.getView().setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // If this is our first Shard, there's no animation to do, and no transitioning Shard to remove.
        if (oldShard == null)
        {
            contentLayout.addView(contentShard.getView());

            getShardManager().notifySM(this, IShardManager.ShardEvent.SHARD_HEADER_CHANGED);
            getShardManager().notifySM(this, IShardManager.ShardEvent.SHARD_LAYOUT_CHANGED);

            return;
        }


        if (animation == ANIMATION_NONE)
        {
            // No animation currently being used, so remove the old and add the new, and we're done.
            contentLayout.removeView(oldShard.getView());
            contentLayout.addView(contentShard.getView());

            getShardManager().notifySM(this, IShardManager.ShardEvent.SHARD_HEADER_CHANGED);
            getShardManager().notifySM(this, IShardManager.ShardEvent.SHARD_LAYOUT_CHANGED);
            return;
        }

        // Animated transition: add the new Shard and create two Animation objects,
        // one to move the old Shard out of position and one to move the new Shard into position.
        // The old Shard's view is removed from the layout when its animation starts.
        Animation anim = null, anim2 = null;

        // Any animation value other than ANIMATION_NONE and ANIMATION_FORWARD, including unknown
        // ones, is handled as a backward transition.
        if( animation == ANIMATION_FORWARD)
        {
            // Add the content Shard; it comes in from the right while the old one leaves to the left
            contentLayout.addView(contentShard.getView());

            // Offsets are fractions of the view's own width. The old view moves from x=0 to x=-1.0
            // width, e.g. from 0 to -400 px for a 400 px wide view, ending fully off the left
            // edge.
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            anim.setDuration(400);
            anim.setRepeatCount(0);

            // The new view starts one own width to the right and ends at x=0. With equal 400 ms
            // durations and both views filling the width, the two move in step and stay edge to
            // edge.
            anim2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            anim2.setDuration(400);
            anim2.setRepeatCount(0);
        }
        else
        {
            // Add the content Shard; the old one slides out to the right while the new one comes in from the left
            contentLayout.addView(contentShard.getView());

            // Mirror of the forward case: the old view leaves to +1.0 width and the new view
            // enters from -1.0 width.
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            anim.setDuration(400);
            anim.setRepeatCount(0);

            anim2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            anim2.setDuration(400);
            anim2.setRepeatCount(0);
        }

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation)	{ }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationStart(Animation animation) {
                // Because the view still has an animation attached, the ViewGroup keeps drawing it
                // as a disappearing child after removal, so the old shard stays visible until its
                // slide finishes.
                contentLayout.removeView(oldShard.getView());
            }        });

        oldShard.getView().startAnimation(anim);
        contentShard.getView().startAnimation(anim2);

        // Listeners learn about the new header and layout at once, before the 400 ms slide has
        // finished.
        getShardManager().notifySM(this, IShardManager.ShardEvent.SHARD_HEADER_CHANGED);
        getShardManager().notifySM(this, IShardManager.ShardEvent.SHARD_LAYOUT_CHANGED);
    }


    /**
     * {@inheritDoc}
     *
     * Forwards the call to the content shard, if there is one.
     */
    @Override
    public void onShardAdded()
    {
        if( contentShard != null)
            contentShard.onShardAdded();
    }


    /**
     * The same container is returned across changeShard calls, so the manager keeps one view while
     * the content swaps inside it.
     */
    @Override
    public View getView()	{ return contentLayout; }

    /**
     * From here on every callback is forwarded to the current content shard, so contentShard must
     * be non-null before any of them is called; only onShardAdded checks for null.
     */
    @Override
    public int getIconResource() {
        return contentShard.getIconResource();
    }

    @Override
    public Bitmap getIconBitmap() {
        return contentShard.getIconBitmap();
    }

    @Override
    public boolean hasIcon() {
        return contentShard.hasIcon();
    }

    @Override
    public String getTitle() {
        return contentShard.getTitle();
    }

    @Override
    public boolean hasCloseButton() {
        return contentShard.hasCloseButton();
    }

    @Override
    public boolean hasBackButton() {
        return contentShard.hasBackButton();
    }

    @Override
    public boolean hasSaveButton() {
        return contentShard.hasSaveButton();
    }

    @Override
    public void onSavePressed() {
        contentShard.onSavePressed();
    }

    @Override
    public boolean isModal() {
        return contentShard.isModal();
    }

    @Override
    public String saveShardState(ShardCloseReason closeReason) {
        return contentShard.saveShardState(closeReason);
    }

    @Override
    public void loadShardState(ShardOpenReason openReason) {
        contentShard.loadShardState(openReason);
    }

    @Override
    public void onShardBackAction() {
        contentShard.onShardBackAction();
    }

    @Override
    public boolean onShardCloseAction(ShardCloseReason closeReason) {
        return contentShard.onShardCloseAction(closeReason);
    }

    @Override
    public void onShardOpenAction() {
        contentShard.onShardOpenAction();
    }

    @Override
    public void onShardFocus(boolean focus) {
        contentShard.onShardFocus(focus);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return contentShard.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void refreshShardContents() {
        contentShard.refreshShardContents();
    }
}
