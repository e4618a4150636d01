package com.belvobex.pos;

import android.content.Context;

/** The print relay's pairing auth and on/off switch, kept in the app's preferences. */
final class RelayConfig {
    private static final String PREF_AUTH = "relay_auth";
    private static final String PREF_ENABLED = "relay_enabled";

    private RelayConfig() {
    }

    static void saveAuth(Context context, String auth) {
        DeviceInput.prefs(context).edit().putString(PREF_AUTH, auth == null ? "" : auth.trim()).apply();
    }

    static void setEnabled(Context context, boolean enabled) {
        DeviceInput.prefs(context).edit().putBoolean(PREF_ENABLED, enabled).apply();
    }

    static String auth(Context context) {
        return DeviceInput.prefs(context).getString(PREF_AUTH, "");
    }

    static boolean enabled(Context context) {
        return DeviceInput.prefs(context).getBoolean(PREF_ENABLED, false);
    }

    static boolean paired(Context context) {
        return !auth(context).isEmpty();
    }

    /** The POS server: pos_url, else the built-in default, always ending in '/'. */
    static String server(Context context) {
        String url = MainActivity.posUrl(context);
        return url.endsWith("/") ? url : url + "/";
    }
}
