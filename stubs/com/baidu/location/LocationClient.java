// Stand-in for the Baidu location SDK's client (a host device, not served by any registry). start
// posts one fix to the registered listeners: the newest of Android's LocationManager last known
// locations (GPS, network or passive), which a Robolectric run sets through its LocationManager
// shadow. Without a fix, or without location permission, nothing is reported. The client can be
// made only after privacy consent.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static boolean agreePrivacy;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private boolean started;

    public static void setAgreePrivacy(boolean agree) {
        agreePrivacy = agree;
    }

    public LocationClient(Context context) throws Exception {
        if (!agreePrivacy) {
            throw new Exception("privacy consent not given");
        }
        this.context = context;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void start() {
        started = true;
        handler.post(() -> {
            Location location = started ? lastKnownLocation() : null;
            if (location != null) {
                BDLocation fix = new BDLocation(location, address(location));
                for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(fix);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        if (manager != null) {
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // no permission for, or no such, provider
                }
            }
        }
        return newest;
    }

    private String address(Location location) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return addresses != null && !addresses.isEmpty() ? addresses.get(0).getAddressLine(0) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
