/*
 * Keeps one process-wide LocationProvider for the SDK. A caller may install its own provider, and
 * passing null installs one whose getLocation returns null. If nothing was installed, the first
 * getLocationProvider call creates a default provider. That provider reads the last network-based
 * fix when coarse or fine location permission is granted.
 */
package ru.yandex.speechkit.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import ru.yandex.speechkit.LocationProvider;

public class LocationProviderInternal {

    /**
     * Stays null until set or first requested, and is never reset to null after that, since
     * setLocationProvider turns null into a NullLocationProvider.
     */
    private static LocationProvider provider = null;

    public static void setLocationProvider(LocationProvider provider) {
        if (provider == null) {
            LocationProviderInternal.provider = new NullLocationProvider();
        } else {
            LocationProviderInternal.provider = provider;
        }
    }

    public static LocationProvider getLocationProvider(Context context) {
        // The context is used only on this lazy creation; later calls ignore it.
        if (provider == null) {
            provider = new DefaultLocationProvider(context);
        }
        return provider;
    }

    private static class NullLocationProvider implements LocationProvider {

        @Override
        public Location getLocation() {
            return null;
        }
    }

    private static class DefaultLocationProvider implements LocationProvider {

        private Context context;

        public DefaultLocationProvider(Context context) {
            // Keeps the application context, so this static provider does not keep a shorter-lived
            // context such as an activity alive.
            this.context = context.getApplicationContext();
        }

        @Override
        public Location getLocation() {
            Location location = null;
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            // Without permission or without a cached network fix, a new Location object is
            // returned, so this provider never returns null.
            return location != null ? location : new Location("");
        }
    }
}
