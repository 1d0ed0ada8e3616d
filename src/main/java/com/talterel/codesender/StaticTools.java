/*
 * Static helpers that share the SharedPreferences file "preferences" for the SMS switch, the last
 * forwarded code and the signed-in user's emailmd5. An incoming code is typically checked with
 * isSMSEnabled and isNotThePreviousAgain before makeNetworkRequest writes it to the Firebase
 * database, and showNotification and setClipboard tell the user. getLatestSMSCodeIfExists looks up
 * a recent code in the inbox without a broadcast. checkRemovePlayVersion prompts the user to
 * uninstall this package when the stand-alone package is present.
 */
package com.talterel.codesender;

import android.Manifest.permission;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.firebase.database.FirebaseDatabase;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers shared by MainActivity, SMSReceiver and CodeClipboardManager.
 */
public class StaticTools {
    /**
     * The stand-alone build, which may read SMS and is published on the download site.
     */
    public final static String STAND_ALONE_PACKAGE = "com.talterel.codesender.standalone";
    /**
     * 5 * 60 * 1000 = 300000 ms; inbox messages older than this are ignored.
     */
    private final static long SMS_MAX_AGE_MS = 5 * 60 * 1000;

    public static void log(String message) {
        // Debug level under one tag, so all of the app's lines can be filtered together in logcat.
        Log.d("CodeSender", message);
    }

    public static String md5(String text) {
        try {
            // Every Java platform must provide MD5 and UTF-8, so the catch below turns checked
            // exceptions that should not occur into an unchecked one.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // Signum 1 makes the digest read as positive, and %032x pads leading zeros, so a
            // digest whose first byte is 0x0f still gives 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String getPackageVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // "0" when the package lookup fails.
            return "0";
        }
    }

    public static boolean isSMSEnabled(Context context) {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean(MainActivity.SWITCH_SMS_ENABLED, true);
    }

    /**
     * Remembers the code, so the same code twice in a row is forwarded only once.
     */
    public static boolean isNotThePreviousAgain(Context context, String code) {
        // The default is null, so the first code after install always passes; code itself must not
        // be null. Only the last code is kept: A, B, A forwards all three, A, A forwards one.
        if (code.equals(context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("previousCode", null))) {
            return false;
        }
        // commit writes to disk before returning.
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("previousCode", code).commit();
        return true;
    }

    /**
     * The code in the newest inbox SMS of the last few minutes, or "" when there is none.
     */
    public static String getLatestSMSCodeIfExists(Context context) {
        // Returns "" before touching the inbox when the SMS switch is off or READ_SMS is not
        // granted.
        if (!isSMSEnabled(context) || (ContextCompat.checkSelfPermission(context, permission.READ_SMS) != PackageManager.PERMISSION_GRANTED)) {
            return "";
        }
        // Sorted newest first and projected to body and date, so the columns are 0 and 1.
        // try-with-resources skips close when query returns null.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[]{"body", "date"}, null, null, "date DESC")) {
            // Only the newest message is checked: one received 4 minutes ago (240000 < 300000 ms)
            // that names a code passes, one 6 minutes ago does not, and an older code message is
            // never searched behind it.
            if ((cursor != null) && cursor.moveToFirst() && (System.currentTimeMillis() - cursor.getLong(1) < SMS_MAX_AGE_MS) && CodeDetection.isStringaCodeSMS(cursor.getString(0))) {
                List<String> codes = SMSReceiver.detectCodes(cursor.getString(0));
                if (codes.size() > 0) {
                    return codes.get(0);
                }
            }
        }
        return "";
    }

    /**
     * Writes the code with its sending time under the signed-in user's node, where the browser
     * extension reads it.
     */
    public static void makeNetworkRequest(Context context, String code) {
        // The MD5 node name stored at sign-in; without it nothing is written.
        String emailmd5 = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("emailmd5", null);
        if (emailmd5 == null) {
            log("not signed in, code not sent");
            return;
        }
        // setValue replaces the whole code node, so only the latest code and its time in epoch
        // milliseconds remain under users/<emailmd5>/code.
        Map<String, Object> sent = new HashMap<>();
        sent.put("code", code);
        sent.put("time", System.currentTimeMillis());
        FirebaseDatabase.getInstance().getReference().child("users").child(emailmd5).child("code").setValue(sent);
    }

    public static void showNotification(Context context, boolean fromClipboard) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26 on; creating one that already exists does not add a second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("codes", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The fixed id 1 makes each new notification replace the previous one instead of stacking;
        // auto-cancel removes it when tapped.
        manager.notify(1, new NotificationCompat.Builder(context, "codes")
                .setSmallIcon(R.drawable.user)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString((fromClipboard) ? R.string.code_sent_clipboard : R.string.code_sent_sms))
                .setAutoCancel(true)
                .build());
    }

    /**
     * While CodeClipboardManager is watching, this change also fires its listener, which stores
     * the same code as pending.
     */
    public static void setClipboard(Context context, String code) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("code", code));
    }

    /**
     * This is the Google Play build. When the stand-alone build is installed too, offers to
     * uninstall this one.
     */
    public static void checkRemovePlayVersion(final Activity activity) {
        // getPackageInfo succeeds only when the stand-alone package is installed; otherwise the
        // method returns without a dialog.
        try {
            activity.getPackageManager().getPackageInfo(STAND_ALONE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.remove_play_text))
                .setPositiveButton(activity.getString(R.string.uninstall), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_DELETE with this app's own package URI opens the system uninstall
                        // prompt.
                        activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.getPackageName())));
                    }
                })
                .show();
    }
}
