/*
 * Gives scripts control over a web view input: loading URLs, HTML or script into it, invoking
 * functions in it, printing it, and rendering it to PDF. Every call casts the inherited inputView
 * to WebViewInputView, so the bean must be built with a web view input. PDF rendering resolves the
 * target file inside the public Documents directory and shows a blocking progress dialog; the
 * finish handler hides the dialog and then calls the optional script handler. The method itself
 * returns the file URI at once.
 */
package net.fennetro.android.js;

import android.net.Uri;
import android.os.Environment;
import android.print.PdfPrint;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.IOException;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.ui.inputview.InputViewBase;
import net.fennetro.android.ui.inputview.WebViewInputView;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSFunction;

public class JsWebBean extends JsAttribBean
{
    public JsWebBean(InputViewBase inputView, ValueHolder vh, JsPoiBean poiBean, JsPoiBean docPoiBean)
    {
        super(inputView, vh, poiBean, docPoiBean);
    }

    WebViewInputView getWebViewInputView()
    {
        // Throws ClassCastException when inputView is another input type; a null inputView yields
        // null.
        return (WebViewInputView) this.inputView;
    }

    @JavascriptInterface
    @JSFunction
    public void loadUrl(String url)
    {
        getWebViewInputView().loadHtmlFile(url);
    }

    @JavascriptInterface
    @JSFunction
    public void loadJs(String js)
    {
        getWebViewInputView().loadJs(js);
    }

    @JavascriptInterface
    @JSFunction
    public void loadHtml(String html)
    {
        getWebViewInputView().loadHtml(html);
    }

    @JavascriptInterface
    @JSFunction
    public boolean printContents(String jobName)
    {
        return getWebViewInputView().printContents(jobName);
    }

    @JavascriptInterface
    @JSFunction
    public void invokeFunction(String js)
    {
        getWebViewInputView().invokeFunction(js);
    }

    @JavascriptInterface
    @JSFunction
    public String renderToPdf(String fileName)
    {
        // The shorter overloads fill the missing handler and this object with null.
        return renderToPdf(fileName, null);
    }

    @JavascriptInterface
    @JSFunction
    public String renderToPdf(String fileName, Function opt_handler)
    {
        return renderToPdf(fileName, opt_handler, null);
    }

    @JavascriptInterface
    @JSFunction
    public String renderToPdf(String fileName, Function opt_handler, Scriptable thisObj)
    {

        WebViewInputView inputView = getWebViewInputView();
        if (inputView == null)
        {
            return null;
        }

        // A name that leaves the Documents directory, such as "../x.pdf", resolves to null, and
        // nothing is rendered.
        File file = resolveInsideDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), fileName);
        if (file == null)
        {
            return null;
        }
        // The dialog opened here is closed by its "pdfprint" tag in the finish handler.
        FennetroApplication.instance().service(true).showBlockingProgressDialog("pdfprint", "");
        inputView.renderToPdf(file, new PdfPrint.I_FinishedHandler() {
            @Override
            public void onFinished(boolean ok)
            {
                FennetroApplication.instance().service(true).hideBlockingProgressDialog("pdfprint");
                // The handler runs with thisObj as this when one is given, otherwise with itself,
                // and it is called with no arguments.
                Scriptable scope = (thisObj != null) ? thisObj : opt_handler;
                if (opt_handler != null)
                {
                    Scriptable fscope = opt_handler.getParentScope();
                    opt_handler.call(Context.getCurrentContext(), fscope, scope, new Object[0]);
                }
            }

        });

        // Returned right away, before rendering finishes; scripts that need the finished file
        // should wait for the handler.
        return Uri.fromFile(file).toString();
    }

    private static File resolveInsideDir(File baseDir, String fileName)
    {
        try
        {
            // Both paths are made canonical, so "..", "." and symbolic links are resolved before
            // the prefix test.
            File base = baseDir.getCanonicalFile();
            File file = new File(base, fileName).getCanonicalFile();
            String basePath = base.getPath();
            // The trailing separator keeps a sibling such as "Documents2" from matching
            // "Documents"; the base directory itself also fails the test, because its path has no
            // trailing separator.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!file.getPath().startsWith(prefix))
            {
                return null;
            }
            return file;
        }
        catch (IOException e)
        {
            // A path that cannot be made canonical is treated like one that leaves the directory:
            // null.
            return null;
        }
    }

}
