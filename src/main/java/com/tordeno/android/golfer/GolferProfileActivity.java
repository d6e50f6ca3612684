/*
 * Runs the golfer profile screen, which either creates a new golfer or edits the current one
 * depending on the "is_edit" extra. onCreate decides which form sections are visible from settings
 * flags and from a stored "needsProfileSave" value, and in edit mode starts loading the profile
 * and refreshing the device push token, both asynchronously. validateGolfer checks the form and,
 * when a card number is entered and card payment is enabled, first obtains a Stripe token and then
 * calls saveGolfer. saveGolfer posts or puts the profile JSON and, on a parseable response, clears
 * the forced-save state and either finishes or moves to the main screen. The needsASave field is
 * shared by onCreate, onBackPressed, loadGolfer and saveGolfer.
 */
package com.tordeno.android.golfer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordeno.android.golfer.resource.models.AppInfo;
import com.tordeno.android.location.ApplicationPS;
import com.tordeno.android.util.Common;
import com.tordeno.android.util.HIDMobileAccess;
import com.tordeno.android.util.SecurePreferences;
import com.tordeno.android.util.WebRequest;
import com.tordeno.android.widget.ProgressDialogActivity;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class GolferProfileActivity extends ProgressDialogActivity {
    static final String TAG = "GolferProfileActivity";

    /**
     * Set only from the "is_edit" extra in onCreate and false by default, so a launch without that
     * extra creates a new golfer. It picks put versus post in saveGolfer and whether a successful
     * save finishes or navigates.
     */
    private boolean isEditMode;
    /**
     * True only when the stored "needsProfileSave" string equals "true", ignoring case. While it
     * is set, back presses are ignored and loadGolfer blanks the name and email so they must be
     * re-entered. It is cleared in saveGolfer after a parseable server response.
     */
    private boolean needsASave = false;
    /**
     * Counts taps on the version label and is never reset, so the support dialog opens on the 3rd,
     * 6th, 9th tap and so on.
     */
    int clickCount = 0;

    /**
     * Filled by the Stripe success callback in validateGolfer just before saveGolfer runs. Once
     * set, it stays for any later save from the same activity instance.
     */
    Token stripeCCToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or every view lookup would return
        // null.
        setContentView(R.layout.activity_golfer_profile);

        try {
            // Any exception from hiding the bar is swallowed, including the NullPointerException
            // thrown when there is no support action bar.
            getSupportActionBar().hide();
        } catch (Exception e) {
        }

        // Extras can be null when the activity is launched without any, which is why the check
        // below guards before reading "is_edit".
        Bundle b = getIntent().getExtras();

        // Get STC Parameters
        Intent intent = getIntent();
        String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            data.getQueryParameter("i");
        }

        if (b != null) {
            if (b.containsKey("is_edit")) {
                isEditMode = b.getBoolean("is_edit");
            }
        }

        if (isEditMode) {
            // Both calls start asynchronous requests, so the form is filled in later, when
            // loadGolfer's response arrives, not before onCreate returns.
            loadGolfer();
            updateToken(GolferProfileActivity.this);
        }

        // The share-club flag is read from ApplicationPS by key, with a boolean resource passed
        // alongside. The hint is shown only to new users, never in edit mode.
        boolean isSTCEnabled = ApplicationPS.getInstance().getBool("PacesetterShareClubEnabled", R.bool.is_STC);
        if (!isEditMode && isSTCEnabled) {
            Log.d(TAG, "Showing STC hint to guest");
            // Alert dialog builder
            AlertDialog.Builder STCHint = new AlertDialog.Builder(com.tordeno.android.golfer.GolferProfileActivity.this);
            STCHint.setTitle("Welcome!");
            STCHint.setMessage("Invited by a friend? Return to their message for an easier way to log in.");
            STCHint.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            STCHint.show();
        }


        // Card payment visibility here uses the IsCCEnabled entry from Common's settings.
        // loadGolfer applies the same check again when its response arrives, while validateGolfer
        // reads IsCCEnabled from ApplicationPS instead.
        if (!Common.getSettings(this).getBoolean("IsCCEnabled")) {
            // Hide Payment Info section
            TextView paymentLabel = (TextView) findViewById(R.id.golfer_profile_payment_label);
            LinearLayout paymentSection = (LinearLayout) findViewById(R.id.golfer_profile_payment_section);
            LinearLayout paymentSection2 = (LinearLayout) findViewById(R.id.golfer_profile_payment_section_2);
            paymentLabel.setVisibility(View.GONE);
            paymentSection.setVisibility(View.GONE);
            paymentSection2.setVisibility(View.GONE);
        }


        boolean isHIDClient = ApplicationPS.getInstance().getBool("PacesetterClientHID", R.bool.is_HID);
        Log.d(TAG, String.valueOf(isHIDClient));
        ImageView seosLogo = (ImageView) findViewById(R.id.seos_logo_view);
        // INVISIBLE keeps the logo's space in the layout, unlike the GONE used for the payment
        // rows.
        if (isHIDClient) {
            seosLogo.setVisibility(View.VISIBLE);
            Log.d(TAG, "Show SEOS logo");
        } else {
            seosLogo.setVisibility(View.INVISIBLE);
            Log.d(TAG, "Hide SEOS logo");
        }

        TextView versionView = (TextView) findViewById(R.id.golfer_profile_version);
        final GolferProfileActivity activity = this;
        versionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clickCount++;

                // Every third tap opens the support options
                if (clickCount % 3 == 0) {

                    final AlertDialog.Builder b = new AlertDialog.Builder(GolferProfileActivity.this);
                    b.setTitle("Alert!");
                    b.setMessage("Choose an Option.");
                    b.setNeutralButton("Send Logs", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendLogs();
                            dialog.dismiss();

                        }
                    });
                    b.setPositiveButton("Change Debug Mode", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // The new mode is computed as the inverse of the current flag before
                            // anything changes, so the dialog below already reports the state
                            // being switched to.
                            Boolean newMode = !ApplicationPS.sharedInstance.debugEnabled;

                            AlertDialog.Builder b = new AlertDialog.Builder(GolferProfileActivity.this);
                            b.setTitle("Alert!");
                            b.setMessage("Debug Mode is " + (newMode ? "On" : "Off"));
                            b.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            b.show();

                            // The new flag is applied first, then remote and location config are
                            // fetched again so they reflect it. It is then persisted under
                            // "debug_mode_on", and the toggle is reported.
                            ApplicationPS.sharedInstance.debugEnabled = newMode;
                            ApplicationPS.sharedInstance.getRemoteConfig();
                            ApplicationPS.sharedInstance.getLocationConfig();

                            SharedPreferences sharedpreferences = getSharedPreferences("mypreferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putBoolean("debug_mode_on", newMode);
                            // commit writes synchronously, so the preference is stored before the
                            // report is sent.
                            editor.commit();

                            AppInfo.sendReport(activity, "debug_toggled");

                        }
                    });
                    b.show();
                }


            }
        });

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            // For example, versionCode 42 and versionName "1.2.3" on API 30 give "<app name> -
            // version 42 (1.2.3) on Android 30".
            versionView.setText(getString(R.string.app_name) + " - version " + pInfo.versionCode + " (" + version + ") on Android " + Build.VERSION.SDK_INT);
        } catch (Exception e) {

            Log.e(TAG, e.getMessage());
            // If the package lookup fails, the label is hidden instead of showing partial text.
            versionView.setVisibility(View.GONE);
        }


        // Check whether the user is forced to complete the profile
        SecurePreferences sharedPreferences = new SecurePreferences(GolferProfileActivity.this, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
        // Returns null when the key was never stored, in which case needsASave stays false and no
        // fields are hidden.
        String needsProfileSave = sharedPreferences.getString("needsProfileSave");
        if (needsProfileSave != null) {
            if (needsProfileSave.equalsIgnoreCase("true")) {
                // Global var to show we have forced user to save
                needsASave = true;
                // Req fields we need are hidden
                TextView passwordLabel = (TextView) findViewById(R.id.golfer_profile_password_label);
                EditText passwordText = (EditText) findViewById(R.id.golfer_profile_password);
                TextView zipLabel = (TextView) findViewById(R.id.golfer_profile_zipcode_label);
                EditText zipText = (EditText) findViewById(R.id.golfer_profile_zipcode);
                // validateGolfer still checks the hidden password field for six characters, so
                // this path relies on it holding text. In edit mode loadGolfer's marker text
                // provides it.
                passwordLabel.setVisibility(View.GONE);
                passwordText.setVisibility(View.GONE);
                zipLabel.setVisibility(View.GONE);
                zipText.setVisibility(View.GONE);

                // Custom message, alert dialog
                // Get STC Custom message
                String messageRaw = ApplicationPS.getInstance().getStringJ("PacesetterShareclubEncourage", R.string.stc_encourage);
                String [] messageParts;
                if (messageRaw != null) {
                    // The remote message is expected as "title*message". For example, "Almost
                    // there!*Fill these in" gives the title "Almost there!" and the message "Fill
                    // these in".
                    messageParts = messageRaw.split("\\*");
                } else {
                    // Used only when getStringJ returns null.
                    messageParts = new String[]{"Almost there!", "To access the club, the following fields are required."};
                }
                AlertDialog.Builder STCWelcome = new AlertDialog.Builder(com.tordeno.android.golfer.GolferProfileActivity.this);
                STCWelcome.setTitle(messageParts[0]);
                STCWelcome.setMessage(messageParts[1]);
                STCWelcome.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                STCWelcome.show();


            }
        }


    }

    @Override
    public void onBackPressed() {
        SecurePreferences sharedPreferences = new SecurePreferences(GolferProfileActivity.this, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
        sharedPreferences.getString("needsProfileSave");

        // While a forced save is pending, back presses are swallowed. The flag clears only when
        // saveGolfer's request succeeds.
        if (!needsASave) {
            super.onBackPressed();
        }
    }

    /**
     * Dumps the current log buffer and hands the whole text to emailLogs. Any exception, from
     * starting the process to reading it, is dropped silently and nothing is sent.
     */
    void sendLogs() {
        StringBuffer log = new StringBuffer();
        String separator = System.getProperty("line.separator");

        try {
            // The -d option makes logcat dump and exit, so the readLine loop reaches end of stream
            // instead of blocking. The -v time option adds a timestamp to each line.
            Process process = Runtime.getRuntime().exec("logcat -d -v time");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append(separator);
            }
            emailLogs(log.toString());

        } catch (Exception e) {
        }
    }

    void emailLogs(String logs) {
        Intent email = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to email apps. Recipient,
        // subject and body travel as extras.
        email.setData(Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, "Logs");
        email.putExtra(Intent.EXTRA_TEXT, logs);
        startActivity(Intent.createChooser(email, "Choose an Email client :"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    /**
     * Get the GCM Registration ID
     */
    private String getRegistrationID() {
        SharedPreferences prefs = getSharedPreferences("gcm_preferences", MODE_PRIVATE);
        // An empty string means no registration ID has been stored, and saveGolfer then leaves
        // device_identifier out.
        return prefs.getString("registration_id", "");
    }

    /**
     * Load the golfer profile from the WebService and fill in the form
     */
    private void loadGolfer() {
        // Pointers to the form fields to allow us to update them when JSON response is received
        final EditText golferName = (EditText) findViewById(R.id.golfer_profile_name);
        final EditText golferEmail = (EditText) findViewById(R.id.golfer_profile_email);
        final EditText golferPassword = (EditText) findViewById(R.id.golfer_profile_password);
        final EditText golferZipcode = (EditText) findViewById(R.id.golfer_profile_zipcode);

        final TextView paymentLabel = (TextView) findViewById(R.id.golfer_profile_payment_label);
        final LinearLayout paymentSection = (LinearLayout) findViewById(R.id.golfer_profile_payment_section);
        final LinearLayout paymentSection2 = (LinearLayout) findViewById(R.id.golfer_profile_payment_section_2);

        final GolferProfileActivity activity = this;

        // Setup a WebRequest and override the onPostExecute method
        WebRequest request = new WebRequest(this, getString(R.string.api_base_url)) {
            @Override
            public void onPostExecute(String result) {
                // The request completed
                Log.i("Result:", result);
                try {
                    // Everything below sits in one try block. A missing key makes getString throw,
                    // which skips all remaining steps, including the payment visibility update,
                    // and only logs the error.
                    JSONObject golfer = new JSONObject(result);

                    // optString returns "" for a missing code, so an empty value is stored and HID
                    // setup is skipped.
                    String HIDInvitationCode = golfer.optString("invitationCode", "");

                    SecurePreferences sharedPreferences = new SecurePreferences(GolferProfileActivity.this, "secure-preferences", "SECURE_PREFERENCES_KEY", true);

                    // group_list is stored first with getString, so if it is absent nothing at all
                    // is stored.
                    sharedPreferences.put("group_list", golfer.getString("group_list"));
                    sharedPreferences.put("organization_code", golfer.getString("organization_code"));
                    sharedPreferences.put("hid_invitation_code", HIDInvitationCode);

                    // Initialize HID mobile access when an invitation code is present
                    if (!HIDInvitationCode.isEmpty()) {
                        // Called only for its side effect; the returned instance is not kept.
                        HIDMobileAccess.getInstance(context);
                    }

                    if (!needsASave) {
                        // First and last name are joined with one space. saveGolfer splits on
                        // spaces, so "Ann Lee" comes back as first "Ann" and last "Lee".
                        golferName.setText(String.format("%s %s", golfer.getString("first_name"), golfer.getString("last_name")));
                        golferEmail.setText(golfer.getString("email"));
                    } else {
                        golferName.setText("");
                        golferEmail.setText("");
                    }

                    golferZipcode.setText(golfer.getString("postal_code"));
                    // The field is filled with fixed marker text. saveGolfer omits the password
                    // when the field still holds exactly this text, so an untouched field leaves
                    // the password unchanged. The text is also long enough to pass
                    // validateGolfer's six-character check.
                    golferPassword.setText("thisisnotanewpass");


                    // A stored card is only announced, and its OK handler does nothing beyond
                    // closing. Entering a new card replaces the token on the next save.
                    if (!golfer.isNull("stripe_token") && Common.getSettings(context).getBoolean("IsCCEnabled")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        builder.setMessage("We have a credit card on file for you. Please enter a new card if you wish to use it instead.")
                                .setTitle("Payment Method")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                    if (Common.getSettings(context).getBoolean("IsCCEnabled")) {
                        paymentLabel.setVisibility(View.VISIBLE);
                        paymentSection.setVisibility(View.VISIBLE);
                        paymentSection2.setVisibility(View.VISIBLE);
                    } else {
                        paymentLabel.setVisibility(View.GONE);
                        paymentSection.setVisibility(View.GONE);
                        paymentSection2.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    Log.i("Cancelled", e.toString());
                }
            }

            @Override
            protected void onCancelled(String s) {
                super.onCancelled(s);
            }
        };
        // The progress message must be set before execute for the request to show it.
        request.progressMessage = "Loading...";

        // Execute the request
        String path = String.format("golfers/%s", Common.getGolferID(this));
        // The path is "golfers/<id>". saveGolfer passes "true" for paths that include the golfer
        // ID and "false" for the creation post.
        request.execute(path, "true", "get");
    }

    /**
     * Builds the profile JSON from the form and sends it as a put (edit) or a post (new golfer).
     * The forced-save flag is cleared once the server accepts the save.
     */
    public void saveGolfer() {
        // Pointers to the form fields
        final EditText golferName = (EditText) findViewById(R.id.golfer_profile_name);
        final EditText golferEmail = (EditText) findViewById(R.id.golfer_profile_email);
        final EditText golferPassword = (EditText) findViewById(R.id.golfer_profile_password);
        final EditText golferZipcode = (EditText) findViewById(R.id.golfer_profile_zipcode);

        try {
            // Create JSONObject and populate it with form values
            JSONObject golfer = new JSONObject();
            // Splitting on single spaces gives "Ann Lee" → first "Ann", last "Lee", and "Ann" →
            // "Ann" for both. "Mary Ann Lee" gives first "Mary" and last "Ann", and later words
            // are dropped.
            String[] golferNameParts = golferName.getText().toString().split(" ");
            golfer.put("client_id", getString(R.string.client_id));
            golfer.put("first_name", golferNameParts[0]);

            if (golferNameParts.length > 1) {
                golfer.put("last_name", golferNameParts[1]);
            } else {
                // Incase we don't have a last name
                golfer.put("last_name", golferNameParts[0]);
            }


            golfer.put("email", golferEmail.getText());
            golfer.put("postal_code", golferZipcode.getText());
            // device_type_id and handicap are sent as fixed values on every save.
            golfer.put("device_type_id", 2);
            golfer.put("handicap", 18);

            // The password is sent only when the field differs from the marker text loadGolfer
            // wrote, so a new golfer's typed password is always included.
            if (!golferPassword.getText().toString().equals("thisisnotanewpass")) {
                golfer.put("password", golferPassword.getText());
            }

            // Present only when validateGolfer obtained a card token before this call.
            if (stripeCCToken != null) {
                golfer.put("stripe_token", stripeCCToken.getId());
            }

            // GCM SETUP
            String registrationID = getRegistrationID();
            if (!registrationID.equals("")) {
                golfer.put("device_identifier", registrationID);
            }

            Log.d(TAG, "Saving golfer profile");

            final GolferProfileActivity activity = this;
            // Create a new WebRequest and override the onPostExecute method
            WebRequest request = new WebRequest(this, getString(R.string.api_base_url)) {
                @Override
                public void onPostExecute(String result) {
                    // responseCode is a field of WebRequest and is read here before parsing.
                    Log.d(TAG, "Response code: " + responseCode);

                    // The request completed
                    // Determine if this was an update or new golfer
                    try {
                        // A result that is not a JSON object throws and jumps to the catch block.
                        // The forced-save flag and navigation therefore change only when the body
                        // parses.
                        JSONObject response = new JSONObject(result);

                        // Clear the forced-save flag
                        if (needsASave) {
                            SecurePreferences sharedPreferences = new SecurePreferences(GolferProfileActivity.this, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
                            // The stored value is set to "false" so the next onCreate does not
                            // force the save again, and the field is cleared so back presses work
                            // from now on.
                            sharedPreferences.put("needsProfileSave", "false");
                            needsASave = false;
                        }
                        if (isEditMode) {
                            // Finish the current activity -- back to original activity
                            activity.finish();
                        } else {
                            // The numeric id is stored as text, for example 1234 becomes "1234",
                            // alongside the salt in secure preferences.
                            String golferID = Integer.valueOf(response.getInt("id")).toString();
                            String salt = response.getString("salt");

                            SecurePreferences sharedPreferences = new SecurePreferences(GolferProfileActivity.this, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
                            sharedPreferences.put("golfer_id", golferID);
                            sharedPreferences.put("salt", salt);



                            // Include the New Golfer's proof of membership in other groups, if any
                            String groupList = response.getString("group_list");
                            sharedPreferences.put("group_list", groupList);
                            // The group list is also kept in memory on ApplicationPS for the
                            // current session.
                            ApplicationPS.getInstance().currentGolferGroups = groupList;

                            // Prevent back out of the Golfer Main screen
                            Intent i = new Intent(activity, GolferMainActivity.class);
                            // CLEAR_TOP together with finish keeps this screen and the activities
                            // above the main screen off the back stack.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            GolferProfileActivity.this.startActivity(i);
                            activity.finish();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        // Duplicate email detection by resource.  HTTP 409 - Conflict
                        if ("".equals(result) && responseCode == 409) {
                            Toast.makeText(activity, "Email already exists, please log in.", Toast.LENGTH_LONG).show();
                            Log.d(TAG, "Failed to create user - duplicate email.");
                            Intent i = new Intent(activity, WelcomeActivity.class);
                            GolferProfileActivity.this.startActivity(i);
                        }
                    }
                }
            };
            request.progressMessage = "Saving...";

            // Edits are sent as a put to "golfers/<id>" and new golfers as a post to "golfers".
            if (isEditMode) {
                String path = String.format("golfers/%s", Common.getGolferID(this));
                request.execute(path, "true", "put", golfer.toString());
            } else {
                request.execute("golfers", "false", "post", golfer.toString());
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Entry point for submitting the form. The name, email and password checks run in order, and
     * only the first failing one shows a toast.
     */
    public void validateGolfer(View view) {
        // Pointers to the form fields
        final EditText golferName = (EditText) findViewById(R.id.golfer_profile_name);
        final EditText golferEmail = (EditText) findViewById(R.id.golfer_profile_email);
        final EditText golferPassword = (EditText) findViewById(R.id.golfer_profile_password);

        final EditText paymentCCNumber = (EditText) findViewById(R.id.golfer_profile_payment);
        final EditText paymentCVC = (EditText) findViewById(R.id.golfer_profile_payment_cvc);
        final EditText paymentExpiry = (EditText) findViewById(R.id.golfer_profile_payment_expiry);

        boolean isReady = true;
        String[] dateParts;
        Card card;

        if (golferName.getText().toString().equals("")) {
            Toast.makeText(this, "Name is required", Toast.LENGTH_LONG).show();
            isReady = false;
        } else if (golferEmail.getText().toString().equals("")) {
            Toast.makeText(this, "Email is required", Toast.LENGTH_LONG).show();
            isReady = false;
        } else if (golferPassword.getText().toString().length() < 6) {
            Toast.makeText(this, "Password must be at least 6 characters", Toast.LENGTH_LONG).show();
            isReady = false;
        }

        // The card path runs only when the basic fields are valid, a card number is entered and
        // ApplicationPS reports card payment enabled. Otherwise a valid form is saved directly.
        if (isReady && !paymentCCNumber.getText().toString().equals("") && ApplicationPS.getInstance().getBool("IsCCEnabled", R.bool.cc_enabled)) {
            // Validate the card info through Stripe
            dateParts = paymentExpiry.getText().toString().split("/");
            try {
                card = new Card(paymentCCNumber.getText().toString(),
                        Integer.valueOf(dateParts[0]),
                        Integer.valueOf(dateParts[1]),
                        paymentCVC.getText().toString());

                // Create the token against the Stripe API
                Stripe stripe = new Stripe(getString(R.string.stripe_key));
                final GolferProfileActivity activity = this;
                // Token creation is asynchronous. On success the token is kept in stripeCCToken
                // and saveGolfer runs. On error only a toast is shown and nothing is saved.
                stripe.createToken(card, new TokenCallback() {
                    public void onSuccess(Token token) {
                        stripeCCToken = token;

                        // Save the golfer
                        activity.saveGolfer();
                    }

                    public void onError(Exception error) {
                        Toast.makeText(activity, "Error with credit card info", Toast.LENGTH_LONG).show();
                    }
                });

            } catch (Exception e) {
                // Create will fail if any of the parameters are invalid (like expiry dates that don't exist)
                Toast.makeText(this, "Error validating credit card", Toast.LENGTH_LONG).show();
            }
        } else if (isReady) {
            // Save the Golfer
            saveGolfer();
        }
    }

    /**
     * Sends the device push token for the current golfer to "golfers/<id>/devicetoken" as a put,
     * and only logs the response code. It returns true whether or not building or sending the
     * request fails, since exceptions are caught and the request finishes later.
     */
    static boolean updateToken(Context c) {
        JSONObject golfer = new JSONObject();
        try {
            golfer.put("course_id", ApplicationPS.getInstance().getStringJ("PacesetterCourseID", R.string.course_id));
            golfer.put("client_id", ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id));
            golfer.put("device_type_id", 2);
            // Being static, it reads the registration ID through the passed context. When none is
            // stored, an empty device_token is sent.
            String registrationID = c.getSharedPreferences("gcm_preferences", MODE_PRIVATE).getString("registration_id", "");
            golfer.put("device_token", registrationID);
            Log.d(TAG, "registrationID: " + registrationID);

            WebRequest request = new WebRequest(c, c.getString(R.string.api_base_url)) {
                @Override
                public void onPostExecute(String result) {

                    Log.d(TAG, "Successfully updated token.  responseCode: " + responseCode);
                }
            };
            request.progressMessage = "Saving...";
            String path = String.format("golfers/%s/devicetoken", Common.getGolferID(c));
            request.execute(path, "true", "put", golfer.toString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return true;
    }
}
