package com.talterel.codesender;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Reads the latest version name of a package from the download site and reports whether it is
 * newer than the running one. The site is the system property codesender.site when set.
 */
public class CheckNewAppVersion extends AsyncTask<Void, Void, Boolean> {
    public interface Listener {
        void result(boolean updateAvailable);
    }

    private final String packageName, currentVersion;
    private final Listener listener;

    public CheckNewAppVersion(String packageName, String currentVersion, Listener listener) {
        this.packageName = packageName;
        this.currentVersion = currentVersion;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            URL url = new URL(System.getProperty("codesender.site", "https://downloads.example") + "/version/" + packageName);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                return isNewer(reader.readLine().trim(), currentVersion);
            }
        } catch (Exception e) {
            StaticTools.log("version check failed " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean updateAvailable) {
        listener.result(updateAvailable);
    }

    /**
     * Compares number by number: "1.10" is newer than "1.9", "1.0.1" than "1.0".
     */
    static boolean isNewer(String latest, String current) {
        String[] l = latest.split("\\."), c = current.split("\\.");
        for (int i = 0; i < Math.max(l.length, c.length); i++) {
            int a = (i < l.length) ? Integer.parseInt(l[i]) : 0;
            int b = (i < c.length) ? Integer.parseInt(c[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }
}
