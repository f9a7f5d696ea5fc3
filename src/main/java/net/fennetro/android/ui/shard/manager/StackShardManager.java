/*
 * Manages a stack of shards shown one at a time inside a full-screen frame inflated into a parent
 * LinearLayout, with a header holding back, icon, title, save, share and close controls. The stack
 * is an ArrayList whose last element is the top: addShard inserts at index 0, openShard moves a
 * shard to the end and marks it visible, and closeShard marks it invisible and moves it back to
 * index 0. After each change refreshVisibleShard puts the top shard's view into the frame and sets
 * the header from that shard, or animates the frame away when the top is not visible. Back
 * presses, header buttons and activity results reach shards through the same stack, while
 * hideShards and unhideShards slide the whole frame out and in without changing the stack.
 */
package net.fennetro.android.ui.shard.manager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.grantland.widget.AutofitHelper;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.ShardCloseReason;
import net.fennetro.android.ui.shard.ShardOpenReason;
import net.fennetro.android.util.Helper;
import net.fennetro.android.util.ScreenDpi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StackShardManager extends IShardManager {
    private final Logger log = LoggerFactory.getLogger("StackShardManager");

    /**
     * Used to resolve strings and to build placeholder layouts; set once in the constructor.
     */
    private       Context        context = null;
    private final LinearLayout   layoutParent;
    private final LinearLayout   shardFrameLinearLayout;
    /**
     * The view currently in the frame's content slot: first the placeholder from the frame layout,
     * then whichever shard view refreshVisibleShard swapped in, or an empty LinearLayout once
     * nothing is visible. It is passed to replaceViewInHierarchy as the view to be replaced.
     */
    private       View           shardContentLayout;
    private final ImageView      shardBackImageView;
    private final ImageView      shardIconImageView;
    private final ImageView      shardCloseImageView;
    private final ImageView      shardSaveImageView;
    private final ImageView      shardShareImageView;
    private final TextView       shardTitleTextView;
    /**
     * Index 0 is the bottom and the last index is the top; only the top container is displayed,
     * and only while its isVisible flag is set. Open, close, destroy, refresh, back and
     * activity-result handling synchronize on this list.
     */
    private final ArrayList<ShardContainer>  shardStack = new ArrayList<ShardContainer>();
    private final Object                     displayConfigurationLock = new Object();
    /**
     * Last configuration passed to onConfigurationChanged; both the write and the read in
     * getCurrentDeviceOrientation go through displayConfigurationLock.
     */
    private       Configuration              configuration = null;

//-------------------------------------------------------------------------------------------------------------------------
    public StackShardManager(Context ctx, LinearLayout layoutParent) {
        super();

        context = ctx;
        this.layoutParent = layoutParent;

        // First create the full screen shard wrapper
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the frame takes its layout params from the addView call
        // below, where MATCH_PARENT with weight 1 fills the parent.
        shardFrameLinearLayout = (LinearLayout) inflater.inflate(R.layout.stack_shard_frame, null);
        layoutParent.addView(shardFrameLinearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        layoutParent.setBackgroundColor(Color.WHITE);

        // Set event handlers so that they do not propagate
        shardContentLayout = shardFrameLinearLayout.findViewById(R.id.stack_shard_content_layout);
        shardContentLayout.setOnClickListener(view -> {
            // Do not propagate click to original shard view
        });
        shardContentLayout.setOnLongClickListener(view -> {
            return true; // Do not propagate long click to original shard view
        });

        shardBackImageView = (ImageView) shardFrameLinearLayout.findViewById(R.id.stack_shard_frame_back_imageview);
        // Must run after shardBackImageView is assigned: it reads the view's current drawable and
        // replaces it with a bitmap that has the localized back label drawn on top.
        writeBackButtonLabel();
        // Back delegates to the visible top shard's own back action; with no visible shard nothing
        // happens. Any throwable is reported to the crash reporter instead of leaving the click
        // handler.
        shardBackImageView.setOnClickListener(view -> {
            try {
                ShardContainer topShard = getShardContainerAtTop();
                if (topShard != null) {
                    topShard.shardView.onShardBackAction();
                }
            } catch (Throwable t) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "shardBackImageView", t);
            }
        });

        shardIconImageView = (ImageView) shardFrameLinearLayout.findViewById(R.id.stack_shard_frame_icon_imageview);
        shardCloseImageView = (ImageView) shardFrameLinearLayout.findViewById(R.id.stack_shard_frame_close_imageview);
        shardSaveImageView = (ImageView) shardFrameLinearLayout.findViewById(R.id.stack_shard_frame_save_imageview);
        shardShareImageView = (ImageView) shardFrameLinearLayout.findViewById(R.id.stack_shard_frame_share_imageview);

        // Share, save and close act on the current top shard; errors thrown inside each try are
        // forwarded to the crash reporter with the button name as context.
        shardShareImageView.setOnClickListener(view -> {
            try {
                Shard topShard = getShardAtTop();
                topShard.onSharePressed();
            } catch (Throwable t) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "shardShareImageView", t);
            }
        });
        shardSaveImageView.setOnClickListener(view -> {
            ShardContainer topShard = getShardContainerAtTop();
            try {
                topShard.shardView.onSavePressed();
            } catch (Throwable t) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "shardSaveImageView", t);
            }
        });
        shardCloseImageView.setOnClickListener(view -> {
            try {
                // Closing goes through closeShard, so the shard may veto it via onShardCloseAction
                // and may be destroyed afterwards if flagged destroyOnClose.
                closeShard(getShardAtTop(), ShardCloseReason.CLOSE_ICON_CLICK);
            } catch (Throwable t) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "shardCloseImageView", t);
            }
        });
        shardTitleTextView = (TextView) shardFrameLinearLayout.findViewById(R.id.stack_shard_frame_title_textview);

        // "me.grantland:autofit" shrink shardTitleTextView's textSize when text is longer than layoutParam width.
        AutofitHelper.create(shardTitleTextView);

        // Hide stack initially
        layoutParent.setVisibility(View.GONE);

        // Stop touch event propagation to main screen
        layoutParent.setOnTouchListener((view, motionEvent) -> true);
    }

