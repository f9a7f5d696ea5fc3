/*
 * Hosts one settings page at a time inside shardLinearLayout and swaps pages on navigation. Pages
 * are created lazily by their getters and switched by transitionLeftToRight or
 * transitionRightToLeft. Each transition replaces the shown view, tells the shard manager the
 * header changed and then posts the page's onVisible to the main-thread handler. Title, icon,
 * back-button state and the back and close actions are delegated to currentSettingsPage under one
 * lock. A shared-preference listener copies changes of four account keys into the account page
 * fields, and checkPinLock puts a PIN dialog in front of navigation until the PIN has once been
 * entered correctly.
 */
package net.fennetro.android.ui.shard.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.ShardCloseReason;
import net.fennetro.android.ui.shard.ShardOpenReason;
import net.fennetro.android.ui.shard.manager.IShardManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsShard extends Shard
{
    final FennetroApplication app;
    /**
     * Default shared preferences of the application context, watched by myPrefListner.
     */
    SharedPreferences sharedPreferences;
    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly; finalize
     * unregisters it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener myPrefListner;
    final LayoutInflater layoutInflater;
    final Logger log = LoggerFactory.getLogger("ConfigurationShard");

    /**
     * Page now shown; replaced by both transitions and read by the header and action methods, all
     * under currentSettingsPageLock.
     */
    private ISettingsPage currentSettingsPage;
    private final Object currentSettingsPageLock = new Object();
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that built the shard; the transitions use it to call onVisible later.
     */
    final Handler mainThreadHandler;
    private final LinearLayout shardLinearLayout;
    /**
     * Fallback window size in pixels, kept when the display metrics cannot be read.
     */
    private int windowWidth = 200;
    private int windowHeight = 200;
    private AccountPage accountPage;
    private IndexPage indexPage;
    private GuiPage guiPage;
    private RtkPage rtkPage;
    private LocationPage locationsPage;
    private ExtendedPage extendedPage;
    private MapManagerPage mapManagerPage;
    private ViewLogPage logPage;
    private AboutPage aboutPage;
    private AudioPage audioPage;
    private FavoritesPage favoritesPage;
    /**
     * Set after a correct PIN and never reset here, so the PIN is asked for at most once per shard
     * instance.
     */
    private boolean pinSettingsUnlocked = false;


    public SettingsShard(IShardManager sm, Context context, FennetroApplication app)
    {
        super(sm, context);
        this.app = app;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        shardLinearLayout = new LinearLayout(context);
        try
        {
            // Both branches give the same size: for a 1920 by 1080 display either way round, width
            // is 1080 × 0.8 = 864 and height is 1920 / 2.7 ≈ 711 after truncation, so the shorter
            // side sets the width and the longer side the height.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);

            // Calculate layout dependent on the screen dimensions to make it fit on all screen sizes
            if(metrics.widthPixels > metrics.heightPixels)
            {
                // Landscape
                windowWidth = (int)(metrics.heightPixels * 0.8);
                windowHeight = (int)(metrics.widthPixels / 2.7);
            }
            else
            {
                // Portrait
                windowWidth = (int)(metrics.widthPixels * 0.8);
                windowHeight = (int)(metrics.heightPixels / 2.7);
            }
        }
        catch(Throwable e)
        {
            // Any failure here leaves the 200 by 200 fallback in place.
            e.printStackTrace();
            log.error("Could not retrieve DisplayMetrics for default display! Falling back to fixed list width of 200 pixels!");
        }

        // Only a windowed shard manager gets the computed fixed size; otherwise the shard spans
        // the full width and wraps its content height.
        shardLinearLayout.setLayoutParams(getShardManager().getManagerType().equals(IShardManager.ShardManagerType.WINDOWED)
                ? new LinearLayout.LayoutParams(windowWidth, windowHeight)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        mainThreadHandler = new Handler();

        myPrefListner = new SharedPreferences.OnSharedPreferenceChangeListener() {

            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // A null key and the two log entry keys are skipped before any lookup or logging.
                if (key != null) {
                    if ("lastLogSevereEntry".equals(key)) {
                        return;
                    }
                    if ("lastLogWarningEntry".equals(key)) {
                        return;
                    }
                    // Nothing is mirrored until getAccountPage has created the account page.
                    if (accountPage != null) {
                        try {
                            // Keep the account page fields in sync with the changed preferences
                            if ("config_nfc_tag_id".equals(key)) {
                                String value = sharedPreferences.getString(key, "");
                                accountPage.nfcTagIdQi.setText(value);
                                accountPage.nfcTagIdQi.refresh();
                            } else if ("config_ip".equals(key)) {
                                String value = sharedPreferences.getString(key, "");
                                accountPage.serverQi.setText(value);
                                accountPage.serverQi.refresh();
                            } else if ("config_user".equals(key)) {
                                String value = sharedPreferences.getString(key, "");
                                accountPage.loginQi.setText(value);
                                accountPage.loginQi.refresh();
                            } else if ("config_password".equals(key)) {
                                String value = sharedPreferences.getString(key, "");
                                accountPage.passwordQi.setText(value);
                                accountPage.passwordQi.refresh();
                            }


                            if (log.isDebugEnabled()) {
                                // The password value is replaced by an empty string in the log.
                                // getString runs here for every changed key, so a non-string
                                // preference ends in the ClassCastException branch below.
                                String loggedValue = !"config_password".equals(key) ? sharedPreferences.getString(key, "") : "";
                                log.debug("Changed preference {}={}", key, loggedValue);
                            }
                        } catch (ClassCastException e) {
                            log.info("Failed to read preference, is no string {}", key);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            log.info("Failed updating Konto UI {}", e.toString());
                        }
                    }
                }
            }
        };
        sharedPreferences.registerOnSharedPreferenceChangeListener(myPrefListner);

        // The index page view is shown directly at construction, without a transition or
        // onVisible; onShardOpenAction later runs the transition that calls onVisible.
        currentSettingsPage=getIndexPage();
        shardLinearLayout.addView(currentSettingsPage.getView());
    }


    /**
     * Each page getter creates its page on the first call and returns that same instance
     * afterwards, so a page keeps its state between visits.
     */
    public IndexPage getIndexPage()
    {
        if (indexPage == null)
        {
            indexPage = new IndexPage(this);
        }
        return indexPage;
    }

    public GuiPage getGuiPage()
    {
        if (guiPage == null)
        {
            guiPage = new GuiPage(this);
        }
        return guiPage;
    }

    public AccountPage getAccountPage()
    {
        if (accountPage == null)
        {
            accountPage = new AccountPage(this);
        }
        return accountPage;
    }

    public RtkPage getRtkPage()
    {
        if (rtkPage == null)
        {
            rtkPage = new RtkPage(this);
        }
        return rtkPage;
    }

    public LocationPage getLocationsPage()
    {
        if (locationsPage == null)
        {
            locationsPage = new LocationPage(this);
        }
        return locationsPage;
    }

    public ExtendedPage getExtendedPage()
    {
        if (extendedPage == null)
        {
            extendedPage = new ExtendedPage(this);
        }
        return extendedPage;
    }

    public MapManagerPage getMapManagerPage()
    {
        if(mapManagerPage == null)
        {
            // Unlike the other pages, this one also receives the shard manager and the context.
            mapManagerPage = new MapManagerPage(this, shardManager, context);
        }
        return mapManagerPage;
    }

    public ViewLogPage getLogPage() { if(logPage == null) { logPage = new ViewLogPage(this); } return logPage; }

    public AboutPage getAboutPage()
    {
        if (aboutPage == null)
        {
            aboutPage = new AboutPage(this);
        }
        return aboutPage;
    }


    public AudioPage getAudioPage() {
        if (audioPage == null)
        {
            audioPage = new AudioPage(this);
        }
        return audioPage;
    }


    public FavoritesPage getFavoritesPage() {
        if (favoritesPage == null)
        {
            favoritesPage = new FavoritesPage(this);
        }
        return favoritesPage;
    }


    @Override
    public Bitmap getIconBitmap() {
        return null;
    }

    @Override
    public int getIconResource() {
        // Header queries take the same lock that guards the page swap in the transitions.
        synchronized (currentSettingsPageLock) {
            return currentSettingsPage.getIcon();
        }
    }

    @Override
    public boolean hasIcon() {
        return true;
    }

    @Override
    public String getShardId() {
        return "settingsShard";
    }

    @Override
    public String getTitle() {
        synchronized (currentSettingsPageLock) {
            return currentSettingsPage.getTitle();
        }
    }

    @Override
    public boolean isModal() {
        return false;
    }

    @Override
    public boolean hasBackButton() {
        synchronized (currentSettingsPageLock) {
            return currentSettingsPage.hasBackButton();
        }
    }
    @Override
    public void onShardAdded() {
    }

    @Override
    public boolean hasCloseButton() {
        return true;
    }

    @Override
    public void onShardBackAction() {
        synchronized (currentSettingsPageLock) {
            // Back is handled by the page itself; RtkPage, for example, saves and then transitions
            // to the index page.
            currentSettingsPage.onShardBackAction();
        }
    }

    @Override
    public void onShardOpenAction() {
        // Every opening returns to the index page without animation, which also posts the index
        // page's onVisible.
        transitionRightToLeft(getIndexPage(), false);
    }

    @Override
    public boolean onShardCloseAction(ShardCloseReason reason) {
        synchronized (currentSettingsPageLock) {
            // The page's answer becomes the shard's answer; the close reason is not passed on.
            return  currentSettingsPage.onShardCloseAction();
        }
    }

    @Override
    public void loadShardState(ShardOpenReason LastReason) {
    }

    @Override
    public String saveShardState(ShardCloseReason LastReason) {

        return null;
    }

    @Override
    public View getView() {
        return shardLinearLayout;
    }

    void transitionLeftToRight(final ISettingsPage settingsPage, boolean animate)
    {
        // A page without a view is not switched to; only its onVisible runs, at once and on the
        // calling thread.
        if (settingsPage.getView() == null) {
            settingsPage.onVisible();
            return;
        }
        // The current page slides out to the left by its own width while the new page slides in
        // from the right, both over 400 ms.
        if(animate) {
            //out animation
            TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            anim.setDuration(400);
            anim.setRepeatCount(0);
            //in animation
            TranslateAnimation animate2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            animate2.setDuration(400);
            animate2.setRepeatCount(0);
            settingsPage.getView().setAnimation(animate2);
            currentSettingsPage.getView().setAnimation(anim);
            anim.start();
            animate2.start();
        }

        synchronized (currentSettingsPageLock) {
            currentSettingsPage = settingsPage;
        }
        // The old view is removed before the new one is added, so the shard holds one page view at
        // a time.
        shardLinearLayout.removeAllViews();
        shardLinearLayout.addView(settingsPage.getView());
        final ViewGroup.LayoutParams layoutParams = settingsPage.getView().getLayoutParams();
        // Replaces the params that addView gave the page with full width, keeping their height.
        settingsPage.getView().setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layoutParams.height));
        // The header is refreshed because title, icon and back button now come from the new
        // current page.
        getShardManager().notifySM(this, IShardManager.ShardEvent.SHARD_HEADER_CHANGED);
        // onVisible is posted rather than called, so it runs on a later pass of the looper after
        // this method returns; exceptions from it are only printed.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    settingsPage.onVisible();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * Mirror of transitionLeftToRight for going back: the new page slides in from the left and the
     * old one out to the right. Unlike it, this has no null-view check, keeps the page's layout
     * params, and sends failures in onVisible to the crash report sender.
     */
    void transitionRightToLeft(final ISettingsPage settingsPage, boolean animate)
    {
        if(animate) {
            TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            anim.setDuration(400);
            anim.setRepeatCount(0);
            TranslateAnimation animate2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            animate2.setDuration(400);
            animate2.setRepeatCount(0);
            settingsPage.getView().setAnimation(anim);

            currentSettingsPage.getView().setAnimation(animate2);
            anim.start();
            animate2.start();
        }
        synchronized (currentSettingsPageLock) {
            currentSettingsPage = settingsPage;
        }
        shardLinearLayout.removeAllViews();
        shardLinearLayout.addView(settingsPage.getView());
        getShardManager().notifySM(this, IShardManager.ShardEvent.SHARD_HEADER_CHANGED);
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    settingsPage.onVisible();
                } catch (Throwable t) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(SettingsShard.this, "", t);
                }
            }
        });
    }

    void checkPinLock(final ISettingsPage onSuccessPage)
    {
        String pinPreferences =
            KeyValueSettingsStore.instance().getString(KeyValueSettingsStore.Scope.ACCOUNT_INTERNAL, "config_pin_settings", "");

        // A null or empty stored PIN, or an earlier correct entry, skips the dialog.
        if (pinSettingsUnlocked || pinPreferences == null || pinPreferences.isEmpty())
        {
            transitionLeftToRight(onSuccessPage, true);
        }
        else
        {
            // Show dialog to enter pin
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.lang_pin_required);
            builder.setMessage(R.string.lang_pin_required_for_settings);
            // Create password edit
            final EditText editText = new EditText(getContext());
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            builder.setView(editText);

            // Cancel has no listener, so it only dismisses the dialog and the page is not opened.
            builder.setNegativeButton(R.string.lang_cancel, null);
            builder.setPositiveButton(R.string.lang_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        final String enteredPin = editText.getText().toString();
                        // A wrong PIN calls checkPinLock again, which shows a fresh dialog; this
                        // repeats until the PIN matches or the user cancels.
                        if(enteredPin.equals(pinPreferences))
                        {
                            pinSettingsUnlocked = true;
                            transitionLeftToRight(onSuccessPage, true);
                        }
                        else {
                            checkPinLock(onSuccessPage);
                        }
                    } catch (Throwable t) {
                        CrashReportSenderFennetro.instance().onExceptionMainThread(SettingsShard.this, "edit", t);
                    }
                }
            });
            builder.show();
        }
    }

    @Override
    public void finalize()
    {
        // The field is cleared first, so a second call finds null and does not unregister again.
        final SharedPreferences.OnSharedPreferenceChangeListener mySharedPreferenceChangeListener = myPrefListner;
        myPrefListner = null;
        if (mySharedPreferenceChangeListener != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(mySharedPreferenceChangeListener);
        }
    }
}
