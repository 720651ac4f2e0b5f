/*
 * Exposes an account authenticator to the system through binding, and returns its binder only for
 * the authenticator action. Adding an account answers with an intent for the rxsem screen.
 * Removing an account deletes its row from MelodyProvider's accounts table and disconnects it in
 * MelodyService. The other authenticator operations return null.
 */
package info.selvitia.android.nawrs;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;

import info.selvitia.android.dbsqlitfor.MelodyProvider;
import info.selvitia.android.AppExitHelper;

/**
 * A bound Service that hands out the account authenticator.
 */
public class AuthenticationService extends Service {
	
    /**
     * Instance field that stores the authenticator object
     */
    private static AccountAuthenticatorImpl instance;
    
    /**
     * Lazily creates the authenticator once and keeps it in a static field, so every later bind
     * reuses the object built with the first Service as its context, even from a new Service
     * instance.
     */
    private AccountAuthenticatorImpl getAuthenticator() {
    	if (instance == null) {
    		instance = new AccountAuthenticatorImpl(this);
    	}
    	return instance;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	// Any intent whose action is not ACTION_AUTHENTICATOR_INTENT gets a null binder, so that
    	// bind yields no interface.
    	return intent.getAction().equals(AccountManager.ACTION_AUTHENTICATOR_INTENT) ? 
    			getAuthenticator().getIBinder() : null;
    }

    /*
     * Implementation of AbstractAccountAuthenticator
     */
    private static class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {
    	
    	/**
    	 * Used to build the add-account intent and to reach the content resolver during removal.
    	 */
    	private Context context;
    	
    	public AccountAuthenticatorImpl(Context context) {
    		super(context);
    		this.context = context;
        }
    	
    	/*
    	 * The user has requested to add a new account to the system. We return an intent that
    	 * launches the account screen.
    	 */
    	@Override
    	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
    		String authTokenType, String[] requiredFeatures, Bundle options) {
    			
	    	Intent intent = new Intent(context, rxsem.class);
	    	// The response travels with the intent so the launched rxsem screen can hand its
	    	// result back to the AccountManager caller.
	    	intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
	    		
	    	Bundle bundle = new Bundle();
	    	bundle.putParcelable(AccountManager.KEY_INTENT, intent);
	    	return bundle;
    	}

    	/**
    	 * Returning null from this and the following overrides supplies no result bundle for those
    	 * operations.
    	 */
    	@Override
    	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
    		Account account, Bundle options) {
    		
    		return null;
    	}

    	@Override
    	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
    			return null;
    	}

    	@Override
    	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
    			String authTokenType, Bundle options) {
    		
    		return null;
    	}

    	@Override
    	public String getAuthTokenLabel(String authTokenType) {
    		return null;
    	}

    	@Override
    	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
    			String[] features) {
    	
    		return null;
    	}

    	@Override
    	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
    			String authTokenType, Bundle options) {
    		
    		return null;
    	}
    	
    	/*
    	 * Always allows removal; also deletes the account's stored row and
    	 * drops it from the running service.
    	 */
    	@Override
    	public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response,
    			Account account) throws NetworkErrorException {

    		String userid = account.name;
    		
    		// Starts from the base class's bundle and forces KEY_BOOLEAN_RESULT to true, so the
    		// answer does not depend on the cleanup that follows.
    		Bundle bundle = super.getAccountRemovalAllowed(response, account);
    		bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
    		
    		// Looks up stored rows whose jid equals the account name; only the first match's _id
    		// is read and deleted.
    		Cursor cursor = context.getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "jid = ?", new String[] { userid }, null);

		    if (cursor != null && cursor.getCount() > 0) {
		                              
		    	cursor.moveToFirst(); 
		                              
		    	String id = cursor.getString(cursor.getColumnIndex("_id"));
		                              
		        // The cursor is closed before the delete, and in the else branch when it is empty,
		        // so it is released on both paths.
		        cursor.close();
		                              
		    	context.getContentResolver().delete(MelodyProvider.ACCOUNTS_URI, "_id = '"+ id+"'", null);
		                              
		    }
		    else if (cursor != null)
		    	cursor.close();
			
	    	MelodyService service = MelodyService.getInstance();
		    
			// Only an online account is disconnected; if the service still reports a connection
			// afterwards, AppExitHelper.update runs, otherwise AppExitHelper.prepareExit receives
			// the service.
			if (service.isAccountOnline(userid)) {
				
	    		service.disconnect(userid);
	    		
	    		if (service.isConnected()) {
	    			AppExitHelper.update();
	    		}
	    		else {
	    			AppExitHelper.prepareExit(service);
	    		}
			}
    				
    		return bundle;
    	}
    }
}
