/*
 * Declares an empty package-private class with no state or methods.
 */
package net.velnenia.service.sip;

class SipPlaceholder {}
