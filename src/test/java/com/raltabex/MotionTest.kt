/*
 * Robolectric test of the motion path: MotionManager's PendingIntents are sent intents carrying
 * hand-built results, MotionReceiver forwards them to the listener on the Tracker singleton, and
 * that listener logs every motion callback into one list, so order and content are checked by one
 * assert.
 */
package com.raltabex

import android.content.Intent
import android.os.Looper
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.raltabex.enums.DSInternalMotionActivities
import com.raltabex.enums.DSMotionEvents
import com.raltabex.enums.DSNotification
import com.raltabex.enums.Outcome
import com.raltabex.interfaces.ManagerInterface
import com.raltabex.singleton.MotionManager
import com.raltabex.singleton.Tracker
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MotionTest {
    @Test
    fun motionFeedsReachTheTrackersListenerUntilStopped() {
        val context = RuntimeEnvironment.getApplication()
        val heard = ArrayList<Any>()
        // Must be set before the broadcasts, since MotionReceiver drops them while the listener is
        // null.
        Tracker.getInstance(context).listener = object : ManagerInterface {
            override fun startService(dsResult: Outcome) {}
            override fun stopService(dsResult: Outcome) {}
            override fun statusEventService(outcome: Outcome) {}
            override fun motionStatus(dsMotionEvents: DSMotionEvents) { heard.add(dsMotionEvents) }
            override fun motionDetectedActivity(dsInternalMotionActivities: DSInternalMotionActivities, confidence: Int) {
                heard.add(dsInternalMotionActivities to confidence)
            }
        }
        val motion = MotionManager.getInstance(context)
        // Runs queued main-looper work before isRunning is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // No Play services on this host: both requests end in their failure listeners.
        assertFalse(motion.isRunning)

        val transitions = Intent()
        val event = ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 1L)
        // Serialised under the extra key that ActivityTransitionResult.extractResult looks up.
        SafeParcelableSerializer.serializeToIntentExtra(ActivityTransitionResult(listOf(event)), transitions,
            "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        // Sent directly, so the test needs no registration to succeed; the fill-in extras carry
        // the result.
        motion.motionPendingIntent.send(context, 0, transitions)
        motion.motionActivitiesPendingIntent.send(context, 0, Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
            ActivityRecognitionResult(DetectedActivity(DetectedActivity.STILL, 90), 1L, 1L)))
        // Broadcasts run on the main looper, so it is idled before asserting.
        shadowOf(Looper.getMainLooper()).idle()
        // Send order is kept: IN_VEHICLE ENTER becomes DS_VEHICLE_ENTER, then STILL at 90 becomes
        // STILL to 90.
        assertEquals(listOf(DSMotionEvents.DS_VEHICLE_ENTER, DSInternalMotionActivities.STILL to 90), heard)

        var stopped: Outcome? = null
        motion.stopMotion { stopped = it }
        // There is no idle before this assert, so stopMotion is expected to complete synchronously
        // even though motion never ran.
        assertEquals(Outcome.Success(DSNotification.DS_NOTIFICATION_OK), stopped)
    }
}
