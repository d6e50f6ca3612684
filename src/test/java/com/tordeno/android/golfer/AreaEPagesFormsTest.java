/*
 * Exercises the remaining side-menu features end to end under Robolectric against the in-process
 * club server: messages, feedback with a photo, forms, the membership card, plain and signed web
 * pages, documents shown as PDF, score posting, a panorama and sharing. setUp starts the server,
 * signs in and builds the main screen once for each test. Tests then tap an entry with helpers
 * shared from AreaEFoodBeverageTest, take the dialog or screen the app produced, and check both
 * what is shown and what the server logged under "messages". Several tests first edit server state
 * under its lock to force a refusal or add a list entry.
 */
package com.tordeno.android.golfer;

import static com.tordeno.android.golfer.AreaEFoodBeverageTest.home;
import static com.tordeno.android.golfer.AreaEFoodBeverageTest.log;
import static com.tordeno.android.golfer.AreaEFoodBeverageTest.next;
import static com.tordeno.android.golfer.AreaEFoodBeverageTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordeno.android.AppTestSupport;

import clubserver.ClubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Messaging, feedback, forms, membership card, web and PDF pages, documents, GHIN, VR and sharing (J21-J28). */
@RunWith(RobolectricTestRunner.class)
public class AreaEPagesFormsTest {
    private GolferMainActivity home;

    @Before
    public void setUp() {
        // Order matters: the main screen is built only after the server runs and the golfer is
        // signed in, so its menu loads for that member.
        AppTestSupport.startServer();
        AppTestSupport.signIn();
        home = home();
    }

