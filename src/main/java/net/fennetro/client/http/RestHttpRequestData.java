package net.fennetro.client.http;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import net.fennetro.schema.SchemeParser;
import net.fennetro.util.UrlBuffer;
import net.fennetro.util.FennetroConstants;

import org.zenviVex.util.StringPairTokenizer;

/**
 * Mutable description of one HTTP request: URI, method, timeouts, headers, credentials, POST
 * name/value pairs and upload data.
 */
public class RestHttpRequestData
{

   /** null or empty means GET, see getSchema() */
   private String schema;

   private String uriStr;

   private long timeoutMillis = 5000;

   private String authScheme;

   private String loginName;

   private String password;

   private String charset = "UTF-8";

   private Map<String, String> headerMap;

   /** the user agent to use will override the default one (null) */
   private String userAgent;

   /**
    * true if server certificate should be trusted (that is accepted) or false if not.
    * The default is false;
    */
   private boolean trustServerCertificate = false;

   /**
    * The data to upload or null. The data it is assumed to be with the character set as
    * provided by getCharset()
    */
   private byte[] uploadData;

   /**
    * The input stream which provides the data to upload or null.
    * The data it is assumed to be without any character set conversion
    */
   private InputStream uploadDataStream;
   
   /**
    * The file name of the uploadData (if this data represents a file) or null
    */
   private String uploadFileName;

   /**
    * Similar to userObject, just used for easier typed access, null if not used
    */
   private String userString;

   private boolean useSSL;

   private int sslPort = -1;


   // --- below is for post access -----------------------------------------------------------------------------------------

   private Map<String, String> nameValueMap = new TreeMap<String, String>();


   // --- below is user specific ------------------------------------------------------------------------------------------


   private Object userObject;

   /** 
    * An object containing extra parameters, null if not used
    */
   private Object userObjectParams;


   // --- below is internal flags -----------------------------------------------------------------------------------------

   /**
    * If true, a response with a statusCode not 200-299 leads to a FennetroException.<br/>
    * If flag is false the responseData is returned and must be checked by application.
    */
   private boolean throwExceptionOnHttpStatusError = true;

   /**
    * @param uriStr
    *            e.g. http://localhost:8380/X-fennetro-Web/RequestSynch.htm?DID=123&SID=333&LRID=23445&TS=2
    * @param timeoutMillis
    *            e.g 10000L
    */
   public RestHttpRequestData(String uriStr, long timeoutMillis) {
      this.uriStr = uriStr;
      this.timeoutMillis = timeoutMillis;
   }

   /**
    * Initialize the RestHttpRequestData with content from the SchemeParser.
    *
    * @param schemeParser
    */
   public RestHttpRequestData(SchemeParser schemeParser) {

      // Chooses where the parameters travel. For POST the query is stripped from the URI and sent
      // as body pairs. Otherwise the processed URI carries them.
      if (schemeParser.isHttpPost()) {
         // POST: the attributes are sent as name/value pairs
         this.uriStr = schemeParser.getUriStrWithoutQuery();
         // This replaces the default TreeMap, so the pair order in getNameValueQuery follows
         // whatever map the parser returns.
         this.nameValueMap = schemeParser.getAttributes();
      } else {
         this.uriStr = schemeParser.getUriStrProcessed();
      }

      this.timeoutMillis = schemeParser.getTimeoutMillis();
   }

   /**
    * All those headers are added to the client request
    *
    * @param headerMap
    */
   public void setHeaders(Map<String, String> headerMap) {
      // The map is stored as given, not copied, so later changes by the caller show up in this
      // request. Null clears the headers.
      this.headerMap = headerMap;
   }

   public void addHeader(String key, String headerVal) {
      // Null or empty keys are dropped silently, and a repeated key replaces the earlier value.
      if (key == null || key.length() == 0)
         return;
      if (this.headerMap == null) {
         this.headerMap = new HashMap<String, String>();
      }
      this.headerMap.put(key, headerVal);
   }