//-------------------------------------------------------------------------------------------------------------------------
    public Shard getShardAtTop() {
        // Returns null both for an empty stack and when the last container has been closed, since
        // getShardContainerAtTop only reports a visible top.
        ShardContainer container = getShardContainerAtTop();
        if (container == null) {
            return null;
        }

        return container.getShardView();
    }

//-------------------------------------------------------------------------------------------------------------------------
    @Override
    public Shard getFocusedShard() {
        // Focus in this manager is simply the visible top of the stack.
        return getShardAtTop();
    }

//-------------------------------------------------------------------------------------------------------------------------
    public ShardContainer getShardContainerAtTop() {
        // Only the last element is checked; if it is not visible, null is returned without looking
        // further down.
        if (shardStack.size() > 0) {
            ShardContainer container = shardStack.get(shardStack.size() - 1);
            if (container.isVisible) {
                return container;
            }
        }

        return null;
    }

//-------------------------------------------------------------------------------------------------------------------------
    private void writeBackButtonLabel() {
        // A label size of 10 dp converted to pixels, used both as the text size and to offset the
        // baseline.
        int labelSize = ScreenDpi.dpToPixel(10);

        Drawable iconDrawable = shardBackImageView.getDrawable();
        int iconWidth = iconDrawable.getIntrinsicWidth();
        int iconHeight = iconDrawable.getIntrinsicHeight();

        // Draws the existing icon into an ARGB bitmap at its intrinsic size so text can be layered
        // on it.
        Bitmap resultBitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        iconDrawable.setBounds(0, 0, iconWidth, iconHeight);
        iconDrawable.draw(canvas);

        String labelText = context.getString(R.string.back);
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(labelSize);

        // Centers the text horizontally and puts the baseline half a label size below the vertical
        // middle: for a 96x96 icon, a 30 px label and a text width of 40, x = 48 - 20 = 28 and y =
        // 48 + 15 = 63.
        canvas.drawText(labelText, (iconWidth / 2.0f) - (textPaint.measureText(labelText) / 2.0f), (iconHeight / 2.0f) + (labelSize / 2.0f), textPaint);
        shardBackImageView.setImageBitmap(resultBitmap);
    }

//-------------------------------------------------------------------------------------------------------------------------
    @Override
    public ShardContainer findShardContainer(Shard targetShard) {
        // A null shard has no id to search by, so it returns null at once.
        if (targetShard == null) {
            return null;
        }

        return findShardContainer(targetShard.getShardId());
    }

