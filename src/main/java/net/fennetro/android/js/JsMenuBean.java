/*
 * Wraps map menu entries so scripts can build, look up and drop them. JsMenuBean keeps an ordered
 * list of Entry objects, each holding one MenuEntry, and getEntryList unwraps that list back into
 * MenuEntry objects. Entries come either from existing MenuEntry objects through the list
 * constructor, or from a script call with a label, an options object and a callback. Clicking a
 * script-made entry calls its callback with an event bean that carries the entry's buttonId.
 * Lookup and removal by id compare against each entry's button id.
 */
package net.fennetro.android.js;

import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.openstreetmap.maptools.MenuEntry;
import net.fennetro.genui.JsEventType;
import net.fennetro.js.JsBean;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class JsMenuBean extends JsBean {

    public static class Entry {

        private MenuEntry menuEntry;

        public Entry(MenuEntry menuEntry) {
            this.menuEntry = menuEntry;
        }

        /**
         * Throws JsException if no FennetroActivity is running, because MenuEntry is built against
         * that activity.
         */
        public Entry(String label, NativeObject options, Function callback) {

            FennetroActivity fennetroActivity = FennetroApplication.instance().getFennetroActivity();
            if (fennetroActivity == null) {
                throw new JsException(new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE,
                        "Cannot create menu entries without app running"));
            }
            // Only String values count: a missing options object, a missing key or a non-string
            // value such as a number all leave iconUrl and buttonId null.
            Object iconUrlNobj = options != null ? options.get("iconUrl") : null;
            String iconUrl = iconUrlNobj instanceof String ? (String) iconUrlNobj : null;
            Object buttonIdNobj = options != null ? options.get("buttonId") : null;
            String buttonId = buttonIdNobj instanceof String ? (String) buttonIdNobj : null;

            // The entry subclasses MenuEntry inline so that its click handler can reach the
            // label's callback and options.
            menuEntry = new MenuEntry(fennetroActivity, buttonId, label, iconUrl) {
                @Override
                public void onClick() {
                    // An entry made with a null callback is still built, but clicking it does
                    // nothing.
                    if (callback == null) {
                        return;
                    }
                    // The event has JsAppBean as its source and the onAttribClicked type.
                    JsEventBean event = new JsEventBean(JsAppBean.instance(), JsEventType.onAttribClicked);
                    if (options != null) {
                        // The raw options value is passed here, so a non-string buttonId reaches
                        // the event unchanged even though the MenuEntry got null for it; without
                        // options the event carries no buttonId.
                        event.addAttribute("buttonId", options.get("buttonId"));
                    }
                    // The callback runs in the scope it was defined in, on the current Rhino
                    // context, with itself as this and the event as its only argument.
                    Scriptable scope = callback.getParentScope();
                    callback.call(Context.getCurrentContext(), scope, callback, new Object[] { event });
                }
            };
        }

        public String getLabel() {
            return menuEntry.getLabel();
        }

        public void setLabel(String label) {
            menuEntry.setLabel(label);
        }

        public void setOrder(int order) {
            menuEntry.setOrder(order);
        }

        public int getOrder() {
            return menuEntry.getOrder();
        }

        public String getButtonId() {
            return menuEntry.getButtonId();
        }

        @Override
        public String toString() {
            // Gives "id: label", for example "save: Save"; a null button id prints as "null".
            return getButtonId() + ": " + getLabel();
        }
    }

    /**
     * Kept in the order entries were passed in or added. getEntries returns this list itself, so a
     * caller's changes to it show up here.
     */
    private List<Entry> entries = new ArrayList<>();

    public JsMenuBean(List<MenuEntry> menuEntries) {
        for (MenuEntry menuEntry : menuEntries) {
            entries.add(new Entry(menuEntry));
        }
    }

    public List<MenuEntry> getEntryList() {
        // Builds a new list on each call, so changing that list leaves the bean untouched, while
        // the MenuEntry objects inside are the ones held here.
        List<MenuEntry> list = new ArrayList<>(entries.size());
        for (Entry entry : entries) {
            list.add(entry.menuEntry);
        }
        return list;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void addEntry(Entry e) {
        entries.add(e);
    }

    public void removeEntry(Entry e) {
        entries.remove(e);
    }

    public void removeEntry(String id) {
        // Removes every entry with that button id, not only the first. Entries whose button id is
        // null never match, and a null id throws because equals is called on it.
        entries.removeIf(entry -> id.equals(entry.getButtonId()));
    }

    public Entry getEntry(String id) {
        // Returns the first entry in list order whose button id equals id, or null when none does.
        return entries.stream()
                .filter(entry -> id.equals(entry.getButtonId()))
                .findFirst()
                .orElse(null);
    }

    public void clear() {
        entries.clear();
    }

    @Override
    public String getJsName() {
        return "JsMenuBean";
    }

    @Override
    public String toString() {
        return entries.toString();
    }

}
