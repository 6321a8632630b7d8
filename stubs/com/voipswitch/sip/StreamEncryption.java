package com.voipswitch.sip;

/**
 * Stand-in for the maker's stream encryption constants (which can't be had here): a readable name
 * for each mode the app uses, 0 to 3, where 3 checks against a CA file; another value gives its
 * number.
 */
public final class StreamEncryption {

    private static final String[] NAMES = {"none", "optional", "mandatory", "mandatory, CA verified"};

    private StreamEncryption() {
    }

    public static String getName(int mode) {
        return mode >= 0 && mode < NAMES.length ? NAMES[mode] : String.valueOf(mode);
    }
}
