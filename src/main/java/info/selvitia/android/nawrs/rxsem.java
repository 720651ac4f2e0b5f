package info.selvitia.android.nawrs;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import info.selvitia.R;
import info.selvitia.android.dbsqlitfor.MelodyProvider;

/**
 * Sign in / add account. Stores the account row, adds the Android account and hands over to
 * WelcomeActivity, which has MelodyService connect, shows the progress and routes on.
 */
public class rxsem extends AppCompatActivity {
    private static final String ACCOUNT_TYPE = "info.selvitia";

    private EditText jidEdit;
    private EditText passwordEdit;
    private EditText hostEdit;
    private AccountAuthenticatorResponse response;
    private boolean resultSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        setSupportActionBar((Toolbar) findViewById(R.id.signin_toolbar));
        // Set when Android's account settings opened this screen through AuthenticationService.
        response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        jidEdit = (EditText) findViewById(R.id.signin_jid);
        passwordEdit = (EditText) findViewById(R.id.signin_password);
        hostEdit = (EditText) findViewById(R.id.signin_host);
        findViewById(R.id.signin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    private void signIn() {
        String jid = jidEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        String host = hostEdit.getText().toString().trim();
        if (jid.isEmpty()) {
            jidEdit.setError(getString(R.string.signin_required));
            return;
        }
        if (password.isEmpty()) {
            passwordEdit.setError(getString(R.string.signin_required));
            return;
        }
        if (!jid.contains("@"))
            jid += "@chat.example";

        // One row per account: signing in again (e.g. after a wrong password) replaces it.
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("password", password);
        values.put("host", host);
        values.put("port", 5222);
        values.put("enabled", "1");
        getContentResolver().delete(MelodyProvider.ACCOUNTS_URI, "jid = ?", new String[]{jid});
        getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, values);

        try {
            AccountManager.get(this).addAccountExplicitly(new Account(jid, ACCOUNT_TYPE), password, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, jid);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
            response.onResult(result);
            resultSent = true;
        }

        // WelcomeActivity starts the service again, which then connects the enabled accounts: so
        // the progress and a refusal are shown on its button, which exists by then.
        MelodyService.getInstance().disconnect();
        stopService(new Intent(this, MelodyService.class));
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    @Override
    public void finish() {
        // Android's add-account flow waits for an answer: leaving without signing in cancels it.
        if (response != null && !resultSent) {
            response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            resultSent = true;
        }
        super.finish();
    }
}
