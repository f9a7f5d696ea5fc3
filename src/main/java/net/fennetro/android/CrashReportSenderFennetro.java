/*
 * Acts as the app's crash reporter. Creating it saves the current default uncaught exception
 * handler, installs itself in its place and registers itself in CrashReporterBase. Each entry
 * point (uncaught exceptions, exceptions reported from threads or JavaScript, and log requests)
 * first builds an ordered map of device, configuration, stack trace and log data in
 * toCrashReportData, then hands it to send with a bitmask of sinks. send logs or toasts the report
 * and passes it to restUpload and emailViaZenviVexQueued, which both flatten it with buildReport.
 * uncaughtException then forwards to the saved handler.
 */
package net.fennetro.android;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fennetro.android.client.FennetroClient;
import net.fennetro.android.logging.JavaLoggingRedirector;
import net.fennetro.android.oem.OEMProvider;
import net.fennetro.android.service.DeviceInfo;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.client.http.RestClientFactory;
import net.fennetro.client.http.RestHttpRequestData;
import net.fennetro.client.http.RestStandardCient;
import net.fennetro.util.CrashReporterBase;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroException;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the context of a crash and sends the crash report to the log,
 * as toast, via REST upload or as queued email.
 * <p/>
 * Installs itself as default uncaught exception handler.
 */
public class CrashReportSenderFennetro extends CrashReporterBase implements Thread.UncaughtExceptionHandler {

    /**
     * Map key for the log dump. toCrashReportData stores the log under the literal "LOGCAT", so
     * the two must stay equal for buildReport to move it to the end.
     */
    private static final String CONTENT_LOGCAT = "LOGCAT";

    /**
     * Map key for the stack trace, also written as a literal in toCrashReportData. send compares
     * this entry between calls, and buildReport places it after the ordinary entries and before
     * LOGCAT.
     */
    private static final String CONTENT_STACK_TRACE = "STACK_TRACE";

    private final Logger log = LoggerFactory.getLogger("CrashReportSenderFennetro");

    private final FennetroApplication app;

    /**
     * Handler that was installed before this one; uncaughtException forwards every crash to it
     * after reporting.
     */
    private final Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * Stack trace from the previous send call, kept across calls so that an identical report that
     * follows it is marked as a repeat.
     */
    private String stackTracePrevious;

    private Throwable throwablePrevious;

    /** A token as mixin to describe the exception origin */
    enum WhereInfo {
        ARCA("arca_report"),
        /** Uncaught exception (app wide) */
        UNCAUGHT_EXCEPTION("crash_report"),
        /** Exception caught on the main thread */
        MAIN_THREAD("caught_exception_report"),
        /** Internal javascript */
        USER_JAVASCRIPT("js_report"),
        /** Log dump sent on request */
        LOG_SEND("log_report");
        /**
         * Prefix that starts the uploaded report's file name and appears in the email subject.
         */
        private final String fnPrefix;
        WhereInfo(String fnPrefix) {
            this.fnPrefix = fnPrefix;
        }
        /** For example "crash_report" */
        public String getFnPrefix() { return this.fnPrefix; }
    };

    //////////////// Where to send crash report ////////////////

    public static int SINK_LOG              = 1<<1;
    /**
     * Each sink is a separate bit (log 2, toast 4, upload 8, email 16), combined with | and tested
     * with &. The values do not follow the declaration order.
     */
    public static int SINK_REST_UPLOAD      = 1<<3;
    public static int SINK_TOAST            = 1<<2;
    public static int SINK_ZENVIVEX_EMAIL = 1<<4;
    /**
     * Equals 2 | 8 | 16 = 26: log, upload and email, without the toast.
     */
    public static int SINK_DEFAULT          = SINK_LOG | SINK_REST_UPLOAD | SINK_ZENVIVEX_EMAIL;

    /**
     * Installs this instance as default uncaught exception handler.
     */
    private CrashReportSenderFennetro(FennetroApplication app) {
        this.app = app;
        // Read before it is replaced, so the previous handler can still be chained.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // Registers this object in the base class field that instance() checks.
        CrashReporterBase.theCrashReporter = this;
    }

