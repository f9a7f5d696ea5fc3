/*
 * Shows the in-memory log as a settings page: a vertical layout with a send-log button, a filter
 * field and a list of log records. The list is filled from the log handler's filtered history on
 * refresh. While the page is visible it is registered as a listener, so new records that match the
 * current filter are appended live. The back and close actions both unregister the listener and
 * empty the adapter, and onVisible reloads and registers again, so the listener is held only
 * between those calls.
 */
package net.fennetro.android.ui.shard.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.logging.JavaLoggingRedirector;
import net.fennetro.android.logging.FennetroLogHandler;
import net.fennetro.android.misc.TextSize;
import net.fennetro.util.IsoDateParser;

class ViewLogPage implements ISettingsPage, FennetroLogHandler.OnLogRecordAddedListener
{
    private final SettingsShard settingsShard;
    private LinearLayout      layout;
    private final ArrayAdapter<LogRecord> adapter;
    /**
     * Its current text is the filter for both the history reload and each live record.
     */
    private final EditText filterText;
    private final Button sendLogButton;
    private final ListView logListView;

    public ViewLogPage( SettingsShard settingsShard )
    {
        this.settingsShard = settingsShard;

        // The layout resource is 0 because getView below builds its own TextView instead of
        // inflating one.
        this.adapter = new ArrayAdapter<LogRecord>( FennetroApplication.instance().getFennetroActivity(), 0 )
        {
            @Override public View getView( int position, View convertView, ViewGroup parent )
            {
                LogRecord item = getItem( position );
                TextView textView;
                // Recycled rows are always TextViews created by the else branch, so the cast
                // holds.
                if ( convertView != null )
                {
                    textView = (TextView) convertView;
                }
                else
                {
                    textView = new TextView( settingsShard.getContext() );
                    TextView captured = textView;
                    // The listener reads the captured view's text at click time, so after the row
                    // is recycled for another record it copies whatever entry the row shows then,
                    // not the one it was created for.
                    textView.setOnClickListener( v ->
                    {
                        ClipboardManager clipboardService =  (ClipboardManager) settingsShard.getContext().getSystemService( Context.CLIPBOARD_SERVICE );
                        clipboardService.setPrimaryClip( ClipData.newPlainText( "Log entry", captured.getText() ) );
                        Toast.makeText( settingsShard.getContext(), "Copied entry to clipboard", Toast.LENGTH_SHORT ).show();
                    });
                }
                {
                    StringBuilder builder = new StringBuilder();

                    String dateTimeTerm = IsoDateParser.getIsoTimeStr( item.getMillis(), false );

                    // Level colour: INFO is green, WARNING yellow, SEVERE red, and anything else
                    // grey; for example a FINE record equals none of the three values and gets
                    // grey. Levels are compared by intValue, so any Level with the same numeric
                    // value matches.
                    builder.append( "<font color='"
                            + (item.getLevel().intValue() == Level.INFO.intValue()
                               ? "green"
                               : (item.getLevel().intValue() == Level.WARNING.intValue() ? "yellow" : item.getLevel().intValue() == Level.SEVERE.intValue() ? "red" : "grey")) + "'>" )
                            .append( item.getLevel().getLocalizedName() ).append( "</font> " );
                    // Each row reads "<level> <ISO time> <source method> <message>". Newlines in
                    // the message are replaced by a break tag because the string goes through an
                    // HTML conversion below. A null message becomes empty.
                    builder.append( dateTimeTerm )
                            .append( " " ).append( item.getSourceMethodName() )
                            .append( " " ).append( item.getMessage() == null ? "" : item.getMessage().replaceAll( "\n", "<br \\>" ) );

                    textView.setText( TextSize.fromHtml( builder.toString() ) );
                }
                return textView;
            }
        };
        this.layout = new LinearLayout( settingsShard.getContext() );
        layout.setOrientation( LinearLayout.VERTICAL );

        sendLogButton = new Button( settingsShard.getContext() );
        sendLogButton.setText( R.string.settings_send_log );
        sendLogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick( View v )
            {
                try
                {
                    // Building and sending the dump both sit inside the try, so any Throwable from
                    // either step, not just exceptions, ends in the failure toast instead of
                    // escaping the click handler.
                    final String lineDump = JavaLoggingRedirector.fennetroLogHandler.getLineDump( false );
                    CrashReportSenderFennetro.instanceAndroid().onSendLog( ViewLogPage.this, lineDump );
                    FennetroApplication.instance().showToast( settingsShard.app.getResources().getString( R.string.crash_dialog_logsend_done ), false );
                }
                catch ( Throwable e )
                {
                    e.printStackTrace();
                    FennetroApplication.instance().showToast( settingsShard.app.getResources().getString( R.string.crash_dialog_logsend_failed ), false );
                }
            }
        } );
        layout.addView( sendLogButton );

        filterText = new EditText( settingsShard.getContext() );
        filterText.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
        filterText.addTextChangedListener( new TextWatcher()
        {
            @Override public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {
            }

            @Override public void onTextChanged( CharSequence s, int start, int before, int count )
            {
            }

            @Override public void afterTextChanged( Editable s )
            {
                // Each edit reloads the whole filtered history, so the list always matches the
                // current filter text.
                refresh();
            }
        } );
        layout.addView( filterText );

        this.logListView = new ListView( settingsShard.getContext() );
        // Stacking from the bottom with normal transcript mode keeps the newest entries in view:
        // the list scrolls to appended records only when its last row is already visible.
        logListView.setStackFromBottom( true );
        logListView.setAdapter( adapter );
        logListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL );
        layout.addView( logListView );
    }

    @Override public View getView() { return layout; }

    @Override public void onShardBackAction()
    {
        // Unregistering before clearing stops further records from being added once the page is
        // left.
        JavaLoggingRedirector.fennetroLogHandler.removeListener( this );
        adapter.clear();
        settingsShard.transitionRightToLeft( settingsShard.getIndexPage(), true );
    }

    @Override public int getIcon()
    {
        return -1;
    }

    @Override public boolean hasBackButton()
    {
        return true;
    }

    @Override public String getTitle()
    {
        return settingsShard.getContext().getString( R.string.settings_category_show_log );
    }

    /**
     * Same listener removal and clearing as onShardBackAction, but without moving to another page.
     */
    @Override public boolean onShardCloseAction()
    {
        JavaLoggingRedirector.fennetroLogHandler.removeListener( this );
        adapter.clear();
        return true;
    }

    @Override public void onVisible()
    {
        // History is loaded before the listener is added, so live records are appended after the
        // loaded ones.
        refresh();
        JavaLoggingRedirector.fennetroLogHandler.addListener( this );
    }

    @Override public void onLogRecordAdded( LogRecord record )
    {
        // The same filter text used for the history is applied to each new record, so loaded and
        // live entries obey one filter.
        if ( JavaLoggingRedirector.fennetroLogHandler.matches( record, filterText.getText().toString() ) )
        {
            adapter.add( record );
        }
    }

    /**
     * Replaces the adapter contents with the handler's history filtered by the current text, then
     * selects the last row so the view jumps to the newest entry.
     */
    private void refresh()
    {
        adapter.clear();
        adapter.addAll( JavaLoggingRedirector.fennetroLogHandler.getHistory( false, filterText.getText().toString() ) );
        logListView.setSelection( adapter.getCount() - 1 );
    }
}
