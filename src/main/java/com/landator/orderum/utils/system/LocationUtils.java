/*
 * Checks location permissions and reads the cached last known position from LocationManager,
 * trying GPS first and then the network provider. It returns null when there is no permission, no
 * service, no cached fix or an error, and it never starts an active location request.
 */
package com.landator.orderum.utils.system;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

/**
 * Утилиты для работы с геолокацией.
 */
public final class LocationUtils {
    private static final String TAG = "LocationUtils";

    /**
     * A private constructor, because the class has only static members.
     */
    private LocationUtils() {
    }

    public static boolean hasFineLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCoarseLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAnyLocationPermission(Context context) {
        // Either permission is enough. Fine is checked first.
        return hasFineLocationPermission(context) || hasCoarseLocationPermission(context);
    }

    /**
     * Получение последней известной геопозиции.
     * Без разрешений возвращает null.
     * Не выполняет активных запросов к сенсорам, только кеш.
     */
    public static Location getLastKnownLocation(Context context) {
        // Returns early without touching LocationManager when neither permission is granted.
        if (!hasAnyLocationPermission(context)) {
            return null;
        }

        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }

        try {
            Location gps = null;
            // The GPS provider needs fine permission. With coarse permission only, GPS is skipped
            // and only the network provider is queried.
            if (hasFineLocationPermission(context)) {
                gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            // Any GPS fix wins, even one older than the network fix, because timestamps are not
            // compared.
            if (gps != null) {
                return gps;
            }
            return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            AppUtils.logException(TAG, "Location permission error", e);
            return null;
        } catch (Exception e) {
            AppUtils.logException(TAG, "Error getting last known location", e);
            return null;
        }
    }
}
