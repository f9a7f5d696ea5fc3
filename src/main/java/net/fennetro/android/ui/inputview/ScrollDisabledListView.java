/*
 * List view that cannot be scrolled by dragging and cancels a tap that ends on another row. Move
 * events are consumed, and the row under the finger at touch down is compared with the row at
 * release.
 */
package net.fennetro.android.ui.inputview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ScrollDisabledListView extends ListView
{
   private int mPosition;

   public ScrollDisabledListView(final Context context)
   {
      super(context);
   }

   public ScrollDisabledListView(final Context context, final AttributeSet attrs)
   {
      super(context, attrs);
   }

   public ScrollDisabledListView(final Context context, final AttributeSet attrs, final int defStyle)
   {
      super(context, attrs, defStyle);
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent ev)
   {
      switch (ev.getAction() & MotionEvent.ACTION_MASK)
      {
         case MotionEvent.ACTION_DOWN:
            // ACTION_MASK drops the pointer index bits; the row under the finger at touch down is
            // remembered here.
            mPosition = pointToPosition((int) ev.getX(), (int) ev.getY());

            return super.dispatchTouchEvent(ev);
         case MotionEvent.ACTION_UP:
            // Releasing over a different row, for example down on row 2 and up on row 4, clears
            // the pressed state and consumes the event, so no click reaches the list.
            if (pointToPosition((int) ev.getX(), (int) ev.getY()) != mPosition)
            {
               setPressed(false);
               invalidate();
               return true;
            }
            else
            {
               super.dispatchTouchEvent(ev);

            }
            return super.dispatchTouchEvent(ev);
         case MotionEvent.ACTION_MOVE:
            // Consuming every move keeps the list from scrolling.
            return true;
         default:
            return super.dispatchTouchEvent(ev);
      }

   }
}
