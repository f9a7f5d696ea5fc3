package net.fennetro.android.numberrange;

/**
 * Callback to deliver a unique number for a given uri.
 * <p>
 * Usually used together with {@link NumberRangeCache}
 * </p>
 */
public interface I_NumberRangeCb {

   /**
    * Callback to deliver number.
    * 
    * @param nr A string representing a current unique number as specified on the server with the passed uri
    * @param exception Null is fine, but on failur you can access this information here, e.g. to display a dialog
    */
   void onNumberRangeValue(String nr, String exception);
}
