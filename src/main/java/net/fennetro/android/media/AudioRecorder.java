/*
 * Records microphone audio into an AMR file in the app cache directory and reports progress
 * through an optional callback. The constructor creates the file and calls reset, which configures
 * the MediaRecorder. startRecord then prepares and starts it and, when a maximum length is set,
 * schedules a per-second tick and a stop at the limit on a Handler. recorderState tracks the
 * lifecycle and gates those scheduled runnables. After stopRecord or the limit, getResult and
 * getLengthMsec read the finished file, and recycle releases the recorder.
 */
package net.fennetro.android.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.fennetro.android.CrashReportSenderFennetro;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioRecorder {

	private static Logger log = LoggerFactory.getLogger(AudioRecorder.class.getName());

	private MediaRecorder mediaRecorder = new MediaRecorder();

	/**
	 * Handler bound to the constructing thread's looper; both scheduled runnables run there.
	 */
	private Handler handler = new Handler();
	private Runnable onSecondRunnable;
	private Runnable onLimitRunnable;

	/**
	 * Lifecycle values returned by getState; STATE_NULL remains only while reset has not yet
	 * succeeded.
	 */
	public final static int STATE_NULL = 0;
	public final static int STATE_PREPARED = 1;
	public final static int STATE_RECORDING = 2;
	public final static int STATE_FINISHED = 3;
	public final static int STATE_RECYCLED = 4;
	public final static int STATE_ERROR = 10;

	private long recorderStartTime;
	private int recorderState = STATE_NULL;

	private File cacheFile;
	/**
	 * Maximum recording length in whole seconds; 0 disables both the tick and the limit runnables.
	 */
	private int limit = 0;
	private AudioRecorderStatusCallback callback = null;
	private boolean forceAmr = true;

	public AudioRecorder(Context context) {
		String ext = forceAmr ? ".amr" : ".mp3";
		cacheFile = new File(context.getCacheDir(), System.currentTimeMillis() + ext);
		try {
			cacheFile.createNewFile();
		} catch (IOException e) {
			log.warn("Can't create: " + cacheFile.getAbsolutePath() + " " + e.toString());
			CrashReportSenderFennetro.instance().onExceptionMainThread(this,"",e);
		}
		try {
			// Configuration failures are reported rather than thrown, leaving the state at
			// STATE_NULL.
			reset();
		} catch (Throwable e) {
			CrashReportSenderFennetro.instance().onExceptionMainThread(this,"",e);
		}
	}

	/**
	 * Returns the recorder to idle and sets source before format and format before encoder, as
	 * MediaRecorder requires. prepare is left to startRecord.
	 */
	public void reset(){
		mediaRecorder.reset();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		if(forceAmr){
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		}else{
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mediaRecorder.setAudioEncoder(0);
		}
		mediaRecorder.setOutputFile(cacheFile.getAbsolutePath());
		recorderState = STATE_PREPARED;
		if(callback != null){
			callback.onReady();
		}
	}

	public interface AudioRecorderStatusCallback{
		void onReady();
		void onRecord();
		void onError();
		/**
		 * second is the elapsed whole seconds since start and from is the configured limit.
		 */
		void onSecond(int second, int from);
		void onFinish(long second);
	}

	/**
	* Record starting
	*/
	public boolean startRecord(){
		try{
			// Removes the previous take before the recorder writes to the path set in reset.
			if(cacheFile.exists()){
				cacheFile.delete();
			}
			// Cancels a limit stop still pending from an earlier start before a new one may be
			// scheduled.
			handler.removeCallbacks(onLimitRunnable);
			if(limit > 0){
				// Fires after limit seconds, so limit 30 posts it 30000 ms ahead. It stops only a
				// recording still running but reports onFinish(limit) either way.
				handler.postDelayed(onLimitRunnable = new Runnable() {
					@Override
					public void run() {
						if(recorderState == STATE_RECORDING){
							recorderState = STATE_FINISHED;
							mediaRecorder.stop();
						}
						if(callback != null){
							callback.onFinish(limit);
						}
					}
				}, 1000 * limit);
				onSecondRunnable = new Runnable() {
					@Override
					public synchronized void run() {
						// Ticks once a second while recording; with limit 10 it reports 0 through
						// 9 and stops reposting once 10 seconds have passed or the state changes.
						if(recorderState == STATE_RECORDING &&
								(System.currentTimeMillis() / 1000) - recorderStartTime < limit){
							if(callback != null){
								callback.onSecond(
										(int) (System.currentTimeMillis() / 1000 - recorderStartTime),
										limit);
							}
							handler.postDelayed(onSecondRunnable, 1000);
						}
					}
				};
			}
			mediaRecorder.prepare();
			mediaRecorder.start();
			// Start time is kept in whole seconds, so every reported elapsed value is truncated.
			recorderStartTime = System.currentTimeMillis() / 1000;
			// The tick first runs later on the handler's looper, so when called from that thread
			// the state below is already RECORDING.
			handler.post(onSecondRunnable);
			recorderState = STATE_RECORDING;
			if(callback != null){
				callback.onRecord();
			}
			return true;
		}catch (Throwable e){
			CrashReportSenderFennetro.instance().onExceptionMainThread(this,"",e);
			// A limit stop scheduled above is withdrawn because no recording began.
			handler.removeCallbacks(onLimitRunnable);
			recorderState = STATE_ERROR;
			if(callback != null){
				callback.onError();
			}
			return false;
		}
	}

	public void stopRecord() {
		// Removed first so the limit runnable cannot stop or report a second time.
		handler.removeCallbacks(onLimitRunnable);
		try{
			mediaRecorder.stop();
			recorderState = STATE_FINISHED;
			if(callback != null){
				// Reports elapsed whole seconds since startRecord.
				callback.onFinish((System.currentTimeMillis() / 1000 - recorderStartTime));
			}
		}catch (Throwable e){
			CrashReportSenderFennetro.instance().onExceptionMainThread(this,"",e);
		}
	}

	public byte[] getResult(){
		try{
			FileInputStream is = new FileInputStream(cacheFile);
			// Buffer sized to the whole file; a read may return fewer bytes, so the loop continues
			// from offset, e.g. a 5000-byte file read as 4096 then 904.
			byte[] bytearray=new byte[(int)cacheFile.length()];
			// Math.max keeps the offset at 0 if the first read reports end of stream as -1.
			int offset = Math.max(0, is.read(bytearray));
			int numRead = 0;
			while (offset < bytearray.length && (numRead = is.read(bytearray, offset, bytearray.length - offset)) >= 0) {
				offset += numRead;
			}

			is.close();
			return bytearray;
		}catch (Throwable e){
			CrashReportSenderFennetro.instance().onExceptionMainThread(this,"",e);
		}
		return null;
	}

	public File getCacheFileName(){
		return cacheFile;
	}

	public int getState() {
		return recorderState;
	}

	/**
	 * @return duration of the recording in milliseconds, or -1 on error
	 */
	public int getLengthMsec(){
		try {
			MediaPlayer mp = new MediaPlayer();
			mp.setDataSource(cacheFile.getAbsolutePath());
			mp.prepare();
			int dur = mp.getDuration();
			mp.release();
			return dur;
		} catch (Throwable e) {
			CrashReportSenderFennetro.instance().onExceptionMainThread(this,"",e);
		}
		return -1;
	}

	public void recycle(){
		try {
			// State is set before release so it reads RECYCLED even if release throws.
			recorderState = STATE_RECYCLED;
			mediaRecorder.release();
		}catch (Throwable e){
			CrashReportSenderFennetro.instance().onExceptionMainThread(this,"",e);
		}
	}

	/**
	 * Seconds; read only when startRecord runs, so it applies to the next recording.
	 */
	public void setMaxLength(int max) {
		limit = max;
	}

	public void setCallback(AudioRecorderStatusCallback callback){
		this.callback = callback;
	}
}
