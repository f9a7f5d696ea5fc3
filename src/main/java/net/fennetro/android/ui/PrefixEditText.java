/*
 * Edit field that draws a faded, non-editable prefix before its text. The prefix is measured in
 * onMeasure, given room by widening the left padding, painted in onDraw, and kept out of getText.
 * It also reports a key held down for more than 1.5 seconds to a listener.
 */
package net.fennetro.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class PrefixEditText extends AppCompatEditText {

    private String prefix = "";
    private Rect prefixRect = new Rect();
    private KeyLongPressListener keyLongPressListener;
    public PrefixEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPrefix(final String newPrefix) {
        prefix = newPrefix;
        // Relayout makes onMeasure measure the new prefix, so the padding fits it.
        requestLayout();
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefixedText(String text) {
        // Strips only a leading copy of the prefix; any other text is set unchanged.
        if (text.startsWith(prefix)) {
            text = text.substring(prefix.length());
        }
        setText(text);
    }

    public void setKeyLongPressListener(KeyLongPressListener keyLongPressListener) {
        this.keyLongPressListener = keyLongPressListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        getPaint().getTextBounds(prefix, 0, prefix.length(), prefixRect);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final Paint paint = new Paint(getPaint());
        paint.setAlpha(130);
        // Using the parent's padding, not the widened one, puts the prefix into the space that
        // getCompoundPaddingLeft adds; an alpha of 130 out of 255 fades it.
        canvas.drawText(prefix, super.getCompoundPaddingLeft(), getBaseline(), paint);
    }

    @Override
    public int getCompoundPaddingLeft() {
        return super.getCompoundPaddingLeft() + prefixRect.width();
    }

    public String getTextWithPrefix() {
        return prefix + super.getText().toString();
    }

    /**
     * Event time when the current hold began; 0 means no hold is being timed.
     */
    long downStartTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A fresh press (repeat count 0), or the first repeat after a firing, restarts the timer,
        // so a held key fires about every 1.5 s. For example, with the key down at 0 ms, the first
        // firing comes on a repeat after 1500 ms and the next one more than 1500 ms after that.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (downStartTime == 0 || event.getRepeatCount() == 0)){
            downStartTime = event.getEventTime();
        }
        else if (event.getAction() == KeyEvent.ACTION_UP){
            downStartTime = 0;
        }
        if (downStartTime > 0) {
            if (event.getEventTime() - downStartTime > 1500) {
                if (keyLongPressListener != null)
                    keyLongPressListener.onKeyLongPress(keyCode, event);
                downStartTime = 0;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public interface KeyLongPressListener {
        public void onKeyLongPress(int keyCode, KeyEvent event);
    }
}
