/*
 * Drives the TelraVio plugin through AppHost and checks it against the Tracker singleton: API key
 * checks, event data and user id, the order of startService's refusals, the 45-minute timer that
 * ends a trip, the upload of a trip with one location fix to StandInServer, and the permission
 * requests. Each test builds its own AppHost, which clears the Tracker instance, so trips and
 * settings from one test never reach another. Trips run on Robolectric's clock; the upload alone
 * is awaited across threads with waitFor.
 */
package telbedor.aeol.org.autoescuelasaeol.telravio

import android.Manifest.permission.*
import android.app.AlertDialog
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.raltabex.enums.Errors
import com.raltabex.enums.Outcome
import com.raltabex.models.TrackingStatus.DSTripStatus
import com.raltabex.singleton.Tracker
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import standin.StandInServer
import telbedor.aeol.org.autoescuelasaeol.AppHost
import telbedor.aeol.org.autoescuelasaeol.RecordingWebView
import telbedor.aeol.org.autoescuelasaeol.waitFor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class TelraVioPluginTest {
    /**
     * startService needs both groups: with only the first granted it still answers "permissions
     * not granted".
     */
    private val others = arrayOf(INTERNET, ACCESS_NETWORK_STATE, BLUETOOTH, BLUETOOTH_ADMIN, FOREGROUND_SERVICE)
    private val location = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION)
    private val host = AppHost()
    /**
     * Fetched on each access, since the singleton is created again for this test's activity.
     */
    private val tracker get() = Tracker.getInstance(host.activity)
    private val plugin get() = host.activity.bridge.getPlugin("TelraVio").instance as TelraVioPlugin

    /**
     * Keeps only the script that answers this call's callback id.
     */
    private fun call(method: String, options: String = "{}") = host.result(host.call("TelraVio", method, options))

    private fun grant(vararg permissions: String) = shadowOf(host.activity.application).grantPermissions(*permissions)

    private fun startTrip(): Int {
        grant(*others, *location)
        call("loadSDK")
        assertTrue(call("startService", """{"userId":"u1","eventId":7}""").contains("\"success\":true"))
        // Runs main-looper tasks due within the next 600 ms, so the trip has started before its id
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        return tracker.getStatus().tripID
    }

    @Test
    fun trackerRefusesABlankApiKey() {
        var outcome: Outcome? = null
        // A blank key is refused before configure returns, as the outcome is checked with no
        // looper run.
        tracker.configure(" ") { outcome = it }
        assertEquals(Outcome.Error(Errors.DS_INVALID_API_KEY), outcome)
    }

    @Test
    fun eventDataAndUserIdNeedTheirKeys() {
        call("loadSDK")
        assertTrue(call("setCurrentEventData", """{"userId":"u1","eventId":7}""").contains("\"success\":true"))
        // Both keys are needed; a missing eventId alone is refused.
        assertTrue(call("setCurrentEventData", """{"userId":"u1"}""").contains("userId or eventId not provided"))
        assertTrue(call("setUserId", """{"userId":"u2"}""").contains("\"success\":true"))
        assertTrue(call("setUserId").contains("userId not provided"))
    }

    @Test
    fun startServiceStartsATripThatItsTimerStopsAfter45Minutes() {
        val tripId = startTrip()

        // The practiceId of the log event is the eventId passed to startService, 7 here.
        assertTrue(host.events("telravio").last().contains("""{"originalTripId":$tripId,"running":true,"eventId":7}"""))
        assertTrue(host.events("telravioLogListenner").last().contains("\"userId\":\"u1\",\"practiceId\":7"))
        assertTrue(call("isTelraVioRunning").contains("\"originalTripId\":$tripId"))

        // Moves Robolectric's clock on 45 minutes; idle then runs the timer that is now due and
        // stops the trip.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(45))
        host.idle()
        assertFalse(tracker.isRunningService())
        assertTrue(host.events("telravio").last().contains("\"running\":false"))
        assertTrue(call("isTelraVioRunning").contains("not running"))
        // The original trip id is still reported after the trip has stopped.
        assertTrue(call("getOriginalTripId").contains("\"originalTripId\":$tripId"))
    }

    @Test
    fun startServiceRefusesWithoutPermissionsSdkOrEvent() {
        // The checks come in order: permissions, then the SDK, then the event data, where an
        // eventId of 0 counts as missing.
        assertTrue(call("startService", """{"userId":"u1","eventId":7}""").contains("permissions not granted"))
        grant(*others)
        assertTrue(call("startService", """{"userId":"u1","eventId":7}""").contains("permissions not granted"))
        grant(*location)
        assertTrue(call("startService", """{"userId":"u1","eventId":7}""").contains("telraVio not inicializated"))
        assertTrue(call("stopService").contains("tracker not inicializated"))
        call("loadSDK")
        assertTrue(call("startService", """{"userId":"u1","eventId":0}""").contains("userId or eventId is null"))
        assertFalse(tracker.isRunningService())
    }

    @Test
    fun stopServiceSendsTheTripWithItsFixesToTheBackend() {
        // Listens on port 8089 and records the trip bodies it receives, which waitFor checks
        // below.
        StandInServer.start(8089)
        val tripId = startTrip()
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.25; longitude = -3.5; time = 1000 }
        shadowOf(host.activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // Delivers the simulated fix, so the trip carries latitude 40.25 when it is sent.
        host.idle()

        assertTrue(call("stopService").contains("\"success\":true"))
        // The upload runs on another thread, so both conditions are polled for up to ten seconds.
        waitFor { StandInServer.trips.any { it.contains("\"tripId\":$tripId,\"userId\":\"u1\"") && it.contains("\"latitude\":40.25") } }
        waitFor { tracker.getStatus().tripStatus == DSTripStatus.NoneTrip }
        host.idle()
        // Once the trip is sent, the state event reports eventId 0 as well as running false.
        assertTrue(host.events("telravio").last().contains("\"running\":false,\"eventId\":0"))
    }

    @Test
    fun permissionsAreReportedAndAskedFor() {
        grant(ACCESS_FINE_LOCATION)
        // Only fine location granted, so background location reads false.
        assertTrue(call("checkPermission").contains("{\"fineLocation\":true,\"backgroundLocation\":false}"))
        call("askForBackgroundLocationPermission")
        assertEquals(105, shadowOf(host.activity).lastRequestedPermission.requestCode)

        shadowOf(host.activity.application).denyPermissions(ACCESS_FINE_LOCATION)
        call("askForFineLocationPermission")
        // Here askForFineLocationPermission first shows a dialog; the request with code 104
        // follows its positive button, asking for fine and coarse location together.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        val request = shadowOf(host.activity).lastRequestedPermission
        assertEquals(104, request.requestCode)
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), request.requestedPermissions)
    }

    @Test
    fun javaStartServiceIsStoppedByItsTimerAfter45Minutes() {
        // The Java-facing startService answers with plain strings; before loadSDK its message
        // starts with a capital T, unlike the bridge's.
        assertEquals("TelraVio not inicializated", plugin.startService("u1", 7))
        call("loadSDK")
        assertEquals("userId or eventId not provided", plugin.startService("", 7))
        assertEquals("activated", plugin.startService("u1", 7))
        // This start runs at once, with no looper run in between.
        assertTrue(tracker.isRunningService())
        ShadowSystemClock.advanceBy(Duration.ofMinutes(45))
        host.idle()
        assertFalse(tracker.isRunningService())
    }
}
