package net.fennetro.android.ui.inputview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.LayoutInflater;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.js.JsAppBean;
import net.fennetro.android.js.JsAttribBean;
import net.fennetro.android.js.JsPoiBean;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.genui.JsEventType;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.FennetroConstants;

import org.zenviVex.util.ReplaceVariable;

/**
 * Input view to show a web page.
 * <p/>
 * It uses FennetroWebView a daughter of android's WebView<br />
 */
public class WebViewInputView extends InputViewBase {
    private final LinearLayout linearLayout;
    private final FennetroWebView webview;
    private final TextView label;
    private String htmlFileName;
    static final private String BUNDLE_VALUE = "value";
    /**
     * Name used when logging console messages that carry no source id; each evaluateJavascript
     * call overwrites it, and transient keeps it out of Java serialization.
     */
    private transient String currentScriptName = "";

    /**
     * Constructor.
     * <p/>
     */
    protected WebViewInputView(final Activity activity, final PoiShard poiClass, JsWrapperAndroid jsWrapper, final ValueHolder attrSubNode, InputViewBase parent, boolean readOnly) {
        super(poiClass, attrSubNode, parent, readOnly, jsWrapper);

        // Render the whole document, not only the visible part
        WebView.enableSlowWholeDocumentDraw();

        // Enables remote debugging of WebView contents, a setting that applies to every WebView in
        // the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(true);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; its layout params are supplied later when it is added to this
        // view.
        linearLayout = (LinearLayout) inflater.inflate(R.layout.poi_row_webview, null);

        label = (TextView)linearLayout.findViewById(R.id.poirow_title);
        renderTitle(linearLayout, label);

        webview = (FennetroWebView) linearLayout.findViewById(R.id.webView);
        htmlFileName = getPoiAttribConfig().getValue(); // e.g. "webview/d3js/d3js_test_statusbar.html"

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.OFF);
        webSettings.setAllowFileAccess(true); // Allows loading assets from webview html file
        webSettings.setSupportZoom(false);
        webSettings.setSupportZoom(false);

        if (true) { // set a fixed or minimum webview height:
            // -1 means no configured height, and then the layout's own height is kept; otherwise
            // values below 40 are raised to 40 dp before conversion, so 25 becomes 40 dp and 120
            // stays 120 dp.
            final int viewHeight = getPoiAttribConfig().getViewHeight(-1);
            if (viewHeight != -1) {
                final int height = viewHeight < 40 ? 40 : viewHeight;
                webview.getLayoutParams().height = ScreenDpi.dpToPixel(height);
                webview.setNestedScrollingEnabled(true);
            }
        }

