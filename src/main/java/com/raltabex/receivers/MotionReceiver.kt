/*
 * Converts each incoming intent into listener calls: every transition event goes to motionStatus,
 * and the most probable activity goes to motionDetectedActivity; an intent carrying neither does
 * nothing.
 */
package com.raltabex.receivers

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.ActivityTransitionResult
import com.raltabex.enums.DSInternalMotionActivities
import com.raltabex.enums.DSMotionEvents
import com.raltabex.singleton.Tracker

/**
 * Receives MotionManager's two feeds from Play services and hands them to the tracker's listener.
 */
class MotionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // With no listener set the intent is dropped; nothing is kept for later.
        val listener = Tracker.getInstance(context).listener ?: return
        // Calls go straight from onReceive, in event order, not through Tracker's handler.
        ActivityTransitionResult.extractResult(intent)?.transitionEvents?.forEach {
            listener.motionStatus(DSMotionEvents.from(it))
        }
        ActivityRecognitionResult.extractResult(intent)?.mostProbableActivity?.let {
            listener.motionDetectedActivity(DSInternalMotionActivities.from(it.type), it.confidence)
        }
    }

    /**
     * The requestCode keeps two PendingIntents to this same receiver distinct; an equal code
     * reuses and updates one.
     */
    companion object {
        // Mutable, so that Play services can fill in the results.
        fun pendingIntent(context: Context, requestCode: Int): PendingIntent = PendingIntent.getBroadcast(
            context, requestCode, Intent(context, MotionReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }
}
