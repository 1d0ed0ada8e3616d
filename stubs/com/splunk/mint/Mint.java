// Stand-in for Splunk Mint, the crash-reporting service (not served here): reports nothing.
package com.splunk.mint;

import android.app.Application;

public class Mint {
    public static void initAndStartSession(Application application, String apiKey) {
    }
}
