/*
 * Tracks device location through the platform LocationManager and publishes each fix into
 * LocationEntity's static fields and as a "message_location" message carrying lat and lon. start()
 * runs startLocation() once per started cycle. startLocation registers one shared listener with
 * each enabled provider and seeds LocationEntity from the GPS or network last known fix. Lost
 * permission, location switched off or a disabled provider calls resetLocation, which unregisters,
 * zeroes the shared fields, broadcasts (0,0) and clears the started flag so a later start()
 * registers again. On PDA devices the reset is skipped.
 */
package com.valdanor.station.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.support.LifecycleComponent;
import com.valdanor.pinduoduo.support.ServiceCenter;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.station.biztools.utils.LocationPermissionHelper;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.uikit.util.PermissionUtils;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends LifecycleComponent {

    public static LocationService getInstance() {
        return ServiceCenter.getService(LocationService.class);
    }


    /**
     * Guards start() against registering twice; set true before startLocation runs and cleared by
     * resetLocation and onDestroy.
     */
    private boolean started = false;
    /**
     * Fetched lazily in startLocation and then kept; volatile so a value written on one thread is
     * visible to others.
     */
    private volatile LocationManager locationManager;
    /**
     * Created once in startLocation and reused across restarts, which lets stopLocationUpdates
     * drop every earlier registration with a single removeUpdates call.
     */
    private volatile LocationListener locationListener;
    /**
     * 重置为(0,0)坐标
     */
    private void resetLocation(String reason) {
        // On PDA devices the whole reset is skipped, so the last fix, the registrations and the
        // started flag are all kept.
        if (AppInfo.isPda()) {
            return;
        }
        PLog.i("LocationService", "Reset location to zero " + reason);
        // Stops updates before zeroing, so the service stays idle until start() is called again.
        stopLocationUpdates();
        // (long) 0.0f is 0, which the long setters store as 0.0.
        LocationEntity.setLatitude((long) 0.0f);
        LocationEntity.setLongitude((long) 0.0f);
        LocationEntity.provider = null;
        LocationEntity.accuracy = 0.0f;
        LocationEntity.isFromMockProvider = false;
        // Clearing the flag lets the next start() call reach startLocation instead of returning
        // early.
        started = false;
        // Broadcasts the same message shape as a real fix, with lat and lon both 0.0, so
        // subscribers learn of the reset.
        JsonMessage jsonMessage = new JsonMessage();
        jsonMessage.name = "message_location";
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("lat", 0.0);
            jsonObject.put("lon", 0.0);
            jsonMessage.data = jsonObject;
            MessageCenter2.getInstance().sendMessage(jsonMessage);
        } catch (JSONException e) {
            PLog.e("LocationService", "Reset location json error", e);
        }
    }

    private void stopLocationUpdates() {
        // Does nothing until both the manager and the listener exist; removal errors are logged
        // and swallowed so callers such as onDestroy carry on.
        if (locationManager != null && locationListener != null) {
            try {
                locationManager.removeUpdates(locationListener);
                PLog.i("LocationService", "Location updates removed");
            } catch (Exception e) {
                PLog.e("LocationService", "Error removing location updates", e);
            }
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onDestroy() {
        // Unregisters and clears the flag so no listener is left behind and a later start() would
        // register afresh.
        stopLocationUpdates();
        started = false;
        super.onDestroy();
    }


    public void start() {
        // Repeated calls return here until resetLocation or onDestroy clears the flag.
        if (started) {
            return;
        }
        started = true;
        startLocation();
    }



    public void checkLocationEnabled() {
        // Permission is checked first; either failing check resets to (0,0), and when both pass
        // nothing happens, so this method never starts updates itself.
        if (!PermissionUtils.hasLocationPermission()) {
            resetLocation("Location permission revoked");
            return;
        }
        
        if (!LocationPermissionHelper.isLocationEnabled(NewBaseApplication.getContext())) {
            resetLocation("Location service is turned off");
        }
    }


    public void startLocation() {
        PLog.e("LocationService", "startLocation");
        if (locationManager == null) {
            locationManager = (LocationManager) NullSafeOps.safeGetSystemService(NewBaseApplication.getContext(), Context.LOCATION_SERVICE);
        }

        // getProviders(true) returns only enabled providers; with none enabled the method returns
        // before creating or registering the listener, while started stays true, so start() does
        // not retry until a reset clears it.
        List<String> providers = locationManager.getProviders(true);
        if (providers == null || NullSafeOps.safeListSize(providers) <= 0) {
            return;
        }
        if (locationListener == null) {
            // Each non-null fix is copied into LocationEntity, logged and broadcast with its lat
            // and lon.
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        LocationEntity.longitude = location.getLongitude();
                        LocationEntity.latitude = location.getLatitude();
                        LocationEntity.provider = location.getProvider();
                        LocationEntity.accuracy = location.getAccuracy();
                        LocationEntity.isFromMockProvider = location.isFromMockProvider();
                        PLog.i("LocationService", "location:long=%s,lat=%s,accuracy=%s provider=%s",
                                LocationEntity.longitude,
                                LocationEntity.latitude,
                                LocationEntity.accuracy,
                                LocationEntity.provider);
                        JsonMessage jsonMessage = new JsonMessage();
                        jsonMessage.name = "message_location";
                        JSONObject jsonObject = new JSONObject();

                        try {
                            jsonObject.put("lat", location.getLatitude());
                            jsonObject.put("lon", location.getLongitude());
                            jsonMessage.data = jsonObject;
                            MessageCenter2.getInstance().sendMessage(jsonMessage);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onProviderDisabled(String provider) {
                    // Any single provider being disabled resets everything, even if other
                    // providers still deliver fixes; onProviderEnabled below does not restart
                    // updates.
                    resetLocation("onProviderDisabled");
                }


                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };
        }
        // Clears earlier registrations of the shared listener so calling startLocation again does
        // not leave duplicates.
        stopLocationUpdates();

        Iterator<String> provider = NullSafeOps.safeListIterator(providers);
        while (provider.hasNext()) {
            String next = provider.next();
            Logger.i("LocationService", "startNavigation provider:%s", next);
            // A failure for one provider is logged and the loop continues, so the remaining
            // providers still get registered.
            try {
                SensitiveApiGuard.requestLocationUpdates(locationManager, next, 1000L, 10.0F, locationListener);
            } catch (Exception e) {
                PLog.e("LocationService", "requestLocationUpdates error for provider: %s, exception: %s", next, e);
            }
        }

        String current;
        // The last known fix is taken from GPS when enabled, otherwise from network; if neither is
        // enabled the method returns with updates registered but no seed, as when only some other
        // provider is on.
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            Logger.i("LocationService", "GPS_PROVIDER");
            current = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            Logger.i("LocationService", "NETWORK_PROVIDER");
            current = LocationManager.NETWORK_PROVIDER;
        } else {
            return;
        }
        // The seed updates LocationEntity only and is not broadcast, so subscribers first hear of
        // a location on the next listener callback.
        Location location = SensitiveApiGuard.getLastKnownLocation(locationManager, current);
        if (location != null) {
            LocationEntity.longitude = location.getLongitude();
            LocationEntity.latitude = location.getLatitude();
            LocationEntity.provider = location.getProvider();
            LocationEntity.accuracy = location.getAccuracy();
            LocationEntity.isFromMockProvider = location.isFromMockProvider();
        }
    }

}
