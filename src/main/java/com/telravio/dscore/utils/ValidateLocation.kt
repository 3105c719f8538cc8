/*
 * Stateless check, recomputed on every call, that location can be used right now; the answer
 * changes as permissions and settings change.
 */
package com.telravio.dscore.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat

class ValidateLocation {
    /**
     * True when a location permission is granted and the GPS or network provider is enabled.
     */
    fun checkAvailableLocation(context: Context): Boolean {
        // Either permission is enough: coarse alone passes without fine.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The && skips the provider queries when nothing is granted; after that, GPS or network
        // alone suffices.
        return granted && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
    }
}
