/*
 * Runs NFC tag login for a FennetroActivity. init checks the login preference, looks up the
 * adapter and, on its first pass, reports missing or disabled NFC. resume and pause register and
 * unregister foreground dispatch, and the activity hands the resulting intents to handleIntent.
 * For NDEF intents of type text/fennetro, NdefReaderTask reads the tag in the background and calls
 * loginWithNfcTagId with the hex tag id and the first readable record's text. init, getNfcAdapter
 * and changeNfcEnabled fill the shared nfcAdapter field, and resume registers only once it is set.
 */
package net.fennetro.android.util;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcF;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NFC login helper. context must be a FennetroActivity, because getActivity casts it. Toasts appear
 * only when withToast is set and the call is on the main thread.
 */
public class NfcHandler {
    private final Logger log = LoggerFactory.getLogger(this.getClass().getSimpleName());
    /**
     * Used for resources, dialogs, adapter lookup and toasts; every path through getActivity fails
     * unless it is a FennetroActivity.
     */
    private Context context;
    /**
     * Null until init, getNfcAdapter or changeNfcEnabled looks it up; it stays null on devices
     * without NFC.
     */
    private NfcAdapter nfcAdapter;
    /**
     * Set by the first init that passes the preference check, so later init calls skip the
     * unsupported toast and the settings dialog; setInitialNfcDialogDone(false) brings them back.
     */
    private boolean initialNfcDialogDone;
    private boolean withToast;

    /**
     * handleNDEF compares the intent's MIME type with this value to decide whether a tag starts a
     * login.
     */
    public static final String NFC_FENNETRO_MIME = "text/fennetro";
    public static final String KEY_IP = "ip";
    public static final String KEY_PORT = "port";
    public static final String KEY_COMPANYNAME = "companyName";

    public NfcHandler(Context context, boolean withToast) {
        this.context = context;
        this.withToast = withToast;
    }

    public boolean isNfcLoginEnabled() {
        // Reads the config_nfc_enablelogin preference on every call, defaulting to false, so a
        // changed setting takes effect without re-initializing.
        return ((FennetroApplication) getActivity().getApplication()).sharedPreferences.getBoolean("config_nfc_enablelogin", false);
    }

    public FennetroActivity getActivity() {
        return (FennetroActivity) context;
    }

