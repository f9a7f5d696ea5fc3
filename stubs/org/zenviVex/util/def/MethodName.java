// Stand-in for the zenviVex messaging library (not served by any registry): the names of the remote methods.
package org.zenviVex.util.def;

public final class MethodName implements java.io.Serializable {
   private static final long serialVersionUID = 1L;
   public static final MethodName CONNECT = new MethodName("connect");
   public static final MethodName DISCONNECT = new MethodName("disconnect");
   public static final MethodName PUBLISH = new MethodName("publish");
   public static final MethodName PUBLISH_ONEWAY = new MethodName("publishOneway");
   public static final MethodName SUBSCRIBE = new MethodName("subscribe");
   public static final MethodName UNSUBSCRIBE = new MethodName("unSubscribe");
   public static final MethodName GET = new MethodName("get");
   public static final MethodName ERASE = new MethodName("erase");
   public static final MethodName PING = new MethodName("ping");
   public static final MethodName UPDATE = new MethodName("update");
   public static final MethodName EXCEPTION = new MethodName("exception");
   private static final MethodName[] ALL = { CONNECT, DISCONNECT, PUBLISH, PUBLISH_ONEWAY, SUBSCRIBE, UNSUBSCRIBE, GET, ERASE, PING, UPDATE, EXCEPTION };

   private final String name;

   private MethodName(String name) { this.name = name; }

   public String getMethodName() { return this.name; }
   public boolean isPublishType() { return this == PUBLISH || this == PUBLISH_ONEWAY; }

   /** The method of that name, null if unknown. */
   public static MethodName toMethodName(String name) {
      for (MethodName m : ALL) if (m.name.equals(name)) return m;
      return null;
   }

   private Object readResolve() { return toMethodName(this.name); }

   @Override
   public String toString() { return this.name; }
}
