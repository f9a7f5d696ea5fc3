package net.fennetro.gisstyle;

/**
 * Register through GisStyleErrorCollector.setReceiver. Only one instance is active at a time, and
 * it gets callbacks only for the style named by getStyleName().
 */
public interface GisStyleErrorCollectorReceiver {

   /**
    * Will be only called in case new items got added since last call<br>
    * <em>This method may be called from different threads!</em>
    * 
    * @param errorItem The new item added
    */
   void onNewItemAdded(GisStyleErrorItem errorItem);

   /**
    * Will be only called after one complete evaluation cycle<br>
    * <em>This method may be called from different threads!</em>
    */
   void onFinish();

   /**
    * @return The styleName of this map, so we get only the callbacks for these styles
    */
   String getStyleName();

   /**
    * <em>This method may be called from different threads!</em>
    * 
    * @param styleNames null for all styles we got
    */
   void onFinish(String styleNames);
}
