/*
 * Static front end to the native PJSIPWrapper SIP stack. init reads SipSettings, pushes port,
 * proxy, STUN, QoS, ICE, TURN, user-agent, security and T1 settings into the wrapper, installs a
 * SipEventListener, then starts the stack; release removes every account and shuts it down. All
 * state is static and shared: the initialized flag gates most public operations, which log a
 * warning and return (with -1 where a value is expected) while it is false. accountId holds the
 * single registered account, and the fields saved by registerAccount build the local URI used for
 * messages. setContext must run before init, and register must succeed before makeCall.
 */
package net.velnenia.service.sip;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.voipswitch.pjsipwrapper.PJSIPWrapper;
import com.voipswitch.sip.StreamEncryption;
import com.voipswitch.sip.TransportMode;
import com.voipswitch.util.Logger;

import java.util.Locale;

import net.velnenia.R;
import net.velnenia.VippieApplication;
import net.velnenia.settings.SipSettings;
import net.velnenia.util.AppVersion;

public class PJSipManager {

    /**
     * Id of the one account this class registers; -1 means none, and removeAccount resets it to -1
     * when that account is removed.
     */
    private static int accountId = -1;
    /**
     * Set only by setContext; used by broadcast, the user-agent string and the CA file lookup, so
     * it must be set before init.
     */
    protected static Context context;