//-------------------------------------------------------------------------------------------------------------------------
    @Override
    public ShardContainer findShardContainer(String targetShardId) {
        // Linear scan from bottom to top comparing ids with equals; the first match wins and null
        // is returned if none matches.
        for (int i = 0; i < shardStack.size(); i ++) {
            ShardContainer container = shardStack.get(i);
            if (container.shardView.getShardId().equals(targetShardId)) {
                return container;
            }
        }

        return null;
    }

//-------------------------------------------------------------------------------------------------------------------------
    @Override
    public ShardContainer[] getShardContainerArr() {
        // Returns a new array in stack order, bottom first, so callers can iterate without
        // touching the live list.
        return shardStack.toArray(new ShardContainer[shardStack.size()]);
    }

//-------------------------------------------------------------------------------------------------------------------------
    @Override
    public Shard[] getShardArr() {
        // Same bottom-to-top order as the stack, holding the shards themselves rather than their
        // containers.
        ArrayList<Shard> shardArrayList = new ArrayList<Shard>();
        for(ShardContainer container: shardStack) {
            shardArrayList.add(container.getShardView());
        }

        return shardArrayList.toArray(new Shard[shardArrayList.size()]);
    }

//-------------------------------------------------------------------------------------------------------------------------
    // Save the state of all managed shards
    @Override
    public void saveShardState(ShardCloseReason closeReason) {
        super.saveShardState(closeReason);
    }

//-------------------------------------------------------------------------------------------------------------------------
    @Override
    public void loadShardState(ShardOpenReason openReason) {
        super.loadShardState(openReason);
    }

//-------------------------------------------------------------------------------------------------------------------------
    /**
     * Adds a shard to the bottom of the stack, unless it is already managed.
     */
    @Override
    public void addShard(Shard shard, boolean destroyOnClose) {
        if (shard == null) {
            return;
        }

        // The flag is set before the duplicate check, so calling addShard again on a managed shard
        // still updates destroyOnClose.
        shard.setDestroyOnClose(destroyOnClose);

        // Duplicates are detected by reference, not by id.
        for (ShardContainer shardContainer: shardStack) {
            if (shardContainer.shardView == shard) {
                return;
            }
        }

        // New shards go to the bottom and stay invisible until openShard moves them to the top.
        shardStack.add(0, new ShardContainer(shard));

        // Only a shard that was actually inserted is notified.
        shard.onShardAdded();
        if (log.isDebugEnabled()) {
            log.debug("addShard(" + shard.getShardId() + ") -> count=" + shardStack.size());
        }
    }

//-------------------------------------------------------------------------------------------------------------------------
    /**
     * Destroy a managed Shard.
     */
    @Override
    public void destroyShard(Shard shard, ShardCloseReason destroyReason) {
        // Matching is by id, so the container removed is the one whose shard id equals this
        // shard's id.
        final String shardId = shard.getShardId();
        boolean shardDestroyed = false;

        synchronized(shardStack) {
            for (int i = 0; i < shardStack.size(); i++) {
                ShardContainer shardContainer = shardStack.get(i);
                if (shardContainer.shardView.getShardId().equals(shardId)) {
                    // Only the first matching container is removed; the loop stops right after.
                    ShardContainer containerRemoved = shardStack.remove(i);
                    if (containerRemoved != null) {
                        shardDestroyed = true;
                    }

                    // Refreshing inside the lock makes the header and content follow the new top,
                    // or hides the frame if no visible top remains.
                    refreshVisibleShard();
                    // The state is saved with ON_DESTROY whatever destroyReason the caller passed.
                    shard.saveShardState(ShardCloseReason.ON_DESTROY); // Save its state, maybe it can be restored in future
                    break;
                }
            }
        }

        // Nothing is logged when no container matched the id.
        if (shardDestroyed) {
            log.info("destroyShard(" + shardId + ") -> count=" + shardStack.size());
        }
        System.gc();
    }

//-------------------------------------------------------------------------------------------------------------------------
    @Override
    public void notifySM(Shard shardView, ShardEvent shardEvent) {
        // Events are acted on only when they come from the shard currently shown; others are
        // ignored.
        ShardContainer topShardContainer = getShardContainerAtTop();
        if (topShardContainer == null || topShardContainer.shardView != shardView || !topShardContainer.isVisible) {
            return;
        }

        // A header change re-reads buttons, icon and title from the shard through
        // refreshVisibleShard.
        if (shardEvent == ShardEvent.SHARD_HEADER_CHANGED) {
            refreshVisibleShard();
        }
    }

