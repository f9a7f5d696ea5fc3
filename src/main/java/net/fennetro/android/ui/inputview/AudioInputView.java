/*
 * Builds a form row that records a microphone clip into a per-attribute AMR file, plays it back
 * and exposes it as a BlobInfo value. One media button steps through Status: a tap records when
 * Empty, stops recording when Recording, plays when Filled and stops playback when Playing, while
 * the reset button returns the row to Empty and clears the value. During recording a Handler ticks
 * the progress bar every 100 ms, and a tap or the recorder's max-duration callback hands the file
 * to onAudioFilled, which builds blob metadata, measures the length and stores the file in the
 * blob cache. Existing values come in through setValueToUi, which asks the base class to load the
 * blob and is answered through onBlobFromCacheOrServer. destroyInput releases and nulls the
 * recorder and player, so no media method may run after it.
 */
package net.fennetro.android.ui.inputview;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.GpsDataAttribValue;

public class AudioInputView extends InputViewBase
{

	/**
	 * Status decides both the media button icon and what a tap does; hasMandatoryValue and
	 * toBundle count Filled and Playing as holding a clip.
	 */
	private enum Status
	{
		Empty, Filled, Recording, Playing;
	}

	/**
	 * Key under which toBundle stores the path of the current clip and from which fromBundle
	 * restores it.
	 */
	private static final String BUNDLE_FILEPATH = "audiofilepath";

	private Status currentStatus = Status.Empty;
	private final TextView label;
	private final ImageButton mediaButton;
	private final ImageButton resetButton;
	private final ProgressBar progressBar;
	private LinearLayout linearLayout;
	private final Context context;
	private MediaRecorder mediaRecorder;
	private MediaPlayer mediaPlayer;
	/**
	 * File that play and toBundle use: it points at recordingFile while recording and, after a new
	 * recording, at the file returned by the blob cache.
	 */
	private File audioCacheFile;
	/**
	 * Fixed per attribute id, so each new recording for the same attribute overwrites the previous
	 * raw recording.
	 */
	private final File recordingFile;
	private BlobInfo blobInfo;
	/**
	 * Maximum clip length in seconds, taken from the "durationSec" flag with 60 as the default.
	 */
	private final int recorderLength;
	private final Handler handler = new Handler();

	/**
	 * Adds one step every 100 ms; with the bar's max set to recorderLength * 10 the bar fills
	 * exactly at the maximum duration, e.g. 60 s gives 600 steps.
	 */
	private final Runnable updateProgressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Once status leaves Recording the runnable stops rescheduling itself, which ends the
			// tick chain after a reset or stop.
			if(currentStatus != Status.Recording)
			{
				return;
			}

			int newProgress = progressBar.getProgress() + 1;
			progressBar.setProgress(newProgress);

