package com.talterel.codesender;

import java.util.regex.Pattern;

/**
 * Tells one-time-code messages from other SMS.
 */
public class CodeDetection {
    private static final Pattern CODE_WORDS = Pattern.compile("\\b(code|password|otp|pin|verification)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CODE_DIGITS = Pattern.compile("[0-9]{4,8}");

    public static boolean isStringaCodeSMS(String text) {
        return (text != null) && CODE_WORDS.matcher(text).find() && CODE_DIGITS.matcher(text).find();
    }
}
