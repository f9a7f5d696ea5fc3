package net.fennetro.schema;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fennetro.util.Base64;
import net.fennetro.util.FennetroConstants;

/**
 * Parses a request URL into its parts: {@code scheme://[login:password@]host[:port]/path?key=value&...}.
 * <p>
 * For the messaging scheme the host is the domain and the path is {@code /method/topicId}, e.g.
 * {@code "zenviVex://DEFAULT/subscribe/de/demo/stars.jpg"}, method one of subscribe, unSubscribe,
 * publish, publishOneway, get, erase. Other schemes (http, https, intent ...) keep their path.
 * <p>
 * The query gives the attributes; those starting with "_" steer the request: _bounceId,
 * _timeoutSec (-1 waits forever), _incrementalResponse, _initialUpdate, _content (plain) or
 * _contentB64, _contentMime, _contentMimeExtended, _method (HTTP method, GET by default).
 * Values are kept as written, not URL-decoded.
 */
public class SchemeParser {
   public static final String ZENVIVEX = "zenviVex";

   private final String url;
   private String scheme = "";
   private String loginName;
   private String password;
   private String host = "";
   private String port;
   private String path = "";
   private final Map<String, String> attributes = new LinkedHashMap<String, String>();
   private Object invokeReturnObject;

   /** @param url the request URL, see class comment */
   public SchemeParser(String url) {
      this.url = url == null ? "" : url.trim();
      parse(this.url);
   }

