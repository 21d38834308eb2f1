/*
 * On creation, seeds GLOBAL_SESSION's latitude and longitude from the GPS and network providers'
 * last known fixes, then registers for updates from both, writing each fix's coordinates as
 * strings into the same two fields. Whichever provider reported last wins. Updates stop when the
 * service is destroyed.
 */
package com.solrinix.genesis_core.view;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;

/** Keeps GLOBAL_SESSION.LATITUDE and LONGITUDE from the device's location while it runs. */
public class DeviceUpdateService extends Service implements LocationListener {

    static final long INTERVAL_MS = 30000;

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Network is handled second, so its last known fix overwrites GPS's at start-up.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    onLocationChanged(last);
                }
                // Asks for fixes about every INTERVAL_MS with no minimum distance, delivered on
                // the main thread so the writes to GLOBAL_SESSION happen there.
                locationManager.requestLocationUpdates(provider, INTERVAL_MS, 0, this, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission for locations, or no such provider on this device.
                e.fillInStackTrace();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // String.valueOf keeps the full double: -33.9249 becomes "-33.9249".
        GLOBAL_SESSION.LATITUDE = String.valueOf(location.getLatitude());
        GLOBAL_SESSION.LONGITUDE = String.valueOf(location.getLongitude());
    }

    @Override
    public void onDestroy() {
        // One call unregisters this listener from both providers.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
