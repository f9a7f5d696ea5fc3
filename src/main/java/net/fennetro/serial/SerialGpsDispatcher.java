/*
 * onData appends each block to a persistent buffer, scans it for frame starts, cuts out every
 * complete frame and trims bytes that cannot belong to a pending one. The emit methods check CRCs
 * and route each frame to onNmea, onFennetro, onUbx, onRtcm or onError. Connect and disconnect
 * events go to the same listeners, always iterated over a copy made under the list's lock.
 */
package net.fennetro.serial;

import java.util.ArrayList;
import java.util.Arrays;

import net.fennetro.nmea.GpsNmeaBase;
import net.fennetro.rtk.rtcm.RtcmBase;
import net.fennetro.rtk.ublox.UbxBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reassembles NMEA, fennetro, UBX and RTCM frames from a byte stream that may split or join frames
 * across blocks, and fans each frame out to the registered listeners.
 */
public class SerialGpsDispatcher implements I_SerialDataListener
{
   private static Logger log = LoggerFactory.getLogger( "SerialGpsDispatcher" );


   public static interface I_SerialGpsListener
   {
      void onError(  ProtocolType errType, ErrorType errorType, byte[] data );
      void onUbx(    byte[] data );
      void onRtcm(   byte[] data, int msgId );
      void onNmea(   String sentence );
      void onFennetro( String raw );

      void onConnect();
      void onConnectLowLevel();
      void onDisconnect();
   }

   public static enum ErrorType
   {
      CRC_FAILED,
      ;
   }

   /**
    * Guarded by synchronizing on the list itself; dispatch iterates a copy, so a listener added
    * during a callback is notified only from the next event on.
    */
   ArrayList<I_SerialGpsListener> listeners = new ArrayList<I_SerialGpsListener>();

   /**
    * Set by the first onData, so the first-block log line is written once per instance.
    */
   private boolean recvIsLogged;


   public SerialGpsDispatcher( I_SerialComm gpsSource )
   {
      // Registers itself as data listener of gpsSource; a null source leaves the dispatcher
      // unregistered.
      if (gpsSource != null)
         gpsSource.addListener( this );
   }
   public SerialGpsDispatcher( I_SerialComm gpsSource, I_SerialGpsListener initial )
   {
      if (gpsSource != null)
         gpsSource.addListener( this );
      if (initial != null)
         addListener( initial );
   }


   /**
    * Carry-over between onData calls: the bytes of a frame whose end has not arrived yet, starting
    * at that frame's first byte.
    */
   byte[] buffer = new byte[0];


   boolean hadFirst = false;

