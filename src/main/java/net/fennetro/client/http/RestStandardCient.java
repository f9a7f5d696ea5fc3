/*
 * Sends HTTP and HTTPS requests through HttpURLConnection and turns each reply into a
 * RestHttpResponseData. invokeServer picks one of three connection builders: multipart upload,
 * POST body, or GET with a query string. It then reads the status, follows up to ten 301/302/303
 * redirects by calling itself, collects headers and charset, and reads the body. Statuses 400 to
 * 599 are either returned or thrown as FennetroException, depending on a flag on the request. One
 * shared instance from instance() owns a five-thread pool that runs schema requests in the
 * background and passes each result or failure to an I_ResponseDispatcher.
 */
package net.fennetro.client.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.fennetro.request.I_ResponseDispatcher;
import net.fennetro.request.RequestInfo;
import net.fennetro.schema.I_SchemaInvoker;
import net.fennetro.schema.SchemeParser;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroException;
import net.fennetro.util.FennetroRtException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP client which sends GET and POST requests and multipart file uploads to a HTTP
 * server using a HttpURLConnection, either directly or asynchronously as {@link I_SchemaInvoker}.<br/>
 * <br/>
 * Benefit of this wrapper:<br/>
 * - Takes care of basic authentication with username and password<br/>
 */
public class RestStandardCient implements I_RestClient, I_SchemaInvoker {
	
	//===========================================================================================================================
	// static class members
	//===========================================================================================================================
	static final String EOL = "\r\n"; 
	/**
	 * The same boundary goes into the upload's Content-Type header and into the body delimiters,
	 * so both uses must keep referring to this one constant.
	 */
	static final String MULTIPART_BOUNDARY = "------------------563i2ndDfv2rTHiSsdfsdbouNdArYfORhxcvxcvefj3q2f";


	// http method/operation name in HTTP
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";

	/**
	 * Created lazily by instance() and shared by every caller in the process.
	 */
	private static RestStandardCient theRestStandardClient;

    private static Logger log = LoggerFactory.getLogger(RestStandardCient.class.getName());

	//===========================================================================================================================
	//member vars
	//===========================================================================================================================
	
	private String keyStoreName = "my.keystore";
	/**
	 * The key store name and password are only stored and returned through the accessors; no
	 * connection built in this class reads them.
	 */
	private String keyStorePassword = "nopassword";
	
	private ExecutorService executorService;
	
	/**
	 * Built once per instance and null if SSL context creation failed, which is why
	 * setupHttpsDetails checks it before use.
	 */
	private SSLSocketFactory trustAllSocketFactory;
	
	protected RestStandardCient() {
		executorService = Executors.newFixedThreadPool(5);
		trustAllSocketFactory = createTrustAllSocketFactory();
	}
        
            public static RestStandardCient instance() {
		// Locking on the class object makes concurrent first calls create exactly one instance.
		synchronized (RestStandardCient.class) {
			if ( theRestStandardClient == null ) {
				theRestStandardClient = new RestStandardCient();
			}
		}
		return theRestStandardClient;
	}
	
	public static String toHttpStatusStr(int httpStatusCode, int orig) {
		// Turns the numeric fallback into a string, so an unknown code such as 418 comes back as
		// "418".
		return toHttpStatusStr(httpStatusCode, ""+orig);
	}
	
	public static String toHttpStatusStr(int httpStatusCode, String orig) {
		// Known codes map to fixed text, for example 404 gives the not-found text with its lat/lon
		// hint. Any other code returns orig unchanged, which may be null when it comes from
		// getResponseMessage.
		if ( httpStatusCode == HttpURLConnection.HTTP_OK )
			return "Ok";
		else if ( httpStatusCode == HttpURLConnection.HTTP_CREATED )
			return "Created";
		else if ( httpStatusCode == HttpURLConnection.HTTP_BAD_REQUEST )
			return "Bad Request";
		else if ( httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED )
			return "Unauthorized";
		else if ( httpStatusCode == HttpURLConnection.HTTP_FORBIDDEN )
			return "Forbidden";
		else if ( httpStatusCode == HttpURLConnection.HTTP_NOT_FOUND )
			return "Not Found (lat/lon out of range?)";
		else if ( httpStatusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT )
			return "Request Time-out";
		else if ( httpStatusCode == HttpURLConnection.HTTP_INTERNAL_ERROR )
			return "Internal Server Error";
		else if ( httpStatusCode == HttpURLConnection.HTTP_NOT_IMPLEMENTED )
			return "Not Implemented";
		else if ( httpStatusCode == HttpURLConnection.HTTP_UNAVAILABLE )
			return "Service Unavailable";
		return orig;
	}
	
