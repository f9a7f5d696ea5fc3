/*
 * Records which input qualifiers describe an event, as a set of string flags that scripts test
 * through the is… methods. The constructor is private, so instances come only from the static
 * factories: a click gives TAP and LEFT, a motion event gives at most one of DOWN, MOVE or UP, and
 * createSerial gives SERIAL. No factory here adds SHIFT, CTRL, ALT, META, DOUBLE_TAP, LONG_PRESS,
 * MIDDLE, RIGHT, WHEEL, KEY or TOUCH, so those checks return false on every instance built in this
 * file. No method changes the set once a factory has returned.
 */
package net.fennetro.android.js;

import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class JsEventModifier
{
    // -- Constants ----------------------------------------------------------------------------------------------------

    private final static String SHIFT = "SHIFT";
    private final static String CTRL = "CTRL";
    private final static String ALT = "ALT";
    private final static String META = "META";
    private final static String UP = "UP";
    private final static String DOWN = "DOWN";
    private final static String TAP = "TAP";
    private final static String DOUBLE_TAP = "DOUBLE_TAP";
    private final static String LONG_PRESS = "LONG_PRESS";
    private final static String MOVE = "MOVE";
    private final static String LEFT = "LEFT";
    private final static String MIDDLE = "MIDDLE";
    private final static String RIGHT = "RIGHT";
    private final static String WHEEL = "WHEEL";
    private final static String KEY = "KEY";
    private final static String TOUCH = "TOUCH";
    private final static String SERIAL = "SERIAL";

    /**
     * A HashSet, so each flag appears at most once and iteration order is unspecified.
     */
    private Set<String> modifierSet;

    // -- Properties ---------------------------------------------------------------------------------------------------

    private JsEventModifier()
    {
        modifierSet = new HashSet<>();
    }

    public boolean isShiftPressed()
    {
        return modifierSet.contains(SHIFT);
    }

    public boolean isCtrlPressed()
    {
        return modifierSet.contains(CTRL);
    }

    public boolean isAltPressed()
    {
        return modifierSet.contains(ALT);
    }

    public boolean isMetaPressed()
    {
        return modifierSet.contains(META);
    }

    public boolean isUp()
    {
        return modifierSet.contains(UP);
    }

    public boolean isDown()
    {
        return modifierSet.contains(DOWN);
    }

    public boolean isTap()
    {
        return modifierSet.contains(TAP);
    }

    public boolean isDoubleTap()
    {
        return modifierSet.contains(DOUBLE_TAP);
    }

    public boolean isLongPress()
    {
        return modifierSet.contains(LONG_PRESS);
    }

    public boolean isMove()
    {
        return modifierSet.contains(MOVE);
    }

    public boolean isLeft()
    {
        return modifierSet.contains(LEFT);
    }

    public boolean isMiddle()
    {
        return modifierSet.contains(MIDDLE);
    }

    public boolean isRight()
    {
        return modifierSet.contains(RIGHT);
    }

    public boolean isWheel()
    {
        return modifierSet.contains(WHEEL);
    }

    public boolean isKey()
    {
        return modifierSet.contains(KEY);
    }

    public boolean isTouch()
    {
        return modifierSet.contains(TOUCH);
    }

    public boolean isSerialEvent()
    {
        return modifierSet.contains(SERIAL);
    }

    public String toCsv()
    {
        StringBuilder sb = new StringBuilder();

        // The order follows the HashSet, so a click may print as "TAP|LEFT" or "LEFT|TAP". An
        // empty set gives "".
        for (String key : modifierSet)
        {
            if (sb.length() > 0)
                sb.append("|");
            sb.append(key);
        }

        return sb.toString();
    }

    @Override
    public String toString()
    {
        return toCsv();
    }

    // -- Parser -------------------------------------------------------------------------------------------------------

    public static JsEventModifier parseAndroidEvent(View.OnClickListener onClickListener)
    {
        // The listener is never read; every click is reported as a left tap.
        JsEventModifier webOrMachine = new JsEventModifier();
        webOrMachine.modifierSet.add(TAP);
        webOrMachine.modifierSet.add(LEFT);
        return webOrMachine;
    }


    // Parser for Android
    public static JsEventModifier parseAndroidEvent(MotionEvent motionEvent)
    {
        JsEventModifier mobile = new JsEventModifier();

        // getAction() returns the full action value, which includes the pointer index bits in
        // multi-touch. Pointer down and up, cancel and any other action match no case and leave
        // the set empty, so ACTION_CANCEL gives a toCsv of "".
        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // A pressed gesture has started.
                mobile.modifierSet.add(DOWN);
                break;
            case MotionEvent.ACTION_MOVE:
                // A change has happened during a press gesture (between ACTION_DOWN and ACTION_UP).
                mobile.modifierSet.add(MOVE);
                break;
            case MotionEvent.ACTION_UP:
                // A pressed gesture has finished.
                mobile.modifierSet.add(UP);
                break;
        }

        return mobile;
    }

    public static JsEventModifier createSerial()
    {
        JsEventModifier serialModifier = new JsEventModifier();
        serialModifier.modifierSet.add(SERIAL);

        return serialModifier;
    }
}
