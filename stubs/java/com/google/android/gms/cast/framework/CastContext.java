// Stand-in for the Google Cast framework's CastContext: a Cast device cannot be had here, and the
// real SDK needs the Play services app. Reads the app's OptionsProvider from the manifest and keeps
// one SessionManager.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class CastContext {
    static final String OPTIONS_PROVIDER_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sharedInstance;

    private final CastOptions castOptions;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(CastOptions castOptions) {
        this.castOptions = castOptions;
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            Context app = context.getApplicationContext();
            if (app == null) {
                app = context;
            }
            // Only getCastOptions is asked of the provider here, while the real CastContext also
            // asks it for additional session providers.
            sharedInstance = new CastContext(loadOptionsProvider(app).getCastOptions(app));
        }
        return sharedInstance;
    }

    private static OptionsProvider loadOptionsProvider(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String className = info.metaData == null
                    ? null : info.metaData.getString(OPTIONS_PROVIDER_KEY);
            if (className == null) {
                throw new IllegalStateException("No " + OPTIONS_PROVIDER_KEY + " in the manifest");
            }
            return (OptionsProvider) Class.forName(className, true, context.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to load the Cast OptionsProvider", e);
        }
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