    private static AlertDialog dialog() {
        // settle runs first so a dialog raised by a pending request exists. If no new dialog
        // appeared, the latest one returned is an older dialog.
        AppTestSupport.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** The URL handed to the WebView that fills a screen built in code. */
    private static String loaded(android.app.Activity activity) {
        // Takes the first child of the screen's content root to be a WebView; any other view there
        // makes the cast fail.
        return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void messageChecksAvailabilityThenSends() throws Exception {
        tap(home, "Pro Shop");
        // The compose dialog's custom view is the EditText for the message body.
        AlertDialog compose = dialog();
        ((EditText) shadowOf(compose).getView()).setText("Please regrip my driver");
        compose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();

        JSONObject sent = log("messages").getJSONObject(0);
        assertEquals("json", sent.getString("format"));
        assertEquals("Pro Shop Message", sent.getString("subject"));
        assertEquals("Please regrip my driver", sent.getString("message"));
        assertEquals("proshop", sent.getString("with"));
        // The expected toast joins the title and body with no separator, and the assertion pins
        // exactly that text.
        assertEquals("Thank youWe got your message", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unavailableRecipientIsToldAndNothingSent() throws Exception {
        synchronized (ClubServer.state()) {
            // Putting staff entry 2 off duty makes the pro shop unavailable, so the app reports it
            // closed and sends nothing.
            ClubServer.state().getJSONArray("staff").getJSONObject(2).put("on_duty", false);
        }
        tap(home, "Pro Shop");
        AlertDialog told = dialog();
        assertEquals("The pro shop is closed", message(told));
        assertEquals(0, log("messages").length());
    }

    /** A message the server refuses is not reported as sent. */
    @Test
    public void refusedMessageIsNotReportedAsSent() throws Exception {
        tap(home, "Pro Shop");
        AlertDialog compose = dialog();
        // The salt changes after the dialog opens but before sending, so the server refuses the
        // request. The app must then show the failure toast, and nothing is logged.
        synchronized (ClubServer.state()) {
            ClubServer.state().getJSONArray("golfers").getJSONObject(0).put("salt", "renewed"); // the club renewed the member's key
        }
        ((EditText) shadowOf(compose).getView()).setText("Please regrip my driver");
        compose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();
        assertEquals("Your message could not be sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, log("messages").length());
    }

    @Test
    public void configurableMessageSendsTheChosenOption() throws Exception {
        tap(home, "Range Balls");
        // Choosing item 1 sends "Bucket: Medium" to the range, and the app shows the reply message
        // in a new dialog.
        shadowOf(dialog()).clickOnItem(1);
        AlertDialog reply = dialog();
        assertEquals("Your bucket is on its way", message(reply));
        JSONObject sent = log("messages").getJSONObject(0);
        assertEquals("Bucket: Medium", sent.getString("message"));
        assertEquals("range", sent.getString("with"));
    }

    /** Answers the gallery's query for a picked image with the path of a file on this machine. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the provider is registered. Every query returns one row whose
         * DATA column holds this path, whatever the URI; the other operations do nothing.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void feedbackWithPhotoIsSentMultipart() throws Exception {
        tap(home, "Feedback");
        FeedbackDialogActivity feedback = next(home, FeedbackDialogActivity.class);
        EditText name = (EditText) feedback.findViewById(R.id.feedback_field_a);
        assertEquals("Your name", name.getHint().toString());
        // Sending with the name empty marks the field with an error before any photo is attached.
        feedback.findViewById(R.id.feedback_send_button).performClick();
        assertNotNull(name.getError());

        // The five bytes written here are what the server reports as the picture's size.
        File photo = File.createTempFile("course", ".png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4, 5});
        Gallery.path = photo.getAbsolutePath();
        // Registering under MediaStore's authority makes the app's lookup of the picked image URI
        // resolve through Gallery to the temp file.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        feedback.findViewById(R.id.feedback_photo_button).performClick();
        // The photo button starts a pick for result; feeding back a media URI for image 7 makes
        // the app query Gallery for its path.
        Intent pick = shadowOf(feedback).getNextStartedActivityForResult().intent;
        shadowOf(feedback).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        name.setText("Taylor");
        ((EditText) feedback.findViewById(R.id.feedback_field_b)).setText("Greens are fast");
        feedback.findViewById(R.id.feedback_send_button).performClick();

        assertEquals("Thank you for your feedback", message(dialog()));
        JSONObject sent = log("messages").getJSONObject(0);
        assertEquals("multipart", sent.getString("format"));
        assertEquals("Feedback Message", sent.getString("subject"));
        assertEquals("manager", sent.getString("with"));
        assertTrue(sent.getString("message").contains("Your name: Taylor"));
        assertTrue(sent.getString("message").contains("Comments: Greens are fast"));
        assertEquals(photo.getName(), sent.getJSONObject("picture").getString("filename"));
        assertEquals(5, sent.getJSONObject("picture").getInt("size"));
    }

    @Test
    public void formRefusesMissingRequiredFieldThenSends() throws Exception {
        tap(home, "Lesson Form");
        PTFormsActivity form = next(home, PTFormsActivity.class);
        // An empty form is refused with a required-field message, and nothing reaches the server.
        form.findViewById(R.id.send_button).performClick();
        assertEquals("Name (Required) is a required field", message(dialog()));
        assertEquals(0, log("messages").length());

        ((EditText) form.findViewById(0)).setText("Taylor");
        for (int field = 1; field <= 3; field++) ((Spinner) form.findViewById(field)).setSelection(1);
        form.findViewById(R.id.send_button).performClick();

        assertEquals("Your request was sent.", message(dialog()));
        JSONObject sent = log("messages").getJSONObject(0);
        assertEquals("multipart", sent.getString("format"));
        assertEquals("'Lesson Request' Form", sent.getString("subject"));
        assertEquals("pro", sent.getString("with"));
        assertTrue(sent.getString("message").contains("Name: Taylor"));
        assertTrue(sent.getString("message").contains("Level: Beginner"));
        assertTrue(sent.getString("message").contains("Time: 8:00 AM"));
    }

    @Test
    public void membershipCardShowsMemberAndBarcode() {
        tap(home, "Membership Card");
        DigitalMembershipActivity card = next(home, DigitalMembershipActivity.class);
        assertEquals("Taylor Green", ((TextView) card.findViewById(R.id.memberNameText)).getText().toString());
        assertEquals("M1001", ((TextView) card.findViewById(R.id.memberNumText)).getText().toString());
        assertNotNull(((android.widget.ImageView) card.findViewById(R.id.barcodeImage)).getDrawable());
    }

    @Test
    public void urlAndSignedUrlReachTheWebView() throws Exception {
        tap(home, "Club Website");
        GolferWebView page = next(home, GolferWebView.class);
        // A plain URL entry is loaded unchanged.
        assertEquals("https://example.com/", shadowOf((WebView) page.findViewById(R.id.mWebView)).getLastLoadedUrl());

        tap(home, "Tee Sheet");
        String url = shadowOf((WebView) next(home, GolferWebView.class).findViewById(R.id.mWebView)).getLastLoadedUrl();
        // The URL is trimmed before parsing, but the next checks run on the raw text, so a line
        // break anywhere fails them.
        Uri signed = Uri.parse(url.trim());
        assertTrue(url.startsWith("https://example.com/teesheet?club=demo&golfer_id=1001&timestamp="));
        assertEquals("no line break in the URL", -1, url.indexOf('\n'));
        // Recomputes the signature as HMAC-SHA1 over the golfer id, a newline and the URL's
        // timestamp, then Base64-encodes it.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("SIGNATURE_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(
                mac.doFinal(("1001\n" + signed.getQueryParameter("timestamp")).getBytes(StandardCharsets.UTF_8)));
        // Adding 11 skips the text "&signature=", which is 11 characters long. Replacing "%2b"
        // undoes the percent-encoding of plus signs from Base64.
        assertEquals(expected, url.substring(url.indexOf("&signature=") + 11).trim().replace("%2b", "+"));
    }

    /** Documents: a PDF is downloaded and its pages shown in the PDF view; a file that is not a PDF reaches onError. */
    @Test
    public void memberDocumentPdfIsShownInThePdfView() throws Exception {
        synchronized (ClubServer.state()) {
            // Adds a third document whose file is not a PDF, though its URL asks for one; item 2
            // below opens it.
            ClubServer.state().getJSONArray("golfers").getJSONObject(0).getJSONArray("documents")
                    .put(new JSONObject().put("title", "Old Rules").put("url", "/files/dress_code.png?as=pdf"));
        }
        tap(home, "Documents");
        shadowOf(dialog()).clickOnItem(0);
        GolferWebView page = next(home, GolferWebView.class);
        // For a PDF the web view is hidden and the PDF view holds two children, the second a
        // TextView reading "2".
        assertEquals(View.GONE, page.findViewById(R.id.mWebView).getVisibility());
        ViewGroup pdfView = (ViewGroup) page.findViewById(R.id.pdfWebView);
        assertEquals(2, pdfView.getChildCount());
        assertEquals("2", ((TextView) pdfView.getChildAt(1)).getText().toString());

        tap(home, "Documents");
        shadowOf(dialog()).clickOnItem(2);
        next(home, GolferWebView.class);
        // The failure shows only in the log under the screen's tag, so the test searches the log
        // for the onError line.
        assertTrue(ShadowLog.getLogsForTag("GolferWebView").stream().anyMatch(item -> item.msg.equals("onError: Not a PDF document")));
    }

    /** A document title may hold a comma and a colon; the list shows it and opens its link. */
    @Test
    public void memberDocumentTitleWithACommaIsListed() throws Exception {
        synchronized (ClubServer.state()) {
            // Appended third, so it appears as dialog item 2; the title's comma and colon must
            // survive into the list text.
            ClubServer.state().getJSONArray("golfers").getJSONObject(0).getJSONArray("documents")
                    .put(new JSONObject().put("title", "Rules, 2024: Course").put("url", "https://example.com/rules"));
        }
        tap(home, "Documents");
        AlertDialog list = dialog();
        assertEquals("Rules, 2024: Course", shadowOf(list).getItems()[2].toString());
        shadowOf(list).clickOnItem(2);
        // Tapping the entry passes its link as the url extra.
        assertEquals("https://example.com/rules", next(home, GolferWebView.class).getIntent().getStringExtra("url"));
    }

    @Test
    public void ghinPostOpensWithTheMembersNumbers() {
        tap(home, "Post a Score");
        GHINPostWebView ghin = next(home, GHINPostWebView.class);
        // The loaded URL must carry the member's number and last name as query parameters.
        Uri url = Uri.parse(loaded(ghin));
        assertEquals("1234567", url.getQueryParameter("ghinNumber"));
        assertEquals("Green", url.getQueryParameter("lastName"));
    }

    @Test
    public void vrShowsThePanoramaPage() {
        tap(home, "Virtual Tour");
        assertEquals("https://example.com/pano.jpg", loaded(next(home, VRPanoActivity.class)));
    }

    @Test
    public void shareClubCreatesUserAndSharesTheLink() throws Exception {
        tap(home, "Share the Club");
        // The first share choice makes the app create a user on the server; settle waits for that
        // before the share intent is read.
        shadowOf(dialog()).clickOnItem(0);
        AppTestSupport.settle();
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        JSONArray golfers;
        synchronized (ClubServer.state()) {
            golfers = ClubServer.state().getJSONArray("golfers");
        }
        // The newly created user is taken to be the last golfer in the server's list.
        String identifier = golfers.getJSONObject(golfers.length() - 1).getString("user_identifier");
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("demo/l/" + identifier));
        File banner = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "stc_banner.png");
        assertEquals("\u0089PNG", new String(Files.readAllBytes(banner.toPath()), 0, 4, StandardCharsets.ISO_8859_1));
        // The stream extra must be the FileProvider URI for the banner under this authority.
        assertEquals(FileProvider.getUriForFile(home, "com.tordeno.android.golfer.com.tordeno.android.golfer.provider", banner),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
