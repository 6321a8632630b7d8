/*
 * Receives the native stack's callbacks and turns each into an app broadcast whose action starts
 * with "net.velnenia.", carrying the callback arguments as intent extras. PJSipManager.init
 * installs it and release detaches it, and each intent goes out through PJSipManager.broadcast, so
 * nothing is sent while no context is set. Only the registration callback changes shared state: it
 * stores the state in PJSipManager.regState, which getRegState reports. Several extra keys are
 * reused across actions with different value types, so receivers must read each extra with the
 * getter matching the action they handle.
 */
package net.velnenia.service.sip;

import android.content.Intent;

import com.voipswitch.pjsipwrapper.PJSIPListener;

final class SipEventListener implements PJSIPListener {

    @Override
    public void onRegistrationStateChanged(final int account, final int state, final String stateText) {
        // Stored before the broadcast is sent, so the stored state is already updated by the time
        // the intent goes out.
        PJSipManager.regState = state;
        Intent intent = new Intent("net.velnenia.REGSTATE_CHANGED");

        intent.putExtra("EXTRA_REGSTATE", state);
        intent.putExtra("EXTRA_REGSTATE_INFO", stateText);

        PJSipManager.broadcast(intent);
    }

    @Override
    public void onIncomingCall(final int callId, final String caller, final boolean hasVideo) {
        final Intent intent = new Intent("net.velnenia.INCOMING_CALL");
        intent.putExtra("EXTRA_CALL_ID", callId);
        intent.putExtra("EXTRA_URI", caller);
        // Holds a boolean here but an int in onVideoModeChanged, under the same key.
        intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", hasVideo);

        PJSipManager.broadcast(intent);
    }

    @Override
    public void onCallStateChanged(final int callId, final int callState, final int status, final String statusText) {
        final Intent intent = new Intent("net.velnenia.CALLSTATE_CHANGED");
        intent.putExtra("EXTRA_CALL_ID", callId);
        intent.putExtra("EXTRA_CALLSTATE", callState);
        intent.putExtra("EXTRA_STATUS", status);
        intent.putExtra("EXTRA_STATUS_INFO", statusText);
        PJSipManager.broadcast(intent);
    }

    @Override
    public void onMessageReceived(final String from, final String contentType, final String body, final String messageId) {
        final Intent intent = new Intent("net.velnenia.MESSAGE_RECEIVED");


        intent.putExtra("EXTRA_MESSAGE_FROM", from);
        intent.putExtra("EXTRA_CONTENT_TYPE", contentType);
        intent.putExtra("EXTRA_MESSAGE_BODY", body);
        intent.putExtra("EXTRA_MESSAGE_ID", messageId);

        PJSipManager.broadcast(intent);
    }

    @Override
    public void onMessageSendStatus(String to, long messageId, int status) {
        Intent intent = new Intent("net.velnenia.MESSAGE_SEND_STATUS");

        intent.putExtra("EXTRA_MESSAGE_TO", to);
        // EXTRA_MESSAGE_ID carries a long here but a String in onMessageReceived.
        intent.putExtra("EXTRA_MESSAGE_ID", messageId);
        intent.putExtra("EXTRA_STATUS", status);

        PJSipManager.broadcast(intent);
    }

    @Override
    public void onMediaStateChanged(final int callId, final int audioState) {
        final Intent intent = new Intent("net.velnenia.MEDIASTATE_CHANGED");
        intent.putExtra("EXTRA_CALL_ID", callId);
        intent.putExtra("EXTRA_AUDIO_MEDIA_STATE", audioState);
        PJSipManager.broadcast(intent);
    }

    @Override
    public void onVideoModeChanged(final int callId, final int status) {
        Intent intent = new Intent("net.velnenia.VIDEOMODE_CHANGED");

        intent.putExtra("EXTRA_CALL_ID", callId);
        // The int status is put under the same key that onIncomingCall fills with a boolean, so
        // getBooleanExtra would miss it.
        intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", status);

        PJSipManager.broadcast(intent);
    }

    @Override
    public void onRemoteVideoOffer(final int callId) {
        Intent intent = new Intent("net.velnenia.INTENT_REMOTE_VIDEO_OFFER");
        intent.putExtra("EXTRA_CALL_ID", callId);
        PJSipManager.broadcast(intent);
    }

    @Override
    public void onMwi(int status, final String body) {
        final Intent intent = new Intent("net.velnenia.MWI");
        // Only the body is broadcast; the status argument isn't put into the intent.
        intent.putExtra("EXTRA_MESSAGE_BODY", body);

        PJSipManager.broadcast(intent);
    }

    @Override
    public void onPresence(String from, int state, String stateText) {
        Intent intent = new Intent("net.velnenia.SIP_PRESENCE");

        intent.putExtra("EXTRA_URI", from);
        intent.putExtra("EXTRA_STATUS", state);
        intent.putExtra("EXTRA_STATUS_INFO", stateText);

        PJSipManager.broadcast(intent);
    }

    @Override
    public void onPresenceSubscriptionRequest(final String url) {
        final Intent intent = new Intent("net.velnenia.SIP_PRESENCE_SUBSCRIPTION_REQUEST");
        intent.putExtra("EXTRA_URI", url);
        PJSipManager.broadcast(intent);
    }
}
