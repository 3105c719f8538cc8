/*
 * Records trips across threads: start and stop run on the caller's thread, fixes arrive through
 * the LocationFactory callback, and each sendPendingTrackingData call uploads on a thread of its
 * own. The user id is read when stop builds a trip and the API key when the trip is sent, so both
 * setters belong before those points.
 */
package com.raltabex.singleton

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.raltabex.enums.DSNotification
import com.raltabex.enums.Errors
import com.raltabex.enums.Outcome
import com.raltabex.interfaces.ManagerInterface
import com.raltabex.models.TrackingStatus
import com.raltabex.models.TrackingStatus.DSTripStatus
import com.raltabex.singleton.location.LocationFactory
import com.telravio.dscore.utils.SERVER_URL
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Singleton trip tracker: between start() and stop() it records GPS fixes and keeps the motion
 * feeds registered; a stopped trip is uploaded to the tracking backend with the API key. Listener
 * callbacks are posted to the main looper, so they arrive after the call that caused them.
 */
class Tracker private constructor(private val mContext: Context) {
    /**
     * Also names the SharedPreferences file holding the last trip id.
     */
    private val TAG = "TAG.Tracker"
    private var apiKey = ""
    private var userId = ""
    private var tripID = 0
    private var running = false
    /**
     * Replaced at each start; the fix callback keeps its own reference to that array.
     */
    private var fixes = JSONArray()
    /**
     * Null until the first start, so an earlier stop gives no stopService callback.
     */
    private var motionManager: MotionManager? = null
    // Uploads of stopped trips that the backend has not accepted yet.
    private val pending = ArrayList<String>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read when each posted callback runs, not when it is posted; MotionReceiver reads it too.
     */
    var listener: ManagerInterface? = null

    companion object {
        @Volatile
        private var instance: Tracker? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): Tracker =
            instance ?: Tracker(context.applicationContext).also { instance = it }
    }

    fun configure(apiKey: String, completion: (Outcome) -> Unit) {
        // Blank includes whitespace only, such as three spaces; the old key stays and completion
        // runs at once.
        if (apiKey.isBlank()) return completion(Outcome.Error(Errors.DS_INVALID_API_KEY))
        this.apiKey = apiKey
        completion(Outcome.Success(DSNotification.DS_NOTIFICATION_OK))
    }

    fun setUserId(userId: String, completion: (Outcome) -> Unit) {
        this.userId = userId
        completion(Outcome.Success(DSNotification.DS_NOTIFICATION_OK))
    }

    /**
     * Running wins over Pending: a new trip started while an old upload waits reads Running.
     */
    fun getStatus(): TrackingStatus = synchronized(pending) {
        TrackingStatus(running, tripID, when {
            running -> DSTripStatus.Running
            pending.isNotEmpty() -> DSTripStatus.Pending
            else -> DSTripStatus.NoneTrip
        })
    }

    fun isRunningService() = running

    fun start() {
        // Trip ids count on from the last one stored, so they stay unique across app restarts.
        val prefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        // The stored value defaults to 0, so the first trip is 1; a stored 7 gives 8.
        tripID = prefs.getInt("tripID", 0) + 1
        prefs.edit().putInt("tripID", tripID).apply()
        val tripFixes = JSONArray()
        fixes = tripFixes
        running = true
        LocationFactory.setInstance(mContext, null) { fix ->
            val location = fix as Location
            // This is the same monitor stop takes through fixes, so a trip is never serialised
            // mid-append.
            synchronized(tripFixes) {
                tripFixes.put(JSONObject().put("latitude", location.latitude).put("longitude", location.longitude)
                    .put("accuracy", location.accuracy.toDouble()).put("time", location.time))
            }
        }
        motionManager = MotionManager.getInstance(mContext)
        notifyListener { it.startService(Outcome.Success(DSNotification.DS_NOTIFICATION_OK)) }
    }

    fun stop() {
        LocationFactory.getInstance()?.stopLocation()
        motionManager?.stopMotion { outcome -> notifyListener { it.stopService(outcome) } }
        // toString freezes the fixes now; later appends cannot change the queued trip.
        val trip = synchronized(fixes) {
            JSONObject().put("tripId", tripID).put("userId", userId).put("fixes", fixes).toString()
        }
        // One lock covers both, so getStatus sees Running or Pending here but never NoneTrip.
        synchronized(pending) {
            pending.add(trip)
            running = false
        }
        sendPendingTrackingData()
    }

    fun sendPendingTrackingData() {
        // A copy, so uploads run unlocked; trips queued meanwhile wait for the next call.
        val trips = synchronized(pending) { pending.toList() }
        thread {
            // filter tries every trip, even after one fails.
            val sent = trips.filter { upload(it) }
            synchronized(pending) { pending.removeAll(sent.toSet()) }
            // An empty queue means 0 of 0 sent, which gives Success without any request.
            val outcome = if (sent.size == trips.size) Outcome.Success(DSNotification.DS_NOTIFICATION_OK)
                else Outcome.Error(Errors.DS_TRIP_NOT_SENT)
            notifyListener { it.statusEventService(outcome) }
        }
    }

    private fun upload(trip: String): Boolean = try {
        val connection = URL("$SERVER_URL/trips").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("X-Api-Key", apiKey)
        connection.outputStream.use { it.write(trip.toByteArray()) }
        // Reading the code completes the request; 201 counts as sent, 302 or 500 do not.
        connection.responseCode in 200..299
    } catch (e: IOException) {
        Log.e(TAG, "Trip upload failed", e)
        false
    }

    private fun notifyListener(callback: (ManagerInterface) -> Unit) {
        mainHandler.post { listener?.let(callback) }
    }
}
