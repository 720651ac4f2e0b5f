/*
 * Edits the signed-in account's own vCard. onCreate checks the connection, then loads the card on
 * a worker thread and, back on the main thread, fills seven text fields from it and enables the
 * save button. save() writes those fields into the same VCard object and stores it on a worker
 * thread, with the button disabled until the result toast shows. The vCard field links the two
 * paths: it is set only in the load callback, when no error message came back. Both paths look the
 * connection up again and stop with a toast when it is missing or not authenticated.
 */
package info.selvitia.android.MemberAdapter.profail;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import info.selvitia.R;
import info.selvitia.android.nawrs.MelodyService;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The own profile editor: loads the own vCard and saves the fields PageProfailShow shows
 * (nickname, home street, home voice phone, BDAY, home email, URL, DESC). Network work runs off
 * the main thread.
 */
public class ProfailActivitynew extends AppCompatActivity {
    private EditText nickEdit;
    private EditText addressEdit;
    private EditText phoneEdit;
    private EditText birthdayEdit;
    private EditText emailEdit;
    private EditText webEdit;
    private EditText descEdit;
    private Button saveButton;
    /**
     * Null until the load callback takes the loaded card; save() writes into this same object.
     */
    private VCard vCard;

    /** the signed-in account's JID */
    public static String getAccountJid() {
        // Key for MelodyService.getConnection in both onCreate and save.
        return MelodyService.currentAccount;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        setSupportActionBar((Toolbar) findViewById(R.id.profile_toolbar));
        nickEdit = (EditText) findViewById(R.id.profile_nick);
        addressEdit = (EditText) findViewById(R.id.profile_address);
        phoneEdit = (EditText) findViewById(R.id.profile_phone);
        birthdayEdit = (EditText) findViewById(R.id.profile_birthday);
        emailEdit = (EditText) findViewById(R.id.profile_email);
        webEdit = (EditText) findViewById(R.id.profile_web);
        descEdit = (EditText) findViewById(R.id.profile_desc);
        saveButton = (Button) findViewById(R.id.profile_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // With no connection, or one not yet authenticated, no load starts and the fields stay
        // empty.
        final XMPPConnection conn = MelodyService.getInstance().getConnection(getAccountJid());
        if (conn == null || !conn.isAuthenticated()) {
            Toast.makeText(this, R.string.notconnectedtotheprogram, Toast.LENGTH_LONG).show();
            return;
        }
        new Thread() {
            @Override
            public void run() {
                // Loading is a network round trip, so it runs off the main thread; Android refuses
                // network calls on the main thread.
                final VCard loaded = new VCard();
                String error = null;
                try {
                    loaded.load(conn);
                } catch (Exception e) {
                    // The exception's message becomes the toast text on the main thread.
                    error = e.getMessage();
                }
                // Copied into a final local because the Runnable below cannot capture error, which
                // is reassigned.
                final String message = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The card is only saved back once it was read, so nothing on it is lost.
                        if (message != null) {
                            Toast.makeText(ProfailActivitynew.this, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                        vCard = loaded;
                        // Street comes from the home address, phone from the home VOICE number;
                        // BDAY, URL and DESC are read as plain fields.
                        nickEdit.setText(vCard.getNickName());
                        addressEdit.setText(vCard.getAddressFieldHome("STREET"));
                        phoneEdit.setText(vCard.getPhoneHome("VOICE"));
                        birthdayEdit.setText(vCard.getField("BDAY"));
                        emailEdit.setText(vCard.getEmailHome());
                        webEdit.setText(vCard.getField("URL"));
                        descEdit.setText(vCard.getField("DESC"));
                        // Enabled only once the fields hold the loaded card.
                        saveButton.setEnabled(true);
                    }
                });
            }
        }.start();
    }

    private void save() {
        // Checked again at save time, because the connection may have dropped since onCreate.
        final XMPPConnection conn = MelodyService.getInstance().getConnection(getAccountJid());
        if (conn == null || !conn.isAuthenticated()) {
            Toast.makeText(this, R.string.notconnectedtotheprogram, Toast.LENGTH_LONG).show();
            return;
        }
        // Only these seven entries are overwritten; anything else on the loaded card is saved back
        // as it was.
        vCard.setNickName(nickEdit.getText().toString());
        vCard.setAddressFieldHome("STREET", addressEdit.getText().toString());
        vCard.setPhoneHome("VOICE", phoneEdit.getText().toString());
        vCard.setField("BDAY", birthdayEdit.getText().toString());
        vCard.setEmailHome(emailEdit.getText().toString());
        vCard.setField("URL", webEdit.getText().toString());
        vCard.setField("DESC", descEdit.getText().toString());
        // Disabled while saving, so a second tap cannot start another save. The callback turns it
        // back on whether or not the save failed.
        saveButton.setEnabled(false);
        new Thread() {
            @Override
            public void run() {
                String error = null;
                try {
                    vCard.save(conn);
                } catch (Exception e) {
                    error = e.getMessage();
                }
                final String message = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveButton.setEnabled(true);
                        // Shows profile_saved on success, otherwise the exception's message.
                        Toast.makeText(ProfailActivitynew.this,
                                message == null ? getString(R.string.profile_saved) : message,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }.start();
    }
}
