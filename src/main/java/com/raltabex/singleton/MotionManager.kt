/*
 * Keeps one app-wide activity recognition subscription through Google Play services and lets
 * callers stop it. getInstance builds the instance once and, on every call, runs
 * createTransitions. That method requests transition events and periodic activity updates, each
 * delivered to MotionReceiver through its own PendingIntent. Task listeners set two flags
 * asynchronously, and isRunning combines them, while stopMotion removes both registrations and
 * clears the flags.
 */
package com.raltabex.singleton

import android.app.PendingIntent
import android.content.Context
import android.os.Handler
import android.util.Log
import com.raltabex.enums.DSNotification
import com.raltabex.enums.DSTypeMotion
import com.raltabex.enums.Errors
import com.raltabex.enums.Outcome
import com.raltabex.extensions.isLazyInitialized
import com.raltabex.receivers.MotionReceiver
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity

class MotionManager private constructor(context: Context) {
    private lateinit var TAG : String
    private var mContext : Context

    /**
     * Requested period for the periodic activity updates: 30000 ms, about one detection every 30
     * seconds.
     */
    private val DETECTION_INTERVAL_IN_MILLISECONDS: Long = 30000

    /**
     * Set true only by the success listener of the transition request, and cleared by its failure
     * listener or by stopMotion; it stays false until the task completes.
     */
    private var motionTransitionRunning : Boolean = false
    private var motionActivitiesRunning : Boolean = false
    /**
     * True only while both requests have succeeded; one failed request makes it false even if the
     * other is active.
     */
    val isRunning : Boolean
        get() = (motionTransitionRunning && motionActivitiesRunning)

    private lateinit var request : ActivityTransitionRequest
    private var handler: Handler? = null

    companion object {
        @Volatile
        private var instance: MotionManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MotionManager {
            Log.i("DSManager", "getInstance")
            // Only the first call builds the instance, under a lock on DSManager, and sets
            // DSManager.TYPE_MOTION to DS_FOREGROUND.
            if (instance == null) {
                synchronized(DSManager){
                    if (instance == null) {
                        Log.d("DSManager", "getInstance NOT NULL")
                        instance = MotionManager(context)
                        instance!!.createTransitions()
                        DSManager.TYPE_MOTION = DSTypeMotion.DS_FOREGROUND
                    }
                }
            }else{
                // Each later call ignores the context argument and submits both requests again
                // with the same intents, so getInstance after stopMotion registers updates anew.
                instance!!.createTransitions()
            }
            return instance!!
        }
    }

    /**
     * Lazy, so the intent exists only once createTransitions has touched it; stopMotion relies on
     * this to know whether registration ever happened.
     */
    internal val motionPendingIntent: PendingIntent by lazy { createMotionPendingIntent(context) }
    internal val motionActivitiesPendingIntent: PendingIntent by lazy { createMotionActivitiesPendingIntent(context) }

    init {
        TAG = "TAG.MotionManager"
        mContext = context
    }

    private fun createMotionPendingIntent(context: Context) = MotionReceiver.pendingIntent(context, 1)

    private fun createMotionActivitiesPendingIntent(context: Context) = MotionReceiver.pendingIntent(context, 2)


    /**
     * Results arrive later on the task listeners, so the running flags are not yet updated when
     * this returns.
     */
    private fun createTransitions(){


        // Enter and exit events for vehicle, walking and still make six transitions in one
        // request.
        val transitions : ArrayList<ActivityTransition> = ArrayList<ActivityTransition>()

        // Fill transitions ArrayList
        transitions.add(ActivityTransition.Builder()
            .setActivityType(DetectedActivity.IN_VEHICLE)
            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
            .build())
        transitions.add(ActivityTransition.Builder()
            .setActivityType(DetectedActivity.IN_VEHICLE)
            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
            .build())

        transitions.add(ActivityTransition.Builder()
            .setActivityType(DetectedActivity.WALKING)
            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
            .build())
        transitions.add(ActivityTransition.Builder()
            .setActivityType(DetectedActivity.WALKING)
            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
            .build())


        transitions.add(ActivityTransition.Builder()
            .setActivityType(DetectedActivity.STILL)
            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
            .build())
        transitions.add(ActivityTransition.Builder()
            .setActivityType(DetectedActivity.STILL)
            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
            .build())




        request = ActivityTransitionRequest(transitions)

        val transitionTask = ActivityRecognition.getClient(mContext)
            .requestActivityTransitionUpdates(request, motionPendingIntent)

        transitionTask.addOnSuccessListener {
            motionTransitionRunning = true
            Log.i(TAG, "Success motion listener added")
        }
        
        // A failure only logs and clears the flag, with no retry, so isRunning stays false until
        // getInstance runs again.
        transitionTask.addOnFailureListener { e ->
            motionTransitionRunning = false
            Log.i(TAG, e.localizedMessage?:"Unexpected exception")
        }

        val activitiesTask = ActivityRecognition.getClient(mContext)
            .requestActivityUpdates(DETECTION_INTERVAL_IN_MILLISECONDS,
                motionActivitiesPendingIntent)

        activitiesTask.addOnSuccessListener {
            motionActivitiesRunning = true
            Log.i(TAG, "Success motion activities listener added")
        }

        activitiesTask.addOnFailureListener { e ->
            motionActivitiesRunning = false
            Log.i(TAG, e.localizedMessage?:"Unexpected exception")
        }
    }

    fun stopMotion( completion:(Outcome)-> Unit ){
        // Both intents are first touched when createTransitions submits its requests, so this is
        // false only if that never ran for this instance.
        if (::motionPendingIntent.isLazyInitialized && ::motionActivitiesPendingIntent.isLazyInitialized){
            ActivityRecognition.getClient(mContext).removeActivityTransitionUpdates(motionPendingIntent)
            ActivityRecognition.getClient(mContext).removeActivityUpdates(motionActivitiesPendingIntent)

            // The completion runs before the flags are cleared, so isRunning read inside it still
            // shows the old state; the removal tasks are not awaited.
            completion(Outcome.Success(DSNotification.DS_NOTIFICATION_OK))
            motionActivitiesRunning = false
            motionTransitionRunning = false
            Log.i(TAG, "stopMotion")
        }else{
            completion(Outcome.Error(Errors.DS_MOTION_NOT_RUNNING))
        }
    }

}