   /**
    * Supported format is e.g. "key1:value1,key2:value2", null or empty removes all headers.
    */
   public void setHeaders(String headerStr) {
      if (headerStr == null || headerStr.length() <= 0)
         this.headerMap = null;
      else {
         // Splits on ',' into pairs separated by ':', with '"' passed as the quote character. For
         // example "key1:value1,key2:value2" gives two headers.
         this.headerMap = StringPairTokenizer.parseLine(new String[] { headerStr }, ',', '"', ':',
               false, false, true);
      }
   }

   /**
    * An empty map if never set.
    */
   public Map<String, String> getHeaders() {
      // Returns the live map, so putting entries into it changes the request headers.
      if (this.headerMap == null) {
         this.headerMap = new HashMap<String, String>();
      }
      return this.headerMap;
   }

   public String getUriStr() {
      return this.uriStr;
   }

   public void setUriStr(String uriStr) {
      this.uriStr = uriStr;
   }

   /**
    * @return typical HTTP schemes like GET, POST, PUT, DELETE.
    */
   public String getSchema() {
      // An unset or empty schema means GET. Any other string is passed through unchecked.
      if (this.schema == null || this.schema.length() == 0) {
         return "GET";
      }
      return this.schema;
   }

   public void setSchema(String schema) {
      this.schema = schema;
   }

   public void setGET() {
      this.schema = "GET";
   }

   public boolean isGet() {
      // The comparison ignores case, so "get" set through setSchema also counts as GET.
      return "GET".equalsIgnoreCase(getSchema());
   }

   public void setPOST() {
      this.schema = "POST";
   }

   public boolean isPost() {
      return "POST".equalsIgnoreCase(getSchema());
   }

   /**
    * Be patient, default is 5 seconds
    */
   public long getTimeoutMillis() {
      return this.timeoutMillis;
   }

   /**
    * Returns half of the timeout, used for connecting.
    */
   public long getTimeoutMillisConnect() {
      // Integer division: 5000 gives 2500 ms for connecting, and 1 gives 0.
      return this.timeoutMillis / 2;
   }

   public void setTimeoutMillis(long timeoutMillis) {
      this.timeoutMillis = timeoutMillis;
   }

   /**
    * @return true if both the loginname and the password have been set.
    */
   public boolean doAuthentication() {
      // Both values must be non-empty. A login name alone does not enable authentication.
      return this.hasLoginName() && this.hasPassword();
   }

   public String getAuthScheme() {
      return this.authScheme;
   }

   public void setAuthScheme(String authScheme) {
      this.authScheme = authScheme;
   }

   /**
    *
    * @return true if a login name has been set.
    */
   public boolean hasLoginName() {
      return this.loginName != null && this.loginName.length() > 0;
   }

   public String getLoginName() {
      // Never null, unlike getPassword, which returns null when unset.
      return (this.loginName == null) ? "" : this.loginName;
   }

   public void setLoginName(String loginName) {
      this.loginName = loginName;
   }

   public boolean hasPassword() {
      return this.password != null && this.password.length() > 0;
   }

