/*
 * Wraps the platform SpeechRecognizer and drives one recognition session at a time. It tracks its
 * own listening flag, because the runner restarts listening after each command and starts must be
 * ignored while a session is active. Results stop the session and go to the runner, which replies
 * and then calls startListening again. An error only stops the session, and listening is not
 * restarted from here. The listener is told of every real start and stop.
 */
package net.fennetro.android.voice;

import static android.speech.SpeechRecognizer.ERROR_AUDIO;
import static android.speech.SpeechRecognizer.ERROR_CLIENT;
import static android.speech.SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS;
import static android.speech.SpeechRecognizer.ERROR_NETWORK;
import static android.speech.SpeechRecognizer.ERROR_NETWORK_TIMEOUT;
import static android.speech.SpeechRecognizer.ERROR_NO_MATCH;
import static android.speech.SpeechRecognizer.ERROR_RECOGNIZER_BUSY;
import static android.speech.SpeechRecognizer.ERROR_SERVER;
import static android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import net.fennetro.android.FennetroApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceRecognizer implements RecognitionListener
{
    private static final Logger log = LoggerFactory.getLogger("VoiceRecognizer");
    private Intent recIntent;
    private boolean recognizerIsListening;
    private OnRecordingStateChangedListener listener;
    private VoiceCommandRunner runner;

    private SpeechRecognizer recognizer;

    public VoiceRecognizer(Context ctx)
    {
        // Free-form language model with partial results turned off, so only final result lists
        // arrive in onResults.
        recIntent = new Intent();
        recIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);

        // The runner keeps a reference back to this object so it can restart listening after its
        // spoken reply.
        runner = new VoiceCommandRunner(this);
    }
    public void destroy()
    {
        stopListening();
        runner.destroy();
        if (recognizer != null)
            recognizer.destroy();
    }

    public void setOnRecordingStateChangedListener(OnRecordingStateChangedListener l)
    {
        this.listener = l;
    }

    public boolean isListening()
    {
        return recognizerIsListening;
    }
    public void startListening()
    {
        // A second start while a session is active is ignored.
        if (isListening())
        {
            log.info("Start ignored, we listen already");
            return;
        }
        // Called from a non-main thread, the start only logs an error and still proceeds.
        boolean isUiThread = Looper.myLooper() == Looper.getMainLooper();
        if (isUiThread)
            log.info("Starting isUiThread=" + isUiThread + " ...");
        else
            log.error("Starting isUiThread=" + isUiThread + "!!!");
        // The platform recognizer is created lazily on the first start, using the application
        // context, and is reused afterwards.
        if (recognizer == null)
        {
            recognizer = SpeechRecognizer.createSpeechRecognizer(FennetroApplication.instance());
            recognizer.setRecognitionListener(this);
        }
        // Cancels any session still pending before a new one starts. The flag is set before the
        // start call so a re-entrant start is ignored.
        recognizer.cancel();
        recognizerIsListening = true;
        recognizer.startListening(recIntent);
        if (listener != null)
            listener.onStartListening();
    }
    /**
     * Wall-clock time of the most recent stop, in milliseconds, written by stopListening.
     */
    private long stopListeningMillis = 0;
    public void stopListening()
    {
        if (!isListening())
        {
            log.info("Stop ignored, we don't listen");
            return;
        }
        stopListeningMillis = System.currentTimeMillis();
        boolean isUiThread = Looper.myLooper() == Looper.getMainLooper();
        if (isUiThread)
            log.info("Stopping isUiThread=" + isUiThread + " ...");
        else
            log.error("Stopping isUiThread=" + isUiThread + "!!!");
        recognizer.stopListening();
        recognizerIsListening = false;
        if (listener != null)
            listener.onStopListening();
    }

    public void onReadyForSpeech(Bundle params)
    {
        log.info("onReadyForSpeech");
    }

    public void onBeginningOfSpeech()
    {
        log.info("onBeginningOfSpeech");
    }

    public void onRmsChanged(float rmsdB)
    {
    }

    public void onBufferReceived(byte[] buffer)
    {
        log.info("onBufferReceived");
    }

    public void onEndOfSpeech()
    {
        log.info("onEndOfSpeech");
    }

    public void onError(int error)
    {
        boolean isUiThread = Looper.myLooper() == Looper.getMainLooper();
        if (!isUiThread)
            log.error("Voice cb from Android error="+toErrorString(error)+" " + error + " isUiThread=" + isUiThread + "!!!");
        else if (error == ERROR_SPEECH_TIMEOUT || error == ERROR_NO_MATCH)
            log.info("Voice cb from Android error="+toErrorString(error)+" " + error + " isUiThread=" + isUiThread);
        else
            log.warn("Voice cb from Android error="+toErrorString(error)+" " + error + " isUiThread=" + isUiThread);
        // Every error, including a timeout or no match, ends the session; listening resumes only
        // when something calls startListening.
        stopListening();
    }

    /**
     * Known SpeechRecognizer error codes map to a short label and text; any other code is returned
     * as its decimal number.
     */
    public static String toErrorString(int error)
    {
        switch (error)
        {
            case ERROR_NETWORK_TIMEOUT: return "ERROR_NETWORK_TIMEOUT: Network operation timed out.";
            case ERROR_NETWORK: return "ERROR_NETWORK: Other network related errors.";
            case ERROR_AUDIO: return "ERROR_AUDIO: Audio recording error.";
            case ERROR_SERVER: return "ERROR_SERVER: Server sends error status.";
            case ERROR_CLIENT: return "ERROR_CLIENT: Other client side errors.";
            case ERROR_SPEECH_TIMEOUT: return "ERROR_SPEECH_TIMEOUT: No speech input.";
            case ERROR_NO_MATCH: return "ERROR_NO_MATCH: No recognition result matched.";
            case ERROR_RECOGNIZER_BUSY: return "ERROR_RECOGNIZER_BUSY: RecognitionService busy.";
            case ERROR_INSUFFICIENT_PERMISSIONS: return "ERROR_INSUFFICIENT_PERMISSIONS: Insufficient permissions.";
            default: return ""+error;
        }
    }
    public void onResults(Bundle results)
    {
        ArrayList<String> commands = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        log.info("onResults");
        for(String s : commands)
            log.info("->"+s);

        // Results that arrive after the session has already stopped are logged and dropped, so one
        // utterance cannot run commands twice.
        if (!isListening())
        {
            log.info("Ignoring secondary call of onResults. Bug in Android VoiceRecognition service?");
            return;
        }
        // Stopping first clears the listening flag; otherwise the runner's later startListening
        // would be ignored as a duplicate start.
        stopListening();

        runner.runCommand(commands);
    }

    public void onPartialResults(Bundle partialResults)
    {
        log.info("onPartialResults");
    }

    public void onEvent(int eventType, Bundle params)
    {
        log.info("onEvent");
    }



    public interface OnRecordingStateChangedListener
    {
        void onStartListening();
        void onStopListening();
    }
}
