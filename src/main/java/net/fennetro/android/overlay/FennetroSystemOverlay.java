/*
 * Shows a draggable floating window above other apps by wrapping the given content view in a
 * LinearLayout that watches touches and adding it through WindowManager as an application overlay.
 * One layoutParams object is shared by the constructor, setPosition, getPosition and the drag
 * handler, and it is what addView and updateViewLayout receive. showOverlay adds the window only
 * when overlay permission is already granted; otherwise it can ask through askPermission, whose
 * callback here does nothing, so showOverlay has to be called again after permission is granted.
 * hideOverlay removes the window and ignores any failure.
 */
package net.fennetro.android.overlay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.I_ActivityResultCallback;
import net.fennetro.android.activity.v2.FennetroActivity;

public class FennetroSystemOverlay {
    private LinearLayout overlayContainer;
    private FennetroActivity context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private float touchX, touchY;
    private boolean moving;

    public FennetroSystemOverlay(FennetroActivity activity, View viewContent) {
        context = activity;
        overlayContainer = new TouchInterceptor(activity);

        LinearLayout.LayoutParams contentParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        viewContent.setLayoutParams(contentParam);

        overlayContainer.addView(viewContent);

        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        // FLAG_NOT_FOCUSABLE leaves key input with the window underneath, and FLAG_NOT_TOUCH_MODAL
        // passes touches outside the overlay to windows behind it. TOP|LEFT gravity makes x and y
        // offsets from the top-left corner.
        layoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 0;

        overlayContainer.setLayoutParams(layoutParams);
    }

    /**
     * Only updates the shared params; this is also the position getPosition reports and addView
     * uses.
     */
    public void setPosition(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        overlayContainer.setLayoutParams(layoutParams);
    }

    public int [] getPosition() {
        return new int[] {layoutParams.x, layoutParams.y};
    }

    /**
     * Does nothing when permission is already granted. Otherwise the dialog button opens the
     * system overlay settings for this package, and the result reaches the callback under a fresh
     * request id.
     */
    public static void askPermission(FennetroActivity activity, I_ActivityResultCallback callback) {
        if (!Settings.canDrawOverlays(activity)) {
            new AlertDialog.Builder(activity).setTitle(R.string.lang_message_overlay_permission_title)
                    .setMessage(R.string.lang_message_overlay_permission)
                    .setPositiveButton(R.string.lang_message_overlay_permission_btn, (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName()));
                // The callback is registered before the activity starts, so the result always
                // finds it.
                int permId = FennetroApplication.getNextActivityRequestId();
                activity.registerActivityResultCallback(permId, callback);
                activity.startActivityForResult(intent, permId);
            })
            .show();
        }

    }

    public void showOverlay(boolean askIfNotPermitted) {
        if(Settings.canDrawOverlays(context)) {
            windowManager.addView(overlayContainer, layoutParams);
        } else {
            if(askIfNotPermitted) {
                askPermission(context, new I_ActivityResultCallback() {

                    @Override
                    public void resultCancel(int resultCode, Intent data) {

                    }

                    @Override
                    public void resultOk(int resultCode, Intent data) {

                    }
                });
            }
        }
    }

    /**
     * Exceptions are swallowed, so calling this when the overlay is not shown has no effect.
     */
    public void hideOverlay() {
        try {
            windowManager.removeView(overlayContainer);
        } catch(Throwable t) {
        }

    }

    private class TouchInterceptor extends LinearLayout {
        public TouchInterceptor(Context context) {
            super(context);
        }

        /**
         * Returning false lets the child views still receive every touch; the interceptor only
         * observes the events, and the return value of onViewTouched is ignored.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            onViewTouched(event);
            return false;
        }
    }

    /**
     * Works in raw screen coordinates. Each MOVE shifts the window by the delta since the previous
     * event and stores the new point: a DOWN at (100, 200) followed by a move to (110, 195) shifts
     * the window by (+10, −5). The int += float assignment truncates the sum.
     */
    private boolean onViewTouched(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getRawX();
            touchY = event.getRawY();
        } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
            float edX = event.getRawX();
            float edY = event.getRawY();

            float deltaX = edX - touchX;
            float deltaY = edY - touchY;

            touchX = edX;
            touchY = edY;

            layoutParams.x += deltaX;
            layoutParams.y += deltaY;

            windowManager.updateViewLayout(overlayContainer, layoutParams);
            moving = true;

        } else if(event.getAction() == MotionEvent.ACTION_UP&& moving) {
            moving = false;
            return true;
        }
        
        return false;
    }
}