   @Override
   public ProtocolType onData( byte[] nmeaDataBlock, final int blockLen, I_SerialAddress serialAddress )
   {
      ProtocolType type = ProtocolType.UNKNOWN;

      final int cutoffLen = buffer.length;
      // Grows the buffer by blockLen and copies the new bytes behind the carried-over ones; only
      // the first blockLen bytes of nmeaDataBlock are used.
      buffer = Arrays.copyOf( buffer, buffer.length + blockLen );
      int xi = 0;
      int ri = cutoffLen;
      for (; xi < blockLen; xi++)
      {
         buffer[ri++] = nmeaDataBlock[xi];
      }


      if (!recvIsLogged)
      {
         recvIsLogged = true;
         log.info( "-> Got RX data of size " + blockLen + ", this is logged only once." );
      }

      // Start of an incomplete frame to keep for the next call; it stays -1 when every scanned
      // byte was either emitted or skipped.
      int keepFrom = -1;
      for (int pos = 0; pos < buffer.length;)
      {
         int pos1 = pos + 1;
         int pos2 = pos + 2;
         // NMEA sentence starting with "$G"
         if (buffer[pos] == '$' && pos1 < buffer.length
               && buffer[pos1] == 'G')
         {
         int wIdx = pos;
            for (; wIdx < buffer.length; wIdx++)
            {
               if (buffer[wIdx] == '\n')
               break;
            }
            // wIdx stopped before the end only if a newline was found; incrementing it makes it
            // the exclusive end, so a sentence arriving as "$GPGGA...*5C\r\n" is emitted together
            // with its CRLF.
            if (++wIdx <= buffer.length)
            {
               final byte[] nmeaSentence = Arrays.copyOfRange( buffer, pos, wIdx );
               // Trimming from wIdx also discards any skipped bytes before pos, which is why the
               // scan restarts at index 0 through pos = -1 and the ++pos below.
               buffer = Arrays.copyOfRange( buffer, wIdx, buffer.length );
               emitNmea( nmeaSentence );
               type = ProtocolType.PROTO_NMEA;
               hadFirst = true;
               pos = -1; // restart search
            }
            else
            {
               keepFrom = pos;
               // pos now lies past the buffer, so the loop ends and the partial sentence from pos
               // on is kept.
               pos = wIdx; // incomplete, continue searching behind it
            }
         }

         // Start searching for fennetro ("$FENNETRO,..."); pass through
         else if (buffer[pos] == '$' && pos1 < buffer.length
               && buffer[pos1] == 'F')
         {
            // Fennetro lines end at either '\n' or '\r', and the terminator is included in the
            // emitted string. After a "\r\n" pair, the '\n' is left for the next scan.
            int wIdx = pos;
            for (; wIdx < buffer.length; wIdx++)
            {
               if (buffer[wIdx] == '\n' || buffer[wIdx] == '\r')
               break;
            }
            if (++wIdx > buffer.length)
            {
               keepFrom = pos;
               pos = wIdx;
            }

            else
            {
               final byte[] fennetroSentence = Arrays.copyOfRange( buffer, pos, wIdx );
               buffer = Arrays.copyOfRange( buffer, wIdx, buffer.length );
               emitFennetro( fennetroSentence );
               type = ProtocolType.PROTO_FENNETRO;
               hadFirst = true;
               pos = -1; // restart search
            }
         }

         // UBX frame
         else if (buffer[pos] == (byte) 0xb5 && pos1 < buffer.length
               && buffer[pos1] == (byte) 0x62)
         {
            // header incomplete, wait for more data
            if (pos + 6 >= buffer.length)
            {
               keepFrom = pos;
               break;
            }

            // At least seven bytes from pos are present here, enough to hold the six-byte UBX
            // header whose length field sets the frame size.
            final byte[] ubxDat = Arrays.copyOfRange( buffer, pos, buffer.length );
            final int frameSize = UbxBase.parseOverallLength( ubxDat );
            // bytes belonging to this frame
            if (frameSize < 8)
            {
               // no valid frame length (header and checksum at least), skip this byte
            }
            else if (frameSize <= ubxDat.length)
            {
               // output full packet
               buffer = Arrays.copyOfRange( buffer, pos + frameSize, buffer.length );
               // Example: a 4-byte payload gives an overall size of 6+4+2 = 12, so bytes pos to
               // pos+11 are emitted and the buffer continues at pos+12.
               emitUbx( Arrays.copyOfRange( ubxDat, 0, frameSize ) );
               type = ProtocolType.PROTO_UBX;
               hadFirst = true;
               pos = -1; // restart search
            }
            else
            {
               // The frame is longer than what has arrived; it is kept from pos and scanning
               // stops, since the bytes behind it still belong to it.
               keepFrom = pos;
               break;
            }
         }

         else if (buffer[pos] == (byte) 0xd3)
         {
            // At least three bytes are needed before asking RtcmBase.getMsgLen, since the RTCM 3
            // length field follows the 0xd3 preamble in the next two bytes.
            if (pos2 < buffer.length)
            {
               int rtcmLen = RtcmBase.getMsgLen( buffer, pos );
               // rtcmLen is the whole frame length, so msgLen is the exclusive end index in the
               // buffer.
               int msgLen = pos + rtcmLen;
               if (rtcmLen <= 0)
               {
                  // no valid frame length, skip this byte
               }
               else if (msgLen <= buffer.length)
               {
                  byte[] rtcmSentence = Arrays.copyOfRange( buffer, pos, msgLen );
                  buffer = Arrays.copyOfRange( buffer, msgLen, buffer.length );
                  emitRtcm( rtcmSentence );
                  type = ProtocolType.PROTO_RTCM;
                  hadFirst = true;
                  pos = -1; // restart search
               }
               else
               {
                  keepFrom = pos;
                  break;
               }
            }
            else
            {
               // Fewer than three bytes from 0xd3 on: keep them and wait for more.
               keepFrom = pos;
               break;
            }
         }
         else if (hadFirst);
         // A byte that starts no frame, or starts one with an invalid length, is stepped over;
         // after an emit, pos -1 becomes 0 here.
         ++pos;
      }

      // drop bytes that cannot belong to any pending frame
      if (keepFrom < 0)
      {
         // With nothing pending, all remaining bytes are dropped except a trailing '$' or 0xb5,
         // whose second start byte may come with the next block; "ab$" keeps just "$".
         keepFrom = buffer.length;
         if (buffer.length > 0
               && (buffer[buffer.length - 1] == '$' || buffer[buffer.length - 1] == (byte) 0xb5))
            keepFrom = buffer.length - 1;
      }
      // keepFrom 0 means the buffer already starts at the frame to keep, so no copy is made.
      if (keepFrom > 0)
         buffer = Arrays.copyOfRange( buffer, keepFrom, buffer.length );
      // The type of the last frame emitted in this call, or UNKNOWN if none was complete.
      return type;
   }

