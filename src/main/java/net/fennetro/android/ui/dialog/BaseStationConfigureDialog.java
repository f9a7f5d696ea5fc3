/*
 * Shows an AlertDialog for entering an NTRIP caster's label, host, port, user, password and mount
 * point, and checks the entries live while the user types. Editing the host or port clears the
 * mount-point list and starts a background thread that tries a TCP connect with a one-second
 * timeout. On success, back on the main thread, the host and port fields turn green and mount
 * points are requested from NetworkAvailableChecker, which answers through the I_NtripConfigCb
 * callbacks. Selecting a mount point or editing the credentials runs a login check, and its result
 * tints the user and password fields. OK validates the fields and reports them to
 * OnBaseStationConfiguredListener; every dismissal shuts the checker down.
 */
package net.fennetro.android.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.net.InetSocketAddress;
import java.net.Socket;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.js.Color;
import net.fennetro.android.ui.quickinput.AdapterQI;
import net.fennetro.android.ui.quickinput.SelectBoxAdapterQI;
import net.fennetro.genui.PoiListItem;
import net.fennetro.genui.PoiListItemManager;
import net.fennetro.ntrip.I_NtripConfigCb;
import net.fennetro.ntrip.NetworkAvailableChecker;
import net.fennetro.ntrip.SourceTableSTR;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the NTRIP callback interface so the checker reports mount points and login results
 * back here; those callbacks post their UI work to the main looper before touching any view.
 */
public class BaseStationConfigureDialog implements I_NtripConfigCb {

    private final static Logger log = LoggerFactory.getLogger(BaseStationConfigureDialog.class.getSimpleName());

    /**
     * The most recent reachability thread. performPing interrupts it before starting a new one, so
     * a superseded check that finishes later drops its result instead of posting it.
     */
    private ServerAndPortChecker serverAndPortChecker;

    /**
     * Created in code rather than inflated, then added to the mount-point container in makeView.
     */
    private Spinner mountPointSpinner;
    private LinearLayout spinnerLayout;


    private Context context;
    private LayoutInflater layoutInflater;

    private Button okBTN;
    private Button cancelBTN;

    private EditText labelET;
    private EditText serverET;
    private EditText userET;
    private EditText passwordET;
    private EditText portET;
    private ImageView showHidePasswordIV;

    /**
     * Built by onMountPoints on the calling thread and then read by the runnable it posts to the
     * main thread.
     */
    private PoiListItemManager mountPointsPoilistItemManager;
    /**
     * Mount-point key handed to the edit form of show. When mount points arrive it is looked up so
     * the spinner preselects it. Only that show overload sets it.
     */
    private String preferedMountPoint;

    private OnBaseStationConfiguredListener configuredListener;

    /**
     * True only after a successful ping. Edits to user and password start a login check only while
     * this is set. Every host or port edit, and every call to resetDialog or show, clears it.
     */
    private boolean isServerAvailable;

    private AlertDialog dialog;

    private AlertDialog.Builder builder;

    private View dialogView;

    private NetworkAvailableChecker networkAvailableChecker;

    /**
     * Mirrors the last tint applied by setColor or setColorIncludingServer: true only when the
     * fields were turned green.
     */
    public boolean ntripChecked = false;

    private int green;
    private int red;


    public BaseStationConfigureDialog(Context context) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Field tints: red means not yet confirmed, green means confirmed by a ping or a login
        // check.
        green = (int) Color.argb(20, 0, 255, 0);
        red = (int) Color.argb(20, 255, 0, 0);

        isServerAvailable = false;
        builder = new AlertDialog.Builder(this.context);
        makeView();

        builder.setView(dialogView);

        dialog = builder.create();
        // Outside taps are ignored. Any dismissal that does happen still reaches the dismiss
        // listener set in initListeners.
        dialog.setCanceledOnTouchOutside(false);
        networkAvailableChecker = new NetworkAvailableChecker();
        networkAvailableChecker.setListener(this);

