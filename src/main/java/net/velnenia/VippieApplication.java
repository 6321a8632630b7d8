/*
 * Sets up shared state at launch. onCreate keeps the instance, opens the private preferences file
 * and wraps it in a SipSettings. It then starts the SIP stack through PJSipManager in a fixed
 * order: context first, wrapper next, init last. The static getters give null until onCreate has
 * run. A later onCreate replaces all three fields and starts the stack again.
 */
package net.velnenia;

import android.app.Application;
import android.content.SharedPreferences;

import com.voipswitch.util.Logger;

import net.velnenia.service.sip.PJSipException;
import net.velnenia.service.sip.PJSipManager;
import net.velnenia.settings.SipSettings;

/**
 * The app's start, named in the manifest: loads the stored settings and brings up the SIP stack
 * with them. A failed init is logged and leaves PJSipManager uninitialized.
 */
public class VippieApplication extends Application {

    private static VippieApplication instance;
    private static SharedPreferences preferences;
    private static SipSettings settings;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        settings = new SipSettings(preferences);

        PJSipManager.setContext(this);
        PJSipManager.createWrapper();
        try {
            PJSipManager.init(this);
        } catch (PJSipException e) {
            // Startup goes on after a failed init, and PJSipManager.isInitialized then reports
            // false.
            Logger.warn("VippieApplication: SIP init failed: " + e.getMessage());
        }
    }

    public static VippieApplication getInstance() {
        return instance;
    }

    public static SipSettings getSettings() {
        return settings;
    }

    public static boolean isRealtimePushEnabled() {
        return preferences.getBoolean("realtime_push_enabled", false);
    }
}
