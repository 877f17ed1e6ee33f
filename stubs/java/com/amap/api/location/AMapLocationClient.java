// Stand-in for the AMap location SDK (not served): reports the device's last known fix from
// Android's LocationManager every interval until stopped, with place names from Geocoder.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AMapLocationClient {

    private static final String TAG = "AMapLocationClient";
    private static final int ERROR_NO_LOCATION = 12;
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER
    };

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile AMapLocationListener listener;
    private volatile AMapLocationClientOption option = new AMapLocationClientOption();
    /** Counts starts, so a round begun before a stop or restart does not report. */
    private int round;
    private boolean started;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    /** Reports at once, then every interval, on the main thread, until stopLocation(). */
    public synchronized void startLocation() {
        if (started) {
            return;
        }
        started = true;
        locate(++round);
    }

    public synchronized void stopLocation() {
        started = false;
        round++;
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private synchronized boolean isCurrent(int myRound) {
        return started && round == myRound;
    }

    private void locate(final int myRound) {
        final boolean needAddress = option.isNeedAddress();
        final long interval = option.getInterval();
        // Geocoder may reach the network, so the lookup runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AMapLocation location = lookUp(needAddress);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCurrent(myRound)) {
                            return;
                        }
                        AMapLocationListener l = listener;
                        if (l != null) {
                            l.onLocationChanged(location);
                        }
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isCurrent(myRound)) {
                                    locate(myRound);
                                }
                            }
                        }, interval);
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * Takes the newest of the last fixes that the GPS, network and passive providers already hold,
     * and never asks for a new one, unlike the AMap SDK, which runs its own positioning; with no
     * stored fix, every report is error 12.
     */
    private AMapLocation lookUp(boolean needAddress) {
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            return new AMapLocation(ERROR_NO_LOCATION, "缺少定位权限");
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager != null) {
            for (String provider : PROVIDERS) {
                try {
                    Location fix = manager.getLastKnownLocation(provider);
                    if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                        best = fix;
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    Log.w(TAG, provider + ": " + e.getMessage());
                }
            }
        }
        if (best == null) {
            return new AMapLocation(ERROR_NO_LOCATION, "定位失败，没有可用的位置");
        }
        String city = "";
        String aoiName = "";
        // City and place names come from Android's Geocoder rather than from AMap's own reverse
        // geocoding as in the SDK, and stay "" when Geocoder is absent or fails.
        if (needAddress && Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(best.getLatitude(), best.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    city = firstOf(address.getLocality(), address.getSubAdminArea(), address.getAdminArea());
                    aoiName = firstOf(address.getFeatureName(), address.getThoroughfare(), "");
                }
            } catch (IOException | IllegalArgumentException e) {
                Log.w(TAG, "geocoder: " + e.getMessage());
            }
        }
        return new AMapLocation(best, city, aoiName);
    }

    private static String firstOf(String a, String b, String c) {
        if (a != null && !a.isEmpty()) {
            return a;
        }
        if (b != null && !b.isEmpty()) {
            return b;
        }
        return c != null ? c : "";
    }
}
