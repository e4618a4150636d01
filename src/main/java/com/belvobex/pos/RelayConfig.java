package com.belvobex.pos;

import android.content.Context;
import android.content.SharedPreferences;

/** The print relay's pairing auth and on/off switch, kept in the app's preferences. */
final class RelayConfig {
    private static final String PREFS = "posso_pos_config";
    private static final String PREF_AUTH = "relay_auth";
    private static final String PREF_ENABLED = "relay_enabled";

    private RelayConfig() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void saveAuth(Context context, String auth) {
        prefs(context).edit().putString(PREF_AUTH, auth == null ? "" : auth.trim()).apply();
    }

    static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(PREF_ENABLED, enabled).apply();
    }

    static String auth(Context context) {
        return prefs(context).getString(PREF_AUTH, "");
    }

    static boolean enabled(Context context) {
        return prefs(context).getBoolean(PREF_ENABLED, false);
    }

    static boolean paired(Context context) {
        return !auth(context).isEmpty();
    }

    /** The POS server: pos_url, else the built-in default, always ending in '/'. */
    static String server(Context context) {
        String url = prefs(context).getString("pos_url", "").trim();
        if (url.isEmpty()) url = BuildConfig.DEFAULT_POS_URL;
        return url.endsWith("/") ? url : url + "/";
    }
}
