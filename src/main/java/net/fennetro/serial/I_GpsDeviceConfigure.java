package net.fennetro.serial;

import net.fennetro.util.MapFennetro;

/**
 * Configuration commands for a GPS device. Query results arrive later from the device, and
 * registered I_ConfigUpdateListener instances are notified when the configuration is updated.
 */
public interface I_GpsDeviceConfigure
{
   /**
    * Enable GSV output on the device.
    */
   boolean enableGsvOutput();

   /**
    * Disable GSV output on the device.
    */
   boolean disableGsvOutput();


   /**
    * Save current configuration..
    */
   int saveConfig();
   /**
    * Reset configuration.
    */
   int resetToDefaults();

   /**
    * Just send the query for our string-prefix "option",
    * learn about the result as soon as we receive it from the device.
    */
   int sendRawMessage( String queryPrefix, boolean doCrc );

   /**
    * Just send the query for our string-prefix "option",
    * learn about the result as soon as we receive it from the device.
    */
   int sendRawMessage( byte[] queryPrefix, boolean doCrc );

   int setTIME3_Disabled();

   /**
    * @param clientInitialLatitude
    * @param clientInitialLongitude
    * @param clientInitialHeight
    * @param yourAccuracyM
    */
   int setFixedPosWGS84( double clientInitialLatitude, double clientInitialLongitude, double clientInitialHeight, double yourAccuracyM );

   /**
    * @param surveyInDurationSecs
    * @param yourAccuracyM
    */
   int setSurveyIn( double surveyInDurationSecs, double yourAccuracyM );


   /**
    * @return true if the default configuration for a rover was completely written to the gps device
    */
   boolean setDefaultRoverConfig( boolean saveToMemory );

   int queryVersion();

   /**
    * Read latest survey-in mean.
    */
   double getSvinMeanYm();
   /**
    * Read latest survey-in mean.
    */
   double getSvinMeanXm();
   /**
    * Read latest survey-in mean.
    */
   double getSvinMeanZm();

   public MapFennetro getConfiguration();


   /**
    * notified when the device configuration has been updated
    */
   public static interface I_ConfigUpdateListener
   {
      /**
       * Receives the device whose configuration changed, so one listener can serve several
       * devices.
       */
      void onConfigurationUpdated( I_GpsDeviceConfigure gpsDeviceWithResponse );
   }

   /**
    * Register a listener to this interface.          <br>
    *
    * @param i_configUpdateListener
    */
   void addConfigUpdateListener( I_ConfigUpdateListener i_configUpdateListener );

   /**
    * remove specific listener                                                                               <br>
    *                                                                                                        <br>
    * @param i_configUpdateListener
    */
   void removeConfigUpdateListener( I_ConfigUpdateListener i_configUpdateListener );

}
