package com.voipswitch.pjsipwrapper;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Stand-in for the native VoIP engine (the maker's SIP and media stack, which can't be had here and
 * is not rebuilt). It opens no socket, plays no media and raises no events by itself: whoever plays
 * the network delivers events through {@link #listener}, as the native engine does. Every call it
 * receives is kept in {@link #record}, in order, as "name(arg, ...)". Statuses come from its state
 * and input: 0 on success, -1 for a negative id, an account it doesn't hold, a registration with an
 * empty user or host, or a call out of order. Account and call ids are handed out from 0 up.
 */
public final class PJSIPWrapper {

    public static PJSIPListener listener;
    public static final List<String> record = new ArrayList<>();

    private static boolean initialized;
    private static final TreeSet<Integer> accounts = new TreeSet<>();
    private static int nextAccountId;
    private static int nextCallId;

    private PJSIPWrapper() {
    }

    private static void log(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            line.append(i > 0 ? ", " : "").append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
        }
        record.add(line.append(')').toString());
    }

    private static int status(boolean ok) {
        return ok ? 0 : -1;
    }

    /** Accounts are held only while initialised: release clears them. */
    private static boolean holds(int accountId) {
        return accounts.contains(accountId);
    }

    /** 0 while initialised and for call ids that are not negative, else -1. */
    private static int callStatus(int... callIds) {
        return status(initialized && Arrays.stream(callIds).allMatch(id -> id >= 0));
    }

    public static int create() {
        log("create");
        return 0;
    }

    public static void setListener(PJSIPListener l) {
        log("setListener", l == null ? null : l.getClass().getSimpleName());
        listener = l;
    }

    public static int init(Context context, int transportMode, String srvRecordsDomain, boolean dnsSrvLookup, boolean flag) {
        log("init", transportMode, srvRecordsDomain, dnsSrvLookup, flag);
        if (initialized) {
            return -1;
        }
        initialized = true;
        nextAccountId = 0;
        nextCallId = 0;
        return 0;
    }

    public static int main() {
        log("main");
        return status(initialized);
    }

    public static int release() {
        log("release");
        boolean wasInitialized = initialized;
        initialized = false;
        accounts.clear();
        return status(wasInitialized);
    }

    public static void setOutboundProxy(String[] proxies) {
        log("setOutboundProxy", (Object) proxies);
    }

    public static void setStunServer(String server) {
        log("setStunServer", server);
    }

    public static void setLocalSipPort(int port) {
        log("setLocalSipPort", port);
    }

    public static void setQoSEnabled(boolean enabled) {
        log("setQoSEnabled", enabled);
    }

    public static void setIceEnabled(boolean enabled) {
        log("setIceEnabled", enabled);
    }

    public static void setTurnServer(boolean enabled, String server, String realm, String username, String password) {
        log("setTurnServer", enabled, server, realm, username, password);
    }

    public static void setTransportSecurity(int streamEncryption, int signalMode, String caFilePath) {
        log("setTransportSecurity", streamEncryption, signalMode, caFilePath);
    }

    public static void setT1Timeout(int timeout) {
        log("setT1Timeout", timeout);
    }

    public static void setUserAgent(String userAgent) {
        log("setUserAgent", userAgent);
    }

    public static void setTunnelIP(String ip) {
        log("setTunnelIP", ip);
    }

    public static void setTunnelPort(int port) {
        log("setTunnelPort", port);
    }

    public static void setCodecPriority(String codecId, int priority, int clockRate) {
        log("setCodecPriority", codecId, priority, clockRate);
    }

    /** Returns the new account id, or -1. The host is the registrar URI's, after "sip:". */
    public static int registerAccount(String uri, String registrarUri, String realm, String user, String password, String proxy, boolean flag, boolean secure, boolean force) {
        log("registerAccount", uri, registrarUri, realm, user, password, proxy, flag, secure, force);
        String host = registrarUri.replaceFirst("^sip:", "").split("[:;]", 2)[0];
        if (!initialized || user == null || user.isEmpty() || host.isEmpty()) {
            return -1;
        }
        accounts.add(nextAccountId);
        return nextAccountId++;
    }

    public static int removeAccount(int accountId) {
        log("removeAccount", accountId);
        return status(accounts.remove(accountId));
    }

    public static int[] getAccounts() {
        log("getAccounts");
        return accounts.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Returns the new call id, or -1. */
    public static int makeCall(int accountId, String uri, boolean video) {
        log("makeCall", accountId, uri, video);
        return holds(accountId) ? nextCallId++ : -1;
    }

    public static int hangupCall(int callId) {
        log("hangupCall", callId);
        return callStatus(callId);
    }

    public static int answerCall(int callId, int code, boolean video) {
        log("answerCall", callId, code, video);
        return callStatus(callId);
    }

    public static int dialDTMF(int callId, String digit, int duration) {
        log("dialDTMF", callId, digit, duration);
        return callStatus(callId);
    }

    public static int setCallHold(int callId, boolean hold) {
        log("setCallHold", callId, hold);
        return callStatus(callId);
    }

    public static int setCallVideo(int callId, boolean video) {
        log("setCallVideo", callId, video);
        return callStatus(callId);
    }

    public static void addToConference(int callId) {
        log("addToConference", callId);
    }

    public static void removeFromConference(int callId) {
        log("removeFromConference", callId);
    }

    public static int transferCall(int callId, String uri) {
        log("transferCall", callId, uri);
        return callStatus(callId);
    }

    public static int transferCalls(int dstCallId, int srcCallId) {
        log("transferCalls", dstCallId, srcCallId);
        return callStatus(dstCallId, srcCallId);
    }

    public static int sendSMS(int accountId, String body, String to, String from, String contentType, String contentSubtype, String confirmationUri) {
        log("sendSMS", accountId, body, to, from, contentType, contentSubtype, confirmationUri);
        return status(holds(accountId));
    }

    public static int publishMyPresence(int accountId, int status, String statusText) {
        log("publishMyPresence", accountId, status, statusText);
        return status(holds(accountId));
    }

    public static int subscribeForPresence(String uri, boolean subscribe) {
        log("subscribeForPresence", uri, subscribe);
        return status(initialized);
    }

    public static int sendPresenceSubscribeRequestResponse(int accountId, String uri, boolean accept) {
        log("sendPresenceSubscribeRequestResponse", accountId, uri, accept);
        return status(holds(accountId));
    }
}
