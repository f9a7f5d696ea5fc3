/*
 * Frames one Shard as a movable window for WindowShardManager. The constructor finds the header
 * controls and the content area in the given outer layout and wires their listeners. It then fills
 * the header and the content from the shard. Back, share and save clicks go to the shard, and
 * close goes to the manager. Any touch inside the frame gives it focus. Dragging the title shifts
 * the frame's AbsoluteLayout position, and the manager then moves it back into a valid area.
 */
package net.fennetro.android.ui.shard.manager;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.grantland.widget.AutofitHelper;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.ui.TouchInterceptableLinearLayout;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.ShardCloseReason;

public class ShardContainerForWindow extends ShardContainer {

    private final WindowShardManager windowShardManager;

    private final ImageView backButtonImageView;
    private final ImageView closeButtonImageView;
    private final ImageView iconImageView;
    private final ImageView shareButtonImageView;
    private final ImageView saveButtonImageView;
    private final TextView titleTextView;
    TouchInterceptableLinearLayout shardOuterLayout;
    private LinearLayout innerContainerLayout;
    /**
     * hoverMode is true between a title ACTION_DOWN and ACTION_UP. lastX and lastY hold the raw
     * position of the previous drag event, or -1 when no drag is running.
     */
    private boolean hoverMode = false;
    private float lastX = -1;
    private float lastY = -1;


    ShardContainerForWindow(WindowShardManager windowShardManager, Shard sv, TouchInterceptableLinearLayout shardOuter) {
        super(sv);

        this.windowShardManager = windowShardManager;
        this.shardOuterLayout = shardOuter;

        backButtonImageView = (ImageView) shardOuter.findViewById(R.id.window_shard_frame_back_imageview);
        closeButtonImageView = (ImageView) shardOuter.findViewById(R.id.window_shard_frame_close_imageview);
        iconImageView = (ImageView) shardOuter.findViewById(R.id.window_shard_frame_icon_imageview);
        saveButtonImageView = (ImageView) shardOuter.findViewById(R.id.window_shard_frame_save_imageview);
        shareButtonImageView = (ImageView) shardOuter.findViewById(R.id.window_shard_frame_share_imageview);
        titleTextView = (TextView) shardOuter.findViewById(R.id.window_shard_frame_title_textview);
        // Lets the title text shrink to fit the available width.
        AutofitHelper.create(titleTextView);

        innerContainerLayout = (LinearLayout) shardOuter.findViewById(R.id.window_shard_content_layout);
        // consume clicks and long clicks on the content area
        innerContainerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        innerContainerLayout.setOnLongClickListener(new View.OnLongClickListener() {

            // Returning true reports the long click as handled.
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        backButtonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any Throwable from the shard's back action is logged and sent to crash reporting
                // instead of leaving the click handler.
                try {
                    shardView.onShardBackAction();
                } catch(Throwable t) {
                    windowShardManager.log.error("ShardView " + shardView.getShardId() + " has thrown exception " + t.getMessage() + " in onShardBackAction()");
                    CrashReportSenderFennetro.instance().onExceptionMainThread(ShardContainerForWindow.this, "", t);
                }
            }
        });

        // Share and save read the shard through getShardView at click time.
        shareButtonImageView.setOnClickListener(v -> getShardView().onSharePressed());

        saveButtonImageView.setOnClickListener(v -> getShardView().onSavePressed());

        // The manager closes the shard with CLOSE_ICON_CLICK as the reason.
        closeButtonImageView.setOnClickListener(v -> windowShardManager.closeShard(shardView, ShardCloseReason.CLOSE_ICON_CLICK));

        //static listeners
        this.shardOuterLayout.setTouchEventInterceptor(new TouchInterceptableLinearLayout.OnInterceptTouchEvent() {

            @Override
            public boolean intercept(MotionEvent event) {
                // Every touch anywhere in the frame focuses this window first. Returning false
                // lets the event go on to the touched child.
                windowShardManager.setFocusTo(ShardContainerForWindow.this);
                return false;
            }
        });

