/*
 * Checks the SIP layer end to end under Robolectric. Each test calls PJSipManager or fires engine
 * callbacks through PJSIPWrapper.listener, then reads either the engine's call record or the
 * broadcasts the app sent. The receiver registered in setUp collects broadcasts into received, and
 * broadcast() runs the main looper before searching it. start() rewrites preferences and reruns
 * onCreate. tearDown releases both layers and clears the record, so static state does not leak
 * into the next test.
 */
package net.velnenia.service.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;

import com.voipswitch.pjsipwrapper.PJSIPWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs of ../shared/JOBS.md, one test each, then the rules they rest on. Robolectric creates
 * VippieApplication from the manifest; the test plays the network through the listener that
 * PJSipManager.init handed to the engine stand-in, and reads the engine's record and the broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class SipJobsTest {

    /**
     * Action suffixes the receiver listens for; each gets the "net.velnenia." prefix. A new
     * broadcast kind must be added here, or no test will see it.
     */
    private static final String[] ACTIONS = {"REGSTATE_CHANGED", "INCOMING_CALL", "CALLSTATE_CHANGED", "MESSAGE_RECEIVED", "MESSAGE_SEND_STATUS",
            "MEDIASTATE_CHANGED", "VIDEOMODE_CHANGED", "INTENT_REMOTE_VIDEO_OFFER", "MWI", "SIP_PRESENCE", "SIP_PRESENCE_SUBSCRIPTION_REQUEST"};

    private Application app;
    /**
     * Every broadcast since setUp, in arrival order; broadcast() searches it from the end.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a fresh application, so this receiver, and with it received,
        // only sees the current test's broadcasts.
        onBroadcast(app, received::add);
    }

    /** Hands each net.velnenia.* broadcast that reaches the app to the consumer; SipExample uses it too. */
    static void onBroadcast(Application app, Consumer<Intent> consumer) {
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction("net.velnenia." + action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                consumer.accept(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() throws PJSipException {
        // The manager is released first, then the engine directly. This clears the engine's
        // initialized flag and accounts even when the manager was not initialised, as in
        // failingInitLeavesTheManagerUninitialised. The record is cleared last because both calls
        // add to it.
        PJSipManager.release();
        PJSIPWrapper.release();
        PJSIPWrapper.record.clear();
    }

    /** Stores the settings (key, value pairs) and starts the app again, as a new launch would. */
    private void start(Object... settings) throws PJSipException {
        // Release comes first, or the engine's init would return -1 because it is still
        // initialised. The record is cleared so assertions see only the new launch.
        PJSipManager.release();
        PJSIPWrapper.record.clear();
        SharedPreferences.Editor editor = app.getSharedPreferences("net.velnenia_preferences", Context.MODE_PRIVATE).edit();
        // Arguments alternate key and value: ("transport_mode", 1, "ice_enabled", true) stores an
        // int and a boolean. An odd count throws ArrayIndexOutOfBoundsException at settings[i +
        // 1].
        for (int i = 0; i < settings.length; i += 2) {
            String key = (String) settings[i];
            Object value = settings[i + 1];
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else {
                editor.putString(key, (String) value);
            }
        }
        editor.commit();
        // Reruns the launch path: a new SipSettings over the same file, then PJSipManager init
        // with the new values.
        app.onCreate();
    }

    private static void assertRecorded(String... lines) {
        for (String line : lines) {
            // Checks membership only, not order or count. Tests that need order compare the record
            // as a list or by index.
            assertTrue(line + " not in " + PJSIPWrapper.record, PJSIPWrapper.record.contains(line));
        }
    }

    private Intent broadcast(String action) {
        // Idling the main looper delivers waiting broadcasts first. The latest matching one is
        // returned, so an earlier broadcast of the same action is ignored.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals("net.velnenia." + action)) {
                return received.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    private static void registerAlice() throws PJSipException {
        // Display name Alice and the non-default port 5080 both show up in the recorded
        // registerAccount. The auth user is empty, so alice is used for authentication.
        PJSipManager.register("alice", "secret", "example.org", 5080, "", "Alice", false, false);
    }

    // --- the jobs ---

    @Test
    public void startInitialisesTheStackWithTheStoredSettings() throws PJSipException {
        // Every setting is non-default, so each one can be seen reaching the engine.
        start("transport_mode", 1, "outbound_proxies", "proxy.example.net:5070,sip:edge.example.net", "connection_mode", 2,
                "stun_server", "stun.example.net", "local_sip_port", 5070, "qos_enabled", true, "ice_enabled", true,
                "turn_enabled", true, "turn_server", "turn.example.net", "turn_realm", "example.net", "turn_username", "tu",
                "turn_password", "tp", "secure_transport", 3, "t1_timeout", 800);

        assertTrue(PJSipManager.isInitialized());
        // Worked example: TCP (transport_mode 1) turns proxy.example.net:5070 into
        // sip:proxy.example.net:5070;lr;transport=tcp. An entry already starting with sip: passes
        // unchanged. connection_mode 2 picks the user's stun_server, and secure_transport 3 sends
        // the CA file's absolute path.
        assertRecorded("setOutboundProxy([sip:proxy.example.net:5070;lr;transport=tcp, sip:edge.example.net])",
                "setStunServer(stun.example.net)", "setLocalSipPort(5070)", "setQoSEnabled(true)", "setIceEnabled(true)",
                "setTurnServer(true, turn.example.net, example.net, tu, tp)",
                "setTransportSecurity(3, 1, " + new File(app.getFilesDir(), "ca.pem").getAbsolutePath() + ")",
                "setT1Timeout(800)", "setUserAgent(Velnenia/1.0 (Android " + Build.VERSION.RELEASE + ")" + Build.MODEL + ")",
                "init(1, null, false, false)", "main()");
    }

    @Test
    public void releaseRemovesAccountsDetachesTheListenerAndMakesGuardedCallsNoOps() throws PJSipException {
        registerAlice();
        PJSIPWrapper.record.clear();

        // The second release must be harmless. The record holds a single release sequence, so
        // neither it nor any later guarded call reaches the engine.
        PJSipManager.release();
        PJSipManager.release();
        registerAlice();
        PJSipManager.hangUp(1);
        PJSipManager.acceptCall(1, false);
        PJSipManager.sendMessage("hi", "sip:bob@example.org", "text", "plain", null);
        PJSipManager.setCodecPriority("PCMU/8000", 128, 8000);
        // Calls that return a status give -1 while uninitialised, instead of throwing.
        assertEquals(-1, PJSipManager.makeCall("sip:bob@example.org", false));
        assertEquals(-1, PJSipManager.publishPresence(1, "Available"));
        assertEquals(-1, PJSipManager.subscribeForPresence("sip:bob@example.org", true));
        assertEquals(-1, PJSipManager.sendPresenceSubscribeResponse("sip:bob@example.org", true));

        // The exact list also proves the order: accounts are removed before the engine is
        // released, and the listener is detached last.
        assertEquals(List.of("getAccounts()", "removeAccount(0)", "release()", "setListener(null)"), PJSIPWrapper.record);
        assertNull(PJSIPWrapper.listener);
        assertFalse(PJSipManager.isInitialized());
    }

    @Test
    public void registerReplacesTheAccountAndUnregisterRemovesIt() throws PJSipException {
        registerAlice();
        // Shows how register builds the account. The display name is quoted before the user URI,
        // the registrar is sip:host:port, the realm is *, and the proxy is the same host with
        // ;hide.
        assertRecorded("registerAccount(\"Alice\" <sip:alice@SIPLinkUser3_1>, sip:example.org:5080, *, alice, secret, sip:example.org:5080;hide, true, false, false)");

        registerAlice();
        // Registering again first removes account 0 and then registers. The new account gets id 1,
        // which unregister removes below.
        int second = PJSIPWrapper.record.lastIndexOf("removeAccount(0)");
        assertTrue(second >= 0 && PJSIPWrapper.record.get(second + 1).startsWith("registerAccount("));

        PJSipManager.unregister();
        assertRecorded("removeAccount(1)");
        // An empty host throws. With the manager initialised but no account left, makeCall throws
        // too, unlike after release, where it returns -1.
        assertThrows(PJSipException.class, () -> PJSipManager.register("alice", "secret", "", 5080, "", "", false, false));
        assertThrows(PJSipException.class, () -> PJSipManager.makeCall("sip:bob@example.org", false));
    }

    @Test
    public void registrationStateIsBroadcastToThisAppAndKeptWhileRegistered() throws PJSipException {
        assertEquals(0, PJSipManager.getRegState());
        registerAlice();
        PJSIPWrapper.listener.onRegistrationStateChanged(0, 200, "OK");

        Intent intent = broadcast("REGSTATE_CHANGED");
        assertEquals(200, intent.getIntExtra("EXTRA_REGSTATE", 0));
        assertEquals("OK", intent.getStringExtra("EXTRA_REGSTATE_INFO"));
        // The broadcast names the app's own package, which limits its delivery to this app.
        assertEquals("net.velnenia", intent.getPackage());
        // The manager keeps the last reported state, 200 here, until unregister resets it to 0.
        assertEquals(200, PJSipManager.getRegState());
        PJSipManager.unregister();
        assertEquals(0, PJSipManager.getRegState());
    }

    @Test
    public void makeCallHandsTheEngineTheUriWithTransportSuffix() throws PJSipException {
        // TLS (transport_mode 2) makes makeCall append ;lr;transport=tls. The call id is 0 because
        // the engine counts from 0 after each init.
        start("transport_mode", 2);
        registerAlice();

        assertEquals(0, PJSipManager.makeCall("sip:bob@example.org", true));
        assertRecorded("makeCall(0, sip:bob@example.org;lr;transport=tls, true)");
    }

    @Test
    public void incomingCallIsBroadcastAndAnsweredOrRejected() throws PJSipException {
        // No registration is needed: the listener is attached from launch.
        PJSIPWrapper.listener.onIncomingCall(7, "sip:carol@example.org", true);
        Intent intent = broadcast("INCOMING_CALL");
        assertEquals(7, intent.getIntExtra("EXTRA_CALL_ID", -1));
        assertEquals("sip:carol@example.org", intent.getStringExtra("EXTRA_URI"));
        assertTrue(intent.getBooleanExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", false));

        PJSipManager.acceptCall(7, true);
        PJSipManager.rejectCall(8);
        // Accept answers 200 with the video flag given; reject answers 486 with video false.
        assertRecorded("answerCall(7, 200, true)", "answerCall(8, 486, false)");
    }

    @Test
    public void callControlReachesTheEngineAndCallEventsAreBroadcast() throws PJSipException {
        PJSipManager.sendDtmf(3, "5", 160);
        PJSipManager.setCallHold(3, true);
        PJSipManager.setCallVideo(3, false);
        PJSipManager.hangUp(3);
        assertRecorded("dialDTMF(3, 5, 160)", "setCallHold(3, true)", "setCallVideo(3, false)", "hangupCall(3)");
        // Negative ids throw here, whereas hangUp, acceptCall and rejectCall drop them silently
        // (see negativeCallIdsAreIgnored).
        assertThrows(PJSipException.class, () -> PJSipManager.sendDtmf(-1, "1", 160));

        PJSIPWrapper.listener.onCallStateChanged(3, 5, 200, "OK");
        PJSIPWrapper.listener.onMediaStateChanged(3, 1);
        PJSIPWrapper.listener.onVideoModeChanged(3, 2);
        PJSIPWrapper.listener.onRemoteVideoOffer(3);
        Intent state = broadcast("CALLSTATE_CHANGED");
        assertEquals(5, state.getIntExtra("EXTRA_CALLSTATE", 0));
        assertEquals(200, state.getIntExtra("EXTRA_STATUS", 0));
        assertEquals("OK", state.getStringExtra("EXTRA_STATUS_INFO"));
        assertEquals(1, broadcast("MEDIASTATE_CHANGED").getIntExtra("EXTRA_AUDIO_MEDIA_STATE", 0));
        // Here the key EXTRA_IS_VIDEO_CALL_REQUESTED carries an int, unlike the boolean of the
        // same key in INCOMING_CALL.
        assertEquals(2, broadcast("VIDEOMODE_CHANGED").getIntExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", 0));
        assertEquals(3, broadcast("INTENT_REMOTE_VIDEO_OFFER").getIntExtra("EXTRA_CALL_ID", -1));
    }

    @Test
    public void conferenceReachesTheEngine() {
        PJSipManager.addToConference(4);
        PJSipManager.removeFromConference(4);
        assertRecorded("addToConference(4)", "removeFromConference(4)");
    }

    @Test
    public void transferIsBlindWithSuffixOrAttended() throws PJSipException {
        start("transport_mode", 1);
        // A blind transfer gets the transport suffix from transport_mode 1. An attended transfer
        // passes the two call ids unchanged.
        PJSipManager.transferCall(1, "sip:dave@example.org");
        PJSipManager.transferCalls(1, 2);
        assertRecorded("transferCall(1, sip:dave@example.org;lr;transport=tcp)", "transferCalls(1, 2)");
    }

    @Test
    public void messagesAreSentFromTheRegistrationAndBroadcastWhenTheyArrive() throws PJSipException {
        registerAlice();
        PJSipManager.sendMessage("x", "sip:bob@example.org", "text", "plain", "sip:receipt@example.org");
        // The from field is the registered identity, so sending follows a register.
        assertRecorded("sendSMS(0, x , sip:bob@example.org, \"Alice\" <sip:alice@SIPLinkUser3_1>, text, plain, sip:receipt@example.org)");

        PJSIPWrapper.listener.onMessageReceived("sip:bob@example.org", "text/plain", "hello", "m1");
        Intent in = broadcast("MESSAGE_RECEIVED");
        assertEquals("sip:bob@example.org", in.getStringExtra("EXTRA_MESSAGE_FROM"));
        assertEquals("text/plain", in.getStringExtra("EXTRA_CONTENT_TYPE"));
        assertEquals("hello", in.getStringExtra("EXTRA_MESSAGE_BODY"));
        assertEquals("m1", in.getStringExtra("EXTRA_MESSAGE_ID"));

        // Message ids differ in type: a String on arrival, a long in the send status.
        PJSIPWrapper.listener.onMessageSendStatus("sip:bob@example.org", 42L, 202);
        Intent status = broadcast("MESSAGE_SEND_STATUS");
        assertEquals("sip:bob@example.org", status.getStringExtra("EXTRA_MESSAGE_TO"));
        assertEquals(42L, status.getLongExtra("EXTRA_MESSAGE_ID", 0));
        assertEquals(202, status.getIntExtra("EXTRA_STATUS", 0));
    }

    @Test
    public void presenceReturnsTheEngineStatusAndIsBroadcast() throws PJSipException {
        registerAlice();
        // Each presence call returns the engine's status, 0 here because account 0 is held.
        assertEquals(0, PJSipManager.publishPresence(1, "Available"));
        assertEquals(0, PJSipManager.subscribeForPresence("sip:bob@example.org", true));
        assertEquals(0, PJSipManager.sendPresenceSubscribeResponse("sip:bob@example.org", true));
        assertRecorded("publishMyPresence(0, 1, Available)", "subscribeForPresence(sip:bob@example.org, true)",
                "sendPresenceSubscribeRequestResponse(0, sip:bob@example.org, true)");

        PJSIPWrapper.listener.onPresence("sip:bob@example.org", 1, "Online");
        Intent presence = broadcast("SIP_PRESENCE");
        assertEquals("sip:bob@example.org", presence.getStringExtra("EXTRA_URI"));
        assertEquals(1, presence.getIntExtra("EXTRA_STATUS", 0));
        assertEquals("Online", presence.getStringExtra("EXTRA_STATUS_INFO"));
        PJSIPWrapper.listener.onPresenceSubscriptionRequest("sip:eve@example.org");
        assertEquals("sip:eve@example.org", broadcast("SIP_PRESENCE_SUBSCRIPTION_REQUEST").getStringExtra("EXTRA_URI"));
    }

    @Test
    public void voicemailWaitingIsBroadcast() {
        PJSIPWrapper.listener.onMwi(1, "Messages-Waiting: yes");
        // MWI reuses EXTRA_MESSAGE_BODY for the notification text.
        assertEquals("Messages-Waiting: yes", broadcast("MWI").getStringExtra("EXTRA_MESSAGE_BODY"));
    }

    @Test
    public void codecPriorityReachesTheEngine() {
        // Guarded by initialisation: after release the same call records nothing, as the release
        // test shows.
        PJSipManager.setCodecPriority("PCMU/8000", 128, 8000);
        assertRecorded("setCodecPriority(PCMU/8000, 128, 8000)");
    }

    @Test
    public void tunnelSettingsReachTheEngineBeforeInit() throws PJSipException {
        // Unlike guarded calls, tunnel settings still reach the engine after release, ready for
        // the next init.
        PJSipManager.release();
        PJSipManager.setTunnelIp("127.0.0.1");
        PJSipManager.setTunnelPort(443);
        assertRecorded("setTunnelIP(127.0.0.1)", "setTunnelPort(443)");
    }

    // --- the rules the jobs rest on ---

    @Test
    public void freshInstallUsesUdpWithoutStunProxiesOrCaFile() throws PJSipException {
        // Only stun_server is stored. connection_mode defaults to 0, so no STUN server is used and
        // setStunServer gets null.
        start("stun_server", "stun.example.net");
        registerAlice();
        PJSipManager.makeCall("sip:bob@example.org", false);
        // Worked defaults: transport 0 adds no URI suffix, no proxies gives an empty array,
        // secure_transport 0 gives an empty CA path, and T1 is 500.
        assertRecorded("init(0, null, false, false)", "setOutboundProxy([])", "setStunServer(null)", "setTransportSecurity(0, 1, )",
                "setT1Timeout(500)", "makeCall(0, sip:bob@example.org, false)");
    }

    @Test
    public void connectionModeOneTakesTheDefaultStunServerAndPortZero() throws PJSipException {
        start("connection_mode", 1, "default_stun_server", "stun.default.example", "stun_server", "stun.example.net");
        registerAlice();
        assertRecorded("setStunServer(stun.default.example)");
        // In this mode the registrar port becomes 0 (sip:example.org:0), though register was given
        // 5080. Only the last entry is checked because registerAccount is the final engine call.
        assertTrue(PJSIPWrapper.record.get(PJSIPWrapper.record.size() - 1).startsWith("registerAccount(\"Alice\" <sip:alice@SIPLinkUser3_1>, sip:example.org:0, "));
    }

    @Test
    public void defaultPortIsLeftOutAndTheAuthUserIsUsedWhenGiven() throws PJSipException {
        PJSipManager.register("alice", "secret", "example.org", 5060, "auth1", "", false, true);
        // Port 5060 is left out of both the registrar and proxy URIs. An empty display name leaves
        // the URI unquoted, and auth1 replaces alice as the auth user.
        assertRecorded("registerAccount(sip:alice@SIPLinkUser3_1, sip:example.org, *, auth1, secret, sip:example.org;hide, true, false, true)");
    }

    @Test
    public void failingInitLeavesTheManagerUninitialised() throws PJSipException {
        PJSipManager.release();
        // Initialising the engine directly makes the init in onCreate return -1, so the manager
        // stays uninitialised; tearDown's engine release undoes this.
        PJSIPWrapper.init(app, 0, null, false, false);
        app.onCreate();
        assertFalse(PJSipManager.isInitialized());
    }

    @Test
    public void negativeCallIdsAreIgnored() throws PJSipException {
        // Clears what the launch recorded, so any engine call made below would show.
        PJSIPWrapper.record.clear();
        PJSipManager.hangUp(-1);
        PJSipManager.acceptCall(-1, true);
        PJSipManager.rejectCall(-1);
        // An empty record shows that negative ids never reach the engine.
        assertEquals(List.of(), PJSIPWrapper.record);
    }
}