//-------------------------------------------------------------------------------------------------------------------------
    /**
     * Closes a shard.
     *
     * If onShardCloseAction() return FALSE, the shard will not be closed.
     *
     * @param shard Shard object to be closed.
     */
    @Override
    public void closeShard(Shard shard, ShardCloseReason closeReason) {
        if (shard == null) {
            return;
        }

        synchronized(shardStack) {
            for (int i = 0; i < shardStack.size(); i++) {
                ShardContainer shardContainer = shardStack.get(i);
                // A container matches either by reference or by equal id.
                if (shard == shardContainer.shardView || shardContainer.shardView.getShardId().equals(shard.getShardId())) {
                    // Only a visible container is closed; an already closed one is left in place
                    // and the loop goes on.
                    if (shardContainer.isVisible) {
                        try {
                            // The shard can veto the close: returning false exits the whole
                            // method, so no focus change is triggered and destroyOnClose is not
                            // applied.
                            boolean canClose = shardContainer.shardView.onShardCloseAction(closeReason);
                            if (!canClose) {
                                return;
                            } else {
                                shardContainer.isVisible = false;
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                            log.error("ShardView " + shardContainer.shardView.getShardId() + " has thrown exception " + t.getMessage() + " in onShardCloseAction()");
                        }

                        // move the closed shard at the beginning of the list
                        shardStack.remove(i);
                        shardStack.add(0, shardContainer);
                        // After the move the container that was second from the top becomes the
                        // top. Example: stack [A, B, C] with B and C visible; closing C gives [C,
                        // A, B] and B is shown.
                        refreshVisibleShard();
                        break;
                    }
                }
            }

            // Reports focus leaving the closed shard for the new visible top, which may be null;
            // this also runs when no visible container matched.
            triggerOnShardFocusChange(shard, getShardAtTop());
        }

        // Destruction happens outside the lock and also for a shard that was not visible, as long
        // as it is flagged to be destroyed on close.
        if (shard.isDestroyOnClose()) {
            destroyShard(shard, closeReason);
        }
    }

//-------------------------------------------------------------------------------------------------------------------------
    /**
     * Open shard. Show new shard and hide all others in the stack.
     *
     * @param shard Shard object to be opened
     */
    @Override
    public void openShard(Shard shard) {
        Shard previousShard;
        synchronized(shardStack) {
            // The previous top is captured before any change so the focus callback can report the
            // transition.
            previousShard = getShardAtTop();
            // Brings a hidden frame back first; on the very first open no container is visible
            // yet, so unhideShards returns early and refreshVisibleShard below makes the frame
            // visible.
            unhideShards();

            for (int i = 0; i < shardStack.size(); i++) {
                ShardContainer shardContainer = shardStack.get(i);
                // The shard must already be in the stack via addShard and is compared by
                // reference; otherwise the loop ends without opening anything.
                if (shardContainer.shardView == shard) {
                    shardContainer.isVisible = true;

                    // move the visible shard at the end of the list
                    shardStack.remove(i);
                    // Appending makes it the top; containers below keep their visible flag but are
                    // not displayed. Example: opening A in [A, B, C] gives [B, C, A].
                    shardStack.add(shardContainer);

                    try {
                        // The open action runs before the refresh, so refreshVisibleShard reads
                        // the header values afterwards; a throw is logged and the open still
                        // completes.
                        shardContainer.shardView.onShardOpenAction();
                    } catch (Throwable t) {
                        t.printStackTrace();
                        log.error("ShardView " + shardContainer.shardView.getShardId() + " has thrown exception " + t.getMessage() + " in onShardOpenAction()");
                    }

                    refreshVisibleShard();
                    triggerOnShardFocusChange(previousShard, shard);

                    return;
                }
            }
        }
    }

//-------------------------------------------------------------------------------------------------------------------------
    /**
     * Refresh the shard view and buttons for the visible shard. If the stack is empty, hide the shard.
     */
    private void refreshVisibleShard() {
        synchronized(shardStack) {
            if (shardStack.size() > 0) {
                ShardContainer topShardContainer = shardStack.get(shardStack.size() - 1);
                // If the last container is not visible the method falls through to the hide
                // branch, even when lower containers are visible.
                if (topShardContainer.isVisible) {
                    layoutParent.setVisibility(View.VISIBLE);
                    // The view is swapped, and its contents refreshed, only when the top shard's
                    // view is not already in the content slot; a header-only refresh leaves the
                    // view untouched.
                    if (shardContentLayout != topShardContainer.shardView.getView()) {
                        View viewLayout = topShardContainer.shardView.getView();
                        Helper.replaceViewInHierarchy(shardContentLayout, topShardContainer.shardView.getView());
                        shardContentLayout = viewLayout;
                        topShardContainer.shardView.refreshShardContents();
                    }

                    // Each header button is shown or removed from layout according to the top
                    // shard's own flags.
                    if (topShardContainer.shardView.hasBackButton()) {
                        shardBackImageView.setVisibility(View.VISIBLE);
                    } else {
                        shardBackImageView.setVisibility(View.GONE);
                    }

                    if (topShardContainer.shardView.hasSharingButton()) {
                        shardShareImageView.setVisibility(View.VISIBLE);
                    } else {
                        shardShareImageView.setVisibility(View.GONE);
                    }

                    if (topShardContainer.shardView.hasSaveButton()) {
                        shardSaveImageView.setVisibility(View.VISIBLE);
                    } else {
                        shardSaveImageView.setVisibility(View.GONE);
                    }

                    if (topShardContainer.shardView.hasCloseButton()) {
                        shardCloseImageView.setVisibility(View.VISIBLE);
                    } else {
                        shardCloseImageView.setVisibility(View.GONE);
                    }

                    if (topShardContainer.shardView.hasIcon()) {
                        // A positive resource id takes precedence over a bitmap; with neither, the
                        // icon is cleared and hidden.
                        if (topShardContainer.shardView.getIconResource() > 0) {
                            shardIconImageView.setImageResource(topShardContainer.shardView.getIconResource());
                            shardIconImageView.setVisibility(View.VISIBLE);
                        } else if (topShardContainer.shardView.getIconBitmap() != null) {
                            shardIconImageView.setImageBitmap(topShardContainer.shardView.getIconBitmap());
                            shardIconImageView.setVisibility(View.VISIBLE);
                        } else {
                            shardIconImageView.setImageBitmap(null);
                            shardIconImageView.setVisibility(View.GONE);
                        }
                    } else {
                        shardIconImageView.setImageBitmap(null);
                        shardIconImageView.setVisibility(View.GONE);
                    }

                    shardTitleTextView.setText(topShardContainer.shardView.getTitle());

                    return;
                }
            }

            {
                // Hide main frame
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.5f);
                // The frame fades from full to half opacity while shrinking to 30% about its
                // centre over 300 ms; fill-before applies the starting values before the animation
                // runs.
                alphaAnimation.setDuration(300);
                alphaAnimation.setRepeatCount(0);

                ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.3f, 1.0f, 0.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(300);
                scaleAnimation.setRepeatCount(0);

                AnimationSet animationSet = new AnimationSet(true);
                animationSet.setDuration(300);
                animationSet.setRepeatCount(0);
                animationSet.setFillEnabled(true);
                animationSet.setFillBefore(true);
                animationSet.addAnimation(alphaAnimation);
                animationSet.addAnimation(scaleAnimation);

                layoutParent.startAnimation(animationSet);
            }

            // Setting GONE here also makes isShardsHidden report true.
            layoutParent.setVisibility(View.GONE);

            // An empty layout takes the content slot in place of the last shard's view and becomes
            // shardContentLayout, so a later refresh swaps it out.
            LinearLayout dummyCleanLinearLayout = new LinearLayout(context);
            Helper.replaceViewInHierarchy(shardContentLayout, dummyCleanLinearLayout);
            shardContentLayout = dummyCleanLinearLayout;
            shardIconImageView.setImageBitmap(null);
        }
    }

