/*
 * Runs the entry screen. It first ensures up to five runtime permissions are granted, then routes
 * either to MainActivity or to dsfdsf, depending on whether any account is stored as enabled. Each
 * onResume calls checkPermissions, which requests whatever is missing. onRequestPermissionsResult
 * then continues to dsfdsf, offers a rationale dialog that can ask again, or points to the app
 * settings. Routing is posted on routeHandler with a 1200 ms delay and cancelled in onPause.
 * Static accountButton, loadingDrawable and melodyService let the static helpers setButtonText,
 * showLoadingText and showError change the button label and spinner from elsewhere.
 */
package info.selvitia.android.nawrs;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.style.WanderingCubes;

import info.selvitia.R;
import info.selvitia.android.Chats.ChatInfo;
import info.selvitia.android.CrashHandler;
import info.selvitia.android.dbsqlitfor.MelodyProvider;
import info.selvitia.android.jhfss.dsfdsf;
import info.selvitia.android.talk.AppState;
import info.selvitia.android.talk.EventListener;
import info.selvitia.android.utils.FontCache;
import info.selvitia.android.utils.TitanicAnimator;
import info.selvitia.android.utils.TitanicTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Note: The showSettingsDialog() Will take you to your Phone's "App Info"
 * Screen. Go to "Permissions" and Enable the permission
 */
public class WelcomeActivity extends android.support.v7.app.AppCompatActivity implements EventListener  {

    /**
     * Tags the permission request, and onRequestPermissionsResult acts only on results carrying
     * this code.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 88;

    /**
     * Static so the static helpers can reach it. It holds the button from the latest onCreate and
     * is null before the first one, which every helper checks.
     */
    private static Button accountButton;
    /**
     * Assigned only in onResume once permissions pass. Until then showLoadingText hits a null
     * reference and takes its catch branch.
     */
    private static MelodyService melodyService;

    /**
     * Spinner drawn at the right of accountButton, started by showLoadingText and stopped by
     * setButtonText, showError and openMainActivity.
     */
    private static WanderingCubes loadingDrawable;
    private ProgressBar progressBar;

    /**
     * Runs the routing that onResume posts. onPause drops what is still pending, so a screen left
     * in the meantime (the account button among them) is not followed by a second one.
     */
    private final Handler routeHandler = new Handler();

    /**
     * Set when the user refused a permission and the rationale or settings dialog took over. onResume
     * then asks no more until this screen has been left, e.g. for the app settings.
     */
    private boolean permissionsRefused;



