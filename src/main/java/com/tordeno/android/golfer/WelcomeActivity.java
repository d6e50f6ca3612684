/*
 * Shows the welcome screen. If a golfer is already signed in, it sends them straight to the main
 * screen; otherwise it offers account creation, password sign-in, password reset and sign-in from
 * a link. setup() runs on create and again on every local "RemoteConfigLoaded" broadcast,
 * rebuilding the layout from remotely configurable strings and flags. A ViewFlipper holds the
 * panels, and the click handlers step forward and back through it. Both sign-in paths post JSON
 * through WebRequest, and on success write the returned "golfer_id" and keys into
 * SecurePreferences. setup, onResume and onStop read that "golfer_id" entry to decide the golfer
 * is signed in. A push registration id is kept in plain shared preferences, tied to the app
 * version code, and requested in the background when none is valid.
 */
package com.tordeno.android.golfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tordeno.android.location.ApplicationPS;
import com.tordeno.android.util.HIDMobileAccess;
import com.tordeno.android.util.MenuBuilder;
import com.tordeno.android.util.SecurePreferences;
import com.tordeno.android.util.WebRequest;
import com.tordeno.android.widget.ProgressDialogActivity;

import java.io.IOException;

import org.json.JSONObject;

public class WelcomeActivity extends ProgressDialogActivity {
    static final String TAG = "WelcomeActivity";
    
    /**
     * Static, so it holds for every instance of this activity in the process. Once one link has
     * been processed, later setup runs skip link handling, including the rerun caused by the
     * config broadcast.
     */
    static boolean handledLogin = false;

    /**
     * Key of the push registration id inside the "gcm_preferences" file.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Key of the version code saved next to the registration id; getRegistrationId compares it
     * with the running version to notice an app update.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Application context, assigned near the end of setup. The background registration, the
     * privacy policy launch and the login callbacks use it.
     */
    Context context;
    GoogleCloudMessaging gcm;
    SharedPreferences prefs;
    /**
     * Push sender id, read from remote config in setup before registration can start.
     */
    String SENDER_ID;
    /**
     * Written both by getRegistrationId on the main thread and by the background registration
     * task.
     */
    String regid;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the first setup, so a config that arrives later triggers setup again
        // and the labels and flags are re-read. onDestroy unregisters it to keep the registration
        // paired with this instance.
        LocalBroadcastManager.getInstance(this).registerReceiver((remoteConfigLoaded),
                new IntentFilter("RemoteConfigLoaded")
        );

