/*
 * Expands ${...} variables in text by walking chains of method calls over PoiReplaceBean objects.
 * replace hands the string to a ReplaceVariable, which calls get for each variable. get splits off
 * the default after '=', resolves the path with getUntranslated, and then applies fallbacks,
 * translation and optional JavaScript quoting. getUntranslated turns each path token into a
 * reflective call on the current bean through reflectionCall, which tries public methods, then
 * get(String), then the bean's decayed form. The entry bean, resolver and options are shared by
 * all calls, and the optional expression cache is valid only for the current entry point, so
 * setEntryPoint clears it.
 */
package net.fennetro.poireplacevariable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.poi.PoiContainerManager;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.PathId;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.I_ReplaceVariable;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;

public class PoiReplaceVariable2 implements I_ReplaceVariable {

   private static Logger log = LoggerFactory.getLogger("PoiReplaceVariable2");

   private I_FennetroResolver fennetroResolver;

   private PoiReplaceOptions options;

   /**
    * Null means caching is off; otherwise it maps the full variable key, default part included, to
    * the final value after translation and JavaScript conversion.
    */
   protected Map<String, String> expressionCache;

   private PoiReplaceBean entryPoint;

   /**
    * Built lazily on the first translateValue call using the locale known at that moment, and kept
    * for the life of this instance; the Bool map serves values of PoiReplaceBooleanBean.
    */
   private Map<String, String> translationValueCache;
   private Map<String, String> translationValueBoolCache;

   /**
    * @param fennetroResolver
    * @param input
    * @param options if null then a default instance will be created
    */
   public PoiReplaceVariable2(I_FennetroResolver fennetroResolver, GpsData input, PoiReplaceOptions options) {
      this.fennetroResolver = fennetroResolver;
      this.options = options;
      if (options == null) {
         this.options = new PoiReplaceOptions();
      }
      setGpsData(input);
   }

   /**
    * Builds an empty GpsData that carries only the config's unique id, and registers poiConfig
    * with the resolver's config manager unless one is already stored under that id, so the
    * resolver must be non-null whenever poiConfig is.
    */
   public PoiReplaceVariable2(I_FennetroResolver fennetroResolver, PoiConfig poiConfig, PoiReplaceOptions options) {
      this.fennetroResolver = fennetroResolver;
      this.options = options;
      if (options == null) {
         this.options = new PoiReplaceOptions();
      }
      GpsData gpsData = new GpsData(false);
      if (poiConfig != null) {
         gpsData.setPoiUniqueId(poiConfig.getPoiUniqueId());
         PoiConfigManager poiConfigManager = fennetroResolver.getPoiConfigManager();
         if (poiConfigManager.getPoiConfig(gpsData.getPoiUniqueId()) == null) {
            poiConfigManager.putPoiConfig(poiConfig, false);
         }
      }
      setGpsData(gpsData);
   }

   /**
    * The fresh simple resolver gets poiConfig registered in its own config manager, so path
    * lookups can find the config without a shared resolver.
    */
   public PoiReplaceVariable2(PoiConfig poiConfig, GpsData input, PoiReplaceOptions options) {
      this(new FennetroResolverSimple(), input, options);
      ((FennetroResolverSimple) fennetroResolver).getPoiConfigManager().putPoiConfig(poiConfig, false);
   }

   @Deprecated
   public PoiReplaceVariable2(PoiContainerManager _dirty_poiContainerManager, GpsData input, PoiReplaceOptions options) {
      // The new resolver starts with a fresh config manager, so setPoiContainerManager takes over
      // the container's config manager if the fresh one holds no configs.
      this(new FennetroResolverSimple(), input, options);
      ((FennetroResolverSimple) fennetroResolver).setPoiContainerManager(_dirty_poiContainerManager);
   }

   public PoiReplaceVariable2(I_FennetroResolver fennetroResolver, PoiReplaceBean rootBean, PoiReplaceOptions options) {
      // No GpsData bean is created here, so getGpsData and getPoiConfig return null unless
      // rootBean is a PoiReplaceGpsDataBean.
      this.fennetroResolver = fennetroResolver;
      this.entryPoint = rootBean;
      this.options = options == null ? new PoiReplaceOptions() : options;
   }

