package com.talterel.codesender;

import java.util.regex.Pattern;

/**
 * Tells one-time-code messages from other SMS.
 */
public class CodeDetection {
    private static final Pattern CODE_WORDS = Pattern.compile("\\b(code|password|otp|pin|verification)", Pattern.CASE_INSENSITIVE);

    /**
     * A code message names a code and holds a run of 4 to 8 digits, as SMSReceiver finds them.
     */
    public static boolean isStringaCodeSMS(String text) {
        return (text != null) && CODE_WORDS.matcher(text).find() && !SMSReceiver.detectCodes(text).isEmpty();
    }
}