        // dragging the title moves the window
        titleTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public synchronized boolean onTouch(View v, MotionEvent event) {
                // Raw screen coordinates are used because the title moves with the window, so
                // coordinates relative to the view would shift during the drag.
                float eventX = event.getRawX();
                float eventY = event.getRawY();

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Focus is set only when no drag is running. A DOWN while hoverMode is still
                    // set does not refocus.
                    if(!hoverMode) {
                        windowShardManager.setFocusTo(ShardContainerForWindow.this);
                    }
                    hoverMode = true;
                    lastX = eventX;
                    lastY = eventY;
                    return true;
                } else if(event.getAction() == MotionEvent.ACTION_MOVE && hoverMode) {
                    // Example: a previous point of (100, 200) and a current point of (130, 190)
                    // shift the frame 30 right and 10 up.
                    float diffX = eventX - lastX;
                    float diffY = eventY - lastY;

                    AbsoluteLayout.LayoutParams overallShardLayout = (AbsoluteLayout.LayoutParams) shardOuterLayout.getLayoutParams();
                    overallShardLayout.x += diffX;
                    overallShardLayout.y += diffY;
                    shardOuterLayout.setLayoutParams(overallShardLayout);
                    // The manager may reposition the frame after the shift. The last point is
                    // stored either way, so the next delta is measured from this event.
                    windowShardManager.moveWindowToValidArea(ShardContainerForWindow.this);

                    lastX = eventX;
                    lastY = eventY;
                    return true;
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Ends the drag and restores the -1 markers.
                    hoverMode = false;
                    lastX = -1f;
                    lastY = -1f;
                    return true;
                }

                // Any other action, including a MOVE with no preceding DOWN, is not consumed and
                // changes no state.
                return false;
            }
        });

        refreshBasicControls();
        refreshContentView();
    }

    /**
     * Called when header of shard need to be refreshed
     */
    void refreshBasicControls() {
        //back-button
        if (shardView.hasBackButton()) {
            backButtonImageView.setVisibility(View.VISIBLE);
        } else {
            backButtonImageView.setVisibility(View.GONE);
        }
        //share-button
        if (shardView.hasSharingButton()) {
            shareButtonImageView.setVisibility(View.VISIBLE);
        } else {
            shareButtonImageView.setVisibility(View.GONE);
        }
        //save-button
        if (shardView.hasSaveButton()) {
            saveButtonImageView.setVisibility(View.VISIBLE);
        } else {
            saveButtonImageView.setVisibility(View.GONE);
        }

        //close-button
        if (shardView.hasCloseButton()) {
            closeButtonImageView.setVisibility(View.VISIBLE);
        } else {
            closeButtonImageView.setVisibility(View.GONE);
        }
        //icon
        if (shardView.hasIcon()) {
            // A positive icon resource id wins over a bitmap. With neither, the icon is cleared
            // and hidden, just as when the shard has no icon.
            if(shardView.getIconResource() > 0) {
                iconImageView.setImageResource(shardView.getIconResource());
                iconImageView.setVisibility(View.VISIBLE);
            } else if(shardView.getIconBitmap() != null) {
                iconImageView.setImageBitmap(shardView.getIconBitmap());
                iconImageView.setVisibility(View.VISIBLE);
            } else {
                iconImageView.setImageBitmap(null);
                iconImageView.setVisibility(View.GONE);
            }
        } else {
            iconImageView.setImageBitmap(null);
            iconImageView.setVisibility(View.GONE);
        }
        //title
        titleTextView.setText(shardView.getTitle());
    }

    /**
     * Puts the shard's view into the content layout, unless it is already there
     */
    void refreshContentView() {
        // If the shard's view is already the first child, nothing changes, so repeated calls do
        // not rebuild the content.
        if(innerContainerLayout.getChildCount() != 0 && innerContainerLayout.getChildAt(0) == shardView.getView()) {
            return;
        }
        // Clears earlier content so the layout holds only this shard's view.
        innerContainerLayout.removeAllViews();
        innerContainerLayout.addView(shardView.getView());
    }

    public LinearLayout getInnerContainerLayout() {
        return innerContainerLayout;
    }

    public LinearLayout getShardOuterLayout() {
        return shardOuterLayout;
    }

    @Override
    public TextView getTitleTextView() {
        // Returns the header view directly instead of asking the manager as the base class does.
        return titleTextView;
    }
}
