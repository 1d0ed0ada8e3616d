/*
 * Keeps one static clipboard listener and the last code it found, shared by every caller in the
 * process. startOrStopWatching reads the clipboard switch, default on, and adds or removes the
 * listener to match it. On each clipboard change the listener runs the copied text through
 * SMSReceiver.detectCodes and keeps the first code. getPotentialMemoryCode hands that code out
 * only while watching is on.
 */
package com.talterel.codesender;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.List;

/**
 * Watches the clipboard while the clipboard switch is on, and keeps the code of the last copied
 * text that holds one.
 */
public class CodeClipboardManager {
    /**
     * Non-null exactly while the listener is registered, so it also serves as the "watching" flag.
     */
    private static ClipboardManager watched;
    private static String pendingCode = "";

    private static final ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            // Reads from watched, which is set whenever the listener is registered.
            ClipData clip = watched.getPrimaryClip();
            if ((clip != null) && (clip.getItemCount() > 0) && (clip.getItemAt(0).getText() != null)) {
                List<String> codes = SMSReceiver.detectCodes(clip.getItemAt(0).getText().toString());
                if (codes.size() > 0) {
                    // Text without a code leaves the earlier code in place.
                    pendingCode = codes.get(0);
                }
            }
        }
    };

    public static void startOrStopWatching(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        boolean enabled = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean(MainActivity.SWITCH_CPB_ENABLED, true);
        // A repeat call with the switch on and the same clipboard object adds nothing, so the
        // listener is never registered twice on it.
        if (enabled && (watched != clipboard)) {
            clipboard.addPrimaryClipChangedListener(clipListener);
            watched = clipboard;
            // Clears any code left from an earlier watch.
            pendingCode = "";
        } else if (!enabled && (watched != null)) {
            watched.removePrimaryClipChangedListener(clipListener);
            watched = null;
        }
    }

    public static String getPotentialMemoryCode(Context context) {
        // Gives "" while not watching, so a code kept before the switch went off is not shown.
        return (watched != null) ? pendingCode : "";
    }
}