        // resetDialog runs before initListeners, so its setText calls fire no watchers and start
        // no ping. networkAvailableChecker must already exist here because resetDialog calls
        // ntripShutdown on it.
        resetDialog();
        initListeners();
    }

    /**
     * Inflates the layout, looks up the views, paints the four connection and credential fields
     * red, and adds a spinner backed by an empty item list.
     */
    private void makeView() {
        dialogView = layoutInflater.inflate(R.layout.base_station_ntrip_configure_dialog, null);
        okBTN = (Button) dialogView.findViewById(R.id.base_station_configure_dialog_ok);
        cancelBTN = (Button) dialogView.findViewById(R.id.base_station_configure_dialog_cancel);
        serverET = (EditText) dialogView.findViewById(R.id.base_station_configure_dialog_server);
        userET = (EditText) dialogView.findViewById(R.id.base_station_configure_dialog_user);
        passwordET = (EditText) dialogView.findViewById(R.id.base_station_configure_dialog_password);
        portET = (EditText) dialogView.findViewById(R.id.base_station_configure_dialog_port);
        labelET = (EditText) dialogView.findViewById(R.id.base_station_configure_dialog_label);
        showHidePasswordIV = (ImageView) dialogView.findViewById(R.id.show_pass_btn);


        serverET.setBackgroundColor(red);
        portET.setBackgroundColor(red);
        passwordET.setBackgroundColor(red);
        userET.setBackgroundColor(red);
        ntripChecked = false;

        mountPointSpinner = new Spinner(context);
        // The adapter starts with an empty list; resetMountPoints and onMountPoints later replace
        // its items through setItems.
        AdapterQI adapter = new SelectBoxAdapterQI(context, new PoiListItemManager());
        mountPointSpinner.setAdapter(adapter);
        spinnerLayout = (LinearLayout) dialogView.findViewById(R.id.base_station_configure_dialog_mount_point_layout);
        spinnerLayout.addView(mountPointSpinner);
        spinnerLayout.invalidate();

    }

    /**
     * Marks all four fields red and replaces any running check with a fresh thread, which reads
     * the current host and port when it starts.
     */
    private void performPing() {

        setColorIncludingServer(false);
        if (serverAndPortChecker != null) {
            serverAndPortChecker.interrupt();
        }
        serverAndPortChecker = new ServerAndPortChecker();
        serverAndPortChecker.start();

    }

    /**
     * Runs off the main thread because a socket connect blocks. run reads the host and port
     * through getServerUrl and getPort.
     */
    public class ServerAndPortChecker extends Thread {

        @Override
        public void run() {
            try {
                checkServer(getServerUrl(), getPort());
            } catch (Throwable th) {
                log.info("Canceled NTRIP Server Ping");
            }
        }

        /**
         * An empty host, or a port of 0 (getPort's value for an invalid port), ends the check
         * without posting anything. After the blocking ping, an interrupt means performPing has
         * since started a newer check, so this result is dropped. Otherwise onPingFinished
         * receives the result on the main looper. run ignores the return value.
         */
        protected Boolean checkServer(String urlAddress, int port) {

            int urlLength = urlAddress.length();
            if (urlLength == 0) {
                return false;
            }
            if (port <= 0) {
                return false;
            }

            final boolean success = pingURL(urlAddress, port);
            if (isInterrupted()) {
                return false;
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPingFinished(success);
                }
            });
            return null;
        }

        /**
         * Reachability here means a plain TCP connect and nothing more; no NTRIP request is sent.
         * Any failure gives false, whether the host can't be resolved, the connection is refused
         * or the timeout expires.
         */
        public boolean pingURL(String url, int port) {
            try {
                // Constructing an InetSocketAddress from a host name resolves it here, so that
                // lookup is not bounded by the connect timeout below.
                InetSocketAddress socketAddress = new InetSocketAddress(url, port);
                Socket socket = new Socket();
                // Connect with 1000 ms timeout
                socket.connect(socketAddress, 1000);
                socket.close();
                return true;

            } catch (Throwable th) {
                return false;
            }
        }

    }


    /**
     * Called after credential edits once the server is known to be reachable. It resets the
     * credential tints, then fetches mount points if the spinner is still empty. Otherwise it
     * re-verifies the credentials against the current selection.
     */
    private void afterLoginDataChanged() {


        passwordET.setBackgroundColor(red);
        userET.setBackgroundColor(red);
        ntripChecked = false;

        if (mountPointSpinner.getCount() == 0) {
            requestMountPoints();
        } else {
            checkUserAndPassword();
        }
    }

    private void initListeners() {

        userET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Only typing counts. setText calls made while another field has focus, such
                    // as those in show, are ignored here.
                    if (!userET.hasFocus())
                        return;
                    if (isServerAvailable) {
                        afterLoginDataChanged();
                    }
                } catch (Throwable e) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(BaseStationConfigureDialog.this, "userET.afterTextChanged", e);
                }
            }

        });

        passwordET.addTextChangedListener(new TextWatcher() {
            // Holds the text from before each change so afterTextChanged can skip edits that leave
            // the password as it was, for example "abc" replaced by "abc".
            private String before;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                before = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (before.equals(getPassword())) {
                    return;
                }

                try {
                    if (!passwordET.hasFocus())
                        return;
                    if (isServerAvailable) {
                        afterLoginDataChanged();
                    }
                } catch (Throwable e) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(BaseStationConfigureDialog.this, "passwordET.afterTextChanged", e);
                }
            }

        });


        serverET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (!serverET.hasFocus())
                        return;
                    // A new host invalidates the mount-point list and any earlier reachability
                    // result, so the ping restarts with the new value.
                    resetMountPoints();
                    performPing();
                    // Clearing the flag after starting the ping is still in time: the ping result
                    // is posted to the main thread, which runs it only after this handler returns.
                    isServerAvailable = false;
                } catch (Throwable e) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(BaseStationConfigureDialog.this, "serverET.afterTextChanged", e);
                }
            }
        });


        portET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (!portET.hasFocus())
                        return;
                    // Same sequence as the host field: any port edit restarts the reachability
                    // check.
                    resetMountPoints();
                    performPing();
                    isServerAvailable = false;
                } catch (Throwable e) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(BaseStationConfigureDialog.this, "portET.afterTextChanged", e);
                }
            }
        });

        cancelBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onCanceled();
                } catch (Throwable e) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(BaseStationConfigureDialog.this, "cancelBTN.onClick", e);
                }
            }
        });


        showHidePasswordIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showHidePass(v);
                } catch (Throwable e) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(BaseStationConfigureDialog.this, "showHidePasswordIV.onClick", e);
                }
            }
        });


        // Each selection re-runs the login check against the chosen mount point.
        mountPointSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    checkUserAndPassword();
                } catch (Throwable e) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(BaseStationConfigureDialog.this, "mountPointSpinner.onClick", e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Every dismissal, whether from the buttons or the back key, ends with ntripShutdown on
        // the checker.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                networkAvailableChecker.ntripShutdown();
            }
        });
    }

    /**
     * Empties the spinner. getSelectedMountPoint then returns "", and checkUserAndPassword fails
     * without a network call.
     */
    public void resetMountPoints() {
        AdapterQI adapter = (AdapterQI) mountPointSpinner.getAdapter();
        adapter.setItems(new PoiListItemManager());
    }

    /**
     * Compares the current transformation with the password singleton. If the text is masked it
     * switches to plain text and shows icon_show; otherwise it masks again with icon_hide. v is
     * not used, and both views are looked up again from dialogView.
     */
    public void showHidePass(View v) {

        EditText password = (EditText) dialogView.findViewById(R.id.base_station_configure_dialog_password);
        ImageView btn = (ImageView) dialogView.findViewById(R.id.show_pass_btn);


        if (password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
            btn.setImageResource(R.drawable.icon_show);

            //Show Password
            password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            btn.setImageResource(R.drawable.icon_hide);

            //Hide Password
            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }


    /**
     * Validates user, password, host and port in that order. The first failure shows a toast and
     * leaves the dialog open. On success the dialog closes and the listener receives every value.
     * With edit set, the overload that also takes mPosition is called with the position given to
     * show. The mount point is not checked and may be "". ntripShutdown runs whether or not
     * validation passed.
     */
    void onAccepted(boolean edit, int mPosition) {

        if (!hasLoginName()) {
            Toast.makeText(context, R.string.config_rtk_basestation_dialog_user_empty_error, Toast.LENGTH_SHORT).show();
        } else if (!hasPassword()) {
            Toast.makeText(context, R.string.config_rtk_basestation_dialog_password_empty_error, Toast.LENGTH_SHORT).show();
        } else if (!hasValidServerUrl()) {
            Toast.makeText(context, R.string.config_rtk_basestation_dialog_server_empty_error, Toast.LENGTH_SHORT).show();
        } else if (!hasPort()) {
            Toast.makeText(context, R.string.config_rtk_basestation_dialog_port_empty_error_to_big, Toast.LENGTH_SHORT).show();
        } else {
            if (!hasPort()) {
                portET.setText("2101");
                Toast.makeText(context, R.string.config_rtk_basestation_dialog_port_empty_error, Toast.LENGTH_SHORT).show();
            }
            dialog.dismiss();

            if (configuredListener != null)
                if (edit) {
                    configuredListener.onBaseStationDialogAccepted(getLabel(), getLoginName(), getPassword(), getServerUrl(), getPort(), getSelectedMountPoint(), mPosition);
                } else {
                    configuredListener.onBaseStationDialogAccepted(getLabel(), getLoginName(), getPassword(), getServerUrl(), getPort(), getSelectedMountPoint());
                }
        }
        networkAvailableChecker.ntripShutdown();
    }

    /**
     * Closes the dialog, tells the listener, then stops the checker.
     */
    void onCanceled() {
        dialog.dismiss();

        if (configuredListener != null) {
            configuredListener.onBaseStationDialogCanceled();
        }
        networkAvailableChecker.ntripShutdown();
    }

    public void setOnBaseStationConfiguredListener(OnBaseStationConfiguredListener configuredListener) {
        this.configuredListener = configuredListener;
    }

    /**
     * Restores new-entry defaults: empty texts, port 2101, all fields red, no mount points and the
     * checker shut down. It leaves preferedMountPoint and the OK button's binding as they are.
     */
    public void resetDialog() {

        labelET.setText("");
        serverET.setText("");
        userET.setText("");
        passwordET.setText("");
        portET.setText("2101");

        isServerAvailable = false;
        serverET.setBackgroundColor(red);
        portET.setBackgroundColor(red);
        passwordET.setBackgroundColor(red);
        userET.setBackgroundColor(red);
        ntripChecked = false;
        networkAvailableChecker.ntripShutdown();
        resetMountPoints();
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    /**
     * Edit form. Focus moves to the label before the fields are filled, so the watchers on host,
     * port, user and password ignore the setText calls. Because those watchers stay silent, a ping
     * is started explicitly. OK is then bound to report with edit set to true and the given
     * position.
     */
    public void show(String label, String loginName, String password, String serverUrl, int serverPort, String selectedMountPoint, final int position) {
        dialog.show();
        okBTN.setText(R.string.config_rtk_basestation_dialog_ok_edit);
        labelET.requestFocus();
        isServerAvailable = false;
        labelET.setText(label);
        serverET.setText(serverUrl);
        userET.setText(loginName);
        passwordET.setText(password);
        portET.setText(String.valueOf(serverPort));
        preferedMountPoint = selectedMountPoint;
        performPing();

        okBTN.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            onAccepted(true, position);
                        } catch (Throwable e) {
                            CrashReportSenderFennetro.instance().onExceptionMainThread(BaseStationConfigureDialog.this, "okBTN.onClick", e);
                        }
                    }
                });
    }

    /**
     * New-entry form. Fields keep whatever they held; resetDialog clears them. No ping starts
     * until the host or port is edited. OK is bound to report without a position.
     */
    public void show() {
        okBTN.setText(R.string.config_rtk_basestation_dialog_ok);
        dialog.show();
        isServerAvailable = false;
        okBTN.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            onAccepted(false, 0);
                        } catch (Throwable e) {
                            CrashReportSenderFennetro.instance().onExceptionMainThread(BaseStationConfigureDialog.this, "okBTN.onClick", e);
                        }
                    }
                });
    }

    /**
     * Runs on the main thread. A result that arrives after the dialog has closed is ignored.
     * Success tints host and port green, requests mount points and marks the server available;
     * failure tints all four fields red.
     */
    public void onPingFinished(boolean success) {

        if (!dialog.isShowing()) {
            return;
        }

        if (success) {
            serverET.setBackgroundColor(green);
            portET.setBackgroundColor(green);
            requestMountPoints();
            isServerAvailable = true;
        } else {
            setColorIncludingServer(false);
        }
    }

    public String getLabel() {
        return labelET.getText().toString();
    }


    /**
     * getPort returns 0 for an invalid port, so only 1 to 65535 count as present.
     */
    public boolean hasPort() {
        try {
            return getPort() > 0;
        } catch (Throwable th) {
            return false;
        }
    }


    /**
     * Values outside 1 to 65535 map to 0: 70000 gives 0, -5 gives 0, and 2101 passes through.
     */
    public int getPort() {
        int res = FennetroConstants.toInteger(portET.getText().toString(), 2101);
        if (res <= 0 || res > 65535) {
            return 0;
        }
        return res;
    }


    /**
     * A non-null selected view is taken to mean that an item is selected; the result is that
     * PoiListItem's key, otherwise "".
     */
    public String getSelectedMountPoint() {
        if (mountPointSpinner.getSelectedView() != null) {
            return ((PoiListItem) mountPointSpinner.getSelectedItem()).getKey();
        }
        return "";
    }

    /**
     * Prefixes for mount-point descriptions in onMountPoints: feeSymbol for charged streams,
     * freeSymbol for the rest.
     */
    static final char feeSymbol = 0x20AC;
    static final char freeSymbol = 0x00B0;

    public boolean hasSelectedMountPoint() {
        return !"".equals(getSelectedMountPoint());
    }

    /**
     * Returns the host as typed, without trimming, so surrounding spaces reach the ping and the
     * checker.
     */
    public String getServerUrl() {

        String host = serverET.getText().toString();
        if (host == null) {
            return "";
        }
        return host;
    }


    /**
     * Accepts only a bare host name. It rejects an empty value and any '/', '@' or ':', so
     * "host:2101" or "user@host" is refused, because the port and credentials have their own
     * fields.
     */
    public boolean hasValidServerUrl() {
        String url = getServerUrl();
        if (url.length() == 0) {
            return false;
        }
        if (url.contains("/"))
            return false;
        if (url.contains("@"))
            return false;
        if (url.contains(":"))
            return false;
        return true;
    }

    public String getLoginName() {
        return userET.getText().toString();
    }

    public boolean hasLoginName() {
        return getLoginName().length() > 0;
    }

    public String getPassword() {
        return passwordET.getText().toString();
    }

    public boolean hasPassword() {
        return getPassword().length() > 0;
    }


    /**
     * Without a valid host, a port and a selected mount point, it reports failure straight away
     * (red) with no network call. Otherwise all five values go to the checker, which answers
     * through onAuthFeedback. Empty user or password are not rejected here.
     */
    public void checkUserAndPassword() {

        if (!hasValidServerUrl()) {
            onAuthFeedback(false);
            return;
        }
        if (!hasPort()) {
            onAuthFeedback(false);
            return;
        }
        if (!hasSelectedMountPoint()) {
            onAuthFeedback(false);
            return;
        }
        networkAvailableChecker.userPasswordVerifier(
                getServerUrl(),
                getPort(),
                getLoginName(),
                getPassword(),
                getSelectedMountPoint()
        );
    }


    /**
     * Returns silently on a bad host or port; the answer arrives later in onMountPoints.
     */
    public void requestMountPoints() {
        if (!hasValidServerUrl()) {
            return;
        }
        if (!hasPort()) {
            return;
        }
        networkAvailableChecker.getMountPoints(getServerUrl(), getPort());
    }

    @Override
    public void onAuthFeedback(final boolean succes) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                setColor(succes);
            }
        });
    }

    /**
     * Extends setColor to the host and port fields, so one call paints all four.
     */
    private void setColorIncludingServer(boolean isOK) {
        setColor(isOK);
        try {
            int bgColor = red;
            if (isOK) {
                bgColor = green;
            }

            serverET.setBackgroundColor(bgColor);
            portET.setBackgroundColor(bgColor);
            ntripChecked = isOK;
        } catch (Throwable th) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "setColor", th);
        }
    }

    /**
     * Tints only the user and password fields and records the outcome in ntripChecked.
     */
    private void setColor(boolean isOK) {
        try {
            int bgColor = red;
            if (isOK) {
                bgColor = green;
            }

            userET.setBackgroundColor(bgColor);
            passwordET.setBackgroundColor(bgColor);
            ntripChecked = isOK;
        } catch (Throwable th) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "setColor", th);
        }
    }

    @Override
    public void onMountPoints(SourceTableSTR[] sourceTableSTRarray) {

        mountPointsPoilistItemManager = new PoiListItemManager();
        for (SourceTableSTR sourceTableSTR : sourceTableSTRarray) {
            String key = sourceTableSTR.getMountpoint();
            String country = sourceTableSTR.getCountry();
            String identifier = sourceTableSTR.getIdentifier();
            String auth = sourceTableSTR.getNavSystem();
            char fee = freeSymbol;
            if (sourceTableSTR.isCharged()) {
                fee = feeSymbol;
            }

            String description = fee + " " + key + " " + country + "/" + identifier + " " + auth;
            PoiListItem poiListItem = new PoiListItem(key, description);
            poiListItem.setInfo(sourceTableSTR.toNtrip());
            mountPointsPoilistItemManager.addPoiListItem(poiListItem);

        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ((AdapterQI) mountPointSpinner.getAdapter()).setItems(mountPointsPoilistItemManager);
                    // findKeyInPoiListItemManager gives -1 when the preferred key is not in the
                    // new list.
                    mountPointSpinner.setSelection(findKeyInPoiListItemManager(preferedMountPoint, mountPointsPoilistItemManager));
                } catch (Throwable e) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(BaseStationConfigureDialog.this, "userET.afterTextChanged", e);
                }
            }
        });
    }

    /**
     * Finds the item by key, then scans by index for an equal item to get its position. For
     * example, keys A, B, C with key B give 1. A key that isn't in the list gives -1.
     */
    private int findKeyInPoiListItemManager(String key, PoiListItemManager P) {
        PoiListItem foundItem = P.getPoiListItem(key);
        if (foundItem == null) {
            return -1;
        }
        int i = 0;
        while (i < P.size()) {
            if (foundItem.equals(P.getPoiListItem(i))) {
                break;
            }
            i++;
        }
        return i;
    }


}
