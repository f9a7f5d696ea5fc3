/*
 * Collects login, password, server and port in a non-cancelable dialog and hands them to the app's
 * service. The constructor inflates the layout, wires every listener and places the root view
 * inside accountDataDialog. showModalAccountDialog moves to the UI thread, stops the current
 * connection and shows the dialog, whose show listener fills the fields from shared preferences
 * through loadAccountInfo. The save button validates the fields, starts changeAppUser on a worker
 * thread and dismisses the dialog. A non-empty config_login_prefix locks a prefix onto the
 * username and switches both fields to numeric input until the user long-presses on an empty
 * username.
 */
package net.fennetro.android.ui.shard;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import java.util.Arrays;
import java.util.Map;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.ui.NoFilterArrayAdapter;
import net.fennetro.android.ui.PrefixEditText;
import net.fennetro.android.ui.shard.manager.IShardManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.StringPairTokenizer;

public class SetupShard extends Shard
{
    private final Logger log = LoggerFactory.getLogger("SetupShard");
	private final FennetroApplication app;
	private final SharedPreferences sharedPreferences;
	/**
	 * Holds the whole setup form and doubles as the lock that closeModalAccountDialog and
	 * showModalAccountDialogUiThread synchronize on.
	 */
	private final Dialog accountDataDialog;

	private final LinearLayout rootLayout;
	private final LinearLayout serverAddressContainer;
	private final Button retrieveAccountButton;
	private final Button saveButton;
	private final MaterialButton serverContainerToggleImageButton;
	private final PrefixEditText usernameEditText;
	private final EditText passwordEditText;
	private final MaterialAutoCompleteTextView serverEditText;
	private final EditText portEditText;
	private final ProgressBar progressBar;
	private final ArrayAdapter<String> serverListAdapter;

	// Known servers
	private static final String[] serverList = new String[]{
		"server1.example",
		"server2.example",
		"server3.example",
		"server4.example",
		"server5.example",
	};