   private void parse(String str) {
      int idx = str.indexOf("://");
      if (idx < 1) {
         return;
      }
      scheme = str.substring(0, idx);
      String rest = str.substring(idx + 3);
      int hashIdx = rest.indexOf('#');
      if (hashIdx >= 0) {
         rest = rest.substring(0, hashIdx);
      }
      int queryIdx = rest.indexOf('?');
      String query = null;
      if (queryIdx >= 0) {
         query = rest.substring(queryIdx + 1);
         rest = rest.substring(0, queryIdx);
      }
      int slashIdx = rest.indexOf('/');
      String authority = slashIdx >= 0 ? rest.substring(0, slashIdx) : rest;
      path = slashIdx >= 0 ? rest.substring(slashIdx) : "";
      int atIdx = authority.lastIndexOf('@');
      if (atIdx >= 0) {
         String userInfo = authority.substring(0, atIdx);
         authority = authority.substring(atIdx + 1);
         int colon = userInfo.indexOf(':');
         loginName = colon >= 0 ? userInfo.substring(0, colon) : userInfo;
         password = colon >= 0 ? userInfo.substring(colon + 1) : null;
      }
      int colon = authority.lastIndexOf(':');
      if (colon >= 0 && !authority.endsWith("]")) {
         port = authority.substring(colon + 1);
         authority = authority.substring(0, colon);
      }
      host = authority;
      if (query != null) {
         for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            attributes.put(eq >= 0 ? pair.substring(0, eq) : pair, eq >= 0 ? pair.substring(eq + 1) : "");
         }
      }
   }

   /**
    * @return the topic id the URL addresses, null if it is no messaging URL
    */
   public static String parseTopicId(String url) {
      return new SchemeParser(url).getTopicId();
   }

   /**
    * @return e.g. "company.abc.PoiAttribConfigList.listsync_x" for "abc" and "listsync_x"
    */
   public static String createTopicId(String companyToken, String inputId) {
      return new TopicIdPoiAttribConfigList(companyToken, inputId).getTopicId();
   }

   public String getSchemeLowerCase() {
      return scheme.toLowerCase();
   }

   public boolean isZenviVex() {
      return ZENVIVEX.equalsIgnoreCase(scheme);
   }

   /** A messaging URL needs a method and a topic id, any other a host. */
   public boolean isValid() {
      if (scheme.isEmpty()) return false;
      if (isZenviVex()) return getPathFirst().length() > 0 && getTopicId().length() > 0;
      return host.length() > 0;
   }

   /** The host, for an intent the action. */
   public String getHost() {
      return host;
   }

   /** @return the first segment of the path, "" if there is none */
   public String getPathFirst() {
      String p = path.startsWith("/") ? path.substring(1) : path;
      int slash = p.indexOf('/');
      return slash >= 0 ? p.substring(0, slash) : p;
   }

   /** @return the domain of a messaging URL, null for "DEFAULT" */
   public String getDomainProperty() {
      return "DEFAULT".equalsIgnoreCase(host) || host.isEmpty() ? null : host;
   }

   /** @return the topic id of a messaging URL (the path after the method), else null */
   public String getTopicId() {
      if (!isZenviVex()) return null;
      String p = path.startsWith("/") ? path.substring(1) : path;
      int slash = p.indexOf('/');
      return slash >= 0 ? p.substring(slash + 1) : "";
   }

   /**
    * @return the method: for a messaging URL the first path segment (e.g. "subscribe"), else the
    *         HTTP method from "_method", "GET" by default
    */
   public String getMethodName() {
      if (isZenviVex()) return getPathFirst();
      return getAttribute("_method", "GET").toUpperCase();
   }

   private boolean isMethod(String method) {
      return isZenviVex() && method.equalsIgnoreCase(getPathFirst());
   }

   public boolean isSubscribe() {
      return isMethod("subscribe");
   }

   public boolean isUnSubscribe() {
      return isMethod("unSubscribe");
   }

   public boolean isGet() {
      return isMethod("get");
   }

   public boolean isErase() {
      return isMethod("erase");
   }

   /** publish or publishOneway */
   public boolean isPublishType() {
      return isMethod("publish") || isMethod("publishOneway");
   }

   public boolean isPublishOneway() {
      return isMethod("publishOneway");
   }

   public boolean isHttpPost() {
      return !isZenviVex() && "POST".equals(getMethodName());
   }

   /** A subscription is updated by the server, so a cached copy is to be checked again. */
   public boolean isUpdatableResource() {
      return isSubscribe();
   }

   /**
    * @return the unsubscribe request for a subscription, null for other requests
    */
   public SchemeParser toUnSubscribeSchemeParser() {
      if (!isSubscribe()) return null;
      SchemeParser ret = new SchemeParser(scheme + "://" + host + "/unSubscribe/" + getTopicId());
      ret.setUserPassword(loginName, password);
      return ret;
   }

   /**
    * @param fallback used if the URL gives none
    * @return the key of the requested resource, used as cache file name: the topic id of a
    *         messaging URL, else fallback (a blob guid) or the last path segment
    */
   public String getIdentifier(String fallback) {
      if (isZenviVex()) return getTopicId();
      if (fallback != null && fallback.length() > 0) return fallback;
      String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
      String last = p.substring(p.lastIndexOf('/') + 1);
      return last.length() > 0 ? last : host;
   }

   /** @return the attributes of the query, changes go into this parser */
   public Map<String, String> getAttributes() {
      return attributes;
   }

   public String getAttribute(String key, String defaultValue) {
      String v = attributes.get(key);
      return v == null ? defaultValue : v;
   }

   /** @return "_bounceId", a new unique id is set if missing */
   public synchronized String getBounceId() {
      String id = attributes.get("_bounceId");
      if (id == null || id.length() == 0) {
         id = UUID.randomUUID().toString();
         attributes.put("_bounceId", id);
      }
      return id;
   }

   /** @return "_timeoutSec", 0 if missing (the default timeout), -1 for unlimited */
   public int getTimeoutSec() {
      return FennetroConstants.toInteger(getAttribute("_timeoutSec", "0"), 0);
   }

   public boolean isTimeoutUnlimited() {
      return getTimeoutSec() == -1;
   }

   /** @return the HTTP timeout, 5 seconds if none is given, 0 (endless) for unlimited */
   public long getTimeoutMillis() {
      int sec = getTimeoutSec();
      if (sec == -1) return 0;
      return sec > 0 ? sec * 1000L : 5000L;
   }

   public boolean isIncrementalResponse(boolean defaultValue) {
      return FennetroConstants.toBooleanRelaxed(attributes.get("_incrementalResponse"), defaultValue);
   }

   /** @return "_initialUpdate", true if missing */
   public boolean isInitialUpdate() {
      return FennetroConstants.toBooleanRelaxed(attributes.get("_initialUpdate"), true);
   }

   /** @return "_contentMime", "text/plain" if missing */
   public String getContentMime() {
      return getAttribute("_contentMime", "text/plain");
   }

   /** @return "_contentMimeExtended", null if missing */
   public String getContentMimeExtended() {
      return getAttribute("_contentMimeExtended", null);
   }

   public boolean hasContent() {
      return attributes.containsKey("_content") || attributes.containsKey("_contentB64");
   }

   /** @return the content of "_content" or the decoded "_contentB64", an empty array if none */
   public byte[] getContentBytes() {
      String content = attributes.get("_content");
      if (content != null) return content.getBytes(StandardCharsets.UTF_8);
      String b64 = attributes.get("_contentB64");
      if (b64 != null) {
         try {
            return Base64.decode(b64);
         } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Invalid _contentB64: " + e.getMessage(), e);
         }
      }
      return new byte[0];
   }

   public void setContentPlain(String content) {
      attributes.put("_content", content);
   }

   /** The md5 of the copy the client has; the server sends nothing while it is unchanged. */
   public void setContentChecksum(String md5) {
      attributes.put("contentCheckMd5sum", md5);
   }

   /** The result of the request, e.g. the subscribe return QoS. */
   public void setInvokeReturnObject(Object invokeReturnObject) {
      this.invokeReturnObject = invokeReturnObject;
   }

   public void setUserPassword(String loginName, String password) {
      this.loginName = loginName;
      this.password = password;
   }

   public boolean hasUserInfo() {
      return loginName != null && loginName.length() > 0;
   }

   public String getLoginName() {
      return loginName;
   }

   public String getPassword() {
      return password;
   }

   /** @return the URL without credentials and without query */
   public String getUriStrWithoutQuery() {
      return scheme + "://" + host + (port == null ? "" : ":" + port) + path;
   }

   /** @return the URL without credentials, with the current attributes as query */
   public String getUriStrProcessed() {
      StringBuilder sb = new StringBuilder(getUriStrWithoutQuery());
      char sep = '?';
      for (Map.Entry<String, String> e : attributes.entrySet()) {
         if ("_content".equals(e.getKey()) || "_contentB64".equals(e.getKey())) continue;
         sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
         sep = '&';
      }
      return sb.toString();
   }

   /** The URL as processed, without credentials and content. */
   @Override
   public String toString() {
      return isValid() ? getUriStrProcessed() : url;
   }
}
