// Stand-in for the zenviVex messaging library (not served by any registry): the small socket protocol between
// the stand-in client (ZenviVexAccess) and the stand-in server (server.StandInServer); it is this project's own.
package org.zenviVex.protocol.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.zenviVex.util.MsgUnitRaw;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.def.ErrorCode;

/**
 * A frame is: int op, long request id, int number of parts, and each part as int length and bytes.
 * Requests are answered by a RESPONSE or EXCEPTION frame with the same id; PUBLISH_ONEWAY gets no
 * answer. Parts: CONNECT qos; DISCONNECT qos; PUBLISH and PUBLISH_ONEWAY key,content,qos per
 * message; SUBSCRIBE, UNSUBSCRIBE, GET, ERASE key,qos; PING none; UPDATE (server to client)
 * subscriptionId,key,content,qos. RESPONSE: the answer QoS texts, or key,content,qos per message
 * for GET. EXCEPTION: errorCode, location, message.
 */
public final class Wire {
   public static final int CONNECT = 1, DISCONNECT = 2, PUBLISH = 3, PUBLISH_ONEWAY = 4, SUBSCRIBE = 5, UNSUBSCRIBE = 6,
         GET = 7, ERASE = 8, PING = 9, UPDATE = 10, RESPONSE = 11, EXCEPTION = 12;
   private static final int MAX_PART = 256 * 1024 * 1024;

   public static final class Frame {
      public final int op;
      public final long id;
      public final byte[][] parts;

      public Frame(int op, long id, byte[][] parts) {
         this.op = op;
         this.id = id;
         this.parts = parts;
      }

      public String str(int i) {
         return i < this.parts.length ? new String(this.parts[i], StandardCharsets.UTF_8) : null;
      }

      /** The parts from index from on as (key, content, qos) triples. */
      public List<MsgUnitRaw> msgUnits(int from) {
         List<MsgUnitRaw> list = new ArrayList<MsgUnitRaw>();
         for (int i = from; i + 2 < this.parts.length; i += 3) list.add(new MsgUnitRaw(str(i), this.parts[i + 1], str(i + 2)));
         return list;
      }

      /** The exception of an EXCEPTION frame. */
      public ZenviVexException toException() {
         return new ZenviVexException(null, ErrorCode.toErrorCode(str(0)), str(1), str(2), null);
      }
   }

   private Wire() {}

   public static byte[] utf8(String s) {
      return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
   }

   /** The parts of messages as (key, content, qos) triples. */
   public static byte[][] parts(List<MsgUnitRaw> msgUnits) {
      byte[][] parts = new byte[msgUnits.size() * 3][];
      for (int i = 0; i < msgUnits.size(); i++) {
         MsgUnitRaw m = msgUnits.get(i);
         parts[3 * i] = utf8(m.getKey());
         parts[3 * i + 1] = m.getContent();
         parts[3 * i + 2] = utf8(m.getQos());
      }
      return parts;
   }

   public static byte[][] parts(String... strings) {
      byte[][] parts = new byte[strings.length][];
      for (int i = 0; i < strings.length; i++) parts[i] = utf8(strings[i]);
      return parts;
   }

   public static byte[][] exceptionParts(ZenviVexException e) {
      return parts(e.getErrorCode().getErrorCode(), e.getLocation(), e.getEmbeddedMessage());
   }

   /** Writes one frame; callers writing from several threads synchronize on out. */
   public static void write(DataOutputStream out, int op, long id, byte[][] parts) throws IOException {
      out.writeInt(op);
      out.writeLong(id);
      out.writeInt(parts.length);
      for (byte[] p : parts) {
         out.writeInt(p.length);
         out.write(p);
      }
      out.flush();
   }

   /** Reads one frame; EOFException at the end of the stream. */
   public static Frame read(DataInputStream in) throws IOException {
      int op = in.readInt();
      long id = in.readLong();
      int n = in.readInt();
      if (n < 0 || n > 3 * 100000) throw new IOException("Bad frame with " + n + " parts");
      byte[][] parts = new byte[n][];
      for (int i = 0; i < n; i++) {
         int len = in.readInt();
         if (len < 0 || len > MAX_PART) throw new EOFException("Bad part length " + len);
         parts[i] = new byte[len];
         in.readFully(parts[i]);
      }
      return new Frame(op, id, parts);
   }
}
