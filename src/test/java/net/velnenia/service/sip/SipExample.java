/*
 * Drives one whole SIP session and prints what happens. It listens for the app's broadcasts,
 * restarts the app with TCP stored, registers, then makes and ends a call. It takes an incoming
 * call, sends and receives a message, releases the stack and finally dumps the engine's call
 * record. Network events are fed by calling the listener the engine holds. Each deliver() runs the
 * queued broadcasts so their lines print at that point.
 */
package net.velnenia.service.sip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.voipswitch.pjsipwrapper.PJSIPListener;
import com.voipswitch.pjsipwrapper.PJSIPWrapper;

import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (mvn -B test -Dtest=SipExample), left out of the test run: Robolectric
 * creates VippieApplication from the manifest, then this does what the app's screens and the network
 * would, printing each broadcast and, last, what the engine stand-in was handed.
 */
@RunWith(RobolectricTestRunner.class)
public class SipExample {

    private static void deliver() {
        // Broadcasts wait on the main looper; idling it delivers them now, so the printed lines
        // follow the steps in order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void session() throws PJSipException {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("started: initialized=" + PJSipManager.isInitialized());

        SipJobsTest.onBroadcast(app, intent -> {
            Bundle extras = intent.getExtras();
            StringBuilder line = new StringBuilder("broadcast " + intent.getAction() + " to " + intent.getPackage() + ":");
            // Sorting the keys keeps each printed line in the same order from run to run, since a
            // Bundle's keys have no set order.
            for (String key : new TreeSet<>(extras.keySet())) {
                line.append(' ').append(key).append('=').append(extras.get(key));
            }
            System.out.println(line);
        });

        System.out.println("settings: transport TCP; the app starts again with them");
        app.getSharedPreferences("net.velnenia_preferences", Context.MODE_PRIVATE).edit().putInt("transport_mode", 1).commit();
        // Release detaches the engine listener and lets the next onCreate initialise again. The
        // listener is therefore read only after that onCreate has set it.
        PJSipManager.release();
        app.onCreate();
        PJSIPListener network = PJSIPWrapper.listener;

        PJSipManager.register("alice", "secret", "example.org", 5080, "", "Alice", false, false);
        network.onRegistrationStateChanged(0, 200, "OK");
        deliver();
        System.out.println("registration state: " + PJSipManager.getRegState());

        int call = PJSipManager.makeCall("sip:bob@example.org", false);
        System.out.println("outgoing call id: " + call);
        PJSipManager.sendDtmf(call, "5", 160);
        PJSipManager.setCallHold(call, true);
        PJSipManager.hangUp(call);
        network.onCallStateChanged(call, 6, 200, "Normal call clearing");
        deliver();

        network.onIncomingCall(1, "sip:carol@example.org;transport=tcp", false);
        deliver();
        PJSipManager.acceptCall(1, false);

        PJSipManager.sendMessage("k", "sip:bob@example.org", "text", "plain", null);
        network.onMessageSendStatus("sip:bob@example.org", 1, 200);
        network.onMessageReceived("sip:bob@example.org", "text/plain", "see you", "m1");
        deliver();

        // From here on, guarded calls do nothing. The printed record therefore ends with the
        // release steps: getAccounts, removeAccount, release and setListener(null).
        PJSipManager.release();
        System.out.println("released: initialized=" + PJSipManager.isInitialized());

        System.out.println("engine record:");
        for (String line : PJSIPWrapper.record) {
            System.out.println("  " + line);
        }
    }
}
