/*
 * Looks up the installed package's version name through the application instance, so
 * VippieApplication.onCreate must have run first; an unknown package gives an empty string.
 */
package net.velnenia.util;

import android.content.Context;
import android.content.pm.PackageManager;

import net.velnenia.VippieApplication;

/**
 * The app's version as the manifest gives it.
 */
public final class AppVersion {

    private AppVersion() {
    }

    public static String getVersionName() {
        Context context = VippieApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