   public PoiConfig getPoiConfig() {
      GpsData gpsData = getGpsData();
      if (gpsData == null) {
         return null;
      }

      if (fennetroResolver != null) {
         PoiConfigManager poiConfigManager = fennetroResolver.getPoiConfigManager();
         if (poiConfigManager != null) {
            return poiConfigManager.getPoiConfig(gpsData.getPoiUniqueId());
         }
      }
      return null;
   }

   public void setEnableExpressionCache(boolean enableExpressionCache) {
      if (enableExpressionCache) {
         expressionCache = new HashMap<String, String>();
      } else {
         this.expressionCache = null;
      }
   }

   public GpsData getGpsData() {
      if (entryPoint instanceof PoiReplaceGpsDataBean) {
         PoiReplaceGpsDataBean gpsDataBean = (PoiReplaceGpsDataBean)entryPoint;
         return gpsDataBean.getGpsData();
      }
      return null;
   }

   public I_FennetroResolver getFennetroResolver() {
      return fennetroResolver;
   }

   public void setFennetroResolver(I_FennetroResolver fennetroResolver) {
      this.fennetroResolver = fennetroResolver;
   }

   public boolean isConvertToJavascript() {
      return this.options.isConvertToJavascript();
   }

   public void setConvertToJavascript(boolean convertToJavascript) {
      this.options.setConvertToJavascript(convertToJavascript);
   }

   /**
    * Returns the text before the first '?', e.g. 'a?b' gives 'a'.
    */
   private String getReplaceVariableSuccesMainPart(String key) {
      String[] tokens = key.split("\\?");
      return tokens[0];
   }

   /**
    * Returns the text between the first and second '?', or the whole key when there is no '?':
    * 'a?b' gives 'b', and 'a' gives 'a'.
    */
   private String getReplaceVariableSuccesValuePart(String key) {
      String[] tokens = key.split("\\?", -1);
      return tokens.length > 1 ? tokens[1] : key;
   }

   /**
    * Returns the variable path before the first '=': 'poiMarkerTxt=xxx' gives 'poiMarkerTxt'.
    */
   private String getReplaceVariableMainPart(String key) {
      String[] tokens = key.split("=");
      return tokens[0];
   }

   /**
    * The limit -1 keeps trailing empty tokens, so 'a=' yields an empty default rather than
    * defaultValue; only the second token is used, so 'a=b=c' yields 'b'.
    */
   private String getReplaceVariableDefaultValue(String key, String defaultValue) {
      String[] tokens = key.split("=", -1);
      return tokens.length > 1 ? tokens[1] : defaultValue;
   }

   /**
    * Hook called by get when the path resolves to no bean; this implementation returns fallback
    * unchanged.
    */
   public String getFallback(String key, String fallback) {
      return fallback;
   }

   /**
    * Looks up the whole value as a key in the translation map for the current locale. The value
    * comes back unchanged when it is empty, when there is no resolver or translations, or when the
    * map has no entry for it.
    */
   public String translateValue(String value, PoiReplaceBean poiReplaceBean) {
      if (value == null || value.length() == 0 || fennetroResolver == null || fennetroResolver.getTranslations() == null) {
         return value;
      }
      GpsData gpsData = getGpsData();

      if (translationValueCache == null) {
         // Locale preference is the login account, then the POI account of the current GpsData,
         // then the JVM default.
         Locale loc = Locale.getDefault();
         if (fennetroResolver.getAccountLogin() != null) {
            loc = fennetroResolver.getAccountLogin().getLocale();
         } else if (gpsData != null && fennetroResolver.getAccountPoi(gpsData) != null) {
            loc = fennetroResolver.getAccountPoi(gpsData).getLocale();
         }
         // Each map is parsed from a single translation text, with ';' between pairs and ':'
         // between key and value.
         translationValueCache = StringPairTokenizer.parseToStringStringPairs(fennetroResolver.getTranslations().getTranslation(loc,"PoiReplaceVariable." + "translation.map", ""),";",":");
         translationValueBoolCache = StringPairTokenizer.parseToStringStringPairs(fennetroResolver.getTranslations().getTranslation(loc,"PoiReplaceVariable." + "translation.mapBool", ""),";",":");
      }
      Map<String, String> map = translationValueCache;
      if (poiReplaceBean != null && poiReplaceBean instanceof PoiReplaceBooleanBean) {
         map = translationValueBoolCache;
      }
      String val = map.get(value);
      if (val != null) {
         return val;
      }
      return value;
   }

