/*
 * Picks the more accurate of the cached GPS and network fixes, but only after a ValidateLocation
 * check passes. The factory is a singleton built by init, which also creates the ValidateLocation
 * kept in the companion. The factory property stays null until init has run. Only last-known fixes
 * are read, and no new fix is requested.
 */
package com.telravio.dscore.factories

import android.content.Context
import android.location.Location
import android.location.LocationManager

import com.telravio.dscore.utils.ValidateLocation
import com.telravio.dscore.utils.DSLogger

class LocationProviderFactory private constructor(private val mContext: Context) {
    val validateLocation: ValidateLocation?
        get() = Companion.validateLocation

    fun getFirstLocation(): Location? {
        DSLogger.i(TAG, "getFirstLocation")
        if (Companion.validateLocation == null) return null
        var currentLocation: Location? = null
        // When checkAvailableLocation fails, the location manager is never queried and null is
        // returned.
        if (Companion.validateLocation!!.checkAvailableLocation(mContext)) {
            val locationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)

            val locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

            // A missing fix never wins, and a tie picks network. With GPS 12F and network 30F,
            // GPS wins. With GPS 40F and no network fix, GPS wins.
            if ((locationGPS?.accuracy?:Float.MAX_VALUE) < (locationNetwork?.accuracy?:Float.MAX_VALUE)) {
                DSLogger.i(TAG, "getFirstLocation locationGPS ")
                currentLocation = locationGPS
            } else {
                DSLogger.i(TAG, "getFirstLocation locationNetwork ")
                currentLocation = locationNetwork
            }
        }else{
            DSLogger.i(TAG, "getFirstLocation NULL ")
            return null
        }

        return currentLocation

    }

    companion object {
        private const val TAG = "TAG.DSCORE.LocationProviderFactory"

        /**
         * This is shared through the companion rather than held per instance, and only init
         * assigns it.
         */
        private var validateLocation : ValidateLocation? = null
        /**
         * Space for instance of [LocationProviderFactory]
         */
        @Volatile
        private var INSTANCE: LocationProviderFactory? = null

        //Return - Class property instance
        val factory: LocationProviderFactory?
            get() {
                return INSTANCE
            }

        @JvmStatic
        @Synchronized
        fun init(context: Context): LocationProviderFactory {
            DSLogger.i(TAG, "getInstance")
            // Once an instance exists, later calls return it and ignore the context they pass.
            INSTANCE?.let {
                return it
            }

            return synchronized(this) {
                // The application context is stored, so the long-lived singleton keeps no
                // reference to a shorter-lived context such as an Activity.
                val factory = LocationProviderFactory(context.applicationContext)
                // This is set before INSTANCE, so the validator is in place by the time the
                // factory property can return the new instance.
                validateLocation = ValidateLocation()
                INSTANCE = factory
                INSTANCE!!
            }
        }
    }


}