    /**
     * Initialize the NFC Reader (only if enabled).
     * Returns true if we can process NDEF messages
     */
    public boolean init() {
        try {
            // With login disabled nothing is looked up, and the adapter field keeps its previous
            // value.
            if (!isNfcLoginEnabled())
                return false;

            nfcAdapter = NfcAdapter.getDefaultAdapter(context);

            // The adapter is refreshed on every call, but the checks and messages below run only
            // once per handler.
            if (initialNfcDialogDone)
                return true;
            initialNfcDialogDone = true;

            if (nfcAdapter == null) {
                log.warn("This device doesn't support NFC");
                showToast(R.string.system_nfc_unsupported, Toast.LENGTH_LONG);
                return false;
            }
            // NFC present but switched off: the dialog offers the system NFC settings and false is
            // returned. A later init call then returns true at the check above without looking at
            // isEnabled again.
            if (!nfcAdapter.isEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.system_nfc_enable_title);
                builder.setMessage(R.string.system_nfc_enable_message);
                builder.setPositiveButton(R.string.system_nfc_enable_ask, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                            getActivity().startActivity(intent);
                        }
                        catch (Throwable e) {
                            CrashReportSenderFennetro.instance().onExceptionMainThread(NfcHandler.this, "", e);
                        }
                    }
                });
                builder.setNegativeButton(R.string.system_nfc_enable_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                });
                builder.show();
                log.info("NFC is not enabled, display settings dialog");
                return false;
            }
            showToast(R.string.system_nfc_success, Toast.LENGTH_LONG);
            log.info("Initialized NFC, ready for reading");
            return true;
        }
        catch (Throwable ex) {
            // Any exception, including the ClassCastException from a context that is not a
            // FennetroActivity, ends in a failure toast and false.
            ex.printStackTrace();
            showToast(R.string.system_nfc_fail, Toast.LENGTH_LONG);
            return false;
        }
    }

    private void handleNDEF(Intent intent) {
        String type = intent.getType();
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        // The id is converted before the enabled check so the ignore log and the login use the
        // same hex form, e.g. bytes 0x04, 0xA1 give 0x04a1.
        String tagId = bytesToHexString(tag.getId());
        if (!isNfcLoginEnabled()) {
            log.info("Ignored NFC tagId=" + tagId + ", is disabled in app");
            // The force variant shows this even when the handler was built with withToast false,
            // so the user learns why the tag did nothing.
            showToastForce(R.string.config_nfc_authentication_off, Toast.LENGTH_LONG);
            return;
        }
        log.info("Got NFC ACTION_NDEF_DISCOVERED tagId=" + tagId + ": " + tag.toString());

        if (NFC_FENNETRO_MIME.equals(type)) {
            // Inform the user that some business logic is executed
            showToastForce(R.string.system_nfc_processing, Toast.LENGTH_LONG);
        }

        if (NFC_FENNETRO_MIME.equals(type)) {
            // Only text/fennetro tags start a login. Reading runs in the background task.
            new NdefReaderTask(tagId).execute(tag);
        }
        else {
            log.error("Ignored wrong NFC mime type: " + type);
        }
    }

    /**
     * @param src the bytes to convert
     * @return hex representation starting with 0x.
     */
    private String bytesToHexString(byte[] src) {
        // Each byte becomes two lowercase hex digits after the 0x prefix; bytes {0x0A, (byte)
        // 0xFF} give 0x0aff.
        StringBuilder stringBuilder = new StringBuilder("0x");
        // Null or empty input yields null, not 0x, so the tag id passed on can be null.
        if (src == null || src.length <= 0) {
            return null;
        }
        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++) {
            // The byte is sign-extended to int, so the mask keeps only the high nibble: (byte)
            // 0xFF >>> 4 is 0x0FFFFFFF, masked to 15, giving f.
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            stringBuilder.append(buffer);
        }

        return stringBuilder.toString();
    }

    public boolean isNfcSupported() {
        if (nfcAdapter != null)
            return true;
        return NfcAdapter.getDefaultAdapter(context) != null;
    }

    /**
     * Looks up and caches the adapter if needed; false covers both missing hardware and NFC
     * switched off.
     */
    public boolean isNfcEnabled() {
        NfcAdapter adapter = getNfcAdapter();
        if (adapter == null)
            return false;
        return adapter.isEnabled();
    }

    public NfcAdapter getNfcAdapter() {
        if (nfcAdapter == null) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        }
        return nfcAdapter;
    }

    /**
     * Toggles NFC by invoking the adapter's non-public enable or disable method through reflection
     * on a new thread named toggleNFC. The outcome is only logged, since this method returns false
     * on every path without waiting for the thread. The context parameter serves only the adapter
     * lookup; isNfcSupported uses the field.
     */
    public boolean changeNfcEnabled(Context context, final boolean desiredState) {
        if (nfcAdapter == null)
            nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (!isNfcSupported())
            return false; // NFC not available on your device

        (new Thread("toggleNFC") {
            public void run() {
                log.info("Setting NFC enabled state to: " + desiredState);
                boolean success = false;
                try {
                    if (desiredState) {
                        Method method = Class.forName(nfcAdapter.getClass().getName()).getDeclaredMethod("enable");
                        method.setAccessible(true);
                        success = (Boolean) method.invoke(nfcAdapter);
                    } else {
                        Method method = Class.forName(nfcAdapter.getClass().getName()).getDeclaredMethod("disable");
                        method.setAccessible(true);
                        success = (Boolean) method.invoke(nfcAdapter);
                    }
                } catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException
                        | IllegalAccessException | InvocationTargetException e) {
                }

                // Reflection failures are swallowed above and leave success false, so they appear
                // only as this warning.
                if (success) {
                    log.info("Successfully changed NFC enabled state to " + desiredState);
                } else {
                    log.warn("Error setting NFC enabled state to " + desiredState);
                }
            }
        }).start();

        return false;
    }

    /**
     * Dispatches an NFC intent by action and returns true when this handler took it. NDEF intents
     * always count as handled, because handleNDEF reports a disabled login itself. The other three
     * NFC actions return false when login is disabled and are otherwise only logged.
     */
    public boolean handleIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            try {
                // Errors such as a missing tag extra are printed, and the intent still counts as
                // handled.
                handleNDEF(intent);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            return true;
        }
        else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            if (!isNfcLoginEnabled()) {
                log.info("NFC Intent " + action + " ignored, not enabled in App");
                return false;
            }
            log.warn("TODO: handle NFC " + action + " type=" + type);
            return true;
        }
        else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            if (!isNfcLoginEnabled()) {
                log.info("NFC Intent " + action + " ignored, not enabled in App");
                return false;
            }
            log.warn("TODO: handle NFC " + action + " type=" + type);
            return true;
        }
        else if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(action)) {
            if (!isNfcLoginEnabled()) {
                log.info("NFC Intent " + action + " ignored, not enabled in App");
                return false;
            }
            log.warn("TODO: handle NFC Intent " + action + " type=" + type + " enable=" + isNfcEnabled());
            return true;
        }
        return false;
    }

    public boolean isInitialNfcDialogDone() {
        return initialNfcDialogDone;
    }

    public void setInitialNfcDialogDone(boolean initialNfcDialogDone) {
        this.initialNfcDialogDone = initialNfcDialogDone;
    }

    /**
     * showToast catches every exception, so the saved withToast value is always restored.
     */
    public void showToastForce(int id, int duration) {
        boolean saveWithToast = withToast;
        withToast = true;
        showToast(id, duration);
        withToast = saveWithToast;
    }

    /**
     * A failed resource lookup is only printed, so neither a toast nor a log line appears.
     */
    public void showToast(int id, int duration) {
        try {
            String text = context.getString(id);
            showToast(text, duration);
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public void showToast(String text, int duration) {
        try {
            if (!withToast) {
                log.info(text);
                return;
            }
            log.info("Showing toast: " + text);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(context, text, duration).show();
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pair with pause. Dispatch is registered only when the adapter was already looked up and NFC
     * is on, so init or getNfcAdapter must run first.
     */
    public void resume() {
        try {
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                // SINGLE_TOP sends the tag intent to the running FennetroActivity instead of a new
                // instance; the PendingIntent is mutable so the system can add the tag extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                        new android.content.Intent(context, FennetroActivity.class).addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_MUTABLE);
                IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
                // Every MIME type is accepted here. Filtering on text/fennetro happens in
                // handleNDEF.
                ndef.addDataType("*/*");
                IntentFilter[] mFilters = new IntentFilter[] {ndef, };
                String[][] mTechLists = new String[][] { new String[] { NfcF.class.getName() } };
                nfcAdapter.enableForegroundDispatch(getActivity(), pendingIntent, mFilters, mTechLists);
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters foreground dispatch; with no adapter it does nothing, and any error is only
     * printed.
     */
    public void pause() {
        try {
            if (nfcAdapter != null)
                nfcAdapter.disableForegroundDispatch(getActivity());
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the tag and performs the login inside doInBackground, so loginWithNfcTagId runs on the
     * AsyncTask worker thread; onPostExecute only logs on the main thread.
     */
    private class NdefReaderTask extends AsyncTask<Tag, Void, String> {
        private String tagId; // hex counted
        public NdefReaderTask(String tagId) {
            this.tagId = tagId;
        }

        @Override
        protected String doInBackground(Tag... params) {
            Tag tag = params[0];
            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                // NDEF is not supported by this Tag.
                log.warn("NDEF is not supported by this tag");
                return null;
            }
            // The cached message is the NDEF content read when the tag was discovered, so no
            // connect or I/O happens here.
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();

            NdefRecord[] records = ndefMessage.getRecords();
            for (NdefRecord record : records) {
                final short tnf = record.getTnf();
                // The first well-known or MIME-media record wins: its text goes to login and is
                // returned, and other record kinds are skipped.
                final boolean processDirectly = (tnf == NdefRecord.TNF_WELL_KNOWN || tnf == NdefRecord.TNF_MIME_MEDIA);
                if (processDirectly) {
                    try {
                        String text = readText(record);
                        doLogin(tagId, text);
                        return text;
                    } catch (UnsupportedEncodingException e) {
                        log.error("Unsupported Encoding {0}", e);
                    }
                }
                else {
                    log.warn("Ignore NFC record tnf=" + tnf);
                }
            }
            // no readable record found, login with the tag id only
            doLogin(tagId, null);
            return null;
        }

        private void doLogin(String tagCode, String text) {
            getActivity().loginWithNfcTagId(tagCode, text);
        }

        /**
         * Decodes the whole payload as UTF-8; on any failure it logs and returns an empty string,
         * which still goes to login.
         */
        private String readText(NdefRecord record) throws UnsupportedEncodingException {
            try {
                byte[] payload = record.getPayload();

                // Get the UTF-8 Text Encoding
                return new String(payload, 0, payload.length, Charset.forName("UTF-8"));
            }
            catch (Throwable ex) {
                ex.printStackTrace();
                log.error("Can't read NDEF " + ex.toString());
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                if(log.isDebugEnabled()) log.debug("Read NFC content '" + result + "'");
            }
            else {
                log.info("NFC content text is null");
            }
        }
    }

}
