/*
 * Holds state used across the app, most of it static and rewritten each time an instance is built.
 * The constructor loads the private preferences file named after the package, the language,
 * whether the device counts as a phone, and the login flags, which come from the stored Google
 * account and the current Facebook token. Each instance also owns the local database helper and
 * HTTP clients made on first request. The URL helpers add the language and a per-install id to
 * request URLs.
 */
package com.garrivia.chickenfree.Data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.facebook.AccessToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;

import java.util.UUID;

/**
 * Values shared across the app: the preferences, the language, the login state, the HTTP clients
 * and the local database.
 */
public class BaseValues {

    /**
     * Static and assigned only by the constructor, so it is null until the first BaseValues is
     * built; MainActivity builds one before reading it.
     */
    public static SharedPreferences prefs;
    public static String selected_language = "en";
    public static boolean isPhone = true;
    /**
     * True when either provider is signed in; MainActivity also updates it on sign-in and
     * sign-out.
     */
    public static boolean logged_in = false;

    public boolean google_logged_in = false;
    public boolean fb_logged_in = false;
    public DB_SQLite_Operations_Clearables db_sqlite_operations_clearables;

    private AsyncHttpClient asyncHttpClient;
    private SyncHttpClient syncHttpClient;

    /**
     * Null clients are made on first use.
     */
    public BaseValues(Context context, AsyncHttpClient asyncHttpClient, SyncHttpClient syncHttpClient) {
        this.asyncHttpClient = asyncHttpClient;
        this.syncHttpClient = syncHttpClient;
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        selected_language = prefs.getString("lang", "en");
        // smallestScreenWidthDp does not change with rotation: a device 411 dp wide counts as a
        // phone, one 600 dp wide does not.
        isPhone = context.getResources().getConfiguration().smallestScreenWidthDp < 600;
        db_sqlite_operations_clearables = new DB_SQLite_Operations_Clearables(context);
        // Only whether an account name is stored counts; its value is not checked.
        google_logged_in = prefs.getString("google_account", null) != null;
        try {
            fb_logged_in = AccessToken.getCurrentAccessToken() != null;
        } catch (Exception e) {
            // The Facebook SDK is not initialised
            fb_logged_in = false;
        }
        // For example, with no stored account and a Facebook token present this is true.
        logged_in = google_logged_in || fb_logged_in;
    }

    public AsyncHttpClient get_asyncObj() {
        if (asyncHttpClient == null) {
            asyncHttpClient = new AsyncHttpClient();
        }
        return asyncHttpClient;
    }

    public SyncHttpClient get_syncObj() {
        if (syncHttpClient == null) {
            syncHttpClient = new SyncHttpClient();
        }
        return syncHttpClient;
    }

    /**
     * "&lang=..&uid=..", the uid being an id made once per install and kept in the preferences.
     */
    public String append_UrlParameters() {
        // The id is made on the first call and reused after that, so every request from one
        // install carries the same uid.
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).apply();
        }
        // With language "en" this gives "&lang=en&uid=" followed by the stored id.
        return "&lang=" + selected_language + "&uid=" + uid;
    }

    public String getUrlParameters() {
        // substring(1) drops the leading '&', turning "&lang=en&uid=x" into "?lang=en&uid=x" for a
        // URL that has no query yet.
        return "?" + append_UrlParameters().substring(1);
    }

    /**
     * anyNetwork false counts only Wi-Fi.
     */
    public static boolean isOnline(Context context, boolean anyNetwork) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, gives false either way; with anyNetwork
        // false, a connected mobile network gives false too.
        return info != null && info.isConnected() && (anyNetwork || info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Stand-in for the analytics service: the event goes to the log.
     */
    public static void logAnalytics(String category, String action, String label, boolean screenView) {
        Log.i("Analytics", (screenView ? "screen view: " : "event: ") + category + " / " + action + " / " + label);
    }
}