	public SetupShard(IShardManager shardManager, Context context,
			SharedPreferences sharedPreferences,
			FennetroApplication app)
	{
		super(shardManager, context);
		this.sharedPreferences = sharedPreferences;
		this.app = app;

		// here we load from the xml
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout gets its size from the MATCH_PARENT params
		// passed to addContentView further down.
		rootLayout = (LinearLayout) inflater.inflate(R.layout.shard_setup, null);

		serverAddressContainer = rootLayout.findViewById(R.id.shard_setup_serverconfig_container_layout);
		retrieveAccountButton = rootLayout.findViewById(R.id.shard_setup_retrieve_account_button);
		saveButton = rootLayout.findViewById(R.id.shard_setup_save);
		serverContainerToggleImageButton = rootLayout.findViewById(R.id.shard_setup_serverconfig_container_togglebutton);
		usernameEditText = rootLayout.findViewById(R.id.shard_setup_username);
		passwordEditText = rootLayout.findViewById(R.id.shard_setup_password);
		serverEditText = rootLayout.findViewById(R.id.shard_setup_ip);
		portEditText = rootLayout.findViewById(R.id.shard_setup_port);
        progressBar = rootLayout.findViewById(R.id.shard_setup_retrieve_account_progressbar);

		// Read config_login_prefix
		String prefix = sharedPreferences.getString("config_login_prefix", "");
		// An empty prefix (the default when the key is missing) leaves the username as free text;
		// any other prefix switches to number-only input.
		if (!prefix.equals("")) {
			usernameEditText.setPrefix(prefix);

			usernameEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			// The password follows the username's input class, so a prefixed login expects a
			// numeric password as well.
			passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

			// Only a long press of DEL on an already empty username releases the prefix. With
			// prefix "ab", the field becomes "ab", the locked prefix is cleared, the cursor lands
			// at 2, and both fields go back to text input.
			usernameEditText.setKeyLongPressListener((keyCode, event) -> {
				if (usernameEditText.getText().toString().equals("") && keyCode == KeyEvent.KEYCODE_DEL) {
					usernameEditText.setText(prefix);
					usernameEditText.setPrefix("");
					usernameEditText.setSelection(prefix.length());

					usernameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
					passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			});
		}

		accountDataDialog = new Dialog(context);
        // Runs on every show, so the fields are refilled from preferences each time the dialog
        // opens, discarding unsaved edits.
        accountDataDialog.setOnShowListener(dialog -> {
			// This loads the values into the dialog fields
			loadAccountInfo();
        });
        // Neither back nor an outside touch closes the dialog; it goes away only through a
        // successful save or closeModalAccountDialog.
        accountDataDialog.setCanceledOnTouchOutside(false);
		accountDataDialog.setCancelable(false);
		accountDataDialog.setTitle(R.string.setup3a_title);
		accountDataDialog.addContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		app.setAccountServerInfo(null, null, null);

        // Toggles on the container's current visibility rather than on a stored flag, so it stays
        // in step with showServerInput calls made from loadAccountInfo.
        serverContainerToggleImageButton.setOnClickListener(v -> {
			if (serverAddressContainer.getVisibility() == View.GONE) {
				showServerInput(true);
			}
			else {
				showServerInput(false);
			}
		});

		// Runs the retrieval synchronously on the thread that delivers the click.
		retrieveAccountButton.setOnClickListener(v -> retrieveAccountRunnable.run());
		// A failed validation or an exception in saveAccountInfo keeps the dialog open so the user
		// can correct the input.
		saveButton.setOnClickListener(v -> {
			if (saveAccountInfo()) {
				accountDataDialog.dismiss();
			}
		});

		retrieveAccountButton.setVisibility(View.GONE);

		serverListAdapter = new NoFilterArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line,
				Arrays.asList(serverList));
		serverEditText.setAdapter(serverListAdapter);
		// A threshold of 0 together with showDropDown on focus lists all known servers as soon as
		// the field gains focus, before anything is typed.
		serverEditText.setThreshold(0);
		serverEditText.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				serverEditText.showDropDown();
			}
		});
	}

	/**
	 * Asks the service for an account bound to this device. A non-null CSV reply is parsed into
	 * name/value pairs, stored in preferences and written into the form. A null reply opens a
	 * small e-mail dialog whose OK button leads on to generateAccountRunnable.
	 */
	private Runnable retrieveAccountRunnable = new Runnable()
    {
		public void run()
        {
            progressBar.setVisibility(View.VISIBLE);

			try {
				String csv = app.service(true).getAccountForImei();
				if (csv != null) {
					Map<String, String> nvpMap = StringPairTokenizer.CSVToMap(csv);
					final String loginName = nvpMap.get("loginName");
					final String pwd = nvpMap.get("password");
					final String endDate = nvpMap.get("endDate");
					final String email = nvpMap.get("email");
					final String alias = nvpMap.get("alias");
					log.info("Account " + loginName + " existed already, expires " + endDate);
					// The same password is stored both as config_password and
					// config_password_generated.
					sharedPreferences.edit().putString("config_user", loginName)
							.putString("config_password", pwd)
							.putString("config_password_generated", pwd)
							.putString("config_enddate", endDate)
							.putString("config_email", email)
							.putString("config_alias", alias).apply();
					usernameEditText.setPrefixedText(loginName);
					// In terminal mode the password is kept in preferences but left blank in the
					// form, so the user must type it.
					if (isTerminalMode()) {
						passwordEditText.setText("");
					} else {
						passwordEditText.setText(pwd);
					}
					// The format string receives login, password, end date and gateway address in
					// that order.
					String res = String.format(getContext().getString(R.string.setup3c_message_accountretrieved), loginName, pwd, endDate, "http://gateway.example");
					Toast.makeText(getContext(), res, Toast.LENGTH_LONG).show();
				}
				else { // no content, we create an account for this imei
					log.info("IMEI unknown, we need to generate an account");
					// We show a little form here to ask for email
					// and call generateAccountRunnable on OK click

					LinearLayout inputLayout = new LinearLayout(getContext());
					inputLayout.setOrientation(LinearLayout.VERTICAL);

					// This is the TextView
					TextView headerText = new TextView(getContext());
					headerText.setText(R.string.lang_retrieve_account_create_new_detail);
					headerText.setHorizontallyScrolling(false);
					inputLayout.addView(headerText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					// This is the EditText field where the user will type e-mail
					EditText usernameInput = new EditText(getContext());
					usernameInput.setInputType( InputType.TYPE_CLASS_TEXT |
							InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					inputLayout.addView(usernameInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					Button okButton = new Button(getContext());
					okButton.setText(R.string.lang_ok);
					inputLayout.addView(okButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					// Creating a new dialog which will show above all existed
					Dialog dialog = new Dialog(getContext());
					dialog.addContentView(inputLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();

					// the OK Button stores the e-mail and runs generateAccountRunnable
					okButton.setOnClickListener(v -> {
						dialog.dismiss();
						sharedPreferences.edit().putString("config_email", usernameInput.getText().toString()).apply();
						generateAccountRunnable.run();
					});
				}
			}
		    catch (Throwable e) {
			    e.printStackTrace();
			    log.error("Retrieving account failed with exception " + e.getMessage());
				Toast.makeText(getContext(), R.string.toast_error_connecting_problem, Toast.LENGTH_SHORT).show();
		    }

            progressBar.setVisibility(View.GONE);
		}
	};

	/**
	 * Requests a fresh account from the service and stores its login, password, end date and alias
	 * just as the retrieval path does. A missing endDate becomes an empty string, so the log line
	 * and toast never show null for it.
	 */
	private Runnable generateAccountRunnable = new Runnable() {
		public void run()
		{
			try {
				String csv = app.service(true).generateAccountRestCall();
				Map<String, String> nvpMap = StringPairTokenizer.CSVToMap(csv);
				String tmpLogin = nvpMap.get("loginName");
				String tmpPwd = nvpMap.get("password");
				String tmpEndDate = nvpMap.get("endDate");
				if (tmpEndDate == null) tmpEndDate = "";
				String tmpAlias = nvpMap.get("alias");

				//Assume that all good at this point
				log.info("Account " + tmpLogin + " created, expires " + tmpEndDate);

				// Writes through app.sharedPreferences rather than the instance passed to the
				// constructor.
				app.sharedPreferences.edit()
						.putString("config_user", tmpLogin)
						.putString("config_password", tmpPwd)
						.putString("config_password_generated", tmpPwd)
						.putString("config_enddate", tmpEndDate)
						.putString("config_alias", tmpAlias).apply();
				/*
				* Updates the UI views with latest values
				*/
				usernameEditText.setPrefixedText(tmpLogin);
				if (isTerminalMode()) {
					passwordEditText.setText("");
				} else {
					passwordEditText.setText(tmpPwd);
				}

				String res = String.format(getContext().getString(R.string.setup4b_message_accountgenerated), tmpLogin, tmpPwd, tmpEndDate, "http://gateway.example");
				Toast.makeText(getContext(), res, Toast.LENGTH_LONG).show();
			}
			catch (Throwable e) {
				e.printStackTrace();
				log.error("Generating account failed with exception " + e.getMessage());
				Toast.makeText(getContext(), R.string.toast_error_connecting_problem, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Turns the locked prefix into ordinary editable text. With prefix "ab" the field holds "ab"
	 * with the cursor at 2 and no prefix left, and both fields return to text input.
	 */
	private void makePrefixModifiable() {
		String prefix = usernameEditText.getPrefix();
		usernameEditText.setText(prefix);
		usernameEditText.setPrefix("");
		usernameEditText.setSelection(prefix.length());

		usernameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	/**
	 * The icon mirrors the state: a downward arrow while the server fields are shown, a right
	 * arrow while they are hidden.
	 */
	private void showServerInput(boolean visible) {
		if (visible) {
			serverContainerToggleImageButton.setIconResource(R.drawable.ic_baseline_arrow_drop_down_24);
			serverAddressContainer.setVisibility(View.VISIBLE);
		}
		else {
			serverContainerToggleImageButton.setIconResource(R.drawable.ic_baseline_arrow_right_24);
			serverAddressContainer.setVisibility(View.GONE);
		}
	}

	public void closeModalAccountDialog()
    {
		// Shares the dialog's lock with showModalAccountDialogUiThread, so a dismiss cannot
		// interleave with the isShowing check and show.
		synchronized (accountDataDialog) {
			accountDataDialog.dismiss();
		}
    }

	public void showModalAccountDialog()
	{
        // Dialogs must be shown from the main looper; calls from other threads are posted to the
        // activity's UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showModalAccountDialogUiThread();
        }
        else {
            app.getFennetroActivity().runOnUiThread(() -> showModalAccountDialogUiThread());
        }
    }

    public void showModalAccountDialogUiThread()
    {
        synchronized (accountDataDialog)
        {
            // The isShowing guard keeps repeated calls from stopping the connection again or
            // showing the dialog twice.
            if (!accountDataDialog.isShowing()) {
                app.service(true).stopConnection();
                accountDataDialog.show();
            }
        }
    }

	public boolean isTerminalMode()
    {
        // Read fresh on every call, so a change to the preference applies the next time the form
        // is filled or saved.
        return sharedPreferences.getBoolean("config_service_terminal_mode", false);
    }

    public View getView() {
        return rootLayout;
    }

    public String getTitle() {
        return getContext().getString(R.string.sn_setup);
    }

    public String getShardId() {
        return "shard_setup";
    }

    public void onShardOpenAction() {
		super.onShardOpenAction();
	}

	private String getPref(String key) {
		// Missing keys yield an empty string, so the fields show blank text instead of null.
		return sharedPreferences.getString(key, "");
	}

	/**
	 * Repeats the prefix setup from the constructor using the current preference, so a prefix
	 * changed since construction is applied when the dialog opens. The stored user, password,
	 * server and port are then copied into the fields.
	 */
	private void loadAccountInfo()
    {
        String prefix = sharedPreferences.getString("config_login_prefix", "");

        if (prefix.equals("")) {
			usernameEditText.setPrefix("");

            usernameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
		else {
			usernameEditText.setPrefix(prefix);

			usernameEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

            usernameEditText.setKeyLongPressListener((keyCode, event) -> {
                if (usernameEditText.getText().toString().equals("") && keyCode == KeyEvent.KEYCODE_DEL) {
                    makePrefixModifiable();
                }
            });
            // Unlike the key listener, a plain long click on an empty username also releases the
            // prefix and consumes the event.
            usernameEditText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (usernameEditText.getText().toString().equals("")) {
                        makePrefixModifiable();
                        return true;
                    }
                    return false;
                }
            });
		}

		usernameEditText.setPrefixedText(getPref("config_user"));

		// In terminal mode the username is focused and selected with the keyboard shown, so the
		// next operator can overwrite it straight away.
		if (isTerminalMode())
        {
			usernameEditText.requestFocus();
			usernameEditText.selectAll();

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(usernameEditText, InputMethodManager.SHOW_IMPLICIT);
		}

        if (isTerminalMode()) {
            passwordEditText.setText("");
        }
        else {
            passwordEditText.setText(getPref("config_password"));
        }
		serverEditText.setText(getPref("config_ip"));
		portEditText.setText(getPref("config_port"));

		// Without a server the server input is opened
		if (serverEditText.getText().length() == 0) {
			showServerInput(true);
		}
    }

	/**
	 * This method is called just prior to closing the shard
     */
	public boolean onShardCloseAction(ShardCloseReason closeReason) {
		return super.onShardCloseAction(closeReason);
	}

	/**
	 * Saves the account and server info. If it worked, returns true, else false.
	 * If it worked, the dialog can be closed.
     */
	private boolean saveAccountInfo()
    {
        try {
			// Validation of data
			if ((usernameEditText.getTextWithPrefix().length() == 0) ||
					(passwordEditText.length() == 0) ||
                (serverEditText.length() == 0) ||
                    (portEditText.length() == 0)) {
				String err = context.getString(R.string.toast_error_connection_authentication, usernameEditText.getTextWithPrefix());
				Toast.makeText(context, err, Toast.LENGTH_LONG).show();
				return false;
			}

            // The log-off timer is started before the new credentials are sent.
            app.getFennetroActivity().activateTerminalModeLogOffTimer();

			final String newUser = usernameEditText.getTextWithPrefix();
			final String newPass = passwordEditText.getText().toString();
			final String newServer = serverEditText.getText().toString();
			final String newPort = portEditText.getText().toString();
            // Terminal mode forces a connection attempt with the new credentials.
            final boolean forceConnect = isTerminalMode();

			// changeAppUser runs on a new thread and this method returns true at once, so the
			// dialog closes before the change completes and its outcome is not reported here.
			new Thread(new Runnable() {
                public void run()
                {
                    app.service(true).changeAppUser(newUser, newPass, newServer, newPort, forceConnect);
                }
            }).start();
				
            return true;
        }  catch (Throwable e) {
            e.printStackTrace();
            log.error("saveAccountInfo failed: " + e.getMessage());
			return false;
        }
    }

	private void setPassword(String pwd) {
	}

	@Override
	public Bitmap getIconBitmap() {
		return null;
	}

	@Override
	public int getIconResource() {
		return 0;
	}

	@Override
	public boolean hasBackButton() {
		return false;
	}

	@Override
	public boolean hasCloseButton() {
		return false;
	}

	@Override
	public boolean hasIcon() {
		return false;
	}

	@Override
	public boolean isModal() {
		// Always modal, matching the dialog that cannot be cancelled.
		return true;
	}

	@Override
	public void loadShardState(ShardOpenReason reason) {
	}

	@Override
	public void onShardAdded() {
	}

	@Override
	public String saveShardState(ShardCloseReason reason) {
		return null;
	}
}
