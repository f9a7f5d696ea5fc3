/*
 * Bottom scope of the command stack, which offers a spoken "create" command for POI types. Each
 * call to prepareTokenizer reads the current POI configurations and adds one token for each type
 * that may be created and is not nested inside another POI. The token's trigger phrases come from
 * a localized string that is split on '|'. When a token executes, it opens a new POI editor for
 * that type.
 */
package net.fennetro.android.voice;

import java.util.Arrays;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.util.PoiShardCreator;
import net.fennetro.genui.PoiConfig;

import org.apache.commons.lang3.StringUtils;

public class VoiceCommandContextMain extends VoiceCommandContext
{
    @Override
    public void prepareTokenizer(VoiceTokenizer tkz)
    {
        PoiConfig[] poiConfigArr = PoiConfigManagerDB.getInstance().getPoiConfigArr();
        for (PoiConfig poiConfig : poiConfigArr)
        {
            // Only types that allow creation and are not child POIs get a token, so nested POIs
            // cannot be created by voice from the main scope.
            if (poiConfig.isCanCreate() && !poiConfig.isPoiInPoiChild(PoiConfigManagerDB.instance()))
            {
                String str = FennetroApplication.instance().getResources().getString(R.string.lang_voicerecognition_create_poi, poiConfig.getLabelMenue());
                // StringUtils.split treats adjacent separators as one and drops empty parts, so
                // "a||b" yields the two phrases a and b.
                String[] spl = StringUtils.split(str, '|');
                VoiceToken vt = new VoiceToken(Arrays.asList(spl), poiConfig, VoiceToken.ContentType.NONE, (tok, input) -> {
                    // If there is no activity, the token returns false so the runner does not
                    // count it as a match and does not read it back.
                    if (FennetroApplication.instance().getFennetroActivity() == null)
                        return false;
                    PoiShardCreator.createAndOpenPoi(poiConfig, null, null, null);
                    return true;
                });
                vt.setSingleMatch(true);
                tkz.addToken(vt);
            }
        }
    }
}