   /**
    * Boolean and numeric beans, and any text Double.parseDouble accepts, stay bare. Other text is
    * wrapped in single quotes, with backslashes escaped before quotes so that the added escapes
    * are not doubled, e.g. it's becomes 'it\'s'.
    */
   private String convertToJs(String value, PoiReplaceBean poiReplaceBean) {

      if (poiReplaceBean instanceof PoiReplaceBooleanBean
            || poiReplaceBean instanceof PoiReplaceNumericBean) {
         return value;
      }
      try {
         Double.parseDouble(value);
         return value;
      } catch (Throwable th) {
         //ignore all errors and return a quoted variant of value
         return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
      }
   }

   /**
    * The normal user input, does all parsing etc.<br> 
    * A typical value to parse: ${poiMarkerTxt=xxx}, where after the '='
    * the default value is specified which is taken if the variable yields to null
    * @param s
    */
   public final String replace(String s) {
      // A new ReplaceVariable is made for each call; with recursion allowed, values returned by
      // get may themselves contain variables that are expanded in turn.
      ReplaceVariable replaceVariable = new ReplaceVariable();
      replaceVariable.setAllowRecursive(true);
      replaceVariable.setEscapeToken(options.getEscapeToken());
      return replaceVariable.replace(s, this);
   }

   /**
    * Called by ReplaceVariable.
    * 
    * @param key decompose variable here
    * @return Can be null if the options keep the braces on a missing value
    */
   @Override
   public String get(String key) {
      // A hit returns the stored final value directly, without translating or converting it again.
      if (expressionCache != null) {
         String value = expressionCache.get(key);
         if (value != null) {
            return value;
         }
      }
      String value = null;
      PoiReplaceBean poiReplaceBean = null;
      try {
         String actionBeanAndMethods = getReplaceVariableMainPart(key);
         // Exceptions from bean evaluation are logged and treated as a missing value, so the
         // default and fallback steps below still apply.
         poiReplaceBean = getUntranslated(actionBeanAndMethods);
         if (poiReplaceBean != null) {
            value = poiReplaceBean.asString();
         } else {
            value = getFallback(key, null);
         }
      }  catch (Throwable th) {
         log.warn(th.toString());
         value = null;
      }

      // Fallback order is the bean value, then the default after '=', then the options' value on
      // missing, then the key itself. Example: 'poiMarkerTxt=xxx' with no matching bean yields
      // 'xxx', or 'xxx' in single quotes in JavaScript mode.
      if (value == null) {
         value = getReplaceVariableDefaultValue(key, null);
      }

      // Keeping braces takes priority over the configured value on missing.
      if (value == null && options.getReturnValueOnMissing() != null && !options.isOnNotFoundKeepBraces()) {
         value = options.getReturnValueOnMissing();
      }

      if (value == null) {
         if (options.isOnNotFoundKeepBraces()) {
            return null;  // Keep the key as is
         }
         value = key;  // return untranslated variable putting them back into the string
      }

      // do not translate .raw values
      if (key.indexOf(".raw") == -1) {
         // Any key containing '.raw' anywhere skips translation, e.g. 'name.raw' keeps the stored
         // text.
         value = translateValue(value, poiReplaceBean);
      }

      if (options.isConvertToJavascript()) {
         value = convertToJs(value, poiReplaceBean);
      }

      // Only non-null results reach this point, so every cached entry is a complete answer for its
      // key.
      if (expressionCache != null) {
         expressionCache.put(key, value);
      }

      return value;
   }

