/*
 * Delivers SMS_RECEIVED broadcasts carrying a PDU built here, lets the main looper run, and counts
 * posted notifications to see whether a code was forwarded. setUp stores emailmd5 "m1", so
 * forwarded codes land under users/m1. The tests cover forwarding a repeated code only once,
 * ignoring non-code messages and messages that arrive while the SMS switch is off, and starting or
 * stopping clipboard watching on any broadcast.
 */
package com.talterel.codesender;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without emailmd5, makeNetworkRequest logs and returns, and nothing reaches the database.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("emailmd5", "m1").commit();
    }

    /** An SMS-DELIVER PDU with its text in UCS-2. */
    private static byte[] pdu(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The last header byte is body.length cast to byte, which wraps past 255, so a text must
        // stay within 127 UTF-16 characters.
        byte[] head = {0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 8, 0x62, 0x21, 0x61, 0x21, 0, 0, 0, (byte) body.length};
        byte[] pdu = Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, pdu, head.length, body.length);
        return pdu;
    }

    private int receive(String text) {
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu(text)}));
        // 100 ms of looper time, well short of the three-second clipboard delay checked below.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void codeSmsIsForwardedOnce() {
        assertEquals(1, receive("Your verification code is 735102"));
        assertEquals("735102", MainActivityTest.db("users/m1/code/code"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(clipboard.hasPrimaryClip()); // the 3 s wait does not hold the main thread
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("735102", clipboard.getPrimaryClip().getItemAt(0).getText());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        assertEquals(0, receive("Your verification code is 735102"));
    }

    @Test
    public void otherSmsOrSmsOffDoNothing() {
        // "1830" has four digits but no code word, so nothing is forwarded.
        assertEquals(0, receive("See you at 1830 tomorrow"));
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean(MainActivity.SWITCH_SMS_ENABLED, false).commit();
        assertEquals(0, receive("Your verification code is 735102"));
    }

    @Test
    public void anyBroadcastStartsClipboardWatchingPerSwitch() {
        // Any broadcast calls startOrStopWatching: with the switch on by default, copied codes are
        // kept.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app.getMainLooper()).idle();
        StaticTools.setClipboard(app, "code 482913");
        assertEquals("482913", CodeClipboardManager.getPotentialMemoryCode(app));
        // With the switch off, the next broadcast stops watching and getPotentialMemoryCode gives
        // "".
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean(MainActivity.SWITCH_CPB_ENABLED, false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app.getMainLooper()).idle();
        assertEquals("", CodeClipboardManager.getPotentialMemoryCode(app));
    }
}
