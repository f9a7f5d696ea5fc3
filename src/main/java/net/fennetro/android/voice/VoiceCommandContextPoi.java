/*
 * Scope for an open POI editor. prepareTokenizer collects voice tokens from each visible, editable
 * input view whose attribute type is in a fixed list. It then adds one "tap" token for each
 * visible save button. The runner builds this context when a PoiShard gains focus. Because
 * getShardView returns that shard, the runner can drop this context when the shard loses focus.
 */
package net.fennetro.android.voice;

import android.view.View;
import android.widget.Button;

import java.util.Arrays;
import java.util.List;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.inputview.InputViewBase;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.util.PropertyPair;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class VoiceCommandContextPoi extends VoiceCommandContext
{
    /**
     * Attribute types whose input views may contribute voice tokens; any other type is skipped
     * even when its view is visible and editable.
     */
    private static final String[] supportVoice =
    {
        "bool",
        "float",
        "int",
        "long",
        PropertyPair.STRING,
        "string",
        "stringMultiLine",
        "list",
        "list_autocomplete",
        "button",
    };

    private ValueHolderContainer poi;
    private PoiShard poiShard;
    private VoiceCommandRunner commandRunner;

    public VoiceCommandContextPoi(VoiceCommandRunner commandRunner, PoiShard poiShard, ValueHolderContainer poi)
    {
        this.commandRunner = commandRunner;
        this.poiShard = poiShard;
        this.poi = poi;
    }

    @Override
    public void prepareTokenizer(VoiceTokenizer tkz)
    {
        ValueHolder[] valueHolders = poi.getValueHolderArr();
        for (ValueHolder vh : valueHolders)
        {
            PoiAttribConfig poiAttribConfig = vh.getPoiAttribConfig();
            if (poiAttribConfig != null)
            {
                InputViewBase inputViewBase = poiShard.lookupInputView(vh);
                // Hidden and read-only inputs are left out, so only fields the user can currently
                // see and change respond to speech.
                if (inputViewBase != null && inputViewBase.getVisibility() == View.VISIBLE && !inputViewBase.isReadonly())
                {
                    if (ArrayUtils.indexOf(supportVoice, poiAttribConfig.getType()) >= 0)
                    {
                        List<VoiceToken> vtArr = inputViewBase.getVoiceTokens();
                        // Every call asks the input view for its tokens again, so the set follows
                        // the view's state at the moment the command is processed.
                        vtArr.forEach(tkz::addToken);
                    }
                }
            }
        }

        // Null and non-visible buttons are skipped; each remaining button gets phrases built from
        // its current label, and a match simply performs a click.
        for (Button button : poiShard.getSaveButtons())
        {
            if (button == null || button.getVisibility() != View.VISIBLE)
                continue;

            String str = FennetroApplication.instance().getResources().getString(R.string.lang_voicerecognition_tap_button, button.getText().toString());
            String[] spl = StringUtils.split(str, '|');
            VoiceToken vt = new VoiceToken(Arrays.asList(spl), button, VoiceToken.ContentType.NONE, (tok, input) -> {
                button.performClick();
                return true;
            });
            tkz.addToken(vt);
        }
    }

    /**
     * Returns the POI shard instead of the base field, so the runner's focus handling can match
     * this context against the shard that lost focus.
     */
    @Override
    public Shard getShardView()
    {
        return poiShard;
    }
}
