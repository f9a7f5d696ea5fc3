/*
 * Stores string, boolean and int settings in one of three scopes: the app's shared preferences
 * (APP), the current account's attributes (ACCOUNT) or the account's properties
 * (ACCOUNT_INTERNAL). A put skips a value that is already stored, writes the change to its scope
 * and records the key. Shared-preference edits go through one editor that is reused until
 * commitSettings. Account changes collect as PropertyPairs bound to the AccountTO captured on the
 * put. commitSettings pushes those pairs to the service, refreshes the cached account in the
 * database and hands the set of modified keys to the listeners. Reads try the preferred scope
 * first, fall back to the other scopes, and return the default only when no scope yields a value.
 */
package net.fennetro.android.service;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.db.DBManager2;
import net.fennetro.util.PropertyPair;
import net.fennetro.util.FennetroConstants;
import net.fennetro.xbservice.account.AccountTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Key/value settings store over the shared preferences and the account attributes/properties.
 * Changes are collected and, after a commit, the modified keys are announced to all registered listeners.
 * TODO: Could become central store of ALL settings.
 *
 */
public class KeyValueSettingsStore {
	
	/**
	 * The declaration order matters: with no preferred scope, reads search APP, then ACCOUNT, then
	 * ACCOUNT_INTERNAL.
	 */
	public enum Scope {APP, ACCOUNT, ACCOUNT_INTERNAL};
	
    private static Logger log = LoggerFactory.getLogger("KeyValueSettingsStore");
	static private KeyValueSettingsStore INSTANCE;
    /**
     * Shared by all APP writes and removals; created on demand by sharedPrefsEditor and dropped by
     * commitSettings after a final apply.
     */
    private SharedPreferences.Editor editor;
    /**
     * Account changes not yet sent to the service; emptied by commitSettings, or by putString when
     * it sees a different account.
     */
    private List<PropertyPair> accountAttribsUpdated = new ArrayList<PropertyPair>();
    /**
     * Account captured by the last putString; commitSettings pushes the pending pairs only while
     * this is set, then clears it.
     */
    private AccountTO accountTO;
    /**
     * Keys changed since the last commitSettings; listeners get a copy and this set is then
     * cleared.
     */
    private Set<String> modifiedSettingsKeys = new HashSet<String>();
    /**
     * Listeners are held weakly. A listener that nothing else references can be collected and then
     * silently stops receiving calls. Guarded by its own lock, not the store's, which putString
     * holds while it waits for the service.
     */
    private Set<I_KeyValueSettingsChangedListener> listeners = Collections.newSetFromMap(new WeakHashMap<I_KeyValueSettingsChangedListener, Boolean>());

    static public KeyValueSettingsStore instance() {
        if (INSTANCE == null) {
            INSTANCE = new KeyValueSettingsStore();
        }
        return INSTANCE;
    }

    private KeyValueSettingsStore() {
    }

    /**
     * Add a listener that is invoked when the settings have changed.
     * The listener is referenced with a weak reference (to save us from having
     * to manually unregister listeners)
     */
    public void addListener(I_KeyValueSettingsChangedListener listener) {
    	synchronized (listeners) {
    		listeners.add(listener);
    	}
    }
    
    /**
     * Remove previously registered listener
     * @param listener
     */
    public void removeListener(I_KeyValueSettingsChangedListener listener) {
    	synchronized (listeners) {
    		listeners.remove(listener);
    	}
    }
    
    public synchronized KeyValueSettingsStore putString(Scope scope, String key, String value) {
    	
    	AccountTO currentTO = FennetroApplication.instance().service(true).getAccountTO();
    	if(accountTO!=null && accountTO!=currentTO) {
    		// Account changed since the last put: drop the pending attributes of the old one.
    		accountAttribsUpdated.clear();
    	}
    	// Remembered so that commitSettings sends the pending pairs for this account and refreshes
    	// its cached copy.
    	accountTO = currentTO;
    	try {
	        // The lookup starts with this scope but falls back to the others. So if APP holds
	        // nothing and ACCOUNT already holds "x", putting "x" into APP returns without writing.
	        String currentValue = getString(scope, key, null);
	        // NO modification (nothing to put)
	        if (null!=currentValue && currentValue.equals(value)) {
	        	return this;
	        }
	        // JSON value that only differs by line breaks
	        if((FennetroConstants.isJson(value) && currentValue!=null) && (currentValue.equals(value.replace("\n",""))) ) {
	        	return this;
	        }
	        // APP values are applied at once through the shared editor, while account values only
	        // become PropertyPairs until commitSettings sends them.
	        if (scope == Scope.APP) {
	            sharedPrefsEditor().putString(key, value).apply();
	        } else if (scope == Scope.ACCOUNT) {
	        	accountAttribsUpdated.add(accountTO.setAccountAttributeValue(key, value));
	        } else if (scope == Scope.ACCOUNT_INTERNAL) {
	        	accountAttribsUpdated.add(accountTO.setAccountProperty(key, value));
	        }
	        // Reached only when the write step did not throw; a failure lands in the catch and
	        // leaves the key unmarked.
	        modifiedSettingsKeys.add(key);
    	}
    	catch(Throwable t) {
    		log.error("Failed top store settings key="+key+", value="+value);
    		t.printStackTrace();
    	}
        return this;
    }

