/*
 * Listens to the platform GPS and network providers and forwards chosen fixes to one Listener,
 * remembering the latest. start() registers each provider it can, then delivers the newest cached
 * fix if under two minutes old; onLocationChanged() filters live fixes through accept(), which
 * drops network fixes for ten seconds after each GPS fix. The running flag stops start() and
 * stop() from acting twice.
 */
package cloud.ixvoro.mobile.car;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

final class CarLocation implements LocationListener {
    static final long GPS_FRESH_MS = 10000;
    private final Context context;
    /**
     * Starting one window below zero lets the first network fix pass: at elapsedRealtime 5000,
     * 5000 - (-10000) = 15000, which exceeds 10000.
     */
    private long lastGps = -GPS_FRESH_MS;
    private Location last = null;
    private boolean running = false;
    private final Listener listener;
    private final LocationManager manager;

    interface Listener {
        void onLocation(Location location);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    CarLocation(Context context, Listener listener) {
        this.context = context;
        this.manager = context.getSystemService(LocationManager.class);
        this.listener = listener;
    }

    /**
     * Either fine or coarse permission is enough.
     */
    static boolean permitted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    Location last() {
        return this.last;
    }

    boolean running() {
        return this.running;
    }

    void start() {
        if (this.running || this.manager == null || !permitted(this.context)) {
            return;
        }
        // Set before registering; an IllegalArgumentException or SecurityException from the
        // provider calls clears it so start() can be retried.
        this.running = true;
        try {
            Location recent = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (this.manager.getAllProviders().contains(provider)) {
                    try {
                        // GPS is asked for an update every 1000 ms and network every 3000 ms, with
                        // no minimum distance, delivered on the main thread.
                        this.manager.requestLocationUpdates(provider, provider.equals(LocationManager.GPS_PROVIDER) ? 1000L : 3000L, 0.0f, this, Looper.getMainLooper());
                    } catch (SecurityException e) {
                        // Before Android 12, coarse permission alone refuses GPS; the network
                        // provider still runs.
                        continue;
                    }
                    // Reached only for providers that registered, so a refused GPS adds no cached
                    // fix; the newest by getTime wins.
                    Location known = this.manager.getLastKnownLocation(provider);
                    if (known != null && (recent == null || known.getTime() > recent.getTime())) {
                        recent = known;
                    }
                }
            }
            // Only hand out a cached fix if it is less than two minutes old.
            if (recent != null && System.currentTimeMillis() - recent.getTime() < 120000) {
                // Wall-clock time is compared with the fix's own time; this cached fix skips
                // accept() and leaves lastGps unchanged.
                deliver(recent);
            }
        } catch (IllegalArgumentException | SecurityException e) {
            this.running = false;
        }
    }

    void stop() {
        if (this.running) {
            this.running = false;
            try {
                this.manager.removeUpdates(this);
            } catch (SecurityException e) {
            }
        }
    }

    @Override
    public void onLocationChanged(Location fix) {
        boolean gps = LocationManager.GPS_PROVIDER.equals(fix.getProvider());
        long now = SystemClock.elapsedRealtime();
        if (!accept(gps, now, this.lastGps)) {
            return;
        }
        if (gps) {
            this.lastGps = now;
        }
        deliver(fix);
    }

    private void deliver(Location fix) {
        // Stored before the callback so a listener calling last() sees this fix.
        this.last = fix;
        this.listener.onLocation(fix);
    }

    // Network fixes are ignored while a GPS fix has arrived recently.
    static boolean accept(boolean gps, long now, long lastGps) {
        // A GPS fix at 50000 sets lastGps; a network fix at 58000 gives 8000 and is rejected, one
        // at 61000 gives 11000 and is accepted.
        return gps || now - lastGps > GPS_FRESH_MS;
    }
}