        if (true) { // Do not allow pages loaded from file URLs to access content of any origin
            try {
                // The setter is looked up by reflection, so a missing method shows up as a caught
                // Throwable that goes to the crash reporter instead of aborting the view's
                // construction.
                webSettings.getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class).invoke(webSettings, Boolean.FALSE);
            } catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(WebViewInputView.this, getErrorInfo(""), e);
            }
        }

        JsPoiBean jssPoiBean = poiClass.createValueHolderContainerBean(attrSubNode);
        // With a null bean none of poi, poiBean, appBean or attribBean is visible to the page;
        // otherwise the same bean is reachable under both poi and poiBean.
        if (jssPoiBean != null) { // Register poi attributes in WebView
            webview.addJavascriptInterface(jssPoiBean, "poi");
            webview.addJavascriptInterface(jssPoiBean, "poiBean");
            // JavaScript access to application settings: appBean
            webview.addJavascriptInterface(JsAppBean.instance(), "appBean");
            // JavaScript access to the attributes: attribBean
            webview.addJavascriptInterface(JsAttribBean.createBean(this, attrSubNode, jssPoiBean), "attribBean");
        }

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Activities and WebView communicate, a ProgressBar will appear on the title.
                activity.setProgress(progress * 1000);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Only uncaught JavaScript exceptions and messages prefixed "ToastError:" reach
                // the user; every other message is just logged.
                boolean showToast = consoleMessage.message().startsWith("Uncaught ") || consoleMessage.message().startsWith("ToastError:");
                // Messages from scripts run through evaluateJavascript often have no source id, so
                // the last evaluated script's name is logged instead.
                String jsSourceId = (consoleMessage.sourceId()==null || consoleMessage.sourceId().length() == 0) ? currentScriptName : consoleMessage.sourceId();
                log.info("fennetro/WebChromeClient onConsoleMessage {}#{} : {}", jsSourceId, consoleMessage.lineNumber(), consoleMessage.message());
                // A page can log a message with this prefix to have the page-finished event fired
                // again after onPageFinished already fired it.
                if(consoleMessage.message().startsWith("fireEvent:onAttribWebViewPageFinished")) {
                    evalJavaScript(JsEventType.onAttribWebViewPageFinished, null); // Fire it a second time
                }

                if (showToast) {
                    // Only the "ToastError:" prefix is stripped; "Uncaught ..." messages are shown
                    // unchanged.
                    String hintText = consoleMessage.message().replace("ToastError:", "");
                    // JavaScript error messages are displayed temporary on top of the screen:
                    Toast.makeText(WebViewInputView.this.getContext(), hintText, Toast.LENGTH_LONG).show();
                }
                // Returning true marks the message as handled, so WebChromeClient's default
                // handling is not applied.
                return true;
            }
        });

        webview.setWebViewClient(new WebViewClient() { // Log received JS and HTML errors in WebView
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                log.error("fennetro/WebViewClient error: errorCode={} description={} failingUrl={}", errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log.info("fennetro/WebViewClient onPageFinished " + htmlFileName);
                // Runs once per finished load, including the cache files written below, so scripts
                // in the page can react to the event.
                evalJavaScript(JsEventType.onAttribWebViewPageFinished, null);
            }
        });


        {
            if (htmlFileName == null) {
                htmlFileName = "";
            }
            // The prefix checks below use a lowercased copy, while htmlFileName keeps its case for
            // loading.
            htmlFileName = FennetroConstants.trimFront(htmlFileName);
            String lowerTrimmedHtmlFile = htmlFileName.toLowerCase();
            boolean loaded = false; // true if the page was already loaded from a temporary file
            if (htmlFileName.length() == 0) {
                // Empty or null configuration loads the bundled default asset page through
                // loadHtmlFile below.
                htmlFileName = "webview/d3js/d3js_test_statusbar.html";
            }
            else if(lowerTrimmedHtmlFile.startsWith("video://") || lowerTrimmedHtmlFile.startsWith("videos://")) { // a preselected video URL to integrate
                String videoURL = htmlFileName;
                if(videoURL.startsWith("video://"))
                    videoURL = "http" + videoURL.substring("video".length());
                else
                    videoURL = "https" + videoURL.substring("videos".length());
                // The attribute's path id names the cache file, so each attribute has its own file
                // and overwrites it each time the view is built.
                String attrName = attrSubNode.getPathId().toString();
                try {
                    InputStream is = getContext().getAssets().open("webview/videoFullSizeTemplate.html");
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    is.close();
                    String content = new String(buffer);

                    // The template's ${videoUrl} placeholder receives the rebuilt URL.
                    content = ReplaceVariable.replaceAll(content, "${videoUrl}", videoURL);
                    htmlFileName = FennetroConstants.makeValidFileName(attrName, true) + ".html";
                    File tmpFile = new File(getContext().getCacheDir(), htmlFileName);
                    FileOutputStream fos = new FileOutputStream(tmpFile);
                    fos.write(FennetroConstants.toUtf8Bytes(content));
                    fos.close();
                    htmlFileName = "file://" + tmpFile.getAbsolutePath();
                    log.info("Written temporary file " + htmlFileName + " for video " + videoURL);
                    webview.loadUrl(htmlFileName);
                    loaded = true;
                }
                catch(Exception e) {
                    log.error("Can't create temporary file for " + attrName + ": " + e.getMessage());
                }
            }
            else if(lowerTrimmedHtmlFile.startsWith("<")) { // interpret this as HTML code
                String attrName = attrSubNode.getPathId().toString();
                try {
                    String content = htmlFileName;
                    // ${height} is replaced only when a view height is configured; otherwise the
                    // placeholder stays in the HTML.
                    String HEIGHT = "${height}";
                    if(content.contains(HEIGHT)) {
                        final int viewHeight = attrSubNode.getPoiAttribConfig().getViewHeight(-1);
                        if(viewHeight != -1) {
                            content = ReplaceVariable.replaceAll(content, HEIGHT, "" + viewHeight);
                        }
                    }
                    String WIDTH = "${width}";
                    if(content.contains(WIDTH)) {
                        // getWidth() is 0 until the view has been laid out, and then ${width} is
                        // left unreplaced.
                        final int viewWidth = getWidth();
                        if(viewWidth > 0) {
                            content = ReplaceVariable.replaceAll(content, WIDTH, "" + viewWidth);
                        }
                    }
                    // Same naming as the video branch, so the file name depends only on the
                    // attribute path.
                    htmlFileName = FennetroConstants.makeValidFileName(attrName, true) + ".html";
                    File tmpFile = new File(getContext().getCacheDir(), htmlFileName);
                    FileOutputStream fos = new FileOutputStream(tmpFile);
                    fos.write(FennetroConstants.toUtf8Bytes(content));
                    fos.close();
                    htmlFileName = "file://" + tmpFile.getAbsolutePath();
                    log.info("Written temporary file " + htmlFileName);
                    webview.loadUrl(htmlFileName);
                    loaded = true;
                }
                catch(Exception e) {
                    log.error("Can't create temporary file for " + attrName + ": " + e.getMessage());
                }
            }
            // Reached for the default page, plain asset names and URLs, and for either branch
            // above that failed to write its cache file.
            if (!loaded) {
                loadHtmlFile(htmlFileName);
            }
        }

        // Full width and content height for the row; setHorizontalFilling can replace these params
        // later.
        this.addView(linearLayout, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        setDefaultConfig();
    }

    /**
     * Evaluate a command on our WebView.
     */
    public void evaluateJavascript(String script) {
        // Passing a null name makes the script text itself the logged source name.
        evaluateJavascript(null, script, null);
    }
    public void evaluateJavascript(String script, ValueCallback<String> result) {
        evaluateJavascript(null, script, result);
    }

    /**
     * Evaluate a command on our WebView<p>
     * Example: webView.evaluateJavascript(null, "divTag.textContent=attribBean.getMessage()", null);
     * @param currentScriptName_ Name of the script used when logging console messages, or null to use the script itself
     */
    public void evaluateJavascript(String currentScriptName_, String script, ValueCallback<String> result) {
        // Reset on every call; a null or empty name falls back to the script text.
        this.currentScriptName = currentScriptName_;
        if(currentScriptName == null || currentScriptName.length() == 0) this.currentScriptName = script;
        if(result == null) {
            // With no callback supplied, a logging callback is created and the call re-enters
            // through the two-argument overload.
            evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    log.info("Java->JS->result for !!{}!! = {}", script, value);
                }
            });
            return;
        }
        try {
            // Runs asynchronously on the current page; the callback receives the script's result
            // as a JSON-encoded string.
            webview.evaluateJavascript(script, result);
        }
        catch(Throwable e) {
            log.error("evaluateJavascript() failed: {} {}", e.toString(), script);
            log.info("Trying loadUrl of script ...");
            // The fallback runs the script through a javascript: URL, and the callback receives
            // nothing on this path.
            webview.loadUrl("javascript:" + script);
        }
    }

    public void callWebview(String url){
        webview.loadUrl(url);
    }

    public void loadJs(String js) {
        String jdData = "<html><head> "
                + "<meta name='charset' content='utf-8'> "
                + "<title>JS Code</title>"
                + "<script src='d3.min.js' type='text/javascript'></script>"
                + "<script type='text/javascript'>" + js + "</script>"
                + "\t</head> "
                + "<body> </body> "
                + "</html>";
        webview.loadDataWithBaseURL("file:///android_asset/", jdData, "text/html", "utf-8", null);
    }
    public void loadHtml(String html) {
        String mimeType = "text/html";
        String encoding = "utf-8";
        String failUrl = "";
        // Assets as base URL let relative links in the HTML resolve to bundled files.
        webview.loadDataWithBaseURL("file:///android_asset/", html, mimeType, encoding, failUrl);
    }


    public void invokeFunction(String function) {
        // The javascript: URL runs the code in the current page without replacing it, and any
        // return value is dropped.
        webview.loadUrl("javascript:" + function);
    }

    public void loadFileFromUrl(String url) {
        webview.loadUrl(url);
    }

    public void loadHtmlFile(String htmlFileName_) {
        // The lowercased copy is used only for the scheme test; the original is passed on so the
        // path keeps its case.
        String htmlFileName = htmlFileName_.toLowerCase();
        if(htmlFileName.startsWith("http://") || htmlFileName.startsWith("https://"))
            loadFileFromUrl(htmlFileName_);
        else
           loadFileFromAsset(htmlFileName_);
    }

    public void loadFileFromAsset(String url) {
        if(!url.contains("webview/")) {
            url = new File("webview/", url).getAbsolutePath();
        }
        if(!url.startsWith("/")) {
            url = "/" + url;
        }

        url = "file:///android_asset" + url;

        log.info("Loading " + url);
        webview.loadUrl(url);
    }

    @Override
    public void setHorizontalFilling(boolean fill) {
        // Only the width changes between FILL_PARENT and WRAP_CONTENT; the height always wraps its
        // content.
        LinearLayout.LayoutParams params = fill ? new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);
    }

    
    @Override
    public void setMultiLine(boolean showLabelOverValue) {
        // Vertical places the label above the web page, horizontal beside it.
        if (showLabelOverValue) {
            linearLayout.setOrientation(LinearLayout.VERTICAL);
        } else {
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    @Override
    public void setEditable(boolean isEditable) {
        // Only touch clickability changes; JavaScript and loading stay active.
        webview.setClickable(isEditable);
    }

    @Override
    public void setRecordable(boolean isRecordable) {
 
    }

    @Override
    public void setScannable(boolean isScannable) {

    }

    @Override
    public void setAutoFocusable(boolean isAutoFocusable) {

    }
    
    @Override
    public void setUi(UiCssParserAndroid uiOption_) {
        super.setUi(uiOption_);
        // Label styling is applied only when the parsed UI options target the label.
        if (uiOption_.isLabel()) {
            uiOption_.applyTo(label);
        }
        uiOption_.isValue();
    }

    @Override
    public GpsDataAttribValue getValueFromUi() {
        // The page holds no attribute value, so an empty trivial value is reported.
        return new GpsDataTrivialValue(null);
    }

    @Override
    public String getLabel() {
        return label.getText().toString();
    }

    @Override
    public void setLabel(String label_) {
        label.setText(label_);
    }

    @Override
    public void setValueToUi(GpsDataAttribValue value) {
        // Renders the value's text as HTML against the asset base, replacing whatever page the
        // constructor loaded.
        loadHtml(value.asString(""));
    }

    @Override
    protected void fromBundle(Bundle bundle) {
        bundle.containsKey(BUNDLE_VALUE);
    }

    @Override
    public Bundle toBundle() {
        return super.toBundle();
    }

    @Override
    public boolean hasMandatoryValue(MandatoryDetails details) {
        // Always true, so this view never counts as missing a mandatory value.
        return true;
    }

    /**
     * Print contents of WebView to a printer.
     * @param jobName       The name of the job
     */
    public boolean printContents(String jobName) {
        // The print service is taken from the application's main activity base context, not from
        // this view's own context.
        PrintManager printManager = (PrintManager)FennetroApplication.instance().getFennetroActivity().getPrimaryBaseContext().getSystemService(Context.PRINT_SERVICE);
        PrintJob printJob = printManager.print(jobName, webview.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
        // The job state is read immediately after queuing, so true means only that it was not
        // already cancelled or failed at that moment.
        return !printJob.isCancelled() && !printJob.isFailed();
    }

    /**
     * Generate PDF from the contents of the WebView, like generated with printContents()
     */
    public boolean renderToPdf(File pdfFile, PdfPrint.I_FinishedHandler pdfPrintFinishedhandler) {
        try {
            String jobName = pdfFile.getName();
            // A4, 600 dpi, colour and no margins are fixed for the PDF output.
            PrintAttributes printAttrs = new PrintAttributes.Builder().
                    setMediaSize(PrintAttributes.MediaSize.ISO_A4).
                    setResolution(new PrintAttributes.Resolution("600dpi", "print", 600, 600)).
                    setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                    setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                    build();

            PrintDocumentAdapter pda = webview.createPrintDocumentAdapter(jobName);
            PdfPrint pdfPrint = new PdfPrint(printAttrs, pdfFile, pdfPrintFinishedhandler);
            pdfPrint.print(pda);
            // True only means the print started without an exception; completion is reported
            // through the finished handler.
            return true;
        }
        catch (Throwable e) {
            // Any failure is sent to the crash reporter and the method returns false.
            CrashReportSenderFennetro.instance().onExceptionMainThread(WebViewInputView.this, getErrorInfo(""), e);
        }
        return false;
    }
}
