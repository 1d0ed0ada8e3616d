/*
 * Robolectric tests that drive MainActivity through its views, dialogs and started intents, then
 * check the screen, SharedPreferences and the Firebase database. setUp signs out and wipes the
 * database root, so each test starts signed out with no data. Helpers are used in order: inbox
 * before launch, so the provider and permission exist when the activity first looks for a code,
 * then signIn feeds a Google account back as an activity result. db is static and SMSReceiverTest
 * uses it as well.
 */
package com.talterel.codesender;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.karumi.dexter.PermissionToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String EMAIL = "ann@example.com";
    /**
     * The expected node name assumes the app hashes the email followed by this same suffix; any
     * other suffix makes every db check miss.
     */
    static final String NODE = "users/" + StaticTools.md5(EMAIL + "SALT_PLACEHOLDER");
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** The phone's SMS inbox, holding one message received now. */
    public static class Inbox extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider itself; inbox sets it before the
         * activity queries.
         */
        static String body;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"body", "date"});
            // The date is always now, so the row passes the five-minute age check. The URI,
            // projection and order are ignored, and the cursor has just this one row.
            cursor.addRow(new Object[]{body, System.currentTimeMillis()});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FirebaseAuth.getInstance().signOut();
        // Writing null at the root deletes everything written by earlier tests.
        FirebaseDatabase.getInstance().getReference().setValue(null);
    }

    private void inbox(String body, boolean readSmsGranted) {
        Inbox.body = body;
        Robolectric.setupContentProvider(Inbox.class, "sms");
        if (readSmsGranted) {
            // When not granted, getLatestSMSCodeIfExists returns "" before querying.
            shadowOf(app).grantPermissions(android.Manifest.permission.READ_SMS);
        }
    }

    private void launch() {
        // setup() runs create, start, resume and makes the activity visible; idle then runs what
        // those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        shadowOf(app.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static Object db(String path) {
        // Reads synchronously: the callback must have run by the time
        // addListenerForSingleValueEvent returns, since the array is read straight after; an empty
        // path gives null.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            public void onCancelled(DatabaseError error) {}
        });
        return value[0];
    }

    private void tap(int id) {
        // Sets the pressed state first, as a finger would, before the click.
        view(id).setPressed(true);
        view(id).performClick();
    }

    private AlertDialog dialog() {
        // The latest dialog shown; the cast fails if it is not a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) {
        // getButton gives null when the dialog lacks that button, which makes this line throw.
        dialog().getButton(button).performClick();
        idle();
    }

    private void assertOpened(String url) {
        // Each call consumes one started intent, so earlier starts must already have been taken or
        // the wrong one is checked.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private void signIn() {
        view(R.id.loginCardView).performClick();
        // Consumes the intent started for result by the login card, which is handed back as the
        // request below.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // GoogleSignIn.getSignedInAccountFromIntent builds the account from these four extras, and
        // it needs email to be present.
        Intent account = new Intent().putExtra("id", "g1").putExtra("email", EMAIL).putExtra("displayName", "Ann").putExtra("photoUrl", "file:///ann.png");
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, account);
        idle();
    }

    @Test
    public void startsSignedOut() {
        launch();
        assertEquals(View.VISIBLE, view(R.id.loginCardView).getVisibility());
        assertEquals(View.GONE, view(R.id.loggedInUI).getVisibility());
        // On a fresh install the clipboard switch shows on and the SMS switch off.
        assertTrue(((Checkable) view(R.id.switch1Clipboard)).isChecked());
        assertFalse(((Checkable) view(R.id.switch2SMS)).isChecked());
        assertEquals(View.VISIBLE, view(R.id.notifyStandAloneCardView).getVisibility());
        // With no code found at launch, the send row is hidden and its button disabled.
        assertEquals(View.GONE, view(R.id.custom_send).getVisibility());
        assertFalse(view(R.id.custom_code_btn).isEnabled());
    }

    @Test
    public void clipboardSwitchStoresFlagAndStopsWatching() {
        launch();
        tap(R.id.switch1Clipboard);
        // The tap stores false under the clipboard switch key, whose default is true.
        assertFalse(app.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean(MainActivity.SWITCH_CPB_ENABLED, true));
        assertEquals(app.getString(R.string.serviceInfoOff), text(R.id.helpTextBottom));
        // Copied while watching is off, so getPotentialMemoryCode gives "" and the resume finds
        // nothing to show.
        StaticTools.setClipboard(app, "code 482913");
        controller.pause().resume();
        assertEquals(View.GONE, view(R.id.custom_send).getVisibility());
        // Switching back on starts watching with an empty pending code; the copy after it fires
        // the listener and stores 482913.
        tap(R.id.switch1Clipboard);
        assertEquals(app.getString(R.string.serviceInfoOn), text(R.id.helpTextBottom));
        StaticTools.setClipboard(app, "code 482913");
        assertEquals("482913", CodeClipboardManager.getPotentialMemoryCode(app));
    }

    @Test
    public void copiedCodeShowsOnReturnOverInboxCode() {
        // The inbox holds 735102 and the clipboard 482913; on resume the copied code is the one
        // shown, labelled as from the clipboard.
        inbox("Your verification code is 735102", true);
        launch();
        StaticTools.setClipboard(app, "Your login code: 482913.");
        controller.pause().resume();
        assertEquals(View.VISIBLE, view(R.id.custom_send).getVisibility());
        assertEquals("482913", text(R.id.custom_code_text));
        assertEquals(app.getString(R.string.autodetected_password_clipboard), text(R.id.autodetect_clipboard_label));
    }

    @Test
    public void inboxCodeShowsAndRepeatSaysRetry() {
        inbox("Your verification code is 735102", true);
        launch();
        // At launch the inbox code is shown with the SMS label; on the next resume the same code
        // gets the retry label.
        assertEquals("735102", text(R.id.custom_code_text));
        assertEquals(app.getString(R.string.autodetected_password_sms), text(R.id.autodetect_clipboard_label));
        controller.pause().resume();
        assertEquals(app.getString(R.string.autodetected_password_retry), text(R.id.autodetect_clipboard_label));
    }

    @Test
    public void inboxIsNotReadWithoutPermission() {
        inbox("Your verification code is 735102", false);
        launch();
        assertEquals(View.GONE, view(R.id.custom_send).getVisibility());
    }

    @Test
    public void sendWritesCodeAndRestsThreeSeconds() {
        launch();
        signIn();
        ((TextView) view(R.id.custom_code_text)).setText("12");
        // A two-digit entry is rejected: nothing is written under the node and the button stays
        // enabled.
        view(R.id.custom_code_btn).performClick();
        assertNull(db(NODE + "/code"));
        assertTrue(view(R.id.custom_code_btn).isEnabled());
        ((TextView) view(R.id.custom_code_text)).setText("735102");
        // A valid code is written to NODE/code/code and the button is disabled until three seconds
        // of looper time have passed.
        view(R.id.custom_code_btn).performClick();
        assertEquals("735102", db(NODE + "/code/code"));
        assertFalse(view(R.id.custom_code_btn).isEnabled());
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(view(R.id.custom_code_btn).isEnabled());
    }

    @Test
    public void smsSwitchIsRevertedAndOffersDownload() {
        launch();
        // The tap does not leave the SMS switch on; a dialog opens, and its neutral button opens
        // the download page on the default site.
        tap(R.id.switch2SMS);
        assertFalse(((Checkable) view(R.id.switch2SMS)).isChecked());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertOpened("https://downloads.example/download.html");
    }

    @Test
    public void signInCreatesUserOnceAndShowsSignedIn() {
        launch();
        signIn();
        assertEquals(View.VISIBLE, view(R.id.loggedInUI).getVisibility());
        assertEquals(View.GONE, view(R.id.loginCardView).getVisibility());
        // The first sign-in creates the user record with the email.
        assertEquals(EMAIL, db(NODE + "/email"));
        FirebaseDatabase.getInstance().getReference().child(NODE + "/extensionEnabled").setValue(true);
        // A second sign-in keeps extensionEnabled at true, so an existing record is not replaced.
        signIn();
        assertEquals(true, db(NODE + "/extensionEnabled"));
    }

    @Test
    public void cancelledSignInStaysSignedOut() {
        launch();
        view(R.id.loginCardView).performClick();
        // RESULT_CANCELED with null data makes the sign-in stub fail, so nobody is signed in and
        // the login card stays.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, view(R.id.loginCardView).getVisibility());
    }

    @Test
    public void extensionCardFollowsExtensionEnabled() {
        launch();
        signIn();
        // While extensionEnabled is false the card shows, and a click opens the store page.
        assertEquals(View.VISIBLE, view(R.id.extensionCardView).getVisibility());
        view(R.id.extensionCardView).performClick();
        assertOpened("https://chrome.google.com/webstore/detail/code-sender/djjophdaemcafajdpmbhfneamdmhhnkl");
        // Setting the flag in the database hides the card once idle delivers the change.
        FirebaseDatabase.getInstance().getReference().child(NODE + "/extensionEnabled").setValue(true);
        idle();
        assertEquals(View.GONE, view(R.id.extensionCardView).getVisibility());
    }

    @Test
    public void newerVersionOnSiteShowsCard() throws Exception {
        // Port 0 lets the system pick a free port. The path matches the URL CheckNewAppVersion
        // builds for this package.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/version/com.talterel.codesender", exchange -> {
            // The declared length 4 is the byte count of "1.10".
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("1.10".getBytes());
            exchange.close();
        });
        site.start();
        // Set before launch, since doInBackground reads the property when the check runs.
        System.setProperty("codesender.site", "http://127.0.0.1:" + site.getAddress().getPort());
        try {
            launch();
            // Polls for up to 100 × 50 ms = 5 s; each idle lets onPostExecute run on the main
            // looper.
            for (int i = 0; i < 100 && view(R.id.newVersionCardView).getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(50);
                idle();
            }
        } finally {
            // Cleared in finally so later tests use the default site even when launch throws.
            System.clearProperty("codesender.site");
            site.stop(0);
        }
        assertEquals(View.VISIBLE, view(R.id.newVersionCardView).getVisibility());
        view(R.id.newVersionCardView).performClick();
        // The card opens the download page on the default site, because the property is already
        // cleared.
        assertOpened("https://downloads.example/download.html");
    }

    @Test
    public void standAloneCardOpensDownloadSite() {
        launch();
        view(R.id.notifyStandAloneCardView).performClick();
        assertOpened("https://downloads.example/download.html");
    }

    @Test
    public void userInfoShowsAccountAndLogsOut() {
        launch();
        signIn();
        view(R.id.loggedInImage).performClick();
        // The account dialog shows the display name and the email on two lines.
        assertEquals("Ann\n" + EMAIL, ((TextView) dialog().findViewById(R.id.loggedInName)).getText().toString());
        // The account dialog's negative button is pressed first, then the positive button of the
        // latest dialog; after both the user is signed out and the signed-out screen returns.
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, view(R.id.loginCardView).getVisibility());
        assertEquals(View.GONE, view(R.id.loggedInUI).getVisibility());
    }

    @Test
    public void offersToUninstallPlayBuildBesideStandAlone() {
        PackageInfo standAlone = new PackageInfo();
        standAlone.packageName = StaticTools.STAND_ALONE_PACKAGE;
        // Makes getPackageInfo find the stand-alone package, so checkRemovePlayVersion shows its
        // dialog at launch.
        shadowOf(app.getPackageManager()).installPackage(standAlone);
        launch();
        // The positive button starts ACTION_DELETE for this app's own package.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:com.talterel.codesender", intent.getDataString());
    }

    @Test
    public void permissionRationaleContinuesRequest() {
        launch();
        final boolean[] continued = new boolean[1];
        // Calls the rationale callback directly with a token that records whether the request was
        // continued; the positive button must continue it.
        activity.showPermissionRationale(new PermissionToken() {
            public void continuePermissionRequest() { continued[0] = true; }
            public void cancelPermissionRequest() {}
        });
        assertEquals(app.getString(R.string.permissions_text), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(continued[0]);
    }

    @Test
    public void codeDetectionNeedsCodeWordAndDigits() {
        // "4821" and "12345678" are 4 and 8 digits beside a code word; "123" has too few digits,
        // and the shipping text names no code word.
        assertTrue(CodeDetection.isStringaCodeSMS("Your OTP: 4821"));
        assertTrue(CodeDetection.isStringaCodeSMS("PIN 12345678 for your card"));
        assertFalse(CodeDetection.isStringaCodeSMS("Your code is 123"));
        assertFalse(CodeDetection.isStringaCodeSMS("Shipping order 482913 left"));
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // 10 > 9 decides the first case. Missing parts count as 0, so "1.0.1" beats "1.0", while
        // "1.0" equals "1.0.0" and is not newer.
        assertTrue(CheckNewAppVersion.isNewer("1.10", "1.9"));
        assertTrue(CheckNewAppVersion.isNewer("1.0.1", "1.0"));
        assertFalse(CheckNewAppVersion.isNewer("1.0", "1.0.0"));
        assertFalse(CheckNewAppVersion.isNewer("0.9", "1.0"));
    }
}