   /**
    * Walks the tokens of the PathId from the entry bean: each token becomes a reflective call on
    * the current bean, and a bean result becomes the new current bean. A non-null result that is
    * not a bean leaves the current bean unchanged for the next token. Empty input, a null step on
    * a non-info bean, or a failing call gives null, while info beans give an empty string bean
    * instead.
    */
   public PoiReplaceBean getUntranslated(String replaceVariableMainPart) {
      if (replaceVariableMainPart == null || replaceVariableMainPart.length() == 0) {
         return null;    // nothing given = null
      }
      PathId pathId = new PathId(replaceVariableMainPart);
      PoiReplaceBean currentBean = entryPoint;
      while (pathId.getTokens().length > 0) {
         String methodName = pathId.getFirstStr();
         try {
            Object next = reflectionCall(currentBean, methodName, replaceVariableMainPart);
            if (next instanceof PoiReplaceBean) {
               currentBean = (PoiReplaceBean)next;
            }
            if (next == null) {
               // info beans yield an empty string bean instead of null
               if (currentBean instanceof PoiReplacePoiInfoBean || currentBean instanceof PoiReplaceStdInfoBean) {  
                  return new PoiReplaceStringBean(null, fennetroResolver, options);
               } else {
                  return null;    // nothing for you...
               }
            }
            // The path loses its head token on each round, so the loop ends once every token has
            // been applied.
            pathId = pathId.getTailAllNotNull();
         } catch (Throwable invE) {
            log.error("Unable to evaluate " + pathId + ": invalid call " + methodName + " on object of type " + 
                  currentBean.getClass().getSimpleName() + " or any of its decayed types: " + invE.toString()
                  + " -> " + invE.getCause());
            invE.printStackTrace();
            return null; // cannot evaluate this to non-null :(
         }
      }
      return currentBean;
   }

