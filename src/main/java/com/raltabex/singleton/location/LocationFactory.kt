/*
 * Wraps the platform LocationManager in one shared listener that forwards GPS fixes to a
 * caller-supplied callback. setInstance creates the instance on first use and, on every call,
 * hands the context, rate and callback to initialize, which replaces any earlier registration with
 * a new GPS request. getFirstLocation reads the last known GPS and network fixes from the shared
 * manager. stopLocation removes the listener and drops the manager, so the next initialize fetches
 * it again.
 */
package com.raltabex.singleton.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import com.telravio.dscore.utils.ValidateLocation

class LocationFactory private constructor(): LocationListener {
    private lateinit var TAG: String
    private var locationManager : LocationManager? = null
    private val INTERVAL = 1000L //1 second = 1000
    private var gpsPpsRate : Int = 1
    /**
     * Holds the callback from the latest setInstance; each call replaces it, so only the most
     * recent caller receives fixes.
     */
    private var callback : ((Any) -> Unit)? = null

    companion object{
        @Volatile
        private var instance: LocationFactory? = null

        @JvmStatic
        fun setInstance(context: Context, gpsPpsRate : Int?, callback : (Any) -> Unit){
            synchronized(this) {
                Log.i("LocationFactory", "getInstance")
                if (instance == null) {
                    synchronized(this) {
                        if (instance == null) {
                            Log.d("DSManager", "getInstance NOT NULL")
                            instance = LocationFactory()
                            instance!!.initialize(context,gpsPpsRate,callback)
                        }else{
                            instance!!.initialize(context,gpsPpsRate,callback)
                        }
                    }
                }else{
                    instance!!.initialize(context,gpsPpsRate,callback)
                }
            }
        }

        fun getFirstLocation(context: Context): Location?{
            var locGPS : Location? = null
            var locNET : Location? = null

            // Returns null when ValidateLocation reports locations unavailable. It also returns
            // null when no instance exists or stopLocation has cleared the manager, since both
            // reads then yield null.
            return if(ValidateLocation().checkAvailableLocation(context)){
                locGPS = instance?.locationManager?.getLastKnownLocation(
                    LocationManager.GPS_PROVIDER)
                locNET = instance?.locationManager?.getLastKnownLocation(
                    LocationManager.NETWORK_PROVIDER)

                // Picks the fix with the smaller accuracy radius, and a missing fix never wins.
                // With GPS at 12 and network at 30 the GPS fix wins. Ties go to network.
                if ((locGPS?.accuracy ?: Float.MAX_VALUE) < (locNET?.accuracy ?: Float.MAX_VALUE)){
                    locGPS
                }else{
                    locNET
                }

            }else{
                null
            }
        }

        fun getInstance(): LocationFactory? {
            return instance
        }


    }

    init{
        TAG = "TAG.LocationFactory"
    }

    fun stopLocation(){
        Log.i(TAG, "stopLocation")

        // Remove the listener you previously added
        try{
            locationManager?.removeUpdates(this)
            // With the manager nulled, the next initialize fetches the system service again
            // instead of removing updates first.
            locationManager = null
        }catch (e: Exception){
            Log.d(TAG, "Failed to remove location listeners")
        }

    }

    private fun initialize(context: Context, gpsPpsRate : Int?, callback : (Any) -> Unit){
        this.callback = callback

        // Acquire a reference to the system Location Manager
        if (locationManager == null){
            Log.i(TAG, "initialize locationManager == null")
            locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }else{
            locationManager!!.removeUpdates(this)
        }


        // Register the listener with the Location Manager to receive location updates
        try{
            // A null rate means the 1000 ms base interval. A minimum distance of 0 means fixes are
            // delivered on time alone.
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, INTERVAL * (gpsPpsRate ?: 1), 0f, this
            )
            Log.i(TAG, "initialize requestLocationUpdates")
        }catch (ex: SecurityException){
            Log.e(TAG, "Fail to request location update", ex)
        }catch (ex: IllegalArgumentException) {
            Log.e(TAG, "GPS provider does not exist", ex)
        }

    }

    /**
     * Each GPS fix is passed as Any, so the callback must cast it back to Location.
     */
    override fun onLocationChanged(location: Location) {
        callback?.invoke(location)
    }


    override fun onProviderDisabled(provider: String) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }
}
