/*
 * Robolectric tests driving LocationFactory and LocationProviderFactory through a shadowed
 * LocationManager: fixes are injected with simulateLocation or setLastKnownLocation, permissions
 * and providers are toggled, and the main looper is idled by hand. The assertions expect the fix
 * with the smaller accuracy value to win, whatever its provider.
 */
package com.raltabex

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Location
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import com.raltabex.singleton.location.LocationFactory
import com.telravio.dscore.factories.LocationProviderFactory
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val locationManager = shadowOf(context.getSystemService(LocationManager::class.java))

    /**
     * Only provider and accuracy are set; accuracy is a radius, so smaller means a tighter fix.
     */
    private fun fix(provider: String, accuracy: Float) = Location(provider).apply { this.accuracy = accuracy }

    @Test
    fun locationFactoryForwardsFixesUntilStoppedAndPicksTheBestLastKnownFix() {
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        val fixes = ArrayList<Any>()
        LocationFactory.setInstance(context, 5) { fixes.add(it) }
        locationManager.simulateLocation(fix(GPS_PROVIDER, 5f))
        // Runs the queued main-looper work so the fix is delivered before counting.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, fixes.size)

        locationManager.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 12f))
        locationManager.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 30f))
        // The 12 m GPS fix beats the 30 m network one.
        assertEquals(GPS_PROVIDER, LocationFactory.getFirstLocation(context)!!.provider)

        LocationFactory.getInstance()!!.stopLocation()
        locationManager.simulateLocation(fix(GPS_PROVIDER, 5f))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, fixes.size)
        // Once stopped, the factory yields null even with last-known fixes still stored.
        assertNull(LocationFactory.getFirstLocation(context))
    }

    @Test
    fun locationProviderFactoryPicksTheBestLastKnownFixWhenLocationIsAvailable() {
        assertNull(LocationProviderFactory.factory)
        val factory = LocationProviderFactory.init(context)
        locationManager.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 40f))
        // No permission is granted in this test yet, so the stored fix is withheld.
        assertNull(factory.getFirstLocation())

        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        assertEquals(GPS_PROVIDER, factory.getFirstLocation()!!.provider)
        locationManager.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 30f))
        // The 30 m network fix now beats the 40 m GPS one.
        assertEquals(NETWORK_PROVIDER, factory.getFirstLocation()!!.provider)
        locationManager.setProviderEnabled(GPS_PROVIDER, false)
        locationManager.setProviderEnabled(NETWORK_PROVIDER, false)
        assertNull(factory.getFirstLocation())
    }
}
