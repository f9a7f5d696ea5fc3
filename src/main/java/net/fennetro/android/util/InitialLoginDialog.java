/*
 * Builds a login dialog from a fixed layout for when network configuration is missing; the
 * constructor inflates the layout, looks up its two buttons and wires their handlers, and show
 * displays the dialog.
 */
package net.fennetro.android.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import net.fennetro.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login dialog shown when the network configuration is missing.
 */
public class InitialLoginDialog {
    private static Logger log = LoggerFactory.getLogger(InitialLoginDialog.class.getName());
    private Context addNewReportActivity;
    /**
     * Public so callers can reach the dialog directly, for example to dismiss it.
     */
    public final Dialog missingNetworkConfigDialog;

    /**
     * The context must be able to host a Dialog, and the layout must contain both button ids, or
     * the listener calls below throw a NullPointerException.
     */
    public InitialLoginDialog(Context myActivity) {
        this.addNewReportActivity = myActivity;

        missingNetworkConfigDialog = new Dialog(this.addNewReportActivity);
        missingNetworkConfigDialog.setContentView(R.layout.dialog_missing_network_configuration);
        missingNetworkConfigDialog.setTitle(R.string.dialog_login);

        Button buttonDone = (Button)missingNetworkConfigDialog.findViewById(R.id.dialog_mnc_ok);
        Button buttonGenerateAccount = (Button)missingNetworkConfigDialog.findViewById(R.id.dialog_mnc_generate_account);

        // Cancelling adds nothing beyond the default dismissal.
        missingNetworkConfigDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                missingNetworkConfigDialog.dismiss();
            }
        });

        // The account button only logs an error; the dialog stays open.
        buttonGenerateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log.error("Implement generating account");
            }
        });
    }

    public void show() {
        missingNetworkConfigDialog.show();
    }
}
