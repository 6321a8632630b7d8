/*
 * Checked exception that PJSipManager throws when a native SIP wrapper call reports a failure
 * status.
 */
package net.velnenia.service.sip;

public class PJSipException extends Exception {

    public PJSipException() {
        super();
    }

    public PJSipException(final String message) {
        super(message);
    }
}
