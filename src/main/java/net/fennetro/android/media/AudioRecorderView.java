/*
 * Shows a single image button that records microphone audio to a file, plays it back and resets
 * it, driven by a RecorderStatus state machine. The constructor fixes file, format, encoder and
 * limit from a Configuration. It then either marks an existing file FINISHED or calls initRecorder
 * to prepare a new take. Clicks move READY to RECORDING to FINISHED and between FINISHED and
 * PLAYING; long clicks and requestReset discard the take and prepare again. The icon follows the
 * status through updateButtonIcons, while recording shows animation frames posted on a Handler.
 * One MediaRecorder and one MediaPlayer are reused across takes until requestRecycle releases
 * them.
 */
package net.fennetro.android.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.util.FennetroVibrator;

public class AudioRecorderView extends ImageButton {

	private MediaRecorder mediaRecorder;
	private MediaPlayer mediaPlayer;

	private Context context;

	private RecorderStatus recorderStatus;

	private Handler handler = new Handler();

	private long recordingStartTimeMsec;
	/**
	 * Time per animation frame: the maximum length split into nine frames, or 0 when no limit is
	 * set.
	 */
	private final long tileDurationTimeMsec;

	/**
	 * Fixed at construction; initRecorder deletes and rewrites this file for each new take.
	 */
	private final File configRecorderOutputFile;
	private final boolean configRecorderAllowManualStop;
	private final int configRecorderMaxLengthSec;
	private final int configRecorderOutputFormat;
	private final int configRecorderAudioEncoder;
	private final boolean configRecorderAllowLongClickReset;

	public enum RecorderStatus {
		READY,
		RECORDING,
		FINISHED,
		PLAYING,
		ERROR,
		RECYCLED
	}

	/**
	 * The default configuration. <br />
	 * Can be used to create new instance and edit same properties.
	 */
	public static class Configuration {
		public boolean RecorderAllowManualStop = false;
		/**
		 * Maximum length in seconds; 0 means no recorder limit and no frame timing.
		 */
		public int RecorderMaxLength = 0;
		/**
		 * When null, a file named by the current time in the cache directory is used; a format
		 * extension is appended unless the file is already recorded.
		 */
		public File RecorderOutputFile = null;
		public int RecorderOutputFormat = MediaRecorder.OutputFormat.AMR_NB;
		public int RecorderAudioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
		public boolean RecorderAllowResetLongClick = true;
	}

	public AudioRecorderView(Context context, Configuration configuration, boolean isAlreadyRecordedFile) {
		super(context);

		configRecorderAllowManualStop = configuration.RecorderAllowManualStop;
		configRecorderAllowLongClickReset = configuration.RecorderAllowResetLongClick;
		configRecorderMaxLengthSec = configuration.RecorderMaxLength;
		// Integer division, e.g. an 18 s limit gives 18000 / 9 = 2000 ms per frame.
		tileDurationTimeMsec = (configRecorderMaxLengthSec * 1000) / 9;

		File tmpRecorderOutputFile;
		if(configuration.RecorderOutputFile != null){
			tmpRecorderOutputFile = configuration.RecorderOutputFile.getAbsoluteFile();
		}else{
			tmpRecorderOutputFile = new File(context.getCacheDir(), System.currentTimeMillis() + "");
		}
		// Only three formats are accepted; any other value falls back to AMR_NB with a .amr name.
		// For an already recorded file the configured file is kept as given, without an extension.
		switch (configuration.RecorderOutputFormat) {
			case MediaRecorder.OutputFormat.THREE_GPP:
				configRecorderOutputFormat = MediaRecorder.OutputFormat.THREE_GPP;
				if(!isAlreadyRecordedFile){
					configRecorderOutputFile = new File(tmpRecorderOutputFile.getAbsolutePath() + ".3gp");
				}else {
					configRecorderOutputFile = configuration.RecorderOutputFile;
				}
				break;
			case MediaRecorder.OutputFormat.MPEG_4:
				configRecorderOutputFormat = MediaRecorder.OutputFormat.MPEG_4;
				if(!isAlreadyRecordedFile) {
					configRecorderOutputFile = new File(tmpRecorderOutputFile.getAbsolutePath() + ".mp4");
				}else {
					configRecorderOutputFile = configuration.RecorderOutputFile;
				}
				break;
			case MediaRecorder.OutputFormat.AMR_NB:
				configRecorderOutputFormat = MediaRecorder.OutputFormat.AMR_NB;
				if(!isAlreadyRecordedFile) {
					configRecorderOutputFile = new File(tmpRecorderOutputFile.getAbsolutePath() + ".amr");
				} else {
					configRecorderOutputFile = configuration.RecorderOutputFile;
				}
				break;
			default:
				configRecorderOutputFormat = MediaRecorder.OutputFormat.AMR_NB;
				if(!isAlreadyRecordedFile) {
					configRecorderOutputFile = new File(tmpRecorderOutputFile.getAbsolutePath() + ".amr");
				} else {
					configRecorderOutputFile = configuration.RecorderOutputFile;
				}
				break;
		}
		// Any encoder other than DEFAULT becomes AMR_NB.
		switch (configuration.RecorderAudioEncoder) {
			case MediaRecorder.AudioEncoder.DEFAULT:
				configRecorderAudioEncoder = MediaRecorder.AudioEncoder.DEFAULT;
				break;
			case MediaRecorder.AudioEncoder.AMR_NB:
			default:
				configRecorderAudioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
				break;
		}

		this.context = context;

		this.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		this.setAdjustViewBounds(true);
		// The overrides below ignore their argument, so passing null installs the internal click
		// and long-click handlers.
		this.setOnClickListener(null);
		this.setOnLongClickListener(null);

		mediaRecorder = new MediaRecorder();
		mediaPlayer = new MediaPlayer();

		// An existing recording starts ready to play; nothing is prepared for recording until a
		// reset.
		if (isAlreadyRecordedFile) {
			recorderStatus = RecorderStatus.FINISHED;
			updateButtonIcons();
		} else {
			initRecorder();
		}
	}