   /**
    * Splits an expression such as 'distance(1.5, km)' into the name 'distance' and the trimmed
    * arguments '1.5' and 'km'. Text after ')' is ignored, and a '(' at position 0 is not treated
    * as an argument list. A missing ')' throws FennetroRtException.
    */
   public static Object reflectionCall(PoiReplaceBean poiAction, String expr, String log_detail) throws InvocationTargetException,
         IllegalAccessException {
      // first: parse which arguments are given, even if the method call like "get" does not need it
      String[] args = new String[0];
      int idx = expr.indexOf('(');
      String methodName = expr;
      if (idx > 0) {
         methodName = expr.substring(0, idx);
         String rest = expr.substring(idx + 1);
         idx = rest.indexOf(')');
         if (idx < 0) {
            throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Bean: " + poiAction + " with call '" + expr
                  + "' failed, no closing ')' found, logDetail=" + log_detail);
         } else {
            String argsString = rest.substring(0, idx);
            if (argsString.length() > 0) {
               args = StringPairTokenizer.parseLine(argsString, ',', '"', false, false);
               for (int i = 0; i < args.length; i++) {
                  args[i] = args[i].trim();
               }

            }
         }
      }
      return reflectionCall(poiAction, methodName, args, log_detail);
   }

   /**
    * Do a reflection call of the PoiReplaceBean, falling back to "get(String)" and to the decayed beans.
    */
   private static Object reflectionCall(PoiReplaceBean poiAction, String methodName, String[] _args, String log_detail) throws InvocationTargetException, IllegalAccessException {
      if (poiAction == null) {
         // nothing to call
         String fallbackArgs = (_args == null || _args.length == 0) ? "void" : Arrays.toString(_args);
         log.warn("Reflection call of method " + methodName + "(" + fallbackArgs + ") of bean==null ignored: logDetail=" + log_detail);
         return null;
      }
      // Matching is case-insensitive against the public methods declared on the bean's own class
      // that have the same number of parameters, accepting either the name or 'get' plus the name.
      // getDeclaredMethods returns methods in no fixed order, so the first match found wins.
      String matchingMethodName = methodName.toLowerCase();
      Method[] methArr = poiAction.getClass().getDeclaredMethods();
      Method meth = null;
      for (Method method : methArr) {
         if (Modifier.isPublic(method.getModifiers())) {
            String nameLowerCase = method.getName().toLowerCase();
            if (nameLowerCase.equals(matchingMethodName) && method.getParameterTypes().length == _args.length) {
               meth = method;
               break;
            } else if (nameLowerCase.equals("get" + matchingMethodName) && method.getParameterTypes().length == _args.length) {
               meth = method;
               break;
            }
         }
      }
      String[] args = _args;
      // Only calls without arguments fall back to get(String), which receives the token name as
      // its argument.
      if (meth == null && _args.length == 0) {// try "get(String)"
         try {
            meth = poiAction.getClass().getDeclaredMethod("get", new Class[] { String.class });
            args = new String[] { methodName };
         } catch (Throwable th) { // whatever...
         }
      }
      if (meth == null) {
         // With no match, the call moves to the decayed bean using the lowercased name, so a
         // get(String) fallback there receives e.g. 'firstname' for 'firstName'. The chain ends
         // when decayBean returns null.
         PoiReplaceBean decayedBean = poiAction.decayBean();
         if (decayedBean == null) {
            log.info("Reflection call of method " + methodName + "(" + matchingMethodName + ") of decayed bean==null for bean=" + poiAction.toString() + " ignored, logDetail=" + log_detail);
            return null;
         }
         return reflectionCall(decayedBean, matchingMethodName, args, log_detail);
      }

      // ok, lets do some simple value parsing...
      Object[] argumentsToPass = new Object[args.length];
      Class<?>[] argumentTypes = meth.getParameterTypes();
      for (int i = 0; i < argumentTypes.length; i++) {
         try {
            String argumentTypeName = argumentTypes[i].getSimpleName();
            if (argumentTypeName.equals("Double") || argumentTypeName.equals("double")) {
               argumentsToPass[i] = FennetroConstants.toDouble(args[i]);
            } else if (argumentTypeName.equals("Float") || argumentTypeName.equals("float")) {
               argumentsToPass[i] = FennetroConstants.toFloat(args[i], -1);
            } else if (argumentTypeName.equals("Short") || argumentTypeName.equals("short")) {
               argumentsToPass[i] = (short)FennetroConstants.toInteger(args[i]);
            } else if (argumentTypeName.equals("Integer") || argumentTypeName.equals("int")) {
               argumentsToPass[i] = FennetroConstants.toInteger(args[i]);
            } else if (argumentTypeName.equals("Long") || argumentTypeName.equals("long")) {
               argumentsToPass[i] = FennetroConstants.toLong(args[i]);
            } else if (argumentTypeName.equals("Boolean") || argumentTypeName.equals("boolean")) {
               argumentsToPass[i] = FennetroConstants.toBooleanRelaxed(args[i], false);
            } else if (argumentTypeName.equals("String")) {
               argumentsToPass[i] = args[i];
            } else {
               log.error("Unable to handle argument " + i + " of type " + argumentTypes[i].getSimpleName() + " for method '" + methodName + "' on bean " + poiAction.asString() + ", logDetail=" + log_detail);
            }
         } catch (Throwable th) {
            log.error("Unable to handle argument " + i + " of type " + argumentTypes[i].getSimpleName() + " for method '" + methodName + "' on bean " + poiAction.toString() + ", logDetail=" + log_detail
                  + ": " + th.toString());
         }
      }
      Object value = meth.invoke(poiAction, argumentsToPass);
      return value;
   }

   @Override
   public String toString() {
      return "FennetroResolver=" + fennetroResolver + ",entryPoint=" + entryPoint;
   }

   public void setGpsData(GpsData gpsData) {
      setEntryPoint(new PoiReplaceGpsDataBean(gpsData, fennetroResolver, options));
   }

   public void setEntryPoint(PoiReplaceBean entryPoint) {
      // Cached values belong to the previous entry point, so they are dropped.
      this.entryPoint = entryPoint;
      if (expressionCache != null) {
         expressionCache.clear();
      }
   }

   public static String getInputIdFromVariableExpression(String varExpression) {
      if (varExpression == null) {
         return "";
      }
      // Captures the text after '${' up to the first '.' or '}', provided the rest of the
      // expression has no '/': '${weather.temp}' gives 'weather'. Null gives an empty string, and
      // text that does not match is returned unchanged.
      Pattern p = Pattern.compile("^\\$\\{(.*?)[\\.\\}][^\\/]*$");
      Matcher m = p.matcher(varExpression);
      if (m.find()) {
         return m.group(1);
      }
      return varExpression;
   }
}
