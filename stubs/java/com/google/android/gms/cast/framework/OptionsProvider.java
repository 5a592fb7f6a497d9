// Stand-in for the Google Cast framework's OptionsProvider: a Cast device cannot be had here. The
// app implements it; CastContext instantiates it from the manifest.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
