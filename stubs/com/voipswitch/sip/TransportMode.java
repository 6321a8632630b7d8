package com.voipswitch.sip;

/**
 * Stand-in for the maker's transport constants (which can't be had here): a readable name for each
 * transport the app uses, 0 UDP, 1 TCP, 2 TLS; another value gives its number.
 */
public final class TransportMode {

    private static final String[] NAMES = {"UDP", "TCP", "TLS"};

    private TransportMode() {
    }

    public static String getName(int mode) {
        return mode >= 0 && mode < NAMES.length ? NAMES[mode] : String.valueOf(mode);
    }
}