   public String getPassword() {
      return this.password;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   /**
    * @deprecated
    */
   @Deprecated
   public boolean isUseSSL() {
      return this.useSSL;
   }

   /**
    * @deprecated
    * @param useSSL
    */
   @Deprecated
   public void setUseSSL(boolean useSSL) {
      this.useSSL = useSSL;
   }

   /**
    * @deprecated
    */
   @Deprecated
   public int getSslPort() {
      return this.sslPort;
   }

   /**
    * @deprecated
    */
   @Deprecated
   public void setSslPort(int sslPort) {
      this.sslPort = sslPort;
   }

   public Object getUserObject() {
      return this.userObject;
   }

   public void setUserObject(Object userObject) {
      this.userObject = userObject;
   }

   /**
    * Null if not used. Same as userObject but more convenient that way.
    */
   public String getUserString() {
      return this.userString;
   }

   public void setUserString(String userString) {
      this.userString = userString;
   }

   public Object getUserObjectParams() {
      return this.userObjectParams;
   }

   public void setUserObjectParams(Object userObjectParams) {
      this.userObjectParams = userObjectParams;
   }

   /**
    * Do we have key value pairs used in e.g. POST requests.
    */
   public boolean hasNameValue() {
      return this.nameValueMap.size() > 0;
   }

   /**
    * getValue
    *
    * @param key
    *            e.g. "masterType"
    * @param defaultVal
    *            e.g. "*"
    * @return The entry if found or the default otherwise
    */
   public String getValue(String key, String defaultVal) {
      String val = this.nameValueMap.get(key);
      return (val == null) ? defaultVal : val;
   }

   /**
    * addNameValue
    *
    * @param key
    *            e.g. "masterType"
    * @param value
    *            e.g. "ARI"
    */
   public void addNameValue(String key, String value) {
      this.nameValueMap.put(key, value);
   }

   /**
    * addNameValue
    *
    * @param key
    *            e.g. "masterType"
    * @param value
    *            stored as its string form
    */
   public void addNameValue(String key, double value) {
      // Uses the double's string form, so 3 becomes "3.0" and 1e7 becomes "1.0E7".
      this.nameValueMap.put(key, "" + value);
   }

   /**
    * addNameValue
    *
    * @param key
    *            e.g. "masterType"
    * @param value
    *            UTF-8 encoded bytes
    */
   public void addNameValue(String key, byte[] value) {
      this.addNameValue(key, FennetroConstants.toUtf8String(value));
   }

   /**
    * @return never null, the name/value pairs (can be an empty Map).
    */
   public Map<String, String> getNameValueMap() {
      return this.nameValueMap;
   }

   /**
    * The POST data as bytes in the character set of getCharset().
    */
   public byte[] getNameValueQueryBytes() {
      String str = getNameValueQuery();
      try {
         // An unknown charset name falls back to UTF-8, so a misspelled name changes the encoding
         // without failing.
         return str.getBytes(this.getCharset());
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
         return FennetroConstants.toUtf8Bytes(str);
      }
   }

   /**
    * The POST data string with URL encoded values
    */
   public String getNameValueQuery() {
      StringBuilder sb = new StringBuilder(256);
      // Keys are appended raw and only values are URL-encoded. With the default TreeMap, {b="1 2",
      // a="x"} gives "a=x&b=1+2". An empty map gives "".
      for (Map.Entry<String, String> entry : getNameValueMap().entrySet()) {
         if (sb.length() > 0)
            sb.append("&");
         sb.append(entry.getKey());
         sb.append("=");
         String val = null;
         try {
            // URLEncoder.encode throws NullPointerException on a null value, so stored values must
            // be non-null.
            val = URLEncoder.encode(entry.getValue(), getCharset());
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            try {
               val = URLEncoder.encode(entry.getValue(), "UTF-8");
            } catch (UnsupportedEncodingException e1) {
               e1.printStackTrace();
               val = entry.getValue(); // fall back to the unencoded value
            }
         }
         sb.append(val);
      }
      return sb.toString();
   }

   /**
    * @param nameValueMap
    *            The name/value pairs (can be an empty Map).
    */
   public void setNameValueMap(Map<String, String> nameValueMap) {
      // Stored as given. It must not be null, because hasNameValue and getNameValueQuery
      // dereference it.
      this.nameValueMap = nameValueMap;
   }

   /**
    * Take name/value pairs into post data map from given param map (HttpServletRequest.getParameterMap()
    *
    * @param params
    *            The HttpServletRequest.getParameterMap()
    */
   @SuppressWarnings("unchecked")
   public void setNameValueMapFromReq(Map<String, String[]> params) {
      // A fresh map discards earlier pairs. Only the first value of each parameter is kept, so
      // a=[1,2] stores a=1.
      this.nameValueMap = new TreeMap<String, String>();
      for (@SuppressWarnings("rawtypes")
      Iterator it = params.entrySet().iterator(); it.hasNext();) {
         Map.Entry<String, String[]> entry = (Map.Entry<String, String[]>) it.next();
         // An empty value array is skipped with a warning. A null array would throw.
         if (entry.getValue().length > 0) {
            this.nameValueMap.put(entry.getKey(), entry.getValue()[0]);
         } else {
            System.err.println("RestHttpRequestData: Ignoring param key " + entry.getKey()
                  + ", has no value");
         }
         // This warning comes in addition to storing the first value; it does not replace it.
         if (entry.getValue().length > 1) {
            System.err.println("RestHttpRequestData: Ignoring multipe values for key " + entry.getKey());
         }
      }
   }

   /**
    * Displays the URL.
    *
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      // Only the URI, so credentials and POST pairs stay out of this text.
      return this.uriStr;
   }

   public String toStringVerbose() {
      UrlBuffer urlBuf = new UrlBuffer(128);
      urlBuf.appendHost(this.uriStr);
      if (hasLoginName()) {
         urlBuf.append("_loginName", this.getLoginName());
      }
      if (hasPassword()) {
         // The password is masked, but the login name is shown as is.
         urlBuf.append("_password", "XXX");
      }
      // '&' is always appended, so with no pairs the text ends in '&'.
      return urlBuf.toString()+"&"+this.getNameValueQuery();
   }

   /**
    * @return The character set of the data to be sent or received. The default is "UTF-8"
    */
   public String getCharset() {
      // Null or empty falls back to UTF-8, so setCharset(null) restores the default.
      if (this.charset == null || this.charset.length() == 0) {
         return "UTF-8";
      }
      return this.charset;
   }

   public void setCharset(String charset) {
      this.charset = charset;
   }

   /**
    * @return true if the user-agent to use has been specified.
    */
   public boolean hasUserAgent() {
      return this.userAgent != null && this.userAgent.length() > 0;
   }

   /**
    * @return the user-agent to be used or null if not set.
    */
   public String getUserAgent() {
      return this.userAgent;
   }

   public void setUserAgent(String userAgent) {
      this.userAgent = userAgent;
   }

   /**
    * @return true if the server certificate should be trusted
    */
   public boolean isTrustServerCertificate() {
      return this.trustServerCertificate;
   }

   /**
    * Set to false if the server certificate should be verified (the default).
    */
   public void setTrustServerCertificate(boolean trustServerCertificate) {
      this.trustServerCertificate = trustServerCertificate;
   }

   /**
    * The provided upload data.
    */
   public byte[] getUploadData() {
      return this.uploadData;
   }

   /**
    * The data to upload.
    */
   public void setUploadData(byte[] uploadData) {
      this.uploadData = uploadData;
   }

   public InputStream getUploadDataStream() {
      return this.uploadDataStream;
   }

   public void setUploadDataStream(InputStream uploadDataStream) {
      this.uploadDataStream = uploadDataStream;
   }

   /**
    * @return true if the upload data has been set and is non-empty.
    */
   public boolean hasUploadData() {
      // An empty array counts as no data. A stream is checked separately by hasUploadDataStream.
      return this.uploadData != null && this.uploadData.length > 0;
   }

   public boolean hasUploadDataStream() {
      return this.uploadDataStream != null;
   }

   /**
    * The file name, can be null
    */
   public String getUploadFileName() {
      return this.uploadFileName;
   }

   /**
    * The file name can be null.
    */
   public void setUploadFileName(String uploadFileName) {
      this.uploadFileName = uploadFileName;
   }

   /**
    * If true, a response with a statusCode not 200-299 leads to an exception.
    */
   public boolean isThrowExceptionOnHttpStatusError() {
      return throwExceptionOnHttpStatusError;
   }

   /**
    * If flag is false the responseData is returned and must be checked by application (status code NOT 200-299!).
    * Default is true
    */
   public void setThrowExceptionOnHttpStatusError(boolean throwExceptionOnHttpStatusError) {
      this.throwExceptionOnHttpStatusError = throwExceptionOnHttpStatusError;
   }
}
