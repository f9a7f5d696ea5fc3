package net.fennetro.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.test.platform.app.InstrumentationRegistry;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.zenviVex.server.StandInServer;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;

/**
 * With NFC login on, the main screen asks to switch NFC on, takes the tags while it is shown, and
 * logs in with a text/fennetro tag: the server is asked for the tag's account (the stand-in server
 * names none, so the login stays as it was).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class NfcHandlerTest {

    private StandInServer server;
    private FennetroApplication app;

    @Before
    public void start() throws Exception {
        server = new StandInServer(0, "127.0.0.1", null).start();
        app = AppHost.configure("demo", "demo-secret", server.getPort());
        app.sharedPreferences.edit().putBoolean("config_nfc_enablelogin", true).commit();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @After
    public void stop() throws Exception {
        AppHost.close();
        server.shutdown();
    }

    @Test
    public void nfcSwitchedOffLeadsToItsSettings() throws Exception {
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        FennetroActivity activity = AppHost.launchMainScreen(app);
        AlertDialog dialog = null;
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
            if (app.getString(R.string.system_nfc_enable_title).contentEquals(shadowOf((AlertDialog) d).getTitle())) dialog = (AlertDialog) d;
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void fennetroTagIsReadAndItsIdOfferedToTheServerForLogin() throws Exception {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        FennetroActivity activity = AppHost.launchMainScreen(app);
        assertSame(activity, shadowOf(adapter).getEnabledActivity());

        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createMime("text/fennetro", "companyName=Demo".getBytes(StandardCharsets.UTF_8))));
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = Tag.createMockTag(new byte[] {0x04, (byte) 0xA2, 0x1F}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 0);
        Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/fennetro").putExtra(NfcAdapter.EXTRA_TAG, tag);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, discovered);

        assertTrue(AppHost.idleUntil(() -> "0x04a21f".equals(app.sharedPreferences.getString("config_nfc_tag_id", "")), 5000));
        AppHost.idleUntil(() -> false, 1000);
        assertEquals("demo", app.sharedPreferences.getString("config_user", ""));
    }
}