    /**
     *
     * @param key
     * @param value
     * @return this store
     */
    public synchronized KeyValueSettingsStore putBoolean(Scope scope, String key, boolean value) {
    	// Account scopes keep booleans as the text "true" or "false", so the unchanged check and
    	// the write both run through putString.
    	if ((scope == Scope.ACCOUNT)||(scope==Scope.ACCOUNT_INTERNAL)) {
    		String stringValue = String.valueOf(value);
    		return putString(scope, key, stringValue);
    	}

    	SharedPreferences sharedPrefs = FennetroApplication.instance().sharedPreferences;
        // contains is checked first because getBoolean, with value as its default, would report a
        // match for a missing key.
        if (sharedPrefs.contains(key) && sharedPrefs.getBoolean(key, value) == value) {
        	return this;   // already the input value!
        }
        sharedPrefsEditor().putBoolean(key, value).apply();
        modifiedSettingsKeys.add(key);
        return this;
    }

    /**
     *
     * @param key
     * @param value
     * @return this store
     */
    public synchronized KeyValueSettingsStore putInt(Scope scope, String key, int value) {
        
    	// ACCOUNT and ACCOUNT_INTERNAL are converted to strings. APP goes to the shared
    	// preferences.
    	if ((scope == Scope.ACCOUNT)||(scope==Scope.ACCOUNT_INTERNAL)) {
    		String stringValue = String.valueOf(value);
    		return putString(scope, key, stringValue);
    	}

    	SharedPreferences sharedPrefs = FennetroApplication.instance().sharedPreferences;
        // As in putBoolean, a missing key must not count as already holding value.
        if (sharedPrefs.contains(key) && sharedPrefs.getInt(key, value) == value) {
        	 // already the input value!
        	return this;
        }
        sharedPrefsEditor().putInt(key, value).apply();
        modifiedSettingsKeys.add(key);
	    
        return this;
    }
    
    // ---

    private Scope[] getScopesWithPreference(Scope preferredScope) {
    	// Null means no preference: the scopes are searched in declaration order.
    	if (preferredScope == null)
    		return Scope.values();
    	
    	// Example: preferred ACCOUNT gives [ACCOUNT, APP, ACCOUNT_INTERNAL], the other scopes
    	// following in declaration order.
    	Scope[] sorted = new Scope[Scope.values().length];
    	sorted[0] = preferredScope;
    	int i = 1;
    	for (Scope s : Scope.values()) {
    		if (s != preferredScope)
    			sorted[i++] = s;
    	}
    	return sorted;
    }
    
    
    /**
     * With no preferred scope, APP is searched first.
     */
    public synchronized String getString(String key, String defaultValue) {
    	return getString(null, key, defaultValue);
    }
    
    public synchronized String getString(Scope preferredScope, String key, String defaultValue){
        Scope[] sorted = getScopesWithPreference(preferredScope);

    	// The first scope returning non-null wins, even with an empty string.
    	for (Scope scope : sorted) {
        	String value = getString(scope, key);
        	if (value != null)
        		return value;
        }
        
        return defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
    	return getBoolean(Scope.APP, key, defaultValue);
    }
    
    public synchronized boolean getBoolean(Scope preferredScope, String key, boolean defaultValue){
        Scope[] sorted = getScopesWithPreference(preferredScope);

    	for (Scope scope : sorted) {
        	// For account scopes any text other than "true" (ignoring case) reads as false, so a
        	// stored value ends the search instead of falling through.
        	Boolean value = getBoolean(scope, key);
        	if (value != null)
        		return value;
        }
        
        return defaultValue;
    }
    
    public int getInt(String key, int defaultValue) {
    	return getInt(Scope.APP, key, defaultValue);
    }
    
    public synchronized int getInt(Scope preferredScope, String key, int defaultValue){
        Scope[] sorted = getScopesWithPreference(preferredScope);

    	for (Scope scope : sorted) {
        	// A scope whose text is not a whole number yields null here, so the search moves on to
        	// the next scope.
        	Integer value = getInt(scope, key);
        	if (value != null)
        		return value;
        }
        
        return defaultValue;
    }
    
    // ---
    
    public synchronized KeyValueSettingsStore removeSetting(Scope scope, String key) {
    	// Works on the shared preferences whatever the scope. The removal is only staged on the
    	// editor and takes effect when commitSettings applies it.
    	SharedPreferences sharedPreferences = FennetroApplication.instance().sharedPreferences;
        if (sharedPreferences.contains(key)) {
            sharedPrefsEditor().remove(key);
	        modifiedSettingsKeys.add(key);	    	
        }
        return this;
    }