	//===========================================================================================================================
	//public methods
	//===========================================================================================================================
	@Override
	public RestHttpResponseData invokeServer(RestHttpRequestData rData) throws FennetroException {
		// Starts the redirect count at zero for a fresh call.
		return invokeServer(rData, 0);
	}
	public RestHttpResponseData invokeServer(RestHttpRequestData rData, int redirectNr) throws FennetroException {
        if (rData == null) {
            throw new FennetroException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Call to invokeServer");
        }
		
		InputStream is = null;
		HttpURLConnection conn = null;
		// Declared outside the try so the catch can attach the last status to the wrapped
		// exception; it stays 0 if the failure came before a status was read.
		int httpStatusCode = 0;
		try {
			String uploadFileName = rData.getUploadFileName();
			// The upload path needs both a non-empty file name and some upload data (bytes or
			// stream); otherwise isPost decides between POST and GET.
			if (uploadFileName != null && uploadFileName.length() > 0 && ( rData.hasUploadData() || rData.hasUploadDataStream() ) ) {
				//upload
				conn = invokeFileUpload(rData);
			} else if ( rData.isPost() ) {
				conn = invokeServerPOST(rData);
			} else {
				//GET
				conn = invokeServerGET(rData);
			}
			// For GET connections this call is what actually sends the request and reads the
			// status line; upload and POST connections have already sent their bodies.
			int statusCode = conn.getResponseCode();
			httpStatusCode = statusCode;
			if ( statusCode == HttpURLConnection.HTTP_MOVED_TEMP || 
				 statusCode == HttpURLConnection.HTTP_MOVED_PERM || 
				 statusCode == HttpURLConnection.HTTP_SEE_OTHER ) {
				// Each hop rewrites the request's URI and recurses; the finally block of this
				// frame disconnects the old connection only after the nested call returns. From
				// the eleventh hop on (redirectNr 10), a 3xx reply falls through and is handled
				// like a successful one.
				if ( redirectNr < 10 ) {
					rData.setUriStr( conn.getHeaderField("Location") );
					return invokeServer(rData,redirectNr + 1);
				}
			}

			// Multi-valued headers collapse to getHeaderField(key), which gives the last value for
			// that name.
			Map<String,String> responseHeaderFields = new HashMap<String,String>();
			for ( String key : conn.getHeaderFields().keySet() ) {
				String value = conn.getHeaderField(key);
				responseHeaderFields.put(key,value);
			}
			// Any status from 400 to 599 is an error; what happens next depends on the request's
			// throw flag.
			if ( statusCode >= 400 && statusCode <= 599 ) {
				if ( !rData.isThrowExceptionOnHttpStatusError() ) {
					RestHttpResponseData rResponse =  new RestHttpResponseData("1.1", statusCode, conn.getResponseMessage(), null, responseHeaderFields );
					try {
						// getErrorStream can be null when the server sent no body; readStream then
						// fails, the failure is only logged, and the response is returned without
						// a body.
						byte[] response = readStream(conn.getErrorStream());
						rResponse.setResponse(response);
						return rResponse;
					} catch (Throwable t) {
						log.error("Failed to read HTTP error response from " + rData.getUriStr());
					}
					return rResponse;
				} else {
					try {
						// The FennetroException built here is not an IOException, so it skips the
						// catch below and the outer catch rethrows it unchanged.
						byte[] response = readStream(conn.getErrorStream());
						// The message carries at most 256 characters of the body, while the full
						// UTF-8 body travels as user data for callers that need it.
						String shortText = FennetroConstants.trimTailWithElipsis( FennetroConstants.toUtf8String(response),256 );
						FennetroException e = new FennetroException(ErrorCode.COMMUNICATION, "Call failed with http-status="+statusCode+" " +conn.getResponseMessage()+" to "+rData.toString()+ ": "+ shortText );
						e.setHttpStatusCode(statusCode);
						e.setUserData( FennetroConstants.toUtf8String(response) );
						throw e;
					} catch (IOException e) {
						// Used when the error body cannot be read, so the message falls back to
						// the status text from toHttpStatusStr.
						String shortText = toHttpStatusStr(statusCode, conn.getResponseMessage());
						FennetroException e1 = new FennetroException(ErrorCode.COMMUNICATION, "Call failed with http code "+statusCode+" "+shortText );
						e1.setHttpStatusCode(statusCode);
						throw e1;
					}
				}
			} else {
				is = conn.getInputStream();
			}
			
			String statusText = conn.getResponseMessage();
			RestHttpResponseData rResponse =  new RestHttpResponseData("1.1", statusCode, statusText, null ,responseHeaderFields);
			// Records the final URL, which can differ from the requested one when the connection
			// followed redirects on its own.
			rResponse.setCallUrl( conn.getURL() );

			String contentTypeHeader = conn.getHeaderField("Content-Type");
			if ( contentTypeHeader != null ) {
				try {
					// Example: "text/html; charset=UTF-8" loses its spaces, splits into
					// "text/html" and "charset=UTF-8", and yields "UTF-8". The prefix match is
					// case-sensitive, so "Charset=" is not picked up.
					String[] sp = contentTypeHeader.replace(" ", "").split(";");
					String charset = null;
					for ( String curChunk : sp ) { 
						if ( curChunk.startsWith("charset=") ) {
							charset = curChunk.split("=",2)[1];
							break;
						}
					}
					if ( charset != null && charset.length() > 0 ) {
						rResponse.setCharset(charset);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			
			// The whole body is buffered in memory before it is stored.
			byte[] response = readStream(is);
			rResponse.setResponse(response);
			
			conn.disconnect();
			return rResponse;
		} catch (FennetroException e) {
			// Rethrown as is so exceptions that already carry a status code and body are not
			// wrapped a second time.
			throw e;
		} catch (Throwable e) {
			// Running out of file descriptors only adds a log line; the failure is still wrapped
			// and thrown below.
			if (e instanceof SocketException )
			{
				String socketMsg = ((SocketException)e).toString();
				if (socketMsg.contains("Too many open files")) {
					log.info("TODO: limit number of threads: " + e.toString());
				}
			}
			
			log.warn("{} failed: {}", rData.getUriStr()+" user="+rData.getLoginName()+", timeoutMillis="+rData.getTimeoutMillis(), e.toString());
			// Every other failure, including runtime errors from the builders, becomes a
			// COMMUNICATION exception with the original as cause.
			FennetroException e1 = new FennetroException(ErrorCode.COMMUNICATION, "Call failed to "+rData.toString(), e);
			e1.setHttpStatusCode(httpStatusCode);
			throw e1;
		} finally {
			// The success stream and the connection are released on every exit path; close
			// failures are only printed so they cannot hide the real result.
			if ( is != null ) {
				try {
					is.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			if ( conn != null ) {
				try {
					conn.disconnect();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	
	
	//===========================================================================================================================
	//private methods
	//===========================================================================================================================
	
	private byte[] readStream(InputStream is) throws IOException {
		// Reads until end of stream in 10000-byte chunks and leaves closing the stream to the
		// caller. A null stream fails on the first read with an IOException.
		BufferedInputStream bis = new BufferedInputStream(is);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[10000];
		int len;
		while( (len = bis.read(buf)) != -1 ) {
			baos.write(buf, 0, len);
		}
		return baos.toByteArray();
	}
	
	/**
	 * Adds a basic authentication header to the connection if the request asks for authentication
	 * 
	 */
	private boolean addAuthentication(HttpURLConnection conn, RestHttpRequestData requestData) {
        // Builds the Basic header from "login:password"; for example "ab:cd" encodes to
        // "YWI6Y2Q=". getBytes uses the platform default charset, so non-ASCII credentials depend
        // on it.
        if ( requestData.doAuthentication() ) {
			String admin_pw = requestData.getLoginName()+":"+requestData.getPassword();
			byte[] encodedByte = Base64.encodeBase64(admin_pw.getBytes());
			String encoded = new String(encodedByte);
			conn.setRequestProperty("Authorization","Basic "+encoded);
			return true;
		}
		return false;
	}

	/**
	 * Returns true for every HTTPS connection, whether or not the trust flag is set, and false for
	 * plain HTTP. Each builder calls it right after openConnection because socket factory and
	 * hostname verifier only apply before the connection is opened.
	 */
	private boolean setupHttpsDetails(HttpURLConnection conn, RestHttpRequestData requestData) {
		boolean result = false;
		if ( conn instanceof HttpsURLConnection ) {
			if ( requestData.isTrustServerCertificate() ) {
				// If the factory could not be built, only the hostname verifier below is replaced
				// and certificate checks use the connection's default factory.
				if ( trustAllSocketFactory != null ) {
					((HttpsURLConnection)conn).setSSLSocketFactory(trustAllSocketFactory);
				}
	        	((HttpsURLConnection)conn).setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});
	        }
			result = true;
		}
		return result;
	}
	
	/**
	 * Setup a trust manager that does not do validation of certificate chains
	 * SSL can be used without a key store or trust store this way
	 * This trust manager is used in the HttpsURLConnection factory
	 */
	public static void trustAllServerCertificates() {
		  // Unlike setupHttpsDetails, this sets the default factory for every HttpsURLConnection
		  // in the JVM that does not set its own. It does nothing if the factory could not be
		  // created.
		  SSLSocketFactory factory = createTrustAllSocketFactory();
		  if ( factory != null ) {
			  HttpsURLConnection.setDefaultSSLSocketFactory(factory);
		  }
	}
	
	/**
	 * Creates a socket factory whose trust manager does not do validation of certificate chains
	 */
	private static SSLSocketFactory createTrustAllSocketFactory() {
		  // The trust manager's check methods return without checking, so any certificate chain
		  // passes the handshake for sockets from this factory.
		  TrustManager[] trustAllCertificates = new TrustManager[] {
		    new X509TrustManager() {
		      @Override
		      public X509Certificate[] getAcceptedIssuers() {
		        return null; // Not relevant.
		      }
		      @Override
		      public void checkClientTrusted( X509Certificate[] certs, String authType) {
		        // Do nothing. Just allow them all.
		      }
		      @Override
		      public void checkServerTrusted(X509Certificate[] certs, String authType) {
		        // Do nothing. Just allow them all.
		      }
		    }
		  };
		  SSLContext sc;
		  try {
			  sc = SSLContext.getInstance("SSL");
			  sc.init(null, trustAllCertificates, new SecureRandom());
			  return sc.getSocketFactory();
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
		  // Reached only when the SSL context could not be obtained or initialised; callers treat
		  // null as "no custom factory".
		  return null;
	}
	
	private HttpURLConnection invokeServerGET(RestHttpRequestData requestData) throws FennetroException {
		String targetUrl = requestData.getUriStr();
		try {
            String nameValueQuery = requestData.getNameValueQuery();
            if ( nameValueQuery.length() > 0 ) {
				if ( ! targetUrl.contains("?") )
					targetUrl += "?";
				if ( !targetUrl.endsWith("?") && !targetUrl.endsWith("&") )
					targetUrl += "&";
				targetUrl += nameValueQuery;
			}

			URL url = new URL(targetUrl);
			// openConnection does not connect yet; the request is sent when invokeServer asks for
			// the response code.
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			setupHttpsDetails(conn, requestData);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "text/plain");
			conn.setRequestProperty("charset", requestData.getCharset());
                
            // Both timeouts are narrowed to int. A value of 0 means no timeout for
            // HttpURLConnection.
            conn.setConnectTimeout( (int) requestData.getTimeoutMillisConnect() );
			conn.setReadTimeout( (int) requestData.getTimeoutMillis() );
			if ( requestData.hasUserAgent() )
				conn.setRequestProperty("User-Agent", requestData.getUserAgent());
			conn.setRequestProperty("Accept-Charset", requestData.getCharset());

			addAuthentication(conn, requestData);

			// Custom headers are applied last, so they replace any default set above with the same
			// name, such as Content-Type, User-Agent or Authorization.
			Map<String,String> requestProperties = requestData.getHeaders();
			for ( String key : requestProperties.keySet() ) {
				conn.setRequestProperty(key, requestProperties.get(key));
			}
            return conn;
		} catch (Throwable t) {
			throw new FennetroException(ErrorCode.COMMUNICATION, "Call failed to "+requestData.toString(), t);
		}
	}

    private HttpURLConnection invokeFileUpload(RestHttpRequestData requestData) throws FennetroException {
		String targetUrl = requestData.getUriStr();
        try {
			String fileUploadName = requestData.getUploadFileName();
			if ( fileUploadName == null || fileUploadName.length() == 0 )
                throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "requestData.getUploadFileName() is null");
				
			byte[] uploadFileData = requestData.getUploadData();
			InputStream fileUploadData = null;
			// A non-empty byte array wins; an empty or missing array falls back to the request's
			// stream, and an error is thrown if neither exists.
			if ( uploadFileData != null && uploadFileData.length > 0 ) {
				fileUploadData = new ByteArrayInputStream(uploadFileData);
			} 
			if ( fileUploadData == null ) {
				fileUploadData = requestData.getUploadDataStream();
			}
			if ( fileUploadData == null )
                throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "requestData.getUploadData() is null");

			URL url = new URL(targetUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			setupHttpsDetails(conn, requestData);
			addAuthentication(conn, requestData);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","multipart/form-data;boundary=" + MULTIPART_BOUNDARY );  
			conn.setConnectTimeout( (int) requestData.getTimeoutMillisConnect() );
			conn.setReadTimeout( (int) requestData.getTimeoutMillis() );
			conn.setDoOutput(true);
			conn.setDoInput(true);//TODO how to have timeout infinite here
			conn.setUseCaches(false);
			if ( requestData.hasUserAgent() )
				conn.setRequestProperty("User-Agent", requestData.getUserAgent());
			conn.setRequestProperty("Accept-Charset", requestData.getCharset());
            conn.setRequestProperty("Connection", "Keep-Alive");
			// The connection is opened before the body is written, so all request properties must
			// be set above this line.
			conn.connect();
			
			OutputStream streamOut = new BufferedOutputStream( conn.getOutputStream() );
			// Body layout: opening boundary, part headers, a blank line, the raw file bytes, then
			// the closing boundary with its trailing "--".
			streamOut.write( ("--" + MULTIPART_BOUNDARY + EOL).getBytes() );

			// The form field name and the zip content type are fixed for every upload, whatever
			// the file name says.
			streamOut.write( (String.format("Content-Disposition:form-data;name=\"UploadedFile\";filename=\"%s\"" + EOL + "Content-Type: application/x-zip-compressed" + EOL + EOL, 	fileUploadName) ).getBytes() );

			// The source is copied in 1 MiB chunks without loading it whole; a byte-array source
			// is already in memory.
			byte[] buf = new byte[1024*1024];
			int readCount = 0;
			while( (readCount = fileUploadData.read(buf)) != -1 ) {
				streamOut.write(buf, 0, readCount);
			}

			streamOut.write( (EOL + "--" + MULTIPART_BOUNDARY + "--" + EOL + EOL).getBytes() ); // Write end boundary
			streamOut.flush();
			streamOut.close();
            
            // Reading the status here completes the exchange. invokeServer's later getResponseCode
            // returns this same cached status, and only 2xx codes are logged.
            int statusCode = conn.getResponseCode();
            if ( statusCode >= 200 && statusCode <= 299 ) {
                log.info( "Uploaded httpCode=" + statusCode + " " + requestData.toString() );
            }
            
			return conn;
		} catch (Throwable e) {
            throw new FennetroException(ErrorCode.COMMUNICATION, "Upload failed to "+requestData.toString(), e);
		}
	}

    /**
     * The connection is returned with its body already sent; invokeServer reads the response from
     * it.
     */
    private HttpURLConnection invokeServerPOST(RestHttpRequestData requestData) throws FennetroException {
		String targetUrl = requestData.getUriStr();

		OutputStream stream = null;
        HttpURLConnection conn = null;
		try {
			URL url = new URL(targetUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			setupHttpsDetails(conn, requestData);

			addAuthentication(conn, requestData);
            
            conn.setRequestProperty("charset", requestData.getCharset());
			conn.setInstanceFollowRedirects (true); 
            conn.setConnectTimeout((int) requestData.getTimeoutMillisConnect());
            conn.setReadTimeout((int) requestData.getTimeoutMillis());
			conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

			if ( requestData.hasUserAgent() )
				conn.setRequestProperty("User-Agent", requestData.getUserAgent());
			conn.setRequestProperty("Accept-Charset", requestData.getCharset());
			
			// Copy the request headers and remember whether a Content-Type was given
			boolean foundReferer = false;
			// The flag tracks whether the caller supplied a Content-Type in any letter case, so
			// the form-encoded default below does not overwrite it.
			Map<String,String> requestProperties = requestData.getHeaders();
			for ( String key : requestProperties.keySet() ) {
				String value = requestProperties.get(key);
				conn.setRequestProperty(key, value);
				if ( key.equalsIgnoreCase("Content-Type") )
					foundReferer = true;
			}
			
			byte[] postData = requestData.getUploadData();
			byte[] postParamData = requestData.getNameValueQueryBytes();
			// Raw upload data takes priority over name-value parameters. Content-Length is set
			// from the exact byte count, for example 7 for "a=1&b=2".
			if ( postData != null && postData.length > 0 ) {
				if ( !foundReferer )
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset="+requestData.getCharset());
				conn.setRequestProperty("Content-Length", ""+Integer.toString(postData.length));
				stream = conn.getOutputStream();
				stream.write(postData);
				stream.flush();
			} else if ( postParamData.length > 0 ) {
				if ( !foundReferer )
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset="+requestData.getCharset());
				conn.setRequestProperty("Content-Length", ""+Integer.toString(postParamData.length));
				stream = conn.getOutputStream();
				stream.write(postParamData);
				stream.flush();
			} else {
				postData = "x=0".getBytes();
			} 
		} catch (Throwable t) {
			throw new FennetroException(ErrorCode.COMMUNICATION, "Call failed to "+requestData.toString(), t);
		} finally {
			// Closing the output stream here does not close the connection; invokeServer still
			// reads the response from conn.
			if ( stream != null ) {
				try {
					stream.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
        return conn;
	}
	
	/**
	 * Demo entry point: one GET with a 5-second read timeout through the shared instance, printing
	 * whatever string comes back.
	 */
	public static void main(String[] args) throws FennetroException {
		String url = "https://maps.example/reversegeocode_sib.php?lat=47.0&lon=9.0";
		String str = instance().invokeServerGetStr(url, 5000);
		System.out.println(str);
	}

	@Override
	public String getKeyStoreName() {
		return keyStoreName;
	}
	@Override
	public void setKeyStoreName(String keyStoreName) {
		this.keyStoreName = keyStoreName;
	}
	@Override
	public String getKeyStorePassword() {
		return keyStorePassword;
	}
	@Override
	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	@Override
	public RestHttpResponseData invokeServerGet(String serverUrl, int timeoutMillis) throws FennetroException {
		RestHttpRequestData rReq = new RestHttpRequestData(serverUrl, timeoutMillis);
		rReq.setGET();
		return invokeServer(rReq);
	}

	@Override
	public String invokeServerGetStr(String serverUrl, int timeoutMillis) {
		// bytes is null when the call failed or the status was not 2xx, and that null is handed
		// straight to the conversion.
		byte[] bytes = invokeServerGetBytes(serverUrl, timeoutMillis);
		return FennetroConstants.toUtf8String(bytes);
	}

	@Override
	public byte[] invokeServerGetBytes(String serverUrl, int timeoutMillis) {
		RestHttpRequestData rReq = new RestHttpRequestData(serverUrl, timeoutMillis);
		rReq.setGET();
		return invokeServerGetBytes(rReq);
	}

	@Override
	public byte[] invokeServerGetBytes(RestHttpRequestData rReq) {
		try {
            		RestHttpResponseData rResp = invokeServer(rReq);
            		if ( rResp.getStatusCode() >= 200 && rResp.getStatusCode() <= 299 ) {
                		return rResp.getResponse();
			}
		} catch (FennetroException e) {
            		log.warn(e.toStringWithCause());
		}
		return null;
	}
	
	//===========================================================================================================================
	// Interface I_SchemaInvoker
	//===========================================================================================================================
	
	@Override
	public void invokeSchema(SchemeParser schemeParser) {
		// Passing no dispatcher makes this fire-and-forget: the result is dropped and failures are
		// only printed.
		requestSchema(schemeParser, null);
	}

	@Override
	public void requestSchema(final SchemeParser schemaParser,final I_ResponseDispatcher responseFp) throws FennetroRtException {
		// Returns at once; the request runs on one of the five pool threads and the dispatcher is
		// called on that thread. With more than five pending tasks the rest wait in the pool's
		// queue.
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					RestHttpRequestData reqData = new net.fennetro.client.http.RestHttpRequestData(schemaParser);
					// Only the exact, case-sensitive "POST" selects POST, and only then are the
					// parser's credentials copied as Basic authentication; GET requests get none.
					if ( "POST".equals(schemaParser.getMethodName())  ) {
						reqData.setSchema("POST");
						if ( schemaParser.hasUserInfo() ) {
							reqData.setAuthScheme("basic");
							reqData.setLoginName( schemaParser.getLoginName() );
							reqData.setPassword( schemaParser.getPassword() );
						}
					} else {
						reqData.setSchema("GET");
					}
					
					RestHttpResponseData responseData = invokeServer(reqData);
					// A non-ok status becomes an exception, so it reaches the dispatcher through
					// the catch block rather than as data.
					if ( !responseData.isOk() ) {
						throw new FennetroRtException(ErrorCode.COMMUNICATION, "HttpRestClient returned status code " + responseData.getStatusCode() );
					}
					// Only bodies shorter than 600 bytes are searched for the server exception
					// marker; longer bodies are passed on unchecked.
					if ( responseData.getResponse().length < (600) && responseData.getResponseStr().contains("fennetro.service.exception") ) {
						throw new FennetroRtException(ErrorCode.COMMUNICATION, "Server side exception received");
					}
					RequestInfo ri = new RequestInfo(schemaParser.getBounceId(), schemaParser.getTimeoutSec(), null, responseFp, schemaParser, true);
					// The dispatcher receives the raw response bytes together with the parser's
					// bounce id and timeout.
					ri.setDataReceived(responseData.getResponse());
					if ( responseFp != null )
						responseFp.onResponse(ri);

				} catch (Throwable t) {
					// Catches everything from the try block, including an exception thrown by
					// onResponse itself; in that case the dispatcher is called a second time, now
					// with an error.
					t.printStackTrace();
					RequestInfo ri = new RequestInfo(schemaParser.getBounceId(), schemaParser.getTimeoutSec(), null, responseFp, schemaParser, true);
					FennetroRtException ex = new FennetroRtException(ErrorCode.COMMUNICATION, t.getMessage(), t);
					ri.setException(ex);
					if ( responseFp != null )
						responseFp.onResponse(ri);
				}
			}
		} );
	}

	@Override
	public boolean supportsScheme(String scheme) {
		if ( scheme == null )
			return false;
		if ( scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") )
			return true;
		return false;
	}

	@Override
	public boolean isFireOnce(SchemeParser schemeParser) {
		// Every request this invoker sends is answered once, so callers can drop the request after
		// its single response.
		return true;//allways true
	}

}
