package com.voipswitch.pjsipwrapper;

/**
 * Stand-in for the VoIP engine's callback interface (the maker's library can't be had here): the
 * callbacks the app implements, in the forms it overrides them.
 */
public interface PJSIPListener {

    void onRegistrationStateChanged(int account, int state, String stateText);

    void onIncomingCall(int callId, String caller, boolean hasVideo);

    void onCallStateChanged(int callId, int callState, int status, String statusText);

    void onMessageReceived(String from, String contentType, String body, String messageId);

    void onMessageSendStatus(String to, long messageId, int status);

    void onMediaStateChanged(int callId, int audioState);

    void onVideoModeChanged(int callId, int status);

    void onRemoteVideoOffer(int callId);

    void onMwi(int status, String body);

    void onPresence(String from, int state, String stateText);

    void onPresenceSubscriptionRequest(String url);
}
