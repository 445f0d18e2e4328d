/*
 * Formats and parses dates with a pattern given by the caller in the Italian locale, tells whether
 * an active network is connected, and reads the two server links from string resources through the
 * application instance.
 */
package it.proxima.prowebsmsstation.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates in the app's text patterns, the network check and the server links (string resources).
 */
public class Helper {

    /**
     * Uses the default time zone; the pattern "dd-MM-yyyy HH:mm" gives a 16-character text such as
     * the one stored with items and answers.
     */
    public static String getDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ITALY).format(new Date(millis));
    }

    /**
     * Returns 0 when the date does not follow the pattern.
     */
    public static long getMillis(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.ITALY).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so the null check turns
        // that case into false instead of throwing.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Works only after ConnectionController.onCreate has stored the instance; before that
     * getInstance returns null.
     */
    public static String getRedirectLink() {
        return ConnectionController.getInstance().getString(R.string.redirect_link);
    }

    public static String getDbLink() {
        return ConnectionController.getInstance().getString(R.string.db_link);
    }
}