    /**
     * Sets the label directly on the calling thread, while the spinner stop is posted to the main
     * looper. A zero delay still runs it after the current main-thread message. The context
     * argument is not read.
     */
    public static void setButtonText(final Context context, final String s) {
        try {
            if (accountButton != null)
                accountButton.setText(s);

            Handler handler = new Handler(Looper.getMainLooper()); // UI Thread
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (loadingDrawable != null)
                        loadingDrawable.stop();
                }
            }, 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String confirm, DialogInterface.OnClickListener listener) {
        AlertDialog alertDialog = new AlertDialog.Builder(WelcomeActivity.this)
                .setMessage(confirm).setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", listener).create();
        alertDialog.show();
    }

    /**
     * Reports a failed login. It stops the spinner, shows the error on the button at 400 ms and
     * restores the default label at 1400 ms, so the error is visible for about one second. It then
     * passes account to onLoginFailed.
     */
    public static void showError(String account, String error) {
        try {
            Handler handler = new Handler(Looper.getMainLooper()); // UI Thread
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (loadingDrawable != null)
                        loadingDrawable.stop();
                }
            }, 0);

            // Any message containing 401 is replaced by a localized string taken from the button's
            // context, so the replacement happens only while the button exists. With a null error
            // this call throws, the catch swallows it, and only the already-posted spinner stop
            // runs, so onLoginFailed is skipped.
            if (error.contains("401") && accountButton != null)
                error = accountButton.getContext().getString(R.string.Thepasswordisincorrect);


            // Copied into a final local because the delayed Runnable cannot capture the reassigned
            // parameter.
            final String message = error;

            // UI Thread
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (accountButton != null)
                        accountButton.setVisibility(View.VISIBLE);
                    if (accountButton != null)
                        accountButton.setText(message);
                }
            }, 400);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (accountButton != null)
                        accountButton.setText("الحساب");
                }
            }, 1400);
            // Called right away, before the 400 ms and 1400 ms button updates run.
            MelodyService.getInstance().onLoginFailed(account);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * The label change goes through melodyService.post and the spinner start through the main
     * looper. If melodyService is still null, the exception is caught and neither change is
     * scheduled.
     */
    public static void showLoadingText(Context context, final String s) {
        try {
            melodyService.post(new Runnable() {

                @Override
                public void run() {
                    if (accountButton != null)
                        accountButton.setText(s);
                }
            });

            Handler h = new Handler(Looper.getMainLooper()); // UI Thread
            h.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (loadingDrawable != null)
                        loadingDrawable.start();
                }
            }, 0);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }


    /**
     * Collects every permission not yet granted, requests them all in one call, and returns false
     * while any is missing, so the caller waits for onRequestPermissionsResult. For example, with
     * only RECORD_AUDIO denied, a one-element array is requested. It returns true only when
     * nothing needs asking.
     */
    private boolean checkPermissions() {
        int internetPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        int accessNetworkPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);

        int writePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int recordAudioPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }

        if (internetPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }

        if (accessNetworkPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // READ_EXTERNAL_STORAGE exists from API 16, so it is checked only there.
        if (Build.VERSION.SDK_INT >= 16) {
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }
    /**
     * Yes opens this package's App Info screen and keeps the activity. Leaving for settings stops
     * it, onStop clears permissionsRefused, and the next onResume checks permissions again. Cancel
     * closes the screen.
     */
    private void showSettingsDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(WelcomeActivity.this);
        builder.setMessage("تصريح للتطبيق");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:info.selvitia"));
                startActivity(intent);

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();

    }

    private void openMainActivity() {
        if (loadingDrawable != null)
            loadingDrawable.stop();
        // Finishing after the start removes this screen from the back stack, and the transition
        // override applies to that switch.
        startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
        this.finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void onEvent(int event, String name, Bundle args, ChatInfo chatInfo) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcomeend);
        // Kept in the static field so the static helpers can update this screen's button.
        accountButton = (Button) findViewById(R.id.account_ok);

        progressBar = (ProgressBar) findViewById(R.id.progresso);

        com.github.ybq.android.spinkit.style.DoubleBounce doubleBounce = new com.github.ybq.android.spinkit.style.DoubleBounce();
        progressBar.setIndeterminateDrawable(doubleBounce);


        accountButton.setText("Chatterbox");

        TitanicTextView tt = (TitanicTextView) findViewById(R.id.ddd);
        tt.setText(R.string.app_name);
        Typeface typeface = FontCache.get(this, "fonts/Satisfy-Regular.ttf");
        tt.setTypeface(typeface);

        TitanicAnimator titanic = new TitanicAnimator();
        titanic.start(tt);


        loadingDrawable = new WanderingCubes();
        // setCompoundDrawables draws a drawable at its own bounds, so without these bounds the
        // spinner would have no size.
        loadingDrawable.setBounds(0, 0, 100, 100);

        loadingDrawable.setColor(Color.WHITE);
        accountButton.setCompoundDrawables(null, null, loadingDrawable, null);


        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves for rxsem and finishes this screen. onPause then drops any routing still
                // pending from onResume.
                Intent ins = new Intent(getApplicationContext(), rxsem.class);
                startActivity(ins);
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);


            }
        });


        // Installs a process-wide default handler, so an uncaught exception on any thread without
        // its own handler goes to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(
                WelcomeActivity.this));

        new WelcomePrefs(this);

        // Registered here and removed in onPause, with id 1089.
        AppState.listeners.addListener(this, 1089);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor has effect only while the window draws the system bar backgrounds,
            // so this flag is added first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0xfff45d17);
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        AppState.listeners.removeListener(this);
        routeHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        permissionsRefused = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {

                // Every entry starts at 0, which is PackageManager.PERMISSION_GRANTED, so a
                // permission absent from the reply counts as granted in the check below.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.INTERNET, 0);
                perms.put(Manifest.permission.ACCESS_NETWORK_STATE, 0);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
                if (Build.VERSION.SDK_INT >= 16)
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
                perms.put(Manifest.permission.RECORD_AUDIO, 0);

                // Fill with results
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    // Continues to dsfdsf only when all five entries hold PERMISSION_GRANTED. One
                    // denial takes the else branch.
                    if (perms.get(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                        // All Permissions Granted
                        startActivityForResult(new Intent(getApplicationContext(), dsfdsf.class), 0);
                        finish();
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    } else {
                        Log.d("jjj", "Some permissions are not granted ask again ");
                        // Set before any dialog appears, so the onResume that follows the closing
                        // permission prompt asks no more while the user answers.
                        permissionsRefused = true;
                        //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                        // shouldShowRequestPermissionRationale will return true
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_NETWORK_STATE) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                            showConfirmDialog("Service Permissions are required for this app",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            switch (which) {
                                                case AlertDialog.BUTTON_POSITIVE:
                                                    // Requests again directly, without going through
                                                    // onResume, so the set permissionsRefused flag does
                                                    // not block it.
                                                    checkPermissions();
                                                    break;
                                                case AlertDialog.BUTTON_NEGATIVE:
                                                    finish();

                                                    break;
                                            }
                                        }
                                    });
                        else {
                            //permission is denied (and never ask again is  checked)
                            //shouldShowRequestPermissionRationale will return false
                            showSettingsDialog();
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the permission prompt or the settings
        // screen. Granting there therefore continues the normal route.
        // After a refusal it asks no more until this screen has been left: the rationale or
        // settings dialog is the user's.
        if (!permissionsRefused && checkPermissions()) {
            melodyService = MelodyService.getInstance();

            // Only accounts whose enabled column is '1' decide the route.
            Cursor cursor = getContentResolver()
                    .query(MelodyProvider.ACCOUNTS_URI, null,
                            "enabled = '1'", null, null);

            // With at least one enabled account, the service is started if it is not yet running,
            // and MainActivity opens after 1200 ms.
            if (cursor != null && cursor.getCount() >= 1) {
                cursor.close();
                if (!melodyService.isStarted()) {
                    startService(new Intent(WelcomeActivity.this, MelodyService.class));
                }
                routeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openMainActivity();
                    }
                }, 1200);

            } else {
                // With no cursor or no enabled account, the route after 1200 ms goes to dsfdsf
                // instead. The cursor is closed in both branches.
                if (cursor != null)
                    cursor.close();
                routeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent ins = new Intent(getApplicationContext(), dsfdsf.class);
                        startActivityForResult(ins, 0);
                        finish();
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);


                    }
                }, 1200);
            }


        }


    }
}
