/*
 * Fetches an ad-hoc command's data form and sends back the user's answers. onCreate finds the
 * account's connection in MelodyService and runs the command on a worker thread. The returned form
 * goes to showForm on the UI thread, which builds one view per visible field and records each
 * answerable field with its input view in two lists of matching index. submit() reads those lists
 * back into an answer form and completes the command on another worker thread. Errors from either
 * thread reach the status line through showStatus.
 */
package info.selvitia.android.nawrs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.selvitia.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.commands.AdHocCommandManager;
import org.jivesoftware.smackx.commands.RemoteCommand;

/**
 * Runs the ad-hoc command "node" at "jid" (extras; "name" is the title) and shows its data form:
 * one EditText per field (a CheckBox for booleans). Submitting completes the command with the
 * answers. The server's refusal is shown in the status line.
 */
public class DataFormActivity extends AppCompatActivity {
    private TextView statusText;
    private LinearLayout fieldsLayout;
    private Button submitButton;
    private RemoteCommand command;
    private Form form;
    /** one input view per answerable field, same order as the variables */
    private final List<View> inputs = new ArrayList<View>();
    /**
     * Parallel to inputs: fields.get(i) is the field that inputs.get(i) answers.
     */
    private final List<FormField> fields = new ArrayList<FormField>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_form);
        Toolbar toolbar = (Toolbar) findViewById(R.id.form_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getIntent().getStringExtra("name"));
        statusText = (TextView) findViewById(R.id.form_status);
        fieldsLayout = (LinearLayout) findViewById(R.id.form_fields);
        submitButton = (Button) findViewById(R.id.form_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        String account = getIntent().getStringExtra("account");
        // Without an account extra, the signed-in account is used.
        if (account == null)
            account = MelodyService.currentAccount;
        final XMPPConnection conn = MelodyService.getInstance().getConnection(account);
        final String jid = getIntent().getStringExtra("jid");
        final String node = getIntent().getStringExtra("node");
        // No worker is started without an authenticated connection; showForm then never runs, so
        // command and form stay null.
        if (conn == null || !conn.isAuthenticated()) {
            statusText.setText(R.string.notconnectedtotheprogram);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // Sends the execute request and blocks until the reply, whose form, or null,
                    // getForm returns.
                    command = AdHocCommandManager.getAddHocCommandsManager(conn).getRemoteCommand(jid, node);
                    command.execute();
                    final Form received = command.getForm();
                    // Views may only be touched on the UI thread, so the form is handed over
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showForm(received);
                        }
                    });
                } catch (XMPPException e) {
                    showStatus(e);
                }
            }
        }.start();
    }

    private void showForm(Form received) {
        form = received;
        // Cleared first so that calling again replaces the earlier views and keeps the two lists
        // aligned.
        fieldsLayout.removeAllViews();
        inputs.clear();
        fields.clear();
        // A null form means the command returned nothing to fill in, so it is reported as done.
        if (form == null) {
            statusText.setText(R.string.form_done);
            return;
        }
        if (form.getInstructions() != null)
            addLabel(form.getInstructions());
        Iterator<FormField> it = form.getFields();
        while (it.hasNext()) {
            FormField field = it.next();
            String type = field.getType();
            if (FormField.TYPE_HIDDEN.equals(type))
                continue;
            String label = field.getLabel() != null ? field.getLabel() : field.getVariable();
            StringBuilder value = new StringBuilder();
            Iterator<String> values = field.getValues();
            // Several values are joined one per line, e.g. a and b become "a\nb".
            while (values.hasNext())
                value.append(value.length() > 0 ? "\n" : "").append(values.next());
            // Fields without a variable and fixed fields cannot be answered: they only show their
            // value, or the label when there is no value.
            if (field.getVariable() == null || FormField.TYPE_FIXED.equals(type)) {
                addLabel(value.length() > 0 ? value.toString() : label);
                continue;
            }
            View input;
            if (FormField.TYPE_BOOLEAN.equals(type)) {
                CheckBox box = new CheckBox(this);
                box.setText(label);
                // Both "1" and "true" count as checked.
                box.setChecked(value.toString().equals("1") || value.toString().equals("true"));
                input = box;
            } else {
                addLabel(label);
                EditText edit = new EditText(this);
                edit.setText(value);
                if (FormField.TYPE_TEXT_PRIVATE.equals(type))
                    edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                else if (isMulti(type))
                    edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                input = edit;
            }
            // View, input and field are added together so the indexes of inputs and fields keep
            // matching.
            fieldsLayout.addView(input);
            inputs.add(input);
            fields.add(field);
        }
        // Submitting is possible only once a non-null form is on screen; submit() relies on form
        // being set.
        submitButton.setEnabled(true);
    }

    private void addLabel(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        fieldsLayout.addView(label);
    }

    /** field types answered with a list of values (one per line) */
    private static boolean isMulti(String type) {
        // list-single is treated here like the list types: it gets a multi-line box and is
        // answered with its lines as a list.
        return FormField.TYPE_TEXT_MULTI.equals(type) || FormField.TYPE_LIST_MULTI.equals(type)
                || FormField.TYPE_JID_MULTI.equals(type) || FormField.TYPE_LIST_SINGLE.equals(type);
    }

    private void submit() {
        // The answer form is built from the received form; only the variables set below carry an
        // answer.
        final Form answer = form.createAnswerForm();
        for (int i = 0; i < fields.size(); i++) {
            FormField field = fields.get(i);
            View input = inputs.get(i);
            if (input instanceof CheckBox) {
                answer.setAnswer(field.getVariable(), ((CheckBox) input).isChecked());
                continue;
            }
            // Every input that is not a CheckBox is an EditText, as showForm makes only these two
            // kinds.
            String text = ((EditText) input).getText().toString();
            // An empty box leaves its variable unanswered rather than sending an empty value.
            if (text.isEmpty())
                continue;
            // Smack takes a text-multi answer as one string (its lines are the values)
            if (isMulti(field.getType()) && !FormField.TYPE_TEXT_MULTI.equals(field.getType()))
                answer.setAnswer(field.getVariable(), Arrays.asList(text.split("\n")));
            else
                answer.setAnswer(field.getVariable(), text);
        }
        // Disabled while complete runs so the answers are not sent twice; showStatus enables it
        // again after a refusal.
        submitButton.setEnabled(false);
        statusText.setText("");
        new Thread() {
            @Override
            public void run() {
                try {
                    command.complete(answer);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText(R.string.form_done);
                        }
                    });
                } catch (XMPPException e) {
                    showStatus(e);
                }
            }
        }.start();
    }

    /** shows the server's refusal (e.g. forbidden, item-not-found) on the screen */
    private void showStatus(final XMPPException e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the XMPP error when the reply carried one, else the exception's message.
                statusText.setText(e.getXMPPError() != null ? e.getXMPPError().toString() : e.getMessage());
                // Re-enabled only when a form is shown, so a failure of the first execute leaves
                // nothing to submit.
                if (form != null)
                    submitButton.setEnabled(true);
            }
        });
    }
}