        setup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(remoteConfigLoaded);
    }

    private BroadcastReceiver remoteConfigLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setup();
        }
    };

    private void setup() {
        // A launcher MAIN intent on an activity that is not the task root means the app's task
        // already exists. Finishing here returns the user to that existing screen instead of
        // stacking another welcome screen on top of it.
        if(!isTaskRoot()) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            if(intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    intentAction != null &&
                    intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // Check to see if we have already logged in.  If so, immediately go to Golfer Main 
        SecurePreferences prefs = new SecurePreferences(this, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
        String golferID = prefs.getString("golfer_id");
        if (golferID != null) {
            Intent intent = new Intent(this, GolferMainActivity.class);
            startActivity(intent);
            finish();
        }
        // A link never signs in over a member who is already signed in.
        if(golferID == null && Intent.ACTION_VIEW.equals(getIntent().getAction()) && !handledLogin) {
            Intent intent = getIntent();
            Uri data = intent.getData();
            // The identifier travels in the link's "i" query parameter and is sent to the server
            // unchanged.
            String userIdentifier  = data.getQueryParameter("i");
            // Make sure the link is only handled once.
            handledLogin = true;
            magicLinkLogin(userIdentifier);
        }

        // Each setup call sets the content view again, so a rerun after the broadcast replaces the
        // whole view tree, and the buttons below are rebound to the fresh values.
        setContentView(R.layout.activity_welcome);

        // Both the framework and the support action bar are hidden, whichever one this theme
        // provides.
        if(getActionBar() != null)
            getActionBar().hide();
        if(getSupportActionBar() != null)
            getSupportActionBar().hide();

        Button but1 = (Button)findViewById(R.id.create_account);
        Button but2 = (Button)findViewById(R.id.sign_in);

        ImageView imgPoweredByPacesetter = (ImageView)findViewById(R.id.activity_welcome_powered_by_pt);

        // Each button spec is one string split on "|", with the split pattern escaped because | is
        // a regex metacharacter. The first field becomes the label, and the whole array goes to
        // the listener. For example, "Join|x" gives ["Join","x"] and a button labeled "Join".
        // "Join" alone, or "Join|", gives length 1 because split drops trailing empty fields, and
        // that button is hidden.
        String btn1 = ApplicationPS.getInstance().getStringJ("WelcomeButton1", R.string.welcome_button_1);
        String btn2 = ApplicationPS.getInstance().getStringJ("WelcomeButton2", R.string.welcome_button_2);

        String[] buts1 = btn1.split("\\|");
        String[] buts2 = btn2.split("\\|");

        if (buts1.length < 2) {
            but1.setVisibility(View.GONE);
        }
        else {
            but1.setText(buts1[0]);
            but1.setOnClickListener(new MenuBuilder.ButtonListener(this, buts1));
        }

        if (buts2.length < 2) {
            but2.setVisibility(View.GONE);
        }
        else {
            but2.setText(buts2[0]);
            but2.setOnClickListener(new MenuBuilder.ButtonListener(this, buts2));
        }

        // When the flag is false, the logo is removed from its parent rather than just hidden. The
        // cast requires that parent to be a RelativeLayout.
        if(!ApplicationPS.getInstance().getBool("PoweredByPacesetter", R.bool.pacesetter_logo))
            ((RelativeLayout)imgPoweredByPacesetter.getParent()).removeView(imgPoweredByPacesetter);

        context = getApplicationContext();
        SENDER_ID = ApplicationPS.getInstance().getStringJ("GCMSenderId", R.string.gcm_sender_id);

        gcm = GoogleCloudMessaging.getInstance(this);
        regid = getRegistrationId(getApplicationContext());

        // An empty id means nothing is stored or the app version changed; either case starts a
        // fresh registration.
        if (regid.isEmpty()) {
            registerInBackground();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After a sign-in or account creation has stored a golfer id, the welcome screen closes
        // itself once it is no longer visible.
        SecurePreferences prefs = new SecurePreferences(this, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
        String golferID = prefs.getString("golfer_id");
        if (golferID != null) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers returning to this screen after another activity stored a golfer id; in that case
        // the screen finishes instead of showing again.
        SecurePreferences prefs = new SecurePreferences(this, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
        String golferID = prefs.getString("golfer_id");
        if (golferID != null) {
            finish();
        }
    }

    /**
     * The view argument is ignored; the signature matches what an XML onClick attribute requires.
     */
    public void createAccount(@SuppressWarnings("UnusedParameters") View view) {
        Intent intent = new Intent(this, GolferProfileActivity.class);
        startActivity(intent);
    }

    /**
     * Reads versionCode of this app's own package. Looking up its own name is not expected to
     * fail, so the checked exception is rethrown unchecked.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The context argument is not used; the activity's own private "gcm_preferences" file is
     * returned.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences("gcm_preferences", 
                Context.MODE_PRIVATE);
    }
    
    /**
     * Returns "" when no id is stored or the stored version differs from the running one. The
     * Integer.MIN_VALUE default makes a missing version count as a mismatch. Example: stored
     * version 7 and running version 8 give "", so a new registration follows.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * gcm.register performs network I/O, so it runs in an AsyncTask off the main thread. On
     * IOException nothing is stored, and the next setup run finds no id and tries again.
     */
    private void registerInBackground() {
        new AsyncTask<Void,Void,String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // Covers a task started while gcm is still unset.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                    
                
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute();
    }
    
    /**
     * Steps the flipper one child forward, from the welcome panel to the sign-in panel. It then
     * sets the title from config and wires the reset and privacy links on each call.
     */
    public void signIn(@SuppressWarnings("UnusedParameters") View view) {
        ViewFlipper vf = (ViewFlipper)findViewById(R.id.view_flipper_welcome);
        vf.showNext();

        TextView title = (TextView) findViewById(R.id.welcome_login_title);
        title.setText(ApplicationPS.getInstance().getStringJ("ClientName", R.string.client_name));

        TextView resetpw = (TextView)findViewById(R.id.password_reset);
        resetpw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordReset(v);
            }
        });

        TextView privPol = (TextView)findViewById(R.id.privacy_policy);
        privPol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrivacyPolicy(v);
            }
        });
    }

    /**
     * A second step forward from the sign-in panel shows the reset panel; the two cancel handlers
     * each step back by one.
     */
    public void passwordReset(@SuppressWarnings("UnusedParameters") View view) {
        ViewFlipper vf = (ViewFlipper)findViewById(R.id.view_flipper_welcome);
        vf.showNext();
    }


    public void showPrivacyPolicy(@SuppressWarnings("UnusedParameters") View view) {
        // Uses the context field, so setup must have reached its assignment before this is
        // clicked.
        Intent intent = new Intent(context, GolferWebView.class);
        intent.putExtra("url", "https://s3.amazonaws.com/pacesetter_assets/production/documents/PrivacyPolicy.pdf");
        startActivity(intent);
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, which is acceptable here because the caller runs on the
        // background thread.
        editor.commit();
    }

    public void welcomeLoginCancel(@SuppressWarnings("UnusedParameters") View view) {
        ViewFlipper vf = (ViewFlipper)findViewById(R.id.view_flipper_welcome);
        vf.showPrevious();
    }

    public void welcomePWResetCancel(@SuppressWarnings("UnusedParameters") View view) {
        ViewFlipper vf = (ViewFlipper)findViewById(R.id.view_flipper_welcome);
        vf.showPrevious();
    }

    /**
     * Back walks the panels in reverse, reset to sign-in to welcome, and only closes the activity
     * from the first child.
     */
    @Override
    public void onBackPressed() {
        ViewFlipper vf = (ViewFlipper)findViewById(R.id.view_flipper_welcome);
        if(vf.getDisplayedChild() == 0)
            finish();
        else
            vf.showPrevious();
    }

    /**
     * Posts the link's identifier with the app's client id to golfers/login. An empty response is
     * treated as an invalid link. Otherwise the golfer id, salt, group list and invitation code
     * are stored, with needsProfileSave set to "true", the token is updated and the main screen
     * opens. A missing key raises a JSONException that is only logged, so the user stays on this
     * screen.
     */
    public void magicLinkLogin(String userIdentifier) {
        final WelcomeActivity activity = this;
        // validate user identifier now
        JSONObject obj = new JSONObject();
        try {
            obj.put("user_identifier", userIdentifier);
            obj.put("client_id", ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id));

            final WebRequest wr = new WebRequest(this, getString(R.string.api_base_url)) {
                @Override
                public void onPostExecute(String result) {
                    if(result.isEmpty()) {
                        Toast toast = Toast.makeText(getBaseContext(), "Sorry, that link isn't valid.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP + Gravity.CENTER_HORIZONTAL, 0, 50);
                        Log.d("WelcomeActivity", "ResponseCode: " + responseCode);
                        toast.show();
                    }
                    else {
                        JSONObject object;
                        try {
                            object = new JSONObject(result);
                            // The server sends golfer_id as a number; it is stored as its decimal
                            // string.
                            String golferID = Integer.valueOf(object.getInt("golfer_id")).toString();
                            // The value is discarded, but getString still throws when "client_id"
                            // is absent, which aborts the login.
                            object.getString("client_id");
                            String authKey = object.getString("salt");
                            String currentGolferGroups = object.getString("group_list");
                            String invitation_code = object.getString("invitation_code");

                            SecurePreferences prefs = new SecurePreferences(activity, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
                            prefs.put("golfer_id", golferID);
                            prefs.put("salt", authKey);
                            prefs.put("group_list", currentGolferGroups);
                            prefs.put("needsProfileSave", "true");
                            prefs.put("hid_invitation_code", invitation_code);

                            GolferProfileActivity.updateToken(context);

                            Intent intent = new Intent(activity, GolferMainActivity.class);
                            ApplicationPS.getInstance().logEvent("launches", "");
                            startActivity(intent);
                            finish();

                        } catch (Exception e) {
                            Log.d("login", e.toString());
                        }
                    }
                }
            };
            wr.progressMessage = "Validating...";
            // Starts the POST with the JSON body; the overridden onPostExecute receives the
            // response text.
            wr.execute("golfers/login", "false", "post", obj.toString());
        } catch (Exception e) {
            Log.e("WelcomeActivity", "Error in magic link login: " + e.getMessage());
        }

    }

    /**
     * Sends email, password, course id and client id to golfers/login. An empty response is shown
     * as bad credentials.
     */
    public void welcomeLoginOK(@SuppressWarnings("UnusedParameters") View view) {
        JSONObject obj = new JSONObject();
        EditText email = (EditText) findViewById(R.id.welcome_login_email);
        EditText password = (EditText) findViewById(R.id.welcome_login_password);
        final WelcomeActivity activity = this;
        try {
            obj.put("email", email.getText());
            obj.put("password", password.getText());
            obj.put("course_id", ApplicationPS.getInstance().getStringJ("PacesetterCourseID", R.string.course_id));
            obj.put("client_id", ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id));

            final String appClientID = ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id);
            // Read before the request so the callback can compare the server's client id against
            // this app's.
            final boolean isPrivateApp = ApplicationPS.getInstance().getBool("PacesetterIsPrivateApp", R.bool.is_private_app);
            final WebRequest wr = new WebRequest(this, getString(R.string.api_base_url)) {
                @Override
                public void onPostExecute(String result) {
                    if(result.isEmpty()) {
                        Toast toast = Toast.makeText(getBaseContext(), "Invalid Username or Password", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP + Gravity.CENTER_HORIZONTAL, 0, 50);
                        Log.d("WelcomeActivity", "ResponseCode: " + responseCode);
                        toast.show();
                    } else {
                        JSONObject object;
                        try {
                            object = new JSONObject(result);
                            String golferID = Integer.valueOf(object.getInt("golfer_id")).toString();
                            String clientID = object.getString("client_id");
                            String authKey = object.getString("salt");
                            String currentGolferGroups = object.getString("group_list");
                            // Only the invitation code is optional, defaulting to ""; every other
                            // field uses get* and aborts the login when missing.
                            String HIDInvitationCode = object.optString("invitationCode", "");
                            String organizationCode = object.getString("organization_code");

                            Log.d("WelcomeActivity", "Client ID: " + clientID + ", App Client ID: " + appClientID + " Private app? " + isPrivateApp);

                            // If the client ID doesn't match for a private app, fail login.
                            if (!clientID.equals(appClientID) && isPrivateApp) {
                                Toast toast = Toast.makeText(getBaseContext(), "Invalid Username or Password", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.TOP + Gravity.CENTER_HORIZONTAL, 0, 50);
                                toast.show();
                            } else {

                                SecurePreferences prefs = new SecurePreferences(activity, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
                                prefs.put("golfer_id", golferID);
                                prefs.put("salt", authKey);
                                prefs.put("group_list", currentGolferGroups);
                                prefs.put("organization_code", organizationCode);
                                prefs.put("hid_invitation_code", HIDInvitationCode);

                                // HIDMobileAccess is set up only for golfers who received an
                                // invitation code.
                                if(!HIDInvitationCode.isEmpty()) {
                                    HIDMobileAccess.getInstance(context);
                                }

                                GolferProfileActivity.updateToken(context);

                                Intent intent = new Intent(activity, GolferMainActivity.class);
                                ApplicationPS.getInstance().logEvent("launches", "");
                                startActivity(intent);
                                // Besides the secure preferences, the groups and organization code
                                // are also copied into the ApplicationPS fields.
                                ApplicationPS.getInstance().currentGolferGroups = currentGolferGroups;
                                ApplicationPS.getInstance().currentOrganizationCode = organizationCode;

                                finish();
                            }

                        } catch (Exception e) {
                            Log.d("login", e.toString());
                        }
                    }
                }
            };
            wr.progressMessage = "Validating...";
            wr.execute("golfers/login", "false", "post", obj.toString());
        } catch (Exception e) {
            Log.e("GolferProfileActivity", e.getMessage());
        }
    }

    /**
     * Sends the email as a PUT to golfers/pwreset. An empty response with code 406 tells the user
     * the email is unknown; other empty responses are only logged. A non-empty response shows a
     * confirmation and steps the flipper back to the sign-in panel.
     */
    public void welcomePWResetOK(@SuppressWarnings("UnusedParameters") View view) {
        JSONObject obj = new JSONObject();
        EditText email = (EditText) findViewById(R.id.welcome_password_reset_email);
        try {
            obj.put("email", email.getText());
            Log.d("WelcomeActivity", "Email: " + email.getText());

            final WebRequest wr = new WebRequest(this, getString(R.string.api_base_url)) {
                @Override
                public void onPostExecute(String result) {
                    if(result.isEmpty()) {
                        // Only 406 produces a message for the user; any other failure code leaves
                        // the reset panel open with no message.
                        if (responseCode == 406) {
                            Log.e("WelcomeActivity", "User DNE");
                            Toast toast = Toast.makeText(getBaseContext(), "Specified email does not exist.", Toast.LENGTH_LONG);
                            toast.show();
                        }
                        Log.d("WelcomeActivity", "url: " + this.baseURL);
                        Log.d("WelcomeActivity", "didError: " + this.didError);
                        Log.d("WelcomeActivity", "responseCode: " + this.responseCode);
                    } else {
                        Log.i("WelcomeActivity", result);
                        Toast toast = Toast.makeText(getBaseContext(), "Instructions have been sent to your email address.", Toast.LENGTH_LONG);
                        toast.show();
                        ViewFlipper vf = (ViewFlipper)findViewById(R.id.view_flipper_welcome);
                        vf.showPrevious();
                    }
                }
            };
            wr.progressMessage = "Validating...";
            wr.execute("golfers/pwreset", "false", "put", obj.toString());
        } catch (Exception e) {
            Log.e("WelcomeActivity", e.getMessage());
        }
    }
}
