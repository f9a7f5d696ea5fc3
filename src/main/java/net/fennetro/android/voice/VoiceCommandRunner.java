/*
 * Turns recognized phrases into actions and speaks a confirmation back. It keeps a stack of
 * command contexts, with the main context at the bottom and a POI context pushed while a POI shard
 * has focus. runCommand tries the contexts from the top down and stops at the first one where a
 * token executes. After the spoken reply, or straight away when readback is off or speech fails,
 * it asks the recognizer to listen again, which gives a continuous talk-and-listen loop. Shard
 * focus events reshape the stack, and destroy must be called to unregister the listener and
 * release text-to-speech.
 */
package net.fennetro.android.voice;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.MutableBoolean;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.manager.IShardManager;
import net.fennetro.android.ui.shard.poi.PoiShard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceCommandRunner implements IShardManager.OnShardFocusChangeListener
{
    private static final Logger log = LoggerFactory.getLogger("VoiceCommandRunner");

    private VoiceRecognizer recognizer;
    /**
     * Index 0 is the main context; higher indices are newer, narrower scopes that take priority in
     * runCommand.
     */
    private List<VoiceCommandContext> contextStack = new ArrayList<>();

    private TextToSpeech tts;
    private boolean ttsInit;
    /**
     * Utterance id that marks speech after which listening should resume; the progress listener
     * checks for it on completion or error.
     */
    private static final String ID_START_LISTENING_AFTER_TTS = "VOICECOMMANDRUNNER_START_LISTENING_AFTER_TTS";

    public VoiceCommandRunner(VoiceRecognizer recognizer)
    {
        // Without an activity the runner stays empty, with no recognizer, no TTS and no stack
        // setup; destroy tolerates the null TTS.
        if (FennetroApplication.instance().getFennetroActivity() == null)
            return;

        this.recognizer = recognizer;

        tts = new TextToSpeech(FennetroApplication.instance(), new TextToSpeech.OnInitListener()
        {
            @Override
            public void onInit(final int status)
            {
                if (status != TextToSpeech.SUCCESS)
                    Toast.makeText(FennetroApplication.instance().getFennetroActivity(), R.string.lang_voicerecognition_tts_init_failed, Toast.LENGTH_LONG).show();
                else
                    ttsInit = true;
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
        {
            @Override
            public void onStart(String utteranceId)
            {
            }

            @Override
            public void onDone(final String utteranceId)
            {
                // Progress callbacks are not delivered on the main thread, so the restart is
                // posted to the main looper, where startListening expects to run.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (ID_START_LISTENING_AFTER_TTS.equals(utteranceId))
                            recognizer.startListening();
                    }
                });
            }

            @Override
            public void onError(String utteranceId)
            {
                // Listening resumes even when speech fails, so the loop does not stall on a TTS
                // error.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (ID_START_LISTENING_AFTER_TTS.equals(utteranceId))
                            recognizer.startListening();
                    }
                });
            }
        });
        // 1.3 is faster than the normal rate of 1.0, which shortens the pause before listening
        // resumes.
        tts.setSpeechRate(1.3f);
        contextStack.add(new VoiceCommandContextMain());

        IShardManager shardManager = FennetroApplication.instance().getFennetroActivity().getShardManager();
        if (shardManager != null)
        {
            shardManager.addOnShardFocusChangeListener(this);
            // Seeds the stack with the shard already focused; a null old shard matches no context,
            // so nothing is removed.
            onShardFocusChanged(null, shardManager.getFocusedShard());
        }
    }

    public void destroy()
    {
        if (FennetroApplication.instance().getFennetroActivity() != null)
        {
            IShardManager shardManager = FennetroApplication.instance().getFennetroActivity().getShardManager();
            if (shardManager != null)
                shardManager.removeOnShardFocusChangeListener(this);
        }
        if (tts != null)
            tts.shutdown();
    }

    /**
     * Builds readback text as the token's first trigger phrase plus the value, which requires a
     * non-empty trigger list. "true" and "false" become the localized yes or no. For ONE_OF
     * tokens, the value is then looked up in the possible-content map, and a non-empty mapping
     * replaces it. Example: triggers ["color"] with map {"r": "red"} and value "r" gives "color:
     * red".
     */
    public String formatTokenValueReadback(VoiceToken token, String value)
    {
        if ("true".equals(value))
            value = FennetroApplication.instance().getResources().getString(R.string.lang_yes);
        else if ("false".equals(value))
            value = FennetroApplication.instance().getResources().getString(R.string.lang_no);
        if (token.getContentType() == VoiceToken.ContentType.ONE_OF || token.getContentType() == VoiceToken.ContentType.ONE_OF_OR_FREE)
        {
            String mapped = token.getPossibleContent().get(value);
            if (mapped != null && mapped.length() > 0)
                value = mapped;
        }

        return token.getTriggerCommands().get(0) + ": " + value;
    }

    public void runCommand(List<String> commands)
    {
        if (FennetroApplication.instance().getFennetroActivity() == null)
            return;

        // Walks from the top of the stack down; the first context in which any token executes
        // handles the whole command, and lower contexts are not tried.
        for (int i = contextStack.size() - 1; i >= 0; i--)
        {
            VoiceCommandContext vcc = contextStack.get(i);

            // A fresh tokenizer for each context and each call keeps tokens in line with current
            // field visibility and button labels.
            VoiceTokenizer tokenizer = new VoiceTokenizer();
            vcc.prepareTokenizer(tokenizer);

            MutableBoolean anyNodeMatches = new MutableBoolean(false);
            StringBuilder sb = new StringBuilder();

            tokenizer.tokenize(commands, (tok, values) -> {
                log.info("Received voice token " + tok.toString() + " -> " + values);
                // Only tokens whose listener returns true are read back; rejected tokens leave
                // anyNodeMatches unchanged.
                if (tok.execute(values))
                {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(formatTokenValueReadback(tok, values));
                    anyNodeMatches.value = true;
                }
            });

            if (anyNodeMatches.value)
            {
                // The readback preference defaults to on. With readback on, listening resumes from
                // the utterance callback, or at once if speak fails to queue. With readback off,
                // listening resumes directly.
                boolean isEnableVoiceReadback = FennetroApplication.instance().sharedPreferences.getBoolean("config_enable_voice_readback", true);
                if (isEnableVoiceReadback && sb.length() > 0)
                {
                    sb.append(".");
                    if (tts.speak(sb.toString(), TextToSpeech.QUEUE_FLUSH, null, ID_START_LISTENING_AFTER_TTS) != TextToSpeech.SUCCESS)
                        recognizer.startListening();
                }
                if (!isEnableVoiceReadback)
                    recognizer.startListening();
                return;
            }
        }
        // Reached only when no context executed a token; the "not understood" message is spoken
        // and listening resumes afterwards.
        String msg = FennetroApplication.instance().getString(R.string.lang_voicerecognition_tts_not_understand);
        if (tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null, ID_START_LISTENING_AFTER_TTS) != TextToSpeech.SUCCESS)
            recognizer.startListening();
    }

    @Override
    public void onShardFocusChanged(Shard oldShard, Shard newShard)
    {
        // Scanning from the bottom, the first context bound to the shard that lost focus is
        // removed together with every context above it. Contexts without a shard view are never
        // matched.
        for (int i = 0; i < contextStack.size(); i++)
        {
            Shard shardView = contextStack.get(i).getShardView();
            if (shardView != null && shardView == oldShard)
            {
                contextStack = new ArrayList<>(contextStack.subList(0, i));
                break;
            }
        }
        if (newShard != null)
        {
            VoiceCommandContextPoi vccPoi = null;
            // Only POI shards get their own scope; for any other shard the stack keeps only what
            // survived the truncation.
            if (newShard instanceof PoiShard)
            {
                PoiShard poiShard = (PoiShard) newShard;
                ValueHolderContainer valueHolderContainer = poiShard.getValueHolderContainer();
                vccPoi = new VoiceCommandContextPoi(this, poiShard, valueHolderContainer);
            }
            if (vccPoi != null)
                contextStack.add(vccPoi);
        }
    }

}
