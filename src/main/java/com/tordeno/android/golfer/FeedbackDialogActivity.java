/*
 * Collects feedback from two configurable text fields and an optional gallery photo, with labels,
 * required and hidden flags, title and confirmation text all read from the launching intent's
 * extras. The send button validates required fields and the photo, joins the visible fields into
 * one message, and passes it with the photo file to Communicate.sendFeedbackMessage. It then shows
 * a confirmation dialog whose OK closes the screen. onActivityResult stores the picked photo that
 * the send handler reads.
 */
package com.tordeno.android.golfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tordeno.android.util.Communicate;

import java.io.File;

/**
 * Feedback form opened by the side menu's "feedback" action: two text fields whose placeholders,
 * required and hidden flags come from the menu config, and an optional photo picked from the
 * gallery. Sent through Communicate.sendFeedbackMessage.
 */
public class FeedbackDialogActivity extends Activity {

    static final int PICK_PHOTO = 1;
    /**
     * Null until a gallery pick returns a path; a later pick replaces it.
     */
    private File photo;
    private Button photoButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_dialog);
        // Captured for the click handlers, which read the require flags, recipient and
        // confirmation text only at send time.
        final Bundle extras = getIntent().getExtras();
        setTitle(extras.getString("title"));

        final EditText fieldA = (EditText) findViewById(R.id.feedback_field_a);
        final EditText fieldB = (EditText) findViewById(R.id.feedback_field_b);
        photoButton = (Button) findViewById(R.id.feedback_photo_button);
        fieldA.setHint(extras.getString("aPlaceholder", ""));
        fieldB.setHint(extras.getString("bPlaceholder", ""));
        if (extras.getBoolean("aHide", false)) fieldA.setVisibility(View.GONE);
        if (extras.getBoolean("bHide", false)) fieldB.setVisibility(View.GONE);
        if (extras.getBoolean("hidePhoto", false)) photoButton.setVisibility(View.GONE);

        photoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO);
            }
        });
        findViewById(R.id.feedback_cancel_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.feedback_send_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Because || stops early, a blank required first field returns before the second
                // is checked, so only the first gets an error mark.
                if (missing(fieldA, extras.getBoolean("aRequire", false))
                        || missing(fieldB, extras.getBoolean("bRequire", false))) {
                    return;
                }
                // A hidden photo button exempts the photo even when photoRequire is set.
                if (extras.getBoolean("photoRequire", false) && photoButton.getVisibility() == View.VISIBLE && photo == null) {
                    Toast.makeText(FeedbackDialogActivity.this, "Please add a photo.", Toast.LENGTH_LONG).show();
                    return;
                }
                String message = "";
                // Hidden fields are skipped; for example, a visible field with hint Name and text
                // Bo adds "Name: Bo" followed by a CRLF, a space and another CRLF.
                for (EditText field : new EditText[]{fieldA, fieldB}) {
                    if (field.getVisibility() == View.VISIBLE) {
                        message += field.getHint() + ": " + field.getText().toString() + "\r\n \r\n";
                    }
                }
                // An exception from sending is only printed, and the confirmation below is shown
                // either way.
                try {
                    Communicate.sendFeedbackMessage(extras.getString("who"), FeedbackDialogActivity.this, message, photo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new AlertDialog.Builder(FeedbackDialogActivity.this)
                        .setTitle(extras.getString("title"))
                        .setMessage(extras.getString("customConfirm", "Thank you for your feedback."))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        });
    }

    /** A visible required field left blank gets an error and stops the send. */
    private boolean missing(EditText field, boolean required) {
        // Whitespace-only text counts as blank, and a hidden field never fails, whatever its
        // require flag.
        if (required && field.getVisibility() == View.VISIBLE && field.getText().toString().trim().isEmpty()) {
            field.setError(field.getHint() + " is a required field");
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or one with no URI, leaves any earlier photo in place.
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The content URI is turned into a file path, and the button then shows the file name
            // in place of its label.
            photo = new File(Communicate.getRealPathFromURI(this, data.getData()));
            photoButton.setText(photo.getName());
        }
    }
}
