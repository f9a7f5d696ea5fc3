package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a PrintDocumentAdapter (for example a WebView's) into a PDF file instead of a printer.
 * It lives in android.print because the layout and write callbacks of PrintDocumentAdapter can
 * only be created from inside this package.
 */
public class PdfPrint {

	private static final Logger log = LoggerFactory.getLogger(PdfPrint.class.getSimpleName());

	/**
	 * Told once the PDF is written (ok true) or has failed or was cancelled (ok false).
	 */
	public interface I_FinishedHandler {
		void onFinished(boolean ok);
	}

	private final PrintAttributes printAttributes;
	private final File pdfFile;
	private final I_FinishedHandler finishedHandler;

	public PdfPrint(PrintAttributes printAttributes, File pdfFile, I_FinishedHandler finishedHandler) {
		this.printAttributes = printAttributes;
		this.pdfFile = pdfFile;
		this.finishedHandler = finishedHandler;
	}

	/**
	 * Lays the document out with the print attributes and writes all its pages to the file. Call
	 * on the main thread; the adapter calls back there.
	 */
	public void print(final PrintDocumentAdapter adapter) {
		adapter.onStart();
		adapter.onLayout(null, printAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
			@Override
			public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
				ParcelFileDescriptor fd;
				try {
					File dir = pdfFile.getParentFile();
					if (dir != null) dir.mkdirs();
					fd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_WRITE
							| ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
				} catch (Exception e) {
					log.warn("Can't open " + pdfFile + ": " + e.toString());
					finish(adapter, null, false);
					return;
				}
				adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
					@Override
					public void onWriteFinished(PageRange[] pages) {
						finish(adapter, fd, true);
					}

					@Override
					public void onWriteFailed(CharSequence error) {
						log.warn("Writing " + pdfFile + " failed: " + error);
						finish(adapter, fd, false);
					}

					@Override
					public void onWriteCancelled() {
						finish(adapter, fd, false);
					}
				});
			}

			@Override
			public void onLayoutFailed(CharSequence error) {
				log.warn("Layout for " + pdfFile + " failed: " + error);
				finish(adapter, null, false);
			}

			@Override
			public void onLayoutCancelled() {
				finish(adapter, null, false);
			}
		}, null);
	}

	private void finish(PrintDocumentAdapter adapter, ParcelFileDescriptor fd, boolean ok) {
		try {
			if (fd != null) fd.close();
		} catch (Exception e) {
			log.warn("Closing " + pdfFile + ": " + e.toString());
		}
		adapter.onFinish();
		if (finishedHandler != null) finishedHandler.onFinished(ok);
	}
}
