/*
 * Lists protocols the serial layer recognizes, plus markers for invalid or unidentified data, with
 * predicates for four of the protocol constants.
 */
package net.fennetro.serial;

public enum ProtocolType
{
   PROTO_FENNETRO,
   PROTO_NMEA,
   PROTO_UBX,
   PROTO_RTCM,
   PROTO_AUTHENTICATE,
   INVALID_DATA,
   UNKNOWN;


   public boolean isFennetro()
   {
      return this == PROTO_FENNETRO;
   }

   public boolean isNmea()
   {
      return this == PROTO_NMEA;
   }

   public boolean isUbx()
   {
      return this == PROTO_UBX;
   }

   public boolean isRtcm()
   {
      return this == PROTO_RTCM;
   }
}
