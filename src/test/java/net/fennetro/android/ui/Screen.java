package net.fennetro.android.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Predicate;

/**
 * Finds the views a user would see and tap on the app's screen.
 */
public class Screen {

    public static View find(View root, Predicate<View> match) {
        return find(root, match, true);
    }

    private static View find(View root, Predicate<View> match, boolean shownOnly) {
        if ((!shownOnly || root.isShown()) && match.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), match, shownOnly);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** An action bar button, shown or moved into the bar's menu. */
    public static View actionBarButton(Activity activity, String tag) {
        return find(activity.getWindow().getDecorView(), v -> tag.equals(v.getTag()), false);
    }

    public static View byText(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    public static View byId(Activity activity, int id) {
        return find(activity.getWindow().getDecorView(), v -> v.getId() == id);
    }

    public static <T extends View> T byClass(Activity activity, Class<T> type) {
        return type.cast(find(activity.getWindow().getDecorView(), type::isInstance));
    }
}
