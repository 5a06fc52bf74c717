package ru.yandex.speechkit;

import android.location.Location;

/**
 * Stand-in for the speech SDK's location provider type (the SDK is served by no registry).
 */
public interface LocationProvider {
    Location getLocation();
}