	/**
	 * RECORDING and RECYCLED leave the current image; during recording the frames come from
	 * recordAnimationRunnable.
	 */
	private void updateButtonIcons() {
		switch (recorderStatus) {
			case READY:
				setImageResource(R.drawable.recorder_record);
				break;
			case FINISHED:
				setImageResource(R.drawable.recorder_play);
				break;
			case PLAYING:
				setImageResource(R.drawable.recorder_stop);
				break;
			case ERROR:
				setImageResource(R.drawable.recorder_error);
				break;
		}
	}

	/**
	 * Reposts itself once per frame until the status leaves RECORDING.
	 */
	private Runnable recordAnimationRunnable = new Runnable() {
		@Override
		public synchronized void run() {
			if(recorderStatus != RecorderStatus.RECORDING){
				return;
			}
			// Without a maximum length there is no frame length, so the first frame stays.
			if(tileDurationTimeMsec <= 0){
				setImageResource(R.drawable.recorder_recording0);
				return;
			}
			// Frame index from elapsed time, e.g. with 2000 ms frames, 5000 ms elapsed gives 2;
			// from 16000 ms on it stays at the last frame, 8.
			long tile = (System.currentTimeMillis() - recordingStartTimeMsec) / tileDurationTimeMsec;
			if(tile >= 8){
				setImageResource(R.drawable.recorder_recording8);
			}else if(tile >= 7){
				setImageResource(R.drawable.recorder_recording7);
			}else if(tile >= 6){
				setImageResource(R.drawable.recorder_recording6);
			}else if(tile >= 5){
				setImageResource(R.drawable.recorder_recording5);
			}else if(tile >= 4){
				setImageResource(R.drawable.recorder_recording4);
			}else if(tile >= 3){
				setImageResource(R.drawable.recorder_recording3);
			}else if(tile >= 2){
				setImageResource(R.drawable.recorder_recording2);
			}else if(tile >= 1){
				setImageResource(R.drawable.recorder_recording1);
			}else if(tile >= 0){
				setImageResource(R.drawable.recorder_recording0);
			}
			handler.postDelayed(recordAnimationRunnable, tileDurationTimeMsec);
		}
	};

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Click handling holds the view's lock, the same one the long-click handler
					// takes.
					synchronized (AudioRecorderView.this) {
						switch (recorderStatus) {
							case READY:
								startRecord();
								break;
							case RECORDING:
								// Without manual stop, a click during recording is ignored.
								if (configRecorderAllowManualStop) {
									stopRecord();
								}
								break;
							case FINISHED:
								startPlayback();
								break;
							case PLAYING:
								stopPlayback();
								break;
							case ERROR:
								//error. do nothing.
								break;
						}
					}
				} catch (Throwable e) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(AudioRecorderView.this, "button", e);
				}
			}
		});
	}

	@Override
	public void setOnLongClickListener(View.OnLongClickListener l) {
		super.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long press unconsumed, both when resets are disabled
				// and in READY.
				if (!configRecorderAllowLongClickReset) {
					return false;
				}

				synchronized (AudioRecorderView.this) {
					try {
						FennetroVibrator.vibrateLongClick(v);
					} catch (Exception e) {
						CrashReportSenderFennetro.instance().onExceptionMainThread(AudioRecorderView.this, "", e);
					}

					switch (recorderStatus) {
						case READY:
							//do nothing
							return false;
						// A failing stop is reported, but the recorder is still reinitialised for
						// a new take.
						case RECORDING:
							try {
								stopRecord();
							} catch (Throwable e) {
								CrashReportSenderFennetro.instance().onExceptionMainThread(AudioRecorderView.this, "", e);
							}
							initRecorder();
							return true;
						case FINISHED:
							initRecorder();
							return true;
						case PLAYING:
							stopPlayback();
							initRecorder();
							return true;
						// Each step is guarded separately so a failing stop still lets
						// initRecorder run.
						case ERROR:
							try {
								stopPlayback();
							} catch (Throwable e) {
								CrashReportSenderFennetro.instance().onExceptionMainThread(AudioRecorderView.this, "", e);
							}
							try {
								stopRecord();
							} catch (Throwable e) {
								CrashReportSenderFennetro.instance().onExceptionMainThread(AudioRecorderView.this, "", e);
							}
							try {
								initRecorder();
							} catch (Throwable e) {
								CrashReportSenderFennetro.instance().onExceptionMainThread(AudioRecorderView.this, "", e);
							}
							return true;
						default:
							return false;
					}
				}
			}
		});
	}

	/**
	 * Deletes the previous take, configures the reused recorder and prepares it, so startRecord
	 * only has to call start. A prepare failure leaves ERROR and the error icon.
	 */
	private void initRecorder() {
		mediaRecorder.reset();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		if(configRecorderOutputFile.exists()){
			configRecorderOutputFile.delete();
		}
		mediaRecorder.setOutputFile(configRecorderOutputFile.getAbsolutePath());
		mediaRecorder.setOutputFormat(configRecorderOutputFormat);
		mediaRecorder.setAudioEncoder(configRecorderAudioEncoder);
		// With a limit the recorder stops itself after that many seconds, and the info callback
		// marks the take FINISHED and shows the play icon.
		if(configRecorderMaxLengthSec > 0){
			mediaRecorder.setMaxDuration(configRecorderMaxLengthSec * 1000);
			mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
						recorderStatus = RecorderStatus.FINISHED;
						updateButtonIcons();
					}
				}
			});
		}
		try {
			mediaRecorder.prepare();
			recorderStatus = RecorderStatus.READY;
		} catch (Throwable e) {
			CrashReportSenderFennetro.instance().onExceptionMainThread(this,"",e);
			recorderStatus = RecorderStatus.ERROR;
		}
		updateButtonIcons();
	}

	private void startRecord() {
		mediaRecorder.start();
		recordingStartTimeMsec = System.currentTimeMillis();
		// Posted rather than run directly; on the handler's thread its first run comes after the
		// status below is RECORDING.
		handler.post(recordAnimationRunnable);
		recorderStatus = RecorderStatus.RECORDING;
	}

	private void stopRecord() {
		mediaRecorder.stop();
		recorderStatus = RecorderStatus.FINISHED;
		updateButtonIcons();
	}

	private void startPlayback()  {
		try {
			mediaPlayer.reset();
			// Playback reads through the file's descriptor; the completion listener returns the
			// status to FINISHED when the clip ends.
			FileInputStream fis = new FileInputStream(configRecorderOutputFile);
			mediaPlayer.setDataSource(fis.getFD());
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					recorderStatus = RecorderStatus.FINISHED;
					updateButtonIcons();
				}
			});
			mediaPlayer.prepare();
			mediaPlayer.start();
			recorderStatus = RecorderStatus.PLAYING;
		} catch (Throwable e) {
			CrashReportSenderFennetro.instance().onExceptionMainThread(this,"",e);
			// Any setup failure shows the error icon through the updateButtonIcons call below.
			recorderStatus = RecorderStatus.ERROR;
		}
		updateButtonIcons();
	}

	private void stopPlayback(){
		mediaPlayer.stop();
		recorderStatus = RecorderStatus.FINISHED;
		updateButtonIcons();
	}

	/**
	 * Same transitions as a long click, without vibration or the view lock.
	 */
	public void requestReset(){
		switch (recorderStatus){
			case READY:
				break;
			case RECORDING:
			{
				stopRecord();
				initRecorder();
				break;
			}
			case FINISHED:
			{
				initRecorder();
				break;
			}
			case PLAYING:
			{
				stopPlayback();
				initRecorder();
				break;
			}
			case ERROR:
				try {
					stopPlayback();
				} catch (Throwable e) {
				CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
			}
				try {
					stopRecord();
				} catch (Throwable e) {
				CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
			}
				try {
					initRecorder();
				} catch (Throwable e) {
				CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
			}
				break;
		}
	}

	public File getFile(){
		return configRecorderOutputFile;
	}

	/**
	 * After stopPlayback the status is FINISHED, so at most one of the two stops runs.
	 */
	public void requestGeneralStop(){
		if(recorderStatus == RecorderStatus.PLAYING){
			stopPlayback();
		}
		if(recorderStatus == RecorderStatus.RECORDING){
			stopRecord();
		}
	}

	/**
	 * Stops whatever is active, then releases both player and recorder; exceptions are ignored and
	 * the status is left unchanged.
	 */
	public void requestRecycle(){
		try{
			if(recorderStatus == RecorderStatus.PLAYING){
				mediaPlayer.stop();
			}
			mediaPlayer.release();
		}catch (Exception e){}
		try{
			if(recorderStatus == RecorderStatus.RECORDING){
				mediaRecorder.stop();
			}
			mediaRecorder.release();
		}catch (Exception e){}
	}

	public RecorderStatus getRecorderStatus() {
		return recorderStatus;
	}
}
