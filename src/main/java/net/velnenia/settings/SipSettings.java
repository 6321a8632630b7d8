/*
 * Reads SIP options from the SharedPreferences it is given, one key per getter, with no caching.
 * Each call therefore sees the latest committed value, and nothing here writes. A string with no
 * stored value comes back null, except the proxy list, which falls back to an empty string and
 * then an empty array. A key stored under another type makes the typed getter throw
 * ClassCastException.
 */
package net.velnenia.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The stored SIP settings, one preference key a getter. The defaults are those of a fresh install.
 */
public class SipSettings {

    private final SharedPreferences preferences;

    public SipSettings(final SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /** 0 UDP, 1 TCP, 2 TLS. */
    public int getTransportMode() {
        return preferences.getInt("transport_mode", 0);
    }

    public boolean isDnsSrvLookupEnabled() {
        return preferences.getBoolean("dns_srv_lookup_enabled", false);
    }

    /**
     * A new array on each call, from the comma-separated stored list; empty when none is stored.
     */
    public String[] getOutboundProxies() {
        String proxies = preferences.getString("outbound_proxies", "");
        // An empty stored string gives no proxies, not the single blank entry that "".split(",")
        // would give. "a,b" gives two entries, and spaces are not trimmed.
        return proxies.isEmpty() ? new String[0] : proxies.split(",");
    }

    public String getStunServer() {
        return preferences.getString("stun_server", null);
    }

    /** Selects the STUN server: 1 the default one, 2 the user's, any other none. */
    public int getConnectionMode() {
        return preferences.getInt("connection_mode", 0);
    }

    public String getDefaultStunServer() {
        return preferences.getString("default_stun_server", null);
    }

    public int getLocalSipPort() {
        return preferences.getInt("local_sip_port", 5060);
    }

    public boolean isQosEnabled() {
        return preferences.getBoolean("qos_enabled", false);
    }

    public boolean isIceEnabled() {
        return preferences.getBoolean("ice_enabled", false);
    }

    public boolean isTurnEnabled() {
        return preferences.getBoolean("turn_enabled", false);
    }

    public String getTurnServer() {
        return preferences.getString("turn_server", null);
    }

    public String getTurnRealm() {
        return preferences.getString("turn_realm", null);
    }

    public String getTurnUsername() {
        return preferences.getString("turn_username", null);
    }

    public String getTurnPassword() {
        return preferences.getString("turn_password", null);
    }

    /** Stream encryption, 0 none to 3, which checks against the CA file. */
    public int getSecureTransport() {
        return preferences.getInt("secure_transport", 0);
    }

    public File getCaFile(final Context context) {
        // Never read from preferences. The path is always ca.pem in the app's files directory,
        // whether or not the file exists.
        return new File(context.getFilesDir(), "ca.pem");
    }

    /** In milliseconds. */
    public int getT1Timeout() {
        // On a fresh install the default of 500 reaches the engine's setT1Timeout unchanged, as
        // the tests check.
        return preferences.getInt("t1_timeout", 500);
    }
}