    public static CrashReporterBase instance() {
        // Locking on the base class makes the check and the creation one step, so two concurrent
        // callers cannot both create a reporter. A null field or a reporter of another class is
        // replaced, and each new instance installs itself again as default handler.
        synchronized (CrashReporterBase.class) {
            if (!(CrashReporterBase.theCrashReporter instanceof CrashReportSenderFennetro)) {
                FennetroApplication app = FennetroApplication.instance();
                theCrashReporter = new CrashReportSenderFennetro(app);
            }
        }
        return CrashReporterBase.theCrashReporter;
    }

    public static CrashReportSenderFennetro instanceAndroid()  {
        // The cast holds because instance() replaces any reporter that is not of this class.
        return (CrashReportSenderFennetro) instance();
    }

    /**
     * @param errorContent A map with crash report entries or null
     * @param sinks Where to send the crash report, OR SINK_ constants
     */
    public void send(final Context context, final Map<String, String> errorContent, final WhereInfo whereInfo, int sinks) {
        // Are we called recursively?
        boolean isRecursion = false;
        // A report counts as a repeat when its stack trace equals the one from the previous call,
        // e.g. the same exception reported twice in a row. Repeats are still logged and toasted
        // but are not uploaded or emailed. A null stack trace never counts as a repeat, but it
        // does reset the stored one.
        if (errorContent != null) {
            try {
                final String stackTrace = errorContent.get(CONTENT_STACK_TRACE);
                if (stackTrace != null && stackTrace.equals(this.stackTracePrevious)) {
                    isRecursion = true;
                }
                this.stackTracePrevious = stackTrace;
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }

        if ((SINK_LOG & sinks) != 0) {
            log.error("isRecursion=" + isRecursion);
            // Only the flag and the raw stack trace are logged, not the other entries; the stack
            // trace is null when the report has none.
            final String stackTrace = (errorContent != null) ? errorContent.get(CONTENT_STACK_TRACE) : null;
            log.error(stackTrace);
        }

        if ((SINK_TOAST & sinks) != 0) {
            try {
                // Needs a usable context to look up the string resource. Any failure here is only
                // printed, so the other sinks still run.
                final String toastErrorHelpText = context.getString(R.string.toast_error_internal_support);
                app.showToast(toastErrorHelpText, false);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        if (!isRecursion) {
            // On the main thread the network sinks run on new threads, since Android does not
            // allow network access there. On any other thread they run in the caller, which waits
            // for them.
            final boolean isGuiThread = (Looper.myLooper() == Looper.getMainLooper());
            if ((SINK_REST_UPLOAD & sinks) != 0) {
                if (isGuiThread) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            restUpload(context, errorContent, whereInfo);
                        }
                    }).start();
                } else {
                    restUpload(context, errorContent, whereInfo);
                }
            }
            // Email is never sent when the build type is "debug", whatever the sinks say.
            if (! "debug".equals(BuildConfig.BUILD_TYPE) && // Build setting from .gradle
            (sinks & SINK_ZENVIVEX_EMAIL) != 0) {
                if (isGuiThread) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            emailViaZenviVexQueued(context, errorContent, whereInfo);
                        }
                    }).start();
                } else {
                    emailViaZenviVexQueued(context, errorContent, whereInfo);
                }
            }
        }
    }

    /**
     * Uploads the crash report as text file via REST.
     */
    private void restUpload(Context context, Map<String, String> errorContent, WhereInfo whereInfo) {
        try {
            // A null origin is treated as an uncaught exception when choosing the file name
            // prefix.
            if (whereInfo == null) {
                whereInfo = WhereInfo.UNCAUGHT_EXCEPTION;
            }
            String loginName = app.sharedPreferences.getString("config_user", "Not configured");
            String password = app.sharedPreferences.getString("config_password", "Not configured");
            String urlStr = FennetroConstants.serverNameToUrl(app.oemProvider.getDynamicOEMString("app_portal_url"));
            // Adds a slash only when one is missing, so "x" and "x/" both become
            // "x/io/rest/upload/".
            if (urlStr.endsWith("/") == false) {
                urlStr += "/";
            }
            urlStr += "io/rest/upload/";

            // 1. Instantiate Rest client and upload manager:
            RestStandardCient client = (RestStandardCient) RestClientFactory.getRestClient();

            // 2. Create the requestData:
            RestHttpRequestData requestData = new RestHttpRequestData(urlStr, 10000L);
            requestData.setPOST();
            requestData.setLoginName(loginName);
            requestData.setPassword(password);
            // A null errorContent yields an empty upload body, because buildReport returns "". The
            // text is encoded with the platform default charset.
            requestData.setUploadData(buildReport(errorContent, -1, whereInfo).getBytes());
            final String dateStr = IsoDateParser.getCurrentUTCTimestampT();
            // The file name is the origin prefix, an underscore, the UTC timestamp made file-name
            // safe, and ".txt"; for example, an uncaught exception gives "crash_report_" followed
            // by the sanitized timestamp.
            final String fileName = whereInfo.getFnPrefix() + "_" + FennetroConstants.makeValidFileName(dateStr, false) + ".txt";
            requestData.setUploadFileName(fileName);

            // 3. Issue an upload
            client.invokeServer(requestData);

            log.info("Sent crash report via REST to " + urlStr + " -> see /tmp/FileUploadResource/${loginName}/${date}/" + fileName);
        } catch (Throwable t) {
            // Upload failures are only printed, so the calling thread and the other sinks carry
            // on.
            t.printStackTrace();
        }
    }

    /**
     * Counts email attempts over the whole life of this instance and is never reset. Only the
     * first three calls that reach the check send an email.
     */
    private int queuedEmailCounter = 0;
    private void emailViaZenviVexQueued(Context context, Map<String, String> errorContent, WhereInfo whereInfo) {
        try {
            if (whereInfo == null) {
                whereInfo = WhereInfo.UNCAUGHT_EXCEPTION;
            }
            // Without a service no email is queued, and the counter is left untouched.
            I_ServiceInterface service = app.service(false);
            if (service == null) {
                log.warn("No service to send crash report");
                return;
            }
            // The finally block returns the leased client on every path after leaseFennetroClient
            // is called, including the early returns for a null client or an exceeded counter.
            try {
                FennetroClient fennetroClient = service.leaseFennetroClient();
                if (fennetroClient == null) {
                    log.warn("No fennetroClient to send crash report");
                    return;
                }
                // Incremented before the comparison, so the fourth call sees 4 and returns. Calls
                // that stopped earlier for a missing service or client do not count.
                if (++queuedEmailCounter > 3) {
                    // This prevents recursion
                    log.warn("Crash report not sent, queuedEmailCounter=" + queuedEmailCounter);
                    return;
                }

                OEMProvider oemProvider = app.getOemProvider();
                String loginName = app.sharedPreferences.getString("config_user", "Not configured");
                String subscriber = oemProvider.getDynamicOEMString("app_support_mail");
                String appName = oemProvider.getDynamicOEMString("app_name");
                String language = service.getLanguageComplete();
                DeviceInfo deviceInfo = new DeviceInfo(app, null);
                // The subject is "[watcheedroid report] " followed by the prefix, login@appName
                // and "#" with the version code. The body is the same text that the REST upload
                // sends.
                fennetroClient.publishResponseAsEmail("emailsend", null, subscriber, null, null, appName, null, null, language,
                        "[watcheedroid report] " + whereInfo.getFnPrefix() + " " + loginName + "@" + appName + " #" + deviceInfo.getVersionCode(),
                        buildReport(errorContent, -1, whereInfo),
                        "text/plain", null, null, null, null);
                log.info("Sent crash report via zenviVex queued email to " + subscriber);
            }
            finally {
                service.returnFennetroClient();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** Builds the report text, the stack trace and logcat entries are appended last */
    private String buildReport(Map<String, String> errorContent, int reportLevel, WhereInfo whereInfo) {
        // A null map gives an empty report rather than an exception.
        if (errorContent == null)
            return "";
        StringBuilder sb = new StringBuilder();
        // Ordinary entries come first as key=value lines in the map's iteration order, which for
        // the LinkedHashMap from toCrashReportData is insertion order. The two long entries are
        // skipped here and appended below, the stack trace before the log.
        for (Map.Entry<String, String> entry : errorContent.entrySet()) {
            if (CrashReportSenderFennetro.CONTENT_LOGCAT.equals(entry.getKey()) || CrashReportSenderFennetro.CONTENT_STACK_TRACE.equals(entry.getKey())) {
                continue;
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append("\n");
        }
        if (errorContent.containsKey(CrashReportSenderFennetro.CONTENT_STACK_TRACE))
            sb.append(CrashReportSenderFennetro.CONTENT_STACK_TRACE + "\n" + errorContent.get(CrashReportSenderFennetro.CONTENT_STACK_TRACE));
        if (errorContent.containsKey(CrashReportSenderFennetro.CONTENT_LOGCAT))
            sb.append(CrashReportSenderFennetro.CONTENT_LOGCAT + "\n" + errorContent.get(CrashReportSenderFennetro.CONTENT_LOGCAT));
        return sb.toString();
    }

    /**
     * Builds the ordered report map. Each group of data sits in its own try block, so a failure in
     * one group, such as reading the OEM strings, still leaves the others in the map.
     */
    private Map<String, String> toCrashReportData(Object location, String details, Throwable e, WhereInfo whereInfo) {
        String stackTrace = "";
        // Null details become empty, so the length check below leaves the entry out.
        if (details == null)
            details = "";

        boolean isException = e != null;
        String logcat = "";
        try {
            // Any failure reading the log dump leaves logcat empty, and an empty value is not
            // added to the map.
            logcat = JavaLoggingRedirector.fennetroLogHandler.getLineDump(false);
        }
        catch (Throwable e2) {
        }
        // Without a throwable the stack trace stays empty and no STACK_TRACE entry is written, as
        // for onSendLog.
        if (isException)
            stackTrace = FennetroConstants.getStackTraceStr(e);

        // The context of the Crash:
        Map<String, String> crashReportData = new LinkedHashMap<String, String>();
        if (whereInfo != null) {
            crashReportData.put("whereInfo", whereInfo.toString());
        }
        if (location != null) {
            // Only the class name of the source is kept. For uncaughtException that is the
            // Thread's class, while the thread name travels in details.
            crashReportData.put("location", location.getClass().getName());
        }
        if (details != null && details.length() > 0) {
            crashReportData.put("details", details);
        }

        try {
            crashReportData.put("config_user", app.sharedPreferences.getString("config_user", "Not configured"));
            crashReportData.put("APPLICATION_ID", BuildConfig.APPLICATION_ID);
        }
        catch (Throwable e2) {
            e2.printStackTrace();
        }

        try {

            OEMProvider oemProvider = app.oemProvider;

            crashReportData.put("oemid", oemProvider.getDynamicOEMString("oemid"));
            crashReportData.put("app_codename", oemProvider.getDynamicOEMString("app_codename"));
            crashReportData.put("app_rest_update_url", oemProvider.getDynamicOEMString("app_rest_update_url"));

        }
        catch (Throwable e2) {
            e2.printStackTrace();
        }

        try {
            crashReportData.put("config_ip", app.sharedPreferences.getString("config_ip", "Not configured"));
            crashReportData.put("APP_VERSION_NAME", app.oemProvider.getDynamicOEMString("app_codename")+ "/" + BuildConfig.FLAVOR);
            crashReportData.put("DEVICE_FEATURES", Build.MODEL);
            crashReportData.put("BRAND", Build.BRAND);
            crashReportData.put("PHONE_MODEL", Build.MODEL);
            crashReportData.put("ANDROID_VERSION", Build.VERSION.RELEASE);
            crashReportData.put("DB_VERSION", "59");

            DeviceInfo deviceInfo = new DeviceInfo(app, null);
            String version = deviceInfo.getVersionCode();  // The full version
            crashReportData.put("APP_VERSION_CODE", version);
            String deviceId = deviceInfo.findDeviceID();
            if (deviceId != null && deviceId.length() > 0)
                crashReportData.put("DEVICE_ID", deviceId);
            // These are added last in this block, so an exception from any earlier line in it,
            // such as from DeviceInfo, leaves both out of the report.
            if (stackTrace.length() > 0)
                crashReportData.put("STACK_TRACE", stackTrace);
            if (logcat.length() > 0)
                crashReportData.put("LOGCAT", logcat);
        }
        catch (Throwable e2) {
            e2.printStackTrace();
        }

        return crashReportData;
    }

    /**
     * Send the current log dump to the server via REST upload and queued email.
     */
    public void onSendLog(Object location, String details) {
        // No throwable is passed, so the report has no stack trace and is never treated as a
        // repeat. The sinks are upload and email only, so it is neither logged nor toasted.
        final Map<String, String> errorContent = toCrashReportData(location, "", null, WhereInfo.LOG_SEND);
        send(getContextForDialog(), errorContent, WhereInfo.LOG_SEND, CrashReportSenderFennetro.SINK_REST_UPLOAD | CrashReportSenderFennetro.SINK_ZENVIVEX_EMAIL);
    }

    /** We don't want that the Application crashes, prevent a system error crash - catch all exceptions */
    @Override
    public void onExceptionMainThread(Object source, String details, final Throwable e) {
        boolean fennetroException = (e instanceof FennetroException) ;
        if (fennetroException)
            fennetroException = fennetroException;
        boolean fennetroRtException = (e instanceof FennetroRtException) ;
        if (fennetroRtException)
            fennetroRtException = fennetroRtException;
        // Uses SINK_DEFAULT, so the report is logged, uploaded and emailed but not toasted.
        final Map<String, String> errorContent = toCrashReportData(source, details, e, WhereInfo.MAIN_THREAD);
        send(getContextForDialog(), errorContent, WhereInfo.MAIN_THREAD, CrashReportSenderFennetro.SINK_DEFAULT);
    }

    /** We don't want that the Application crashes, prevent a system error crash - catch all exceptions */
    @Override
    public void onExceptionThread(Object source, String details, final Throwable e) {
        // Reports from other threads take the same path and are therefore tagged MAIN_THREAD.
        onExceptionMainThread(source, details, e);
    }

    /**
     * Returns the context of the current activity, or the application context if there is none.
     */
    private Context getContextForDialog() {
        // Starts with the application context and keeps it when any step of getting the activity's
        // base context fails.
        Context context = app.getApplicationContext();
        try {
            context = app.getFennetroActivity().getBaseContext();
        }
        catch (Throwable e) {
            log.warn("No context " + e.toString());
        }
        return context;
    }

    /** We don't want that the Application crashes, prevent a system error crash - catch all exceptions */
    public void onExceptionJavascript(Object source, String details, final Throwable e) {
        boolean fennetroException = (e instanceof FennetroException) ;
        if (fennetroException)
            fennetroException = fennetroException;
        boolean fennetroRtException = (e instanceof FennetroRtException) ;
        if (fennetroRtException)
            fennetroRtException = fennetroRtException;
        // Same flow as onExceptionMainThread but tagged USER_JAVASCRIPT, so uploads use the
        // js_report prefix.
        final Map<String, String> errorContent = toCrashReportData(source, details, e, WhereInfo.USER_JAVASCRIPT);
        send(getContextForDialog(), errorContent, WhereInfo.USER_JAVASCRIPT, CrashReportSenderFennetro.SINK_DEFAULT);
    }

    /** We don't want that the Application crashes, prevent a system error crash - catch all exceptions */
    @Override
    public void uncaughtException(Thread t, final Throwable e) {
        // The thread name goes into details as "Thread:<name>". The sinks are toast, upload and
        // email, so send does not log this report.
        final Map<String, String> errorContent = toCrashReportData(t, (t == null ? "" : "Thread:"+t.getName()), e, WhereInfo.UNCAUGHT_EXCEPTION);
        send(getContextForDialog(), errorContent, WhereInfo.UNCAUGHT_EXCEPTION, CrashReportSenderFennetro.SINK_TOAST | CrashReportSenderFennetro.SINK_REST_UPLOAD | CrashReportSenderFennetro.SINK_ZENVIVEX_EMAIL);
        // Only on the main thread, sleeps 4 s so the toast can appear before control passes to the
        // previous handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                Thread.sleep(4000); // Let the Toast display for a few seconds
            } catch (Throwable ee) {
            }
        }
        // Chaining keeps the previous handler's crash handling after the report has been sent.
        defaultExceptionHandler.uncaughtException(t, e);
    }
}
