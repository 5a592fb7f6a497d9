// Stand-in for the Google Cast framework's SessionProvider: a Cast device cannot be had here. Only
// named as the element type of OptionsProvider.getAdditionalSessionProviders.
package com.google.android.gms.cast.framework;

/**
 * Empty here; the framework's class has abstract methods.
 */
public abstract class SessionProvider {
}
