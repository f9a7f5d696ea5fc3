/*
 * Builds and shows Android alert dialogs: an informational message from a string resource or plain
 * text, an error with title and icon, or a yes/no question whose Yes button runs a caller's
 * handler. Each prepare method creates a fresh builder from the stored context and keeps the built
 * dialog in a field. Each show method calls its prepare method, shows that dialog and then clears
 * both fields, except in the yes/no case.
 */
package net.fennetro.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.fennetro.android.R;

public class FennetroDialog
{
    /**
     * Every builder uses this context, so it must be one that can display a window, such as an
     * Activity.
     */
    private Context context = null;

    private AlertDialog alertDialog = null;
    private AlertDialog.Builder alertDialogBuilder = null;

    public FennetroDialog(Context ctx)
    {
        this.context = ctx;
    }

    /**
     * Only drops this object's references; a dialog already shown stays on screen until the user
     * closes it.
     */
    public void releaseDialogRessource()
    {
        alertDialog = null;
        alertDialogBuilder = null;
    }

    public void prepareAlertDialogMessage(int id)
    {
        alertDialogBuilder = new AlertDialog.Builder(context);

        // Cancelable lets the back key close the dialog as well as the OK button.
        alertDialogBuilder.setMessage(id).setCancelable(true).setNeutralButton(R.string.lang_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // do nothing button to let the dialog disappear
            }
        });

        alertDialog = alertDialogBuilder.create();
    }

    public void prepareAlertDialogCustomMessage(String msg)
    {
        alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setMessage(msg).setCancelable(true).setNeutralButton(R.string.lang_ok, null);

        alertDialog = alertDialogBuilder.create();
    }

    public void prepareAlertDialogError(int id)
    {
        alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setMessage(id).setTitle(R.string.lang_error).setIcon(R.drawable.icon).setCancelable(true).setNeutralButton(R.string.lang_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // do nothing button to let the dialog disappear
            }
        });

        alertDialog = alertDialogBuilder.create();
    }

    public void prepareAlertDialogSelection(int id, DialogInterface.OnClickListener clickHandler)
    {
        alertDialogBuilder = new AlertDialog.Builder(this.context);

        // clickHandler runs only for Yes; No or cancelling just closes the dialog without calling
        // it.
        alertDialogBuilder.setMessage(id).setCancelable(true).setPositiveButton(R.string.lang_yes, clickHandler).setNegativeButton(R.string.lang_no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // do nothing button to let the dialog disappear
            }
        });

        alertDialog = alertDialogBuilder.create();
    }

    public void showDialogMessage(int id)
    {
        this.prepareAlertDialogMessage(id);
        alertDialog.show();
        releaseDialogRessource();
    }

    public void showDialogError(int id)
    {
        this.prepareAlertDialogError(id);
        alertDialog.show();
        releaseDialogRessource();
    }

    public void showDialogSelection(int id, DialogInterface.OnClickListener clickHandler)
    {
        this.prepareAlertDialogSelection(id, clickHandler);
        // Unlike the other show methods, this does not call releaseDialogRessource, so the dialog
        // stays referenced until the next prepare or release.
        alertDialog.show();
    }

    public void showDialogCustomMessage(String msg)
    {
        this.prepareAlertDialogCustomMessage(msg);
        alertDialog.show();
        releaseDialogRessource();
    }

}