//-------------------------------------------------------------------------------------------------------------------------
    @Override
    public ShardManagerType getManagerType() {
        // Reported as full screen, matching the frame that fills the parent.
        return ShardManagerType.FULLSCREEN;
    }

//-------------------------------------------------------------------------------------------------------------------------
    /**
     * Will be called on onConfigurationChanged (screen rotation or keyboard opened/closed).
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        synchronized(displayConfigurationLock) {
            // Only stored here; the value is read later through getCurrentDeviceOrientation.
            configuration = newConfig;
        }
    }

//-------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onGlobalLayout() {
    }

//-------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) {
    }

//-------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onBackPressed() {
        synchronized(shardStack) {
            // A hidden frame is brought back and the press is consumed without acting on any
            // shard.
            if (isShardsHidden()) {
                unhideShards();
                return true;
            }

            if (shardStack.size() > 0) {
                // find visible shard
                for (int i = shardStack.size() - 1; i >= 0; i--) {
                    ShardContainer visibleShard = shardStack.get(i);
                    if (visibleShard.isVisible) {
                        // Shards with a back button handle back themselves, as with the header
                        // back button; errors are logged and the press is still consumed.
                        if (visibleShard.shardView.hasBackButton()) {
                            try {
                                visibleShard.shardView.onShardBackAction();
                            } catch (Throwable t) {
                                t.printStackTrace();
                                log.error("ShardView " + visibleShard.shardView.getClass().getName() + " has thrown exception " + t.getMessage() + " in onShardBackAction()");
                            }
                        } else { // if shard has no back button, close shard
                            // Without a back button the press closes the shard through closeShard,
                            // so the shard can veto it and it may be destroyed.
                            closeShard(visibleShard.shardView, ShardCloseReason.BACK_BUTTON_CLICK);
                        }

                        return true;
                    }
                }
            }

            // False lets the caller handle the press when no container is visible.
            return false;
        }
    }

//-------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        synchronized(shardStack) {
            // Offered to each shard from bottom to top; the first that returns true consumes the
            // result and later shards never see it. A throwing shard is logged and the next one is
            // tried.
            for (ShardContainer shardContainer : shardStack) {
                try {
                    if (shardContainer.shardView.onActivityResult(requestCode, resultCode, data)) {
                        return true;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    log.error("Shard " + shardContainer.shardView.getShardId() + " onActivityResult failed with exception " + t.getMessage());
                }
            }
        }

        return false;
    }

//-------------------------------------------------------------------------------------------------------------------------
    @Override
    public void hideShards(int animationId) {
        // An already hidden frame is left alone, so shards are not notified twice.
        if (isShardsHidden()) {
            return;
        }

        // Every shard is notified, visible or not.
        for (ShardContainer container: shardStack) {
            container.getShardView().onHideAllShards();
        }

        layoutParent.setVisibility(View.GONE);
        // Slides the frame upward by its own height over 400 ms.
        TranslateAnimation hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        hideAnimation.setDuration(400);
        hideAnimation.setRepeatCount(0);
        layoutParent.setAnimation(hideAnimation);
        hideAnimation.start();
    }

//-------------------------------------------------------------------------------------------------------------------------
    @Override
    public void unhideShards() {
        // Nothing to do unless the frame is currently hidden.
        if (isShardsHidden() == false) {
            return;
        }

        boolean haveVisibleShard = false;
        // All shards are notified even when none is visible and the frame then stays hidden.
        for (ShardContainer container: shardStack) {
            container.getShardView().onUnhideAllShards();
            if (container.isVisible) {
                haveVisibleShard = true;
            }
        }

        if (haveVisibleShard == false) {
            return;
        }

        layoutParent.setVisibility(View.VISIBLE);
        // Slides in from one frame height above its place down to its normal position over 400 ms.
        TranslateAnimation showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        showAnimation.setDuration(400);
        showAnimation.setRepeatCount(0);
        layoutParent.setAnimation(showAnimation);
        showAnimation.start();
    }

//-------------------------------------------------------------------------------------------------------------------------
    public boolean isShardsHidden() {
        // Hidden means the parent is GONE, which covers the initial state set in the constructor,
        // an explicit hideShards, and a stack with no visible top after refreshVisibleShard.
        return (layoutParent.getVisibility() == View.GONE);
    }

//--------------------------------------------------------------------------------------------------------------------------
    @Override
    public int getCurrentDeviceOrientation() {
        synchronized(displayConfigurationLock) {
            // Before any configuration has been delivered, 0 is returned, the value of
            // Configuration.ORIENTATION_UNDEFINED.
            if (configuration != null) {
                return configuration.orientation;
            }

            return 0;
        }
    }

//--------------------------------------------------------------------------------------------------------------------------
    @Override
    public TextView getTitleTextView(final Shard shardViewRequestor) {
        // Every shard gets the same header title view; the requestor is not consulted.
        return shardTitleTextView;
    }
}
