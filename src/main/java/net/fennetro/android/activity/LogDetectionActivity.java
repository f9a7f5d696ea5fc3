/*
 * Counts logs in a photographed stack. The image path comes in through the launching intent.
 * Detection runs on a background thread behind a progress dialog that cannot be cancelled, and the
 * found stack is then drawn on the image view. The OK button returns the log count, plus the area
 * and pixel dimensions of both the convex hull and the surrounding polygon, as result extras. It
 * also writes the view's result to the same image file.
 */
package net.fennetro.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import dk.pritavan.logdetection.Stack;

import java.io.File;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.ui.LogDetectionImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogDetectionActivity extends AppCompatActivity {

	// Constants and fields
	private static transient Logger log = LoggerFactory.getLogger(LogDetectionActivity.class);
	/**
	 * Keys for the image path passed in and for the result extras set by the OK button.
	 */
	public static String INTENT_EXTRA_IMAGE_FILE = "imagefile";
	public static String INTENT_EXTRA_NUM_LOGS = "numlogs";
	public static String INTENT_EXTRA_AREA_CONVEX_HULL = "areaconvhull";
	public static String INTENT_EXTRA_DIM_X_CONVEX_HULL = "pixelwidthconvhull";
	public static String INTENT_EXTRA_DIM_Y_CONVEX_HULL = "pixelheigthconvhull";
	public static String INTENT_EXTRA_DIM_X_SURR_POLYGON = "pixelwidthsurrpolygon";
	public static String INTENT_EXTRA_DIM_Y_SURR_POLYGON = "pixelheightsurrpolygon";
	public static String INTENT_EXTRA_AREA_SURR_POLYGON = "areasurrpolygon";

	// Fields
	private File imageFile;
	private LogDetectionImageView imageView;
	private Button okButton;
	private Stack stack;
	private ProgressDialog progress;
	private AsyncTask<Void, Void, Stack> detectionTask;

	// Overrides
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.polter_detection_activity);
		// Read input parameters
		Intent intent = getIntent();
		// The launching intent must carry the image path under INTENT_EXTRA_IMAGE_FILE; without it
		// new File(null) throws.
		imageFile = new File(intent.getStringExtra(INTENT_EXTRA_IMAGE_FILE));

		imageView = (LogDetectionImageView) findViewById(R.id.polter_detection_image_view);
		imageView.setImageURI(Uri.fromFile(imageFile));
		imageView.setMaximumScale(10);
		okButton = (Button) findViewById(R.id.polter_detection_ok_button);
		setupEvents();

		runDetection();

	}

	@Override
	protected void onDestroy() {
		if (detectionTask != null) {
			// cancel(false) does not interrupt detectLogs, but it makes AsyncTask skip
			// onPostExecute. Dismissing the progress dialog keeps its window from staying attached
			// to the destroyed activity.
			detectionTask.cancel(false);
		}
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		super.onDestroy();
	}

	// Private methods
	private void setupEvents() {
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				// stack is assigned only in onPostExecute, once detection has finished.
				intent.putExtra(INTENT_EXTRA_NUM_LOGS, stack.getCount());

				// Convex hull
				intent.putExtra(INTENT_EXTRA_AREA_CONVEX_HULL, imageView.getAreaFromHull());
				intent.putExtra(INTENT_EXTRA_DIM_X_CONVEX_HULL, imageView.getXdimFromHull());
				intent.putExtra(INTENT_EXTRA_DIM_Y_CONVEX_HULL, imageView.getYdimFromHull());

				// Surrounding polygon
				intent.putExtra(INTENT_EXTRA_DIM_X_SURR_POLYGON, imageView.getXdimFromSurPolygon());
				intent.putExtra(INTENT_EXTRA_DIM_Y_SURR_POLYGON, imageView.getYdimFromSurPolygon());
				intent.putExtra(INTENT_EXTRA_AREA_SURR_POLYGON, imageView.getAreaFromSurPolygon());

				// The result is set before saving, so a failed save, which is only printed, still
				// returns the measurements.
				setResult(Activity.RESULT_OK, intent);
				try {
					imageView.saveResultTo(imageFile);
				} catch (Throwable t) {
					t.printStackTrace();
				}

				finish();
			}
		});
	}

	private void runDetection() {
		progress = new ProgressDialog(this);
		progress.setCancelable(false);
		progress.show();

		log.warn("Before async task");
		AsyncTask<Void, Void, Stack> asyncTask = new AsyncTask<Void, Void, Stack>() {

			@Override
			protected Stack doInBackground(Void... params) {
				Stack stack = new Stack(FennetroApplication.instance(), imageFile.getAbsolutePath());
				log.info("Start log detection...");
				stack.detectLogs();
				return stack;
			}

			@Override
			protected void onPostExecute(Stack stack) {
				super.onPostExecute(stack);
				LogDetectionActivity.this.stack = stack;
				progress.dismiss();
				drawStackResults();
			}

		};
		detectionTask = asyncTask;
		// THREAD_POOL_EXECUTOR runs this task in parallel instead of queueing it behind other
		// AsyncTasks on the default serial executor.
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		log.warn("After async task");
	}

	private void drawStackResults() {
		imageView.setStack(stack);
	}

}
