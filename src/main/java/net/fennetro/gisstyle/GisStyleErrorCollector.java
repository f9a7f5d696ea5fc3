package net.fennetro.gisstyle;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects all errors for each style. <br>
 * You can ask from outside for new errors, see #getOnlyNewItems()
 */
public class GisStyleErrorCollector {

   private static final Logger log = LoggerFactory.getLogger("GisStyleErrorCollector");

   /**
    * !!! a global static receiver - only one can be set at the moment!<br>
    * The #onNewItemAdded() is only called in case the GisStyle Name is the same as the styleName of the receiver
    */
   private static GisStyleErrorCollectorReceiver receiver;

   /** All errors in this collection */
   private List<GisStyleErrorItem> items = new Vector<GisStyleErrorItem>();

   /** May be null in case we do not have the errors collected for the GisStyle but for more then one GisStyle */
   private GisStyle gisStyle;

   /**
    * Items already handed out by getOnlyNewItems()
    */
   private Set<GisStyleErrorItem> justPlottedItems = new LinkedHashSet<GisStyleErrorItem>();

   /**
    * Constructor
    * 
    * @param gisStyle May be null in case the errors are collected for the StyleInterpreter
    */
   public GisStyleErrorCollector(GisStyle gisStyle) {
      this.gisStyle = gisStyle;
   }

   public void addItem(GisStyleErrorItem errorItem) {
      if (errorItem == null)
         return;
      // A duplicate by equals, meaning same rule and same message, is dropped before logging. Each
      // add scans all items.
      for (GisStyleErrorItem item : this.items) {
         if (item.equals(errorItem))
            return; // We have this error already
      }
      log.warn(errorItem.toHumanReadable());
      this.items.add(errorItem);
      if (receiver != null) {
         // When a receiver is set, the item must carry a rule that addRule has linked to its
         // style.
         String styleName = errorItem.getGisStyleRule().getGisStyle().getStyleName();
         // This marks every new item of that style as handed out, including items not forwarded
         // because their style differs from the receiver's. Later getOnlyNewItems calls skip them.
         Collection<GisStyleErrorItem> onlyNewItems = getOnlyNewItems(styleName);
         for (GisStyleErrorItem item : onlyNewItems) {
            if (item.getGisStyleRule().getGisStyle().getStyleName().equals(receiver.getStyleName())) {
               receiver.onNewItemAdded(item);
            }
         }
      }
   }

   /**
    * Notifies the receiver after one complete evaluation cycle, if it listens to this style
    */
   public void onFinish() {
      // A collector with no gisStyle spans several styles and never triggers onFinish here.
      if (receiver != null && this.gisStyle != null && this.gisStyle.getStyleName().equals(receiver.getStyleName())) {
         receiver.onFinish();
      }
   }

   /**
    * @return All items in this collection
    */
   public List<GisStyleErrorItem> getItems() {
      // This is the live list, not a copy, so a caller's changes alter this collector.
      return this.items;
   }

   /*
    * @return Number of errors in this collection
    */
   public int size() {
      return this.items.size();
   }

   /**
    * Removes all errors from the collection
    */
   public void clear() {
      this.items.clear();
      // Forgetting handed-out items lets the same errors be delivered again after clearing.
      this.justPlottedItems.clear();
   }

   /** @return All items not handed out before, only of the given style if styleName is not null */
   public Collection<GisStyleErrorItem> getOnlyNewItems(String styleName) {
      List<GisStyleErrorItem> arr = new Vector<GisStyleErrorItem>();
      for (GisStyleErrorItem item : this.items) {
         if (styleName != null && !styleName.equals(item.getGisStyleRule().getGisStyle().getStyleName()))
            continue;
         if (!this.justPlottedItems.contains(item)) {
            this.justPlottedItems.add(item);
            arr.add(item);
         }
      }
      return arr;
   }

   /**
    * Getting all errors as String, newline separated
    */
   public String toHumanReadable() {
      return toHumanReadable(null);
   }

   /**
    * Getting all errors as String, newline separated
    * 
    * @param styleName Only the errors of given style (will be extracted from each error item)
    */
   private String toHumanReadable(String styleName) {
      StringBuilder builder = new StringBuilder();
      for (GisStyleErrorItem item : this.items) {
         String errMsg = item.toHumanReadable();
         if (styleName != null && !styleName.equals(item.getGisStyleRule().getGisStyle().getStyleName()))
            continue;
         if (builder.length() > 0)
            builder.append("\n");
         builder.append(errMsg);
      }
      // The collector's style name prefixes the text only when at least one line was produced.
      if (builder.length() > 0) {
         StringBuilder builder2 = new StringBuilder();
         if (this.gisStyle != null)
            builder2.append(this.gisStyle.getStyleName()).append(": ");
         builder2.append(builder);
         builder = builder2;
      }
      return builder.toString();
   }

   @Override
   public String toString() {
      return toHumanReadable();
   }

   public static void setReceiver(GisStyleErrorCollectorReceiver receiver) {
      // One receiver is shared by every collector. Setting another replaces it, and null stops all
      // notifications.
      GisStyleErrorCollector.receiver = receiver;
   }

   public static GisStyleErrorCollectorReceiver getReceiver() {
      return GisStyleErrorCollector.receiver;
   }

   public boolean hasReceiver() {
      return GisStyleErrorCollector.receiver != null;
   }

}