   private ArrayList<I_SerialGpsListener> getListeners()
   {
      synchronized (listeners)
      {
         // Copying under the lock lets callbacks run without holding it.
         return new ArrayList<I_SerialGpsListener>( listeners );
      }
   }

   @Override
   public void onConnectLowLevel()
   {
      for (final I_SerialGpsListener list : getListeners())
      {
         list.onConnectLowLevel();
      }
   }

   public void addListener( I_SerialGpsListener list )
   {
      if (list == null) return;
      synchronized (listeners)
      {
         listeners.add( list );
      }
   }

   private void emitNmea( byte[] nmeaSentence )
   {
      // The CRC is computed once, then each listener gets either onNmea or onError; the text is
      // decoded with the platform default charset.
      boolean crcOk = GpsNmeaBase.checkCrc( nmeaSentence, false );
      String sentence = new String( nmeaSentence );
      for (final I_SerialGpsListener list : getListeners())
      {
         if (crcOk)
           list.onNmea( sentence );
         else
            list.onError( ProtocolType.PROTO_NMEA, ErrorType.CRC_FAILED, nmeaSentence );
      }
   }

   private void emitFennetro( byte[] fennetroSentence )
   {
      // Fennetro lines are passed on without any checksum test.
      String sentence = new String( fennetroSentence );
      for (final I_SerialGpsListener list : getListeners())
      {
         list.onFennetro( sentence );
      }
   }

   private void emitRtcm( byte[] rtcmSentence )
   {
      boolean crcOk = RtcmBase.checkCrc( rtcmSentence );
      // Frames failing the CRC go to onError with their raw bytes and without the message type.
      int msgId = RtcmBase.getMsgType( rtcmSentence );
      for (final I_SerialGpsListener list : getListeners())
      {
         if (crcOk)
            list.onRtcm( rtcmSentence, msgId );
         else
            list.onError( ProtocolType.PROTO_RTCM, ErrorType.CRC_FAILED, rtcmSentence );
      }
   }

   private void emitUbx( byte[] ubxSentence )
   {
      // Frames reaching here are at least eight bytes long, since shorter sizes were skipped, so
      // length - 2 is never negative.
      boolean crcOk = UbxBase.checkCrcUbx( ubxSentence, ubxSentence.length - 2 );
      for (final I_SerialGpsListener list : getListeners())
      {
         if (crcOk)
         list.onUbx( ubxSentence );
         else
            list.onError( ProtocolType.PROTO_UBX, ErrorType.CRC_FAILED, ubxSentence );
      }
   }

   @Override
   public void onConnect()
   {
      for (final I_SerialGpsListener list : getListeners())
      {
         list.onConnect();
      }
   }

   @Override
   public void onDisconnect()
   {
      for (final I_SerialGpsListener list : getListeners())
      {
         list.onDisconnect();
      }
   }

   @Override
   public void onConnectFailed()
   {
   }


   @Override
   public String toString()
   {
      return "SerialGpsDispatcher";
   }
}