    public synchronized KeyValueSettingsStore removeSettingByPrefix(Scope scope, String prefix) {
    	SharedPreferences sharedPreferences = FennetroApplication.instance().sharedPreferences;

        // Keys are gathered first and removed in a second pass, each through removeSetting so it
        // is also marked as modified.
        List<String> keysToRemove = new ArrayList<String>();
        for (Map.Entry<String,?> entry : sharedPreferences.getAll().entrySet()) {
	        if (entry.getKey().startsWith(prefix)) {
	        	keysToRemove.add(entry.getKey());
	        }
	    }
	    
        for (String key : keysToRemove)
        	removeSetting(scope, key);

        return this;
    }

    /**
     * Applies the pending changes and notifies the listeners about the modified keys.
     */
    public void commitSettings() {
    	// Snapshots of the keys and the listeners are taken under the locks, so the callbacks
    	// below run without holding either lock.
    	Set<String> local;
    	List<I_KeyValueSettingsChangedListener> localListeners;
    	synchronized(this) {
	        if (editor != null) {
	            // Applies any removals still staged on the editor; APP puts have already applied
	            // themselves.
	            editor.apply();
	            editor = null;
	        }
	        // Pending pairs are sent only while putString has captured an account.
	        if (accountTO!=null && accountAttribsUpdated.size()>0) {
	        	FennetroApplication.instance().service(true).updateAccountProperties(accountAttribsUpdated);
	        	accountAttribsUpdated.clear();
		    	DBManager2.getInstance().getDBClient().updateCachedAccountTO(accountTO);
		    	// Cleared so that the next put captures the account afresh.
		    	accountTO = null;
	        }
	        // Nothing to announce; the editor and the account changes above have still been
	        // written.
	        if (modifiedSettingsKeys.size() == 0)
	    		return;
			local = new HashSet<String>();
    		local.addAll(modifiedSettingsKeys);
    		modifiedSettingsKeys.clear();
    		// Copying the weak set holds strong references for the whole loop, so no listener can
    		// be collected partway through.
    		synchronized (listeners) {
    			localListeners = new ArrayList<I_KeyValueSettingsChangedListener>(listeners);
    		}
    	}
		// Every listener gets the same set. A listener that throws is reported, and the remaining
		// listeners are still called.
		for (I_KeyValueSettingsChangedListener l : localListeners) {
			try {
				l.onSettingsChanged(local);
			} catch (Throwable th) {
				log.error("Settings listener failed.");
				CrashReportSenderFennetro.instance()
					.onExceptionThread(l, "onSettingsChange callback threw exception", th);
			}
		}
    }

    // ---

    private SharedPreferences.Editor sharedPrefsEditor() {
        if (editor == null) {
            editor = FennetroApplication.instance().sharedPreferences.edit();
        }
        return editor;        
    }

    private synchronized String getString(Scope scope, String key){
    	try {
	    	I_ServiceInterface service = FennetroApplication.instance().service(false);              
	        // APP reads never need the service.
	        if (scope == Scope.APP)
				return FennetroApplication.instance().sharedPreferences.getString(key, null);
			// With no service or account, the account scopes report nothing, so callers fall back
			// to another scope or the default.
			if (service==null || service.getAccountTO()==null) {
		    	return null;
	        }
			// ACCOUNT reads attributes and ACCOUNT_INTERNAL reads properties, matching the setters
			// used in putString.
			if (scope == Scope.ACCOUNT)
	    		return service.getAccountTO().getAccountAttributeValue(key, null);
			else
	    		return service.getAccountTO().getAccountPropertyValue(key, null);
    	}
		catch(Throwable t) {
			// restapi not ready
			return null;
		}
    }

    private synchronized Boolean getBoolean(Scope scope, String key){
    	try {
	        if (scope == Scope.APP && FennetroApplication.instance().sharedPreferences.contains(key)) {
	            return FennetroApplication.instance().sharedPreferences.getBoolean(key, false);
	        }
    	
	        // For account scopes the text is parsed. For APP without an entry, getString yields
	        // null and so does this method.
	        String value = getString(scope, key);
	        if (null!=value) {
				return Boolean.parseBoolean(value);
			}
    	}
		catch(Throwable t) {
			// restapi not ready
			return null;
		}
        return null;
    }
    
    private synchronized Integer getInt(Scope scope, String key){
    	try {
	        if (scope == Scope.APP && FennetroApplication.instance().sharedPreferences.contains(key)) {
	            // The -1 default is never returned because the key is known to exist.
	            return FennetroApplication.instance().sharedPreferences.getInt(key, -1);
	        }
    	
	        // A missing value makes parseInt throw on null, and text such as "12a" throws too;
	        // both end in the catch and give null.
	        return Integer.parseInt(getString(scope, key));
    	}
		catch(Throwable t) {
			// Null tells the caller to try the next scope.
			return null;
		}
    }
}
