package net.fennetro.schema;

import net.fennetro.request.I_ResponseDispatcher;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

/**
 * Hands each request to the first of its invokers that supports the request's scheme.
 */
public class SchemeDispatcher implements I_SchemaInvoker {
   private final I_SchemaInvoker[] invokers;

   public SchemeDispatcher(I_SchemaInvoker[] invokers) {
      this.invokers = invokers;
   }

   private I_SchemaInvoker lookup(String scheme) {
      for (I_SchemaInvoker invoker : invokers) {
         if (invoker != null && invoker.supportsScheme(scheme)) {
            return invoker;
         }
      }
      return null;
   }

   private I_SchemaInvoker lookupThrow(SchemeParser schemeParser) {
      I_SchemaInvoker invoker = lookup(schemeParser.getSchemeLowerCase());
      if (invoker == null) {
         throw new FennetroRtException(ErrorCode.USER_CONFIGURATION, "No invoker for scheme of " + schemeParser.toString());
      }
      return invoker;
   }

   @Override
   public void invokeSchema(SchemeParser schemeParser) throws FennetroRtException {
      lookupThrow(schemeParser).invokeSchema(schemeParser);
   }

   @Override
   public void requestSchema(SchemeParser schemeParser, I_ResponseDispatcher responseDispatcher) throws FennetroRtException {
      lookupThrow(schemeParser).requestSchema(schemeParser, responseDispatcher);
   }

   @Override
   public boolean supportsScheme(String scheme) {
      return lookup(scheme) != null;
   }

   @Override
   public boolean isFireOnce(SchemeParser schemeParser) {
      I_SchemaInvoker invoker = lookup(schemeParser.getSchemeLowerCase());
      return invoker != null && invoker.isFireOnce(schemeParser);
   }
}