			handler.postDelayed(this, 100);
		}
	};

	protected AudioInputView(final PoiShard parent, final ValueHolder valueHolder, final InputViewBase compositeParent, final boolean formatAlignNormal, final JsWrapperAndroid jsWrapper)
	{
		super(parent, valueHolder, compositeParent, formatAlignNormal, jsWrapper);

		context = super.getContext();
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		linearLayout = (LinearLayout)inflater.inflate(R.layout.poi_row_audio, null);

		label = (TextView)linearLayout.findViewById(R.id.poirow_title);
		renderTitle(linearLayout, label);
		final String id = super.getPoiAttribConfig().getId();

		// getExternalCacheDir returns null when external storage is unavailable, so the internal
		// cache directory is used instead.
		File externalCacheDir = context.getExternalCacheDir();

		if(externalCacheDir == null)
		{
			externalCacheDir = context.getCacheDir();
			log.warn("AudioInputView getExternalCacheDir() is null, using " + externalCacheDir);
		}

		final String cacheDir = externalCacheDir.toString() + "/poiCache/";
		new File(cacheDir).mkdirs();
		// For example, id "voice1" gives poiCache/audio_voice1.amr inside the chosen cache
		// directory.
		recordingFile = new File(cacheDir, "audio_" + id + ".amr");
		audioCacheFile = recordingFile;

		mediaButton = (ImageButton)linearLayout.findViewById(R.id.poirow_record);
		resetButton = (ImageButton)linearLayout.findViewById(R.id.poirow_clear);
		progressBar = (ProgressBar)linearLayout.findViewById(R.id.poirow_audio_progress);

		mediaRecorder = new MediaRecorder();
		mediaPlayer = new MediaPlayer();

		// Integer.parseInt throws NumberFormatException for a non-numeric flag, which aborts
		// construction.
		recorderLength = Integer.parseInt(getPoiAttribConfig().getFlag("durationSec", "60"));
		progressBar.setMax(recorderLength * 10);

		// Each tap performs the action for the current state; the called method then moves the
		// state on.
		mediaButton.setOnClickListener(v ->
		{
			try
			{
				if(currentStatus == Status.Empty)
				{
					record();
				}
				else if(currentStatus == Status.Recording)
				{
					stopRecording();
				}
				else if(currentStatus == Status.Filled)
				{
					play();
				}
				else if(currentStatus == Status.Playing)
				{
					stopPlayback();
				}
			}
			catch(final Throwable t)
			{
				// Failures are reported to the crash reporter instead of propagating out of the
				// click handler.
				CrashReportSenderFennetro.instance().onExceptionMainThread(AudioInputView.this, getErrorInfo("mediaButton"), t);
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				try
				{
					// Stopping the recorder here bypasses stopRecording, so a discarded recording
					// never becomes a blob.
					if(currentStatus == Status.Recording)
					{
						mediaRecorder.stop();
					}
					else if(currentStatus == Status.Playing)
					{
						stopPlayback();
					}

					currentStatus = Status.Empty;
					blobInfo = null;
					// Clearing both blobInfo and the holder value makes getValueFromUi return null
					// and the form see no value.
					valueHolder.setValue((String) null);
					mediaButton.setImageResource(R.drawable.recorder_record);

					resetButton.setVisibility(View.GONE);
				}
				catch(final Throwable t)
				{
					CrashReportSenderFennetro.instance().onExceptionMainThread(AudioInputView.this, getErrorInfo("Failed to reset Recorder"), t);
				}
			}
		});

		addView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		setDefaultConfig();

		// Loads any clip already held by the value holder, so a saved recording is shown as
		// Filled.
		setValueToUi(valueHolder.getValue(null));
	}

	@Override
	public synchronized void destroyInput()
	{
		if(linearLayout != null)
		{
			linearLayout.destroyDrawingCache();
			linearLayout = null;
		}

		// Both media objects are released and nulled here, so any media call made after
		// destroyInput would find null fields.
		mediaRecorder.release();
		mediaRecorder = null;
		mediaPlayer.release();
		mediaPlayer = null;

		super.destroyInput();
	}

	@Override
	protected void onBlobFromCacheOrServer(final FileDetails fileDetails)
	{
		// newBlob is false because the blob already has metadata and a cached file; only the UI
		// switches to Filled.
		onAudioFilled(fileDetails.getFile(), false);
	}

	@Override
	public String getLabel()
	{
		return label.getText().toString();
	}

	@Override
	public void setLabel(final String newLabel)
	{
		label.setText(newLabel);
	}

	/**
	 * Called with newBlob true after a fresh recording and with false for a loaded blob; either
	 * way it ends in Filled with the play icon and a visible reset button.
	 */
	private void onAudioFilled(final File file, final boolean newBlob)
	{
		File cacheFile = file;

		if(newBlob && cacheFile != null)
		{
			blobInfo = new BlobInfo();
			blobInfo.generateGuidIfNull();
			blobInfo.setType("audio");
			blobInfo.setTypeAndCounter(getPoiAttribConfig().getId());
			blobInfo.setMimeType("audio/amr");

			// Set length
			try
			{
				// The player is prepared on the fresh recording only to read its length; for
				// example, 12400 ms becomes round(12.4) = 12 seconds.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(audioCacheFile.getAbsolutePath());
				mediaPlayer.prepare();

				final int seconds = (int)Math.round(mediaPlayer.getDuration() / 1000d);
				blobInfo.setDurationSec(seconds);
			}
			catch(final Throwable t)
			{
				CrashReportSenderFennetro.instance().onExceptionMainThread(AudioInputView.this, getErrorInfo(""), t);
			}

			// Save blob into cache
			final FileDetails newFile = saveNewBlobToCache(blobInfo.getGuid(), cacheFile, true);
			// The cached file replaces the raw recording path, so later playback and toBundle use
			// the cached location.
			cacheFile = newFile.getFile();
		}

		mediaButton.setImageResource(R.drawable.recorder_play);
		resetButton.setVisibility(View.VISIBLE);

		currentStatus = Status.Filled;
		audioCacheFile = cacheFile;
	}

	private synchronized void record()
	{
		try
		{
			// Status is set before the recorder starts so the progress runnable sees Recording;
			// the catch block puts it back to Empty.
			currentStatus = Status.Recording;
			mediaButton.setImageResource(R.drawable.recorder_recording);

			mediaRecorder.reset();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// A previous recording may have left audioCacheFile pointing at a cache file, so it is
			// pointed back at the recording file and the old content is deleted.
			audioCacheFile = recordingFile;
			audioCacheFile.delete();
			mediaRecorder.setOutputFile(audioCacheFile.getAbsolutePath());
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			// The limit is in milliseconds, e.g. 60 seconds becomes 60000.
			mediaRecorder.setMaxDuration(recorderLength * 1000);
			mediaRecorder.setOnInfoListener((mr, what, extra) ->
			{
				// Reaching the limit ends recording through the same path as a user tap.
				if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
				{
					stopRecording();
				}
			});

			mediaRecorder.prepare();

			// Removing pending ticks before posting a new one keeps two chains from running and
			// advancing the bar twice as fast.
			handler.removeCallbacks(updateProgressRunnable);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
			progressBar.setMax(recorderLength * 10);
			handler.postDelayed(updateProgressRunnable, 100);

			mediaRecorder.start();
		}
		catch(final Throwable t)
		{
			CrashReportSenderFennetro.instance().onExceptionMainThread(AudioInputView.this, getErrorInfo(""), t);
			currentStatus = Status.Empty;
			mediaButton.setImageResource(R.drawable.recorder_record);
			progressBar.setVisibility(View.GONE);
			Toast.makeText(context, R.string.toast_recorder_error, Toast.LENGTH_SHORT).show();
		}
	}

	private synchronized void stopRecording()
	{
		// The progress cleanup runs before the state check, so the bar is hidden even on a second
		// call; the guard turns that second call, from a tap or the max-duration callback, into a
		// no-op.
		handler.removeCallbacks(updateProgressRunnable);
		progressBar.setVisibility(View.GONE);

		if(currentStatus != Status.Recording)
		{
			return;
		}

		mediaRecorder.stop();
		onAudioFilled(audioCacheFile, true);
	}

	private synchronized void play()
	{
		try
		{
			mediaPlayer.reset();
			mediaPlayer.setDataSource(audioCacheFile.getAbsolutePath());

			// On natural completion the row returns to Filled so the next tap plays again.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(final MediaPlayer mp)
				{
					currentStatus = Status.Filled;
					mediaButton.setImageResource(R.drawable.recorder_play);
				}
			});

			mediaPlayer.prepare();
			mediaPlayer.start();

			currentStatus = Status.Playing;
			mediaButton.setImageResource(R.drawable.recorder_stop);
		}
		catch(final Throwable t)
		{
			CrashReportSenderFennetro.instance().onExceptionMainThread(AudioInputView.this, getErrorInfo(""), t);
			// On failure the state stays Filled, so the next tap simply retries playback.
			currentStatus = Status.Filled;
		}
	}

	private synchronized void stopPlayback()
	{
		try
		{
			mediaPlayer.stop();

			currentStatus = Status.Filled;
			mediaButton.setImageResource(R.drawable.recorder_play);
		}
		catch(final Throwable t)
		{
			CrashReportSenderFennetro.instance().onExceptionMainThread(AudioInputView.this, getErrorInfo(""), t);
			// On failure the state stays Playing, so the next tap tries to stop again.
			currentStatus = Status.Playing;
		}
	}

	@Override
	public void setHorizontalFilling(final boolean fillHorizontal)
	{
		LinearLayout.LayoutParams layout;

		if(fillHorizontal)
		{
			layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		else
		{
			layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		linearLayout.setLayoutParams(layout);
	}

	@Override
	public void setMultiLine(final boolean multiLineLabel)
	{
		if(multiLineLabel)
		{
			linearLayout.setOrientation(LinearLayout.VERTICAL);
		}
		else
		{
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		}
	}

	@Override
	public void setEditable(final boolean editable)
	{
		mediaButton.setClickable(editable);
		resetButton.setClickable(editable);
	}

	@Override
	public void setUi(final UiCssParserAndroid uiCssParser)
	{
		super.setUi(uiCssParser);

		if(uiCssParser.isLabel())
		{
			uiCssParser.applyTo(label);
		}
	}

	@Override
	public boolean hasMandatoryValue(final MandatoryDetails details)
	{
		// Satisfied when the attribute is optional or a clip is present, whether it is idle or
		// playing.
		return !getPoiAttribConfig().isMandatory() || currentStatus == Status.Playing || currentStatus == Status.Filled;
	}

	@Override
	public void setAutoFocusable(final boolean autoFocus)
	{
	}

	@Override
	public void setRecordable(final boolean recordable)
	{
	}

	@Override
	public void setScannable(final boolean scannable)
	{
	}

	/**
	 * Lets outside code halt media; an unfinished recording is dropped and the row returns to
	 * Empty rather than saving it.
	 */
	public void stopMedia()
	{
		if(currentStatus == Status.Playing)
		{
			stopPlayback();
			currentStatus = Status.Filled;
		}
		else if(currentStatus == Status.Recording)
		{
			mediaRecorder.stop();
			currentStatus = Status.Empty;
			mediaButton.setImageResource(R.drawable.recorder_record);
		}
	}

	@Override
	public Bundle toBundle()
	{
		final Bundle out = super.toBundle();
		// The path is saved only when a clip exists; Empty and Recording states store nothing.
		if(currentStatus == Status.Filled || currentStatus == Status.Playing)
		{
			out.putString(BUNDLE_FILEPATH, audioCacheFile.getAbsolutePath());
		}

		return out;
	}

	@Override
	protected void fromBundle(final Bundle bundle)
	{
		// Only the path and Filled state are restored here; blobInfo is not rebuilt from the
		// bundle.
		if(bundle.containsKey(BUNDLE_FILEPATH))
		{
			final String filePath = bundle.getString(BUNDLE_FILEPATH);
			audioCacheFile = new File(filePath);
			currentStatus = Status.Filled;
			mediaButton.setImageResource(R.drawable.recorder_play);
		}
	}

	@Override
	public GpsDataAttribValue getValueFromUi()
	{
		// Null until a clip has been recorded or a BlobInfo value has been set.
		return ( blobInfo);
	}

	@Override
	public void setValueToUi(final GpsDataAttribValue value)
	{
		// Other value types leave blobInfo unchanged but are still written to the holder below.
		if(value instanceof BlobInfo)
		{
			blobInfo = (BlobInfo)value;
			loadBlobFromCacheOrServer(blobInfo, null);
		}
		valueHolder.setValue(value);
	}

}