    /**
     * Called by SipEventListener for every native event; drops the intent while no context is set,
     * and setPackage limits delivery to receivers in this app's package.
     */
    static final void broadcast(Intent intent) {
        if (context != null) {
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static int createWrapper() {
        return PJSIPWrapper.create();
    }

    /**
     * Settings are pushed into the wrapper before PJSIPWrapper.init and main, and the flag is set
     * only after both return 0, so any failure throws and leaves the manager uninitialized. The
     * static context, not ctx, is what applyConfig reads.
     */
    public static synchronized void init(Context ctx) throws PJSipException {
        SipSettings preferences = VippieApplication.getSettings();
        int transportMode = preferences.getTransportMode();
        Logger.info("SipService: Transport mode: " + TransportMode.getName(transportMode));
        // Must be stored before applyConfig, because setOutboundProxies calls
        // applyTransportSuffix, which reads this field.
        transport = transportMode;

        boolean isDnsSrvLookupEnabled = preferences.isDnsSrvLookupEnabled();
        String srvRecordsDomain = null;

        Logger.debug("PJSIPManager.init: transport=" + TransportMode.getName(transportMode) + " ,srvRecordsDomain=" + srvRecordsDomain);

        // The listener is in place before the stack starts, so events raised from then on reach
        // SipEventListener.
        PJSIPWrapper.setListener(new SipEventListener());

        applyConfig(preferences);

        int status = PJSIPWrapper.init(ctx, transportMode, srvRecordsDomain, isDnsSrvLookupEnabled, false);

        if (status != 0) {
            throw new PJSipException("PJSIPWrapper.init: " + status);
        }

        // A non-zero status from either native step is reported with the step name and status, for
        // example "PJSIPWrapper.main(): 3".
        status = PJSIPWrapper.main();

        if (status != 0) {
            throw new PJSipException("PJSIPWrapper.main(): " + status);
        }
        initialized = true;
    }

    private static void applyConfig(SipSettings preferences) {
        applyNetworkConfig(preferences);
        applyUserAgent();
        applyTransportSecurity(preferences);
        applyT1Timeout(preferences);
    }

    private static void applyNetworkConfig(final SipSettings preferences) {
        applyLocalPort(preferences);
        setOutboundProxies(preferences);
        applyStunServer(preferences);
        applyQoS(preferences);
        applyIce(preferences);
        applyTurn(preferences);
    }

    /**
     * Entries without a "sip:" scheme get the scheme and the transport suffix, so "<host>:5070"
     * under transport 2 becomes "sip:<host>:5070;lr;transport=tls". Entries that already start
     * with "sip:" pass through unchanged, with no suffix added.
     */
    private static void setOutboundProxies(final SipSettings preferences) {
        String[] outboundProxies = preferences.getOutboundProxies();

        for (int i = 0; i < outboundProxies.length; i++) {
            String proxy = outboundProxies[i];
            if (!proxy.startsWith("sip:")) {
                proxy = applyTransportSuffix("sip:" + proxy);
            }
            outboundProxies[i] = proxy;
            Logger.debug("PJSipManager setOutboundProxy=" + proxy);
        }

        PJSIPWrapper.setOutboundProxy(outboundProxies);
    }

    private static void applyStunServer(final SipSettings preferences) {
        String stunServer = preferences.getStunServer();

        // Connection mode 1 takes the default STUN server, 2 the user's, any other none.
        switch (preferences.getConnectionMode()) {
            case 1:
                stunServer = preferences.getDefaultStunServer();
                break;
            case 2:
                break;
            default:
                stunServer = null;
                break;
        }
        // An empty user or default value is turned into null, so the wrapper sees the same "no
        // STUN" value as the default branch.
        if (isNullOrEmpty(stunServer)) {
            stunServer = null;
        }

        Logger.debug("PJSipManager.setStunServer=" + stunServer);
        PJSIPWrapper.setStunServer(stunServer);
    }

    private static void applyLocalPort(final SipSettings preferences) {
        int localPort = preferences.getLocalSipPort();
        Logger.debug("PJSipManager.setLocalSipPort=" + localPort);
        PJSIPWrapper.setLocalSipPort(localPort);
    }

    private static void applyQoS(final SipSettings preferences) {
        boolean qosEnabled = preferences.isQosEnabled();
        Logger.debug("PJSipManager.setQoSEnabled=" + qosEnabled);
        PJSIPWrapper.setQoSEnabled(qosEnabled);
    }

    private static void applyIce(final SipSettings preferences) {
        boolean iceEnabled = preferences.isIceEnabled();
        Logger.debug("PJSipManager.setIceEnabled=" + iceEnabled);
        PJSIPWrapper.setIceEnabled(iceEnabled);
    }

    private static void applyTurn(final SipSettings preferences) {
        boolean enabled = preferences.isTurnEnabled();
        String turnServer = preferences.getTurnServer();
        String realm = preferences.getTurnRealm();
        String username = preferences.getTurnUsername();
        String password = preferences.getTurnPassword();
        // The password is logged as a fixed mask, never its value.
        Logger.debug(String.format("PJSipManager.setTurnServer enabled=%b,turnServer=%s,realm=%s,username=%s,password=%s", enabled, turnServer, realm, username, "****"));
        PJSIPWrapper.setTurnServer(enabled, turnServer, realm, username, password);
    }

    private static void applyTransportSecurity(final SipSettings preferences) {

        int secureTransport = preferences.getSecureTransport();

        // Signalling security mode is always 1, whatever the settings hold.
        final int secureSignalMode = 1;

        Logger.debug(String.format("PJSIPManager.security transport stream encription: %s, secureSignalMode: %d", StreamEncryption.getName(secureTransport), secureSignalMode));

        // A CA file path is sent only for stream encryption mode 3; every other mode passes an
        // empty string.
        String caFilePath = secureTransport == 3 ? preferences.getCaFile(context).getAbsolutePath() : "";

        PJSIPWrapper.setTransportSecurity(secureTransport, secureSignalMode, caFilePath);
    }

    private static void applyT1Timeout(final SipSettings preferences) {
       int t1Timeout = preferences.getT1Timeout();
       Logger.debug("PJSIPManager setting T1 timeout: " + t1Timeout);
       PJSIPWrapper.setT1Timeout(t1Timeout);
       Logger.debug("PJSIPManager set T1 timeout");
    }

    private static void applyUserAgent() {
        // Produces "<app name>/<version> (Android <release>)<model>", with no space before the
        // model.
        String userAgent = context.getString(R.string.app_name) + "/" + AppVersion.getVersionName() + " (Android " + Build.VERSION.RELEASE + ")" + Build.MODEL;

        Logger.debug("PJSIPManager.init: userAgent=" + userAgent);
        PJSIPWrapper.setUserAgent(userAgent);
    }

    /**
     * The flag is cleared before anything else, so a second release returns early even if this one
     * throws on a non-zero native status. Accounts are removed while the stack is still running,
     * and the listener is detached after the native release.
     */
    public static synchronized void release() throws PJSipException {
        if (!initialized) {
            Logger.info("PJSIPManager release ignored - already released");
            return;
        }
        initialized = false;
        removeAllAccounts();
        int status = PJSIPWrapper.release();
        PJSIPWrapper.setListener(null);

        if (status != 0)
            throw new PJSipException("PJSIPWrapper.release(): " + status);
    }

    /**
     * Replaces any existing account: the old one is removed first, so a failed registration leaves
     * accountId negative and makeCall throws until register succeeds.
     */
    public static synchronized void register(final String username, final String password, final String domain, final int port, final String authUsername, final String displayName, final boolean useSecureConnection, final boolean forceRegistration) throws PJSipException {
        if (!initialized) {
            Logger.warn("PJSIPManager not inited - ignoring register");
            return;
        }

        removeAccount(accountId);

        int serverPort = port;
        int mode = VippieApplication.getSettings().getConnectionMode();
        VippieApplication.isRealtimePushEnabled();

        // Connection mode 1 (the mode that selects the default STUN server) sends port 0 instead
        // of the given port. Since 0 is not 5060, registerAccount writes ":0" into the registrar
        // URI.
        if (mode == 1) {
            serverPort = 0;
        }
        accountId = registerAccount(username, password, domain, serverPort, authUsername, displayName, useSecureConnection, forceRegistration);

        Logger.debug("PJSIPManager: register: id=" + accountId);
        if (accountId < 0)
            throw new PJSipException("PJSIPWrapper.register(): accountId=" + accountId);
    }

    public static synchronized void unregister() {
        if (!initialized) {
            Logger.warn("PJSIPManager not inited - ignoring unregister");
            return;
        }
        removeAccount(accountId);
    }

    /**
     * Returns the non-negative call id from the wrapper. It returns -1 without throwing when the
     * stack isn't initialized, but throws when no account is registered or the wrapper returns a
     * negative id.
     */
    public static synchronized int makeCall(final String number, final boolean startWithVideo) throws PJSipException {
        if (!initialized) {
            Logger.warn("PJSIPManager not inited - ignoring call");
            return -1;
        }
        if (accountId < 0)
            throw new PJSipException("PJSIPWrapper.makeCall: Account not registered");
        Logger.debug(String.format("PJSIPManager make call - number: %s", number));
        // toUri only appends the transport suffix, so number must already be a dialable SIP
        // target.
        String uri = toUri(number);
        Logger.debug(String.format("PJSIPManager make call - uri: %s", uri));
        int status = PJSIPWrapper.makeCall(accountId, uri, startWithVideo);

        if (status < 0)
            throw new PJSipException("PJSIPWrapper.makeCall: callId=" + status);
        return status;
    }

    public static synchronized void hangUp(final int callId) throws PJSipException {
        if (!initialized) {
            Logger.warn("PJSIPManager not inited - ignoring release call");
            return;
        }
        // Negative ids are ignored, matching the -1 that makeCall returns while uninitialized.
        if (callId < 0) {
            Logger.warn("PJSIPManager releasing call with id < 0 ignored");
            return;
        }

        int status = PJSIPWrapper.hangupCall(callId);

        if (status != 0)
            throw new PJSipException("PJSIPWrapper.makeCall: status=" + status);
        Logger.warn("PJSIPManager releasing call with id < 0 ignored");
    }

    public static synchronized void acceptCall(final int callId, final boolean useVideo) throws PJSipException {
        if (!initialized) {
            Logger.warn("PJSIPManager not inited - ignoring accept call");
            return;
        }
        if (callId < 0) {
            Logger.warn("PJSIPManager answering call with id < 0 ignored");
            return;
        }
        // 200 is the SIP OK response that answers the call.
        answerCall(callId, 200, useVideo);
    }

    public static synchronized void rejectCall(final int callId) throws PJSipException {
        if (!initialized) {
            Logger.warn("PJSIPManager not inited - ignoring reject call");
            return;
        }
        if (callId < 0) {
            Logger.warn("PJSIPManager rejecting call with id < 0 ignored");
            return;
        }
        // 486 is the SIP Busy Here response; video is never offered when rejecting.
        answerCall(callId, 486, false);
    }

    /**
     * Also called from acceptCall and rejectCall, which already hold the class lock; static
     * synchronized locks are reentrant, so the nested call doesn't block.
     */
    private static synchronized void answerCall(final int callId, final int code, final boolean useVideo) throws PJSipException {
        if (!initialized) {
            Logger.warn("PJSIPManager not inited - ignoring answer call");
            return;
        }
        int status = PJSIPWrapper.answerCall(callId, code, useVideo);
        if (status != 0)
            throw new PJSipException("PJSIPWrapper.answerCall: status=" + status);
    }

    public static synchronized void sendDtmf(final int callId, final String digit, final int duration) throws PJSipException {
        if (!initialized) {
            Logger.warn("PJSIPManager not inited - ignoring dial DTMF");
            return;
        }
        int status = PJSIPWrapper.dialDTMF(callId, digit, duration);
        if (status != 0)
            throw new PJSipException("PJSIPWrapper.dialDTMF: status=" + status);
    }

    public static synchronized void setCallHold(final int callId, final boolean hold) throws PJSipException {
        if (!initialized) {
            Logger.warn("PJSIPManager not inited - ignoring call hold");
            return;
        }

        int status = PJSIPWrapper.setCallHold(callId, hold);

        if (status != 0) {
            throw new PJSipException("PJSIPWrapper.setCallHold: status=" + status);
        }
    }

    public static synchronized void setCallVideo(final int callId, final boolean useVideo) throws PJSipException {
        if (!initialized) {
            Logger.warn("PJSIPManager not inited - ignoring call set video");
            return;
        }

        int status = PJSIPWrapper.setCallVideo(callId, useVideo);

        if (status != 0) {
            throw new PJSipException("PJSIPWrapper.setCallVideo: status=" + status);
        }
    }

    /**
     * Unlike the call methods above, the wrapper result isn't checked, so no exception is thrown.
     */
    public static synchronized void addToConference(int callId) {
        if (!initialized) {
            Logger.warn("PJSIPManager not inited - ignoring add to conference");
            return;
        }
        PJSIPWrapper.addToConference(callId);
    }

    public static synchronized void removeFromConference(int callId) {
        if (!initialized) {
            Logger.warn("PJSIPManager not inited - ignoring remove from conference");
            return;
        }
        PJSIPWrapper.removeFromConference(callId);
    }

    public static synchronized void transferCall(int callId, String destinationNumber) throws PJSipException {
        if (!initialized) {
            Logger.warn("PJSIPManager not inited - ignoring transfer call");
            return;
        }
        String uri = toUri(destinationNumber);

        int status = PJSIPWrapper.transferCall(callId, uri);

        if (status != 0) {
            throw new PJSipException("PJSIPWrapper.transferCall: status=" + status);
        }
    }

    public static synchronized void transferCalls(int dstCallId, int srcCallId) throws PJSipException {
        if (!initialized) {
            Logger.warn("PJSIPManager not inited - ignoring transfers calls");
            return;
        }

        int status = PJSIPWrapper.transferCalls(dstCallId, srcCallId);

        if (status != 0) {
            throw new PJSipException("PJSIPWrapper.transferCalls: status=" + status);
        }
    }

    /**
     * Uses the current accountId and the From URI rebuilt from the last registration's username
     * and display name.
     */
    public static synchronized void sendMessage(String messageBody, String contactNumber, String contentType, String contentSubtype, String confirmationUri) throws PJSipException {
        if (!initialized) {
            Logger.warn("PJSIPManager not inited - send message");
            return;
        }

        String uri_from = buildLocalUri();
        String body = messageBody;

        // A one-character body is padded with a space before sending, so "k" goes out as "k ". The
        // log still reports the unpadded length.
        if (messageBody.length() == 1) {
            body += " ";
        }

        String uri_to = toUri(contactNumber);

        Logger.debug(String.format("PJSIPManager - send message - uri: %s from: %s number: %s message: %d char(s) confirmationId: %s", uri_to, uri_from, contactNumber, messageBody != null ? messageBody.length() : -1, confirmationUri));

        int status = PJSIPWrapper.sendSMS(accountId, body, uri_to, uri_from, contentType, contentSubtype, confirmationUri);

        Logger.debug(String.format("PJSIPWrapper sendSMS - status: %d uri: %s", status, uri_to));

        if (status != 0)
            throw new PJSipException("PJSIPWrapper.sendMessage: status=" + status);
    }

    public static synchronized void setCodecPriority(String codecId, int priority, int clockRate) {
        if (!initialized) {
            Logger.warn("PJSIPManager not inited - ignoring set codec priority");
            return;
        }
        PJSIPWrapper.setCodecPriority(codecId, priority, clockRate);
    }

    /**
     * These tunnel setters skip the initialized check, so they reach the wrapper even before init.
     */
    public static synchronized void setTunnelPort(int port) {
        PJSIPWrapper.setTunnelPort(port);
    }

    public static synchronized void setTunnelIp(String ip) {
        PJSIPWrapper.setTunnelIP(ip);
    }

    /**
     * Returns -1 when uninitialized, otherwise the wrapper's status unchanged; the two presence
     * methods below follow the same rule.
     */
    public static synchronized int publishPresence(final int myStatus, final String statusText) {
        int status = -1;
        if (!initialized) {
            Logger.warn("PJSIPManager not inited - ignoring publishMyPresence");
        } else {
            status = PJSIPWrapper.publishMyPresence(accountId, myStatus, statusText);
        }

        return status;
    }

    public static synchronized int subscribeForPresence(final String destUri, final boolean subscribe) {
        int status = -1;
        if (!initialized) {
            Logger.warn("PJSIPManager not inited - ignoring subscribeForPresence");
        } else {
            status = PJSIPWrapper.subscribeForPresence(destUri, subscribe);
        }
        return status;
    }

    public static synchronized int sendPresenceSubscribeResponse(final String destUri, final boolean autoAccept) {
        int status = -1;
        if (!initialized) {
            Logger.warn("PJSIPManager not inited - ignoring sendPresenceSubscribeRequestResponse");
        } else {
            status = PJSIPWrapper.sendPresenceSubscribeRequestResponse(accountId, destUri, autoAccept);
        }
        return status;
    }

    /**
     * Saved by registerAccount and read by buildLocalUri, so the local URI reflects the last
     * registration attempt.
     */
    private static String domain, username, displayName, authUsername;
    private static int port;

    /**
     * Builds the registrar URI from domain and port, leaving the port out only for 5060. Port 5080
     * with transport 1 gives "sip:<domain>:5080;lr;transport=tcp", and the proxy is that URI plus
     * ";hide". An empty display name or auth username becomes null, so the local URI drops the
     * quoted name and authentication falls back to username.
     */
    private static int registerAccount(String username, String password, String domain, int port, String authUsername, String displayName, boolean useSecureConnection, boolean forceRegistration) {
        PJSipManager.domain = domain;
        PJSipManager.username = username;
        PJSipManager.displayName = displayName;
        PJSipManager.authUsername = authUsername;
        PJSipManager.port = port;

        if (isNullOrEmpty(PJSipManager.displayName)) {
            PJSipManager.displayName = null;
        }
        if (isNullOrEmpty(PJSipManager.authUsername)) {
            PJSipManager.authUsername = null;
        }

        String uri, reg_uri;
        uri = buildLocalUri();

        if (PJSipManager.port != 5060) {
            reg_uri = String.format(Locale.US, "sip:%s:%d", PJSipManager.domain, PJSipManager.port);
        } else {
            reg_uri = String.format(Locale.US, "sip:%s", PJSipManager.domain);
        }

        reg_uri = applyTransportSuffix(reg_uri);

        String proxy = reg_uri + ";hide";
        // Reset before registering, so a stale state isn't reported until SipEventListener
        // delivers the new one.
        regState = -1;

        Logger.debug(String.format("SIP register: uri=%s reguri=%s", uri, reg_uri));
        return PJSIPWrapper.registerAccount(uri, reg_uri, "*", (PJSipManager.authUsername != null ? PJSipManager.authUsername : PJSipManager.username), password, proxy, true, useSecureConnection, forceRegistration);
    }

    /**
     * Negative ids are skipped, so unregister and register are no-ops when no account exists.
     * accountId is cleared before the native call, whatever status it returns.
     */
    private static void removeAccount(final int id) {
        if (id < 0) {
            return;
        }
        if (accountId == id)
            accountId = -1;

        final int status = PJSIPWrapper.removeAccount(id);
        Logger.debug("PJSIPManager: removeAccount: id=" + id + " status=" + status);
    }

    /**
     * Asks the wrapper for every account id, not just accountId, so release leaves no account
     * behind.
     */
    private static void removeAllAccounts() {
        final int[] ids = PJSIPWrapper.getAccounts();
        for (final int id : ids) {
            removeAccount(id);
        }
    }

    private static String toUri(String number) {
        return applyTransportSuffix(number);
    }

    private static String buildLocalUri() {
        return displayName != null ? String.format("\"%s\" <sip:%s@%s>", displayName, username, "SIPLinkUser3_1") : String.format("sip:%s@%s", username, "SIPLinkUser3_1");
    }

    private static boolean isNullOrEmpty(final String str) {
        return str == null || str.equals("");
    }

    /**
     * Written by SipEventListener on each registration callback and set to -1 by registerAccount.
     */
    static int regState;

    /**
     * Reports 0 whenever no account is registered, regardless of the last stored state.
     */
    public static int getRegState() {
        if (accountId < 0)
            return 0;
        return regState;
    }

    /**
     * Transport 1 appends ";lr;transport=tcp", 2 appends ";lr;transport=tls", and any other value
     * leaves the URI unchanged.
     */
    private static String applyTransportSuffix(String uri) {
        switch (transport) {
            case 1:
                uri += ";lr;transport=tcp";
                break;
            case 2:
                uri += ";lr;transport=tls";
                break;
            default:
                break;
        }

        return uri;
    }

    private static int transport;
    private static boolean initialized;

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
